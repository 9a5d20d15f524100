package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services GCM's Task (play-services-gcm is not served): a job for
 * GcmNetworkManager to run in a GcmTaskService, with the conditions it needs.
 */
public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;

    final String serviceName;
    final String tag;
    final boolean updateCurrent;
    final int requiredNetwork;
    final boolean requiresCharging;

    Task(String serviceName, String tag, boolean updateCurrent, int requiredNetwork, boolean requiresCharging) {
        this.serviceName = serviceName;
        this.tag = tag;
        this.updateCurrent = updateCurrent;
        this.requiredNetwork = requiredNetwork;
        this.requiresCharging = requiresCharging;
    }
}
