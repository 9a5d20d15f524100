package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Stand-in for GCM's GcmNetworkManager (Play services is not here): schedules a PeriodicTask on
 * the device's own AlarmManager. Each alarm starts the task's GcmTaskService with
 * ACTION_TASK_READY, and the service runs the task when its conditions hold. A task is known by
 * its service and tag; with setUpdateCurrent a new schedule replaces the old one, without it an
 * existing task stays. Tasks do not outlive a reboot here.
 */
public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;

    static final String ACTION_TASK_READY = "com.google.android.gms.gcm.ACTION_TASK_READY";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_NETWORK = "required_network";
    static final String EXTRA_CHARGING = "requires_charging";

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    public void schedule(Task task) {
        PeriodicTask periodic = (PeriodicTask) task;
        Intent intent = new Intent(ACTION_TASK_READY)
                .setComponent(new ComponentName(context, task.serviceName))
                .setData(android.net.Uri.fromParts("gcmtask", task.tag, null))
                .putExtra(EXTRA_TAG, task.tag)
                .putExtra(EXTRA_NETWORK, task.requiredNetwork)
                .putExtra(EXTRA_CHARGING, task.requiresCharging);
        if (!task.updateCurrent && PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
            return;
        }
        PendingIntent operation = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long periodMs = periodic.periodSecs * 1000;
        // The first run falls at the start of the first flex window.
        long firstMs = SystemClock.elapsedRealtime() + (periodic.periodSecs - periodic.flexSecs) * 1000;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Play services runs each period within its flex window; setRepeating is inexact from API
        // 19, so these runs may drift past it.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstMs, periodMs, operation);
    }
}
