package pl.ralririo.pgo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating alarm that PGOListActivity sets and starts GpsService, which sends the
 * current position when the configuration asks for it.
 */
public class GpsTrackerAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, GpsService.class));
    }
}
