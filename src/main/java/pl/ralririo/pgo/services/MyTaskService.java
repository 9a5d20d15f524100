/*
 * Registers a periodic task with GcmNetworkManager and, on each run, uploads the last position
 * returned by LoginActivity using the same SOAP request type as elsewhere. scheduleRepeat must be
 * called to register the task. After that, onRunTask runs once per period, checks the saved
 * preference and calls uploadPosition. Azimuth and velocity are always sent as zero here.
 */
package pl.ralririo.pgo.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

import java.util.Date;

import pl.ralririo.pgo.activities.LoginActivity;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.positionPut;
import pl.ralririo.pgo.requests.AddUserPositionRequest;
import pl.ralririo.pgo.results.PutPositionResult;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.utils.Parser;
import pl.ralririo.pgo.utils.Preferences;

public class MyTaskService extends GcmTaskService {
	public static final String GCM_REPEAT_TAG = "repeat|[7200,1800]";
	public static final String GCM_ONEOFF_TAG = "oneoff|[0,0]";
	private static final String TAG = MyTaskService.class.getSimpleName();
	private Preferences prefs = null;

	public static void scheduleRepeat(Context context) {
		try {
			Preferences prefs = new Preferences(context);
			// The stored frequency preference is used directly as the period in seconds.
			long periodSecs = prefs.getInteger("cfg_user_position_frequency");
			// Allows a 10 s flex window. setUpdateCurrent replaces any task already scheduled
			// under the same tag instead of adding a second one, setPersisted keeps the task
			// across reboots, and the task runs only with a connected network.
			PeriodicTask periodic = new PeriodicTask.Builder().setService(MyTaskService.class).setPeriod(periodSecs)
					.setFlex(10).setTag(GCM_REPEAT_TAG).setPersisted(true).setUpdateCurrent(true)
					.setRequiredNetwork(Task.NETWORK_STATE_CONNECTED).setRequiresCharging(false).build();
			GcmNetworkManager.getInstance(context).schedule(periodic);
			Log.v(TAG, "repeating task scheduled");
		} catch (Exception e) {
			Log.v(TAG, "scheduling failed");
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onInitializeTasks() {
		// Called when GcmNetworkManager has dropped the scheduled tasks
		super.onInitializeTasks();
	}

	@Override
	public int onRunTask(TaskParams taskParams) {
		Log.v(TAG, "onRunTask");
		prefs = new Preferences(this.getApplicationContext());
		if (prefs.getBoolean("cfg_save_user_position")) {
			uploadPosition();
		}

		// Success is returned whether or not an upload ran or worked, so a run is never retried.
		return GcmNetworkManager.RESULT_SUCCESS;
	}

	private void uploadPosition() {
		// If this returns null, nothing is sent for this period.
		Location location = LoginActivity.getLocation();
		if (location != null) {
			java.util.Date date = new java.util.Date(location.getTime());
			String d = Parser.toString(date);
			double lat = location.getLatitude();
			double lon = location.getLongitude();

			String s = "provider = " + location.getProvider() + "\n";
			s += "time = " + d + "\n";
			s += "lat = " + lat + "\n";
			AddUserPositionRequest request = new AddUserPositionRequest();
			prefs = new Preferences(this.getApplicationContext());
			request.uid = prefs.getString("user_uid");
			request.position = new positionPut();
			// No heading or speed is available on this path, so both fields are set to zero.
			request.position.azimuth = 0;
			request.position.date = d;
			request.position.velocity = 0;
			request.position.location = new GpsCoordinates();
			request.position.location.lat = lat;
			request.position.location.lon = lon;
			SoapManager soapManager = new SoapManager(this.getApplicationContext());
			PutPositionResult result = soapManager.invokeSoapMethod(request, null);
			if (result != null) {
				result.status.intValue();
			}
		}
	}
}
