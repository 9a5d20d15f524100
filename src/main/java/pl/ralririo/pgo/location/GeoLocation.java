package pl.ralririo.pgo.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import org.greenrobot.eventbus.EventBus;

import pl.ralririo.pgo.events.EventLocation;
import pl.ralririo.pgo.location.enums.LocationStatusEnum;
import pl.ralririo.pgo.location.status.GPSLocationStatus;

/**
 * The app's location manager: listens to the GPS and network providers, keeps the best fix and
 * posts it as an EventLocation. The GPS status is GOOD while GPS fixes keep arriving.
 */
public class GeoLocation {
    /** A GPS fix older than this no longer counts as a fix. */
    static final long GPS_FIX_TIMEOUT_MS = 10000;
    /** A fix this much newer than the best one replaces it whatever its accuracy. */
    static final long STALE_MS = 30000;
    /**
     * Both providers are tried in this order. Either may be missing on a device.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private Context context;
    private LocationManager locationManager;
    private boolean started = false;
    private volatile Location bestLocation;
    private volatile long lastGpsFixAt = 0;
    private final GPSLocationStatus gpsStatus = new GPSLocationStatus();

    public GeoLocation(Context context) {
        updateContext(context);
    }

    public void updateContext(Context context) {
        this.context = context;
    }

    /**
     * Registers for updates from each provider present, once.
     */
    @SuppressLint("MissingPermission")
    public synchronized void startLocalization() {
        // started stays false when every provider failed, so a later call tries again.
        if (started) return;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            try {
                // Updates come at most about every second, with no minimum distance, on the main
                // thread.
                locationManager.requestLocationUpdates(provider, 1000, 0, new Listener(), Looper.getMainLooper());
                started = true;
            } catch (IllegalArgumentException | SecurityException e) {
                // provider not on this device, or the permission was withdrawn
            }
        }
    }

    /**
     * Takes the providers' last known fixes into account and posts the best position, so a screen
     * that comes to the front has one at once.
     */
    @SuppressLint("MissingPermission")
    public void resumeLocalization() {
        if (locationManager == null) return;
        for (String provider : PROVIDERS) {
            try {
                Location last = locationManager.getLastKnownLocation(provider);
                // A provider's last known fix replaces the best one only when isBetter accepts it.
                if (last != null && isBetter(last)) bestLocation = last;
            } catch (IllegalArgumentException | SecurityException e) {
                // provider not on this device
            }
        }
        if (bestLocation != null) EventBus.getDefault().post(new EventLocation(bestLocation));
    }

    public Location getBestLocation() {
        return bestLocation;
    }

    public LocationStatusEnum getGPSStatus() {
        gpsStatus.enabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // lastGpsFixAt is 0 before any GPS fix and after GPS is disabled. Elapsed real time
        // ignores clock changes: a fix at 50 000 ms with now at 61 000 ms is 11 000 ms old, so not
        // a fix.
        gpsStatus.isGPSFix = lastGpsFixAt != 0 && SystemClock.elapsedRealtime() - lastGpsFixAt <= GPS_FIX_TIMEOUT_MS;
        return gpsStatus.getStatus();
    }

    boolean isBetter(Location fix) {
        Location best = bestLocation;
        if (best == null) return true;
        // Fix times are wall-clock times. A fix 45 000 ms newer always replaces the best one, and
        // one 45 000 ms older never does.
        long newer = fix.getTime() - best.getTime();
        if (newer > STALE_MS) return true;
        if (newer < -STALE_MS) return false;
        // Inside the window a fix with accuracy that is at least as good wins even when older. A
        // fix without accuracy wins only over an older one of the same provider.
        if (fix.hasAccuracy() && (!best.hasAccuracy() || fix.getAccuracy() <= best.getAccuracy())) return true;
        return newer > 0 && fix.getProvider() != null && fix.getProvider().equals(best.getProvider());
    }

    void onFix(Location location) {
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            lastGpsFixAt = SystemClock.elapsedRealtime();
        }
        if (isBetter(location)) bestLocation = location;
        // Posted even when the fix is rejected, so subscribers get the current best position on
        // every fix.
        EventBus.getDefault().post(new EventLocation(bestLocation));
    }

    /** One per provider: a listener stands for one registration. */
    private class Listener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Clearing the time makes getGPSStatus stop reporting a fix at once, without waiting
            // for the timeout.
            if (LocationManager.GPS_PROVIDER.equals(provider)) lastGpsFixAt = 0;
        }
    }
}
