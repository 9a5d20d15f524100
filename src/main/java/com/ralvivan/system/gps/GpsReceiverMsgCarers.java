package com.ralvivan.system.gps;

import android.location.GpsReceiverMsgCarer;
import android.location.LocationManager;

import java.lang.reflect.InvocationTargetException;

/**
 * addGpsReceiverMsgCarer and removeGpsReceiverMsgCarer are members that the device's framework
 * adds to LocationManager; the platform SDK lacks them, so they are called by name. A manager
 * without them refuses the carer.
 */
public final class GpsReceiverMsgCarers {
    private GpsReceiverMsgCarers() {
    }

    public static boolean add(LocationManager locationManager, GpsReceiverMsgCarer carer) {
        // True only when the method exists and returns Boolean.TRUE. A missing method, or a null
        // or false result, reads as refused.
        return Boolean.TRUE.equals(invoke(locationManager, "addGpsReceiverMsgCarer", carer));
    }

    public static void remove(LocationManager locationManager, GpsReceiverMsgCarer carer) {
        // On a framework without the method, this does nothing.
        invoke(locationManager, "removeGpsReceiverMsgCarer", carer);
    }

    private static Object invoke(LocationManager locationManager, String name, GpsReceiverMsgCarer carer) {
        try {
            // Looked up on the runtime class by the exact parameter type GpsReceiverMsgCarer. A
            // method with any other signature counts as missing.
            return locationManager.getClass().getMethod(name, GpsReceiverMsgCarer.class).invoke(locationManager, carer);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (InvocationTargetException e) {
            // Unchecked exceptions from the framework call pass through unchanged. Checked
            // exceptions and Errors are wrapped in IllegalStateException.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
