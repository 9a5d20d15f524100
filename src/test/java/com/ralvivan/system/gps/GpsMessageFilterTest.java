/*
 * Connects a GpsMessageFilter to a CarerLocationManager. Setting a filter registers a carer, and
 * the test drives both directions of that carer by hand. The filter drops $GPGSV sentences coming
 * from the receiver and prefixes commands sent to it with "$PCMD,". Clearing the filter removes
 * the carer, and clearing again is rejected.
 */
package com.ralvivan.system.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.GpsReceiverMsgCarer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsMessageFilterTest {
    @Test
    public void filterCarriesReceiverMessagesBothWaysUntilCleared() {
        CarerLocationManager locationManager = new CarerLocationManager();
        // init must come before getInstance, because it supplies the manager that the singleton
        // registers carers with.
        GpsMessageFilter.init(locationManager);
        GpsMessageFilter gps = GpsMessageFilter.getInstance();
        // setFilter registers a carer with the manager and returns true.
        assertTrue(gps.setFilter(new GpsMessageFilter.PassThroughFilter() {
            @Override
            public byte[] handleMessageToReceiver(byte[] message) {
                return ("$PCMD," + new String(message)).getBytes();
            }

            @Override
            public byte[] handleMessageFromReceiver(byte[] message) {
                return new String(message).startsWith("$GPGSV") ? null : message;
            }
        }));

        GpsReceiverMsgCarer carer = locationManager.carers.get(0);
        // a is the path from the receiver: a $GPGSV sentence is dropped as null, and other
        // sentences pass unchanged.
        assertEquals(null, carer.a("$GPGSV,3,1".getBytes()));
        assertArrayEquals("$GPGGA,1".getBytes(), carer.a("$GPGGA,1".getBytes()));
        // b is the path to the receiver: "cold" becomes "$PCMD,cold".
        assertArrayEquals("$PCMD,cold".getBytes(), carer.b("cold".getBytes()));

        gps.clearFilter();
        assertTrue(locationManager.carers.isEmpty());
        try {
            // With no filter set, a second clear throws IllegalStateException.
            gps.clearFilter();
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("no filter"));
        }
    }
}
