/*
 * Drives GeoLocation with fixes sent through Robolectric's location manager and checks two things:
 * the GPS status it reports and which fix it keeps as the best. Each fix is delivered on the main
 * looper; GeoLocation stores it and posts an EventLocation, which this class receives through
 * EventBus. The setup grants the fine-location permission, enables the network provider and
 * registers on the bus before startLocalization, so updates are requested and no event is missed.
 */
package pl.ralririo.pgo.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import pl.ralririo.pgo.events.EventLocation;
import pl.ralririo.pgo.location.enums.LocationStatusEnum;

/** The app's location manager: the GPS status the screens and GpsService test, and which fix is the best. */
@RunWith(RobolectricTestRunner.class)
public class GeoLocationTest {
    private ShadowLocationManager locations;
    private GeoLocation geo;
    /**
     * The location from the most recent EventLocation; it stays null until a fix is posted.
     */
    private Location posted;

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        EventBus.getDefault().register(this);
        geo = new GeoLocation(app);
        geo.startLocalization();
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(EventLocation event) {
        posted = event.getLocation();
    }

    /**
     * Sends one fix of a given age. The longitude carries the accuracy (5 m gives 18.655, 500 m
     * gives 19.15), so two fixes can be told apart by longitude alone.
     */
    private Location fix(String provider, float accuracy, long ageMillis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001)); // updates were asked at most once a second
        Location location = new Location(provider);
        location.setLatitude(54.35);
        location.setLongitude(18.65 + accuracy / 1000);
        location.setAccuracy(accuracy);
        // The wall-clock time is set in the past to make the fix look that old, while elapsed
        // realtime stays current.
        location.setTime(System.currentTimeMillis() - ageMillis);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        // Runs the queued listener callback so the fix reaches GeoLocation before the helper
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    private static void assertFix(Location expected, Location actual) {
        assertEquals(expected.getProvider(), actual.getProvider());
        assertEquals(expected.getLongitude(), actual.getLongitude(), 0);
    }

    @Test
    public void gpsIsGoodOnlyWhileFreshFixesArrive() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // A disabled GPS provider reads as BAD; once it is enabled but no fix has come in, the
        // status is WAITING_FOR_SIGNAL.
        assertEquals(LocationStatusEnum.BAD, geo.getGPSStatus());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(LocationStatusEnum.WAITING_FOR_SIGNAL, geo.getGPSStatus());

        Location gps = fix(LocationManager.GPS_PROVIDER, 5, 0);
        assertEquals(LocationStatusEnum.GOOD, geo.getGPSStatus());
        assertFix(gps, geo.getBestLocation());
        assertFix(gps, posted);

        // With no new fix for longer than GPS_FIX_TIMEOUT_MS, the status falls back from GOOD to
        // waiting.
        ShadowSystemClock.advanceBy(Duration.ofMillis(GeoLocation.GPS_FIX_TIMEOUT_MS + 1));
        assertEquals(LocationStatusEnum.WAITING_FOR_SIGNAL, geo.getGPSStatus());
    }

    @Test
    public void aCoarserFixReplacesTheBestOnlyWhenMuchNewer() {
        // The GPS fix is STALE_MS + 1000 ms old and the network fix STALE_MS - 1000 ms old. Being
        // only about two seconds newer does not let a 500 m fix replace a 5 m one.
        Location gps = fix(LocationManager.GPS_PROVIDER, 5, GeoLocation.STALE_MS + 1000);
        fix(LocationManager.NETWORK_PROVIDER, 500, GeoLocation.STALE_MS - 1000);
        assertFix(gps, geo.getBestLocation());

        // A 500 m fix with age 0 is more than STALE_MS newer than the GPS fix, so it becomes the
        // best and is posted.
        Location network = fix(LocationManager.NETWORK_PROVIDER, 500, 0);
        assertFix(network, geo.getBestLocation());
        assertFix(network, posted);
    }
}
