/*
 * Refuses a start whose intent is missing, carries another action or fails its charging or network
 * extras, and stops that start id; otherwise the worker thread stops it once onRunTask ends.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.IBinder;

/**
 * Stand-in for GCM's GcmTaskService: started by the alarms of GcmNetworkManager, it runs
 * onRunTask on a worker thread when the task's network and charging conditions hold, then stops.
 */
public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams params);

    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !GcmNetworkManager.ACTION_TASK_READY.equals(intent.getAction()) || !conditionsHold(intent)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        TaskParams params = new TaskParams(intent.getStringExtra(GcmNetworkManager.EXTRA_TAG));
        new Thread(() -> {
            try {
                // The returned code is ignored here, whereas GCM's own service reschedules a task
                // that returns RESULT_RESCHEDULE.
                onRunTask(params);
            } finally {
                stopSelf(startId);
            }
        }, "GcmTaskService").start();
        return START_NOT_STICKY;
    }

    private boolean conditionsHold(Intent intent) {
        if (intent.getBooleanExtra(GcmNetworkManager.EXTRA_CHARGING, false)) {
            BatteryManager battery = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
            if (battery == null || !battery.isCharging()) return false;
        }
        if (intent.getIntExtra(GcmNetworkManager.EXTRA_NETWORK, Task.NETWORK_STATE_CONNECTED) != Task.NETWORK_STATE_CONNECTED) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
