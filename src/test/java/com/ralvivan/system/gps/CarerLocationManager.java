/*
 * A test LocationManager that adds the carer methods: it keeps every registered
 * GpsReceiverMsgCarer in a public list that tests can reach, and it rejects registration while
 * refuse is true.
 */
package com.ralvivan.system.gps;

import android.location.GpsReceiverMsgCarer;
import android.location.ILocationManager;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The device framework's LocationManager, which carries the carer members; refuses while refuse is set. */
public class CarerLocationManager extends LocationManager {
    /**
     * Registration order is kept, so the first carer is at index 0.
     */
    public final List<GpsReceiverMsgCarer> carers = new ArrayList<>();
    public boolean refuse;

    public CarerLocationManager() {
        // The null proxy stands for the system service, so any call that reaches it does nothing.
        super(RuntimeEnvironment.getApplication(), ReflectionHelpers.createNullProxy(ILocationManager.class));
    }

    public boolean addGpsReceiverMsgCarer(GpsReceiverMsgCarer carer) {
        // While refuse is true this returns false and adds nothing; otherwise the add always
        // returns true.
        return !refuse && carers.add(carer);
    }

    public void removeGpsReceiverMsgCarer(GpsReceiverMsgCarer carer) {
        carers.remove(carer);
    }
}
