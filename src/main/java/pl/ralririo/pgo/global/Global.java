package pl.ralririo.pgo.global;

import android.app.Activity;

import pl.ralririo.pgo.location.GeoLocation;

/**
 * App-wide state: holds the one location manager that the screens share. BaseActivity sets it up
 * once the location permission is granted; until then geoLocationReady() is false.
 */
public class Global {
    private static Global instance;
    private GeoLocation geoLocation;

    private Global() {
    }

    /**
     * Synchronized so two first calls from different threads cannot build two instances.
     */
    public static synchronized Global getInstance() {
        if (instance == null) {
            instance = new Global();
        }
        return instance;
    }

    /**
     * Only the first call builds the manager, so its provider registrations exist once. Later
     * calls just point it at the newest activity.
     */
    public synchronized void setupOrUpdateGeoLocationManager(Activity activity) {
        if (geoLocation == null) {
            geoLocation = new GeoLocation(activity);
        } else {
            geoLocation.updateContext(activity);
        }
    }

    public synchronized boolean geoLocationReady() {
        return geoLocation != null;
    }

    public synchronized GeoLocation getGeoLocation() {
        return geoLocation;
    }
}
