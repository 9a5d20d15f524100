/*
 * Uploads the device's position to the server through a SOAP call each time the service handles an
 * intent, but only if the saved preference allows it. onHandleIntent calls getLocation, then
 * isGPSFixed, then uploadPosition. getLocation sets usingBestLocation and isGPSFixed reads it, so
 * that order is required. The location comes from the shared Global geolocation when its status is
 * GOOD, and otherwise from the GPS provider's last known fix. Meanwhile the registered
 * accelerometer and magnetometer feed onSensorChanged, which keeps the static azimuth that the
 * upload sends.
 */
package pl.ralririo.pgo.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.Date;

import pl.ralririo.pgo.global.Global;
import pl.ralririo.pgo.location.enums.LocationStatusEnum;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.positionPut;
import pl.ralririo.pgo.requests.AddUserPositionRequest;
import pl.ralririo.pgo.results.PutPositionResult;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.utils.Parser;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

public class GpsService extends IntentService implements SensorEventListener {
	/**
	 * Set by getLocation and read by isGPSFixed; true means the position came from Global, so the
	 * freshness check is skipped.
	 */
	private boolean usingBestLocation = false;
	private Preferences prefs = null;
	private Context context = null;
	SensorManager sensorManager;
	Sensor accelerometer, magnetometer;
	/**
	 * These are the latest raw readings from each sensor, held as references to the event's values
	 * arrays; an azimuth is computed only once both are non-null.
	 */
	float[] gravity, geomagnetic;
	/**
	 * Compass heading truncated to whole degrees; it is static, so it is shared across instances
	 * and kept between passes.
	 */
	static short azimuth = 0;

	public GpsService() {
		super("GpsService");
		this.setIntentRedelivery(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The compass reports while the service lives; azimuth keeps its last value between passes.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onDestroy() {
		sensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The value from IntentService is discarded and START_STICKY is returned, so the system
		// restarts the service after killing it; a restart with no pending intent passes a null
		// intent, which onHandleIntent does not read.
		return START_STICKY;
	}

	@Override
	public void onHandleIntent(Intent intent) {
		log("SERVICE STARTED " + new java.util.Date().toString());
		context = getApplicationContext();
		prefs = new Preferences(context);
		// Nothing is located or uploaded unless this saved preference is true.
		boolean isUpdateEnabled = prefs.getBoolean("cfg_save_user_position");
		if (isUpdateEnabled) {
			Location location = getLocation();
			boolean isGPSFixed = isGPSFixed(location);
			if (isGPSFixed) {
				// When the device is offline, a fresh fix is dropped rather than kept for later.
				if (Tools.isConnected(context)) {
					uploadPosition(location);
				} else {
					log("Not connected to internet");
				}
			}
		} else {
			log("Save user position not enabled");
		}
		log("SERVICE FINISHED");
	}

	private Location getLocation() {
		Location location = null;
		usingBestLocation = false;
		// A GOOD status from the shared geolocation wins, and its best location is returned
		// without asking the LocationManager.
		if (Global.getInstance().getGeoLocation() != null) {
			if (Global.getInstance().getGeoLocation().getGPSStatus() == LocationStatusEnum.GOOD) {
				usingBestLocation = true;
				return Global.getInstance().getGeoLocation().getBestLocation();
			} else {
				log("LocationStatus not GOOD");
			}
		} else {
			log("geoLocation is NULL");
		}
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (isGPSEnabled) {
			// This may be null when the provider has no fix yet; isGPSFixed then returns false.
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} else {
			log("GPS not enabled");
		}

		return location;
	}

	private boolean isGPSFixed(Location location) {
		if (location != null) {
			if (usingBestLocation) {
				return true;
			}
			long now = System.currentTimeMillis();
			long then = location.getTime();
			long diff = now - then;
			String s = "now = " + now + "\n";
			s += "then = " + then + "\n";
			s += "diff = " + diff + "\n";
			log(s);
			// The preference only chooses the log message; the returned value depends on the fixed
			// 5000 ms window below.
			if (diff <= prefs.getInteger("cfg_user_position_frequency")) {
				log("GPS is fixed");
			} else {
				log("GPS not fixed");
			}
			// A fix counts as fresh when it is younger than 5 s: one taken 3000 ms ago passes, and
			// one taken 7000 ms ago is rejected.
			return diff < 5000;
		} else {
			log("location is NULL");
		}
		return false;
	}

	private void uploadPosition(Location location) {
		float speed = 0;
		float direction = 0;
		if (location.hasSpeed()) {
			speed = location.getSpeed();
		}
		if (location.hasBearing()) {
			direction = location.getBearing();
		}
		// Converts m/s to km/h and truncates: 10 m/s gives 36, and 2.5 m/s gives 9.
		short velocity = (short) (speed * 3.6);
		// A bearing above 359, such as 359.6, is clamped to 359; bearing is only logged and is not
		// put in the request.
		short bearing = (direction > 359) ? 359 : (short) direction;

		java.util.Date date = new java.util.Date(location.getTime());
		String d = Parser.toString(date);
		double lat = location.getLatitude();
		double lon = location.getLongitude();

		String s = "provider = " + location.getProvider() + "\n";
		s += "bearing = " + bearing + ", " + location.hasBearing() + "\n";
		s += "speed = " + velocity + ", " + location.hasSpeed() + "\n";
		s += "time = " + d + "\n";
		s += "lat = " + lat + "\n";
		s += "lon = " + lon + "\n";
		log(s);
		AddUserPositionRequest request = new AddUserPositionRequest();
		request.uid = prefs.getString("user_uid");
		request.position = new positionPut();
		// The request carries the compass heading kept by onSensorChanged, not the GPS bearing.
		request.position.azimuth = azimuth;
		request.position.date = d;
		request.position.velocity = velocity;
		request.position.location = new GpsCoordinates();
		request.position.location.lat = lat;
		request.position.location.lon = lon;
		SoapManager soapManager = new SoapManager(context);
		PutPositionResult result = soapManager.invokeSoapMethod(request, null);
		// Only status 1 counts as success; a null result or any other status is logged as a
		// failure.
		if (result != null && result.status.intValue() == 1) {
			log("Upload succeded: " + result.status);
		} else {
			log("Upload failed: " + (result != null ? result.result_info : null));
		}
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			gravity = sensorEvent.values;
		}
		if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = sensorEvent.values;
		}
		if (gravity != null && geomagnetic != null) {
			float[] R = new float[9];
			float[] I = new float[9];
			// Returns false when the two readings give no valid rotation, and azimuth then keeps
			// its previous value.
			boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
			if (success) {
				float[] orientation = new float[3];
				SensorManager.getOrientation(R, orientation);
				float tempAzimuth = (float) Math.toDegrees(orientation[0]);
				// getOrientation gives an angle between -180 and 180 degrees; negative angles are
				// shifted, so -90 becomes 270.
				if (tempAzimuth < 0) {
					tempAzimuth = 360 + tempAzimuth;
				}
				azimuth = (short) tempAzimuth;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void log(String s) {
	}
}
