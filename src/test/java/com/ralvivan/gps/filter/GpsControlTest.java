/*
 * Checks that GpsControl keeps a filter only when the location manager accepts it, and that an
 * accepted filter is the one applied to incoming messages.
 */
package com.ralvivan.gps.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvivan.system.gps.CarerLocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsControlTest {
    @Test
    public void refusedFilterIsNotKeptAndAcceptedOneFiltersIncoming() {
        CarerLocationManager locationManager = new CarerLocationManager();
        // Called before getInstance, binding the control to this manager.
        GpsControl.initialize(locationManager);
        GpsControl control = GpsControl.getInstance();
        GpsControl.MsgFilter filter = new GpsControl.MsgFilter() {
            @Override
            public byte[] filterIncoming(byte[] msg) {
                // Lowercases incoming bytes, so the output shows whether this filter ran.
                return new String(msg).toLowerCase().getBytes();
            }

            @Override
            public byte[] filterOutgoing(byte[] msg) {
                return msg;
            }
        };
        locationManager.refuse = true;
        // With refuse set, the manager declines, addFilter returns false and no filter is held.
        assertFalse(control.addFilter(filter));
        assertNull(control.getFilter());

        locationManager.refuse = false;
        assertTrue(control.addFilter(filter));
        assertArrayEquals("$gprmc".getBytes(), locationManager.carers.get(0).a("$GPRMC".getBytes()));
    }
}
