/*
 * Robolectric tests for the work that follows a login. Before each test, AppDevice logs in and the
 * UpdateService intent that login started is run directly. The tests then check the preferences,
 * dictionary rows and alarms that the update leaves behind. They also fire those alarms and check
 * that the services they start send positions to the test server. The `alarms` shadow and the
 * `cfgEvents` counter are set in that shared setup, and the tests read them afterwards.
 */
package pl.ralririo.pgo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.w3c.dom.Element;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.activities.PGOListActivity;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.events.EventUpdateCfg;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.soap.StandInServerBase;
import pl.ralririo.pgo.utils.Preferences;
import stubserver.InventoryServer;

/**
 * What runs behind the screens once the user has logged in: the configuration and dictionary
 * update, and the position reports its alarms (and the PGO list's) lead to.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends StandInServerBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts EventUpdateCfg posts this instance receives, which is only while it is registered on
     * the default EventBus.
     */
    private int cfgEvents;
    /**
     * Shadow of the system AlarmManager, so every alarm scheduled during a test can be listed and
     * fired by hand.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void logIn() {
        AppDevice.prepare();
        // Registering before the login means the configuration event from the update below is
        // counted.
        EventBus.getDefault().register(this);
        AppDevice.logIn("DEMO", "jan", "jan123");
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // the update the login started
        Intent update = AppDevice.startedService(UpdateService.class);
        // Calling onHandleIntent directly runs the update on the test thread, so its results are
        // in place before any test starts.
        Robolectric.buildService(UpdateService.class, update).create().get().onHandleIntent(update);
    }

    @After
    public void unregister() {
        // The default EventBus outlives each test instance, so without this, earlier instances
        // would keep counting events.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(EventUpdateCfg event) {
        cfgEvents++;
    }

    /**
     * Matches on the class name of the component in the intent saved in the alarm's PendingIntent
     * and returns the first match. If nothing matches, it throws an AssertionError naming the
     * class.
     */
    private ScheduledAlarm alarmFor(Class<?> target) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(target.getName())) return alarm;
        }
        throw new AssertionError("no alarm for " + target.getSimpleName());
    }

    private <S extends Service> Intent fire(ScheduledAlarm alarm, Class<S> service) {
        // Clearing first means startedService only sees what this alarm started, not the
        // UpdateService from the login.
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(alarm);
        // Idling the main looper runs the work the fired alarm posted, so a started service is
        // recorded before the check.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = AppDevice.startedService(service);
        assertNotNull(service.getSimpleName() + " not started", started);
        return started;
    }

    @Test
    public void loginUpdatesConfigurationAndDictionariesAndSetsThePositionAlarms() {
        Preferences prefs = new Preferences(app);
        // The 120 checked here matches the 120000 ms interval asserted below on both position
        // alarms.
        assertEquals(120, (int) prefs.getInteger("cfg_user_position_frequency"));
        assertEquals(1024, (int) prefs.getInteger("cfg_photo_max_width"));
        assertTrue(prefs.getBoolean("cfg_save_user_position"));
        assertTrue(prefs.getBoolean("cp_ auto_login"));
        assertEquals(3, (int) prefs.getInteger("translation_version"));
        // Exactly one event, from the single update run in logIn.
        assertEquals(1, cfgEvents);

        // Sorting by item_id makes "Once a week" the row with the lowest item id.
        Cursor c = new DatabaseManager(app).query("Dictionary", new String[]{"value"}, "dictionary_id = 10", null, "item_id");
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals("Once a week", c.getString(0));
        c.close();
        for (String flag : new String[]{"dictionary_containers_downloaded", "dictionary_groups_downloaded", "dictionary_notes_downloaded",
                "dictionary_wastes_downloaded", "dictionary_clients", "dictionary_periodicity"}) {
            // Passing the flag as the message makes a failure name the missing flag.
            assertTrue(flag, prefs.getBoolean(flag));
        }

        ScheduledAlarm gps = alarmFor(GpsService.class);
        assertTrue(shadowOf(gps.operation).isService());
        assertEquals(120000, gps.interval);
        ScheduledAlarm task = alarmFor(MyTaskService.class);
        assertTrue(shadowOf(task.operation).isService());
        assertEquals(120000, task.interval);
    }

    @Test
    public void withoutAFrequencyDictionaryIdTheDefaultPeriodicityDictionaryIsFetched() throws Exception {
        // the same data, but its configuration names no frequency dictionary
        Path data = Files.createTempFile("inventory", ".xml");
        // A temporary copy of the data with the frequency_dic_id element removed.
        Files.writeString(data, Files.readString(Paths.get("stubs/server/inventory-data.xml"))
                .replace("<frequency_dic_id>10</frequency_dic_id>", ""));
        // Port 0 lets the server pick a free port, which is read back when building the URL.
        InventoryServer other = InventoryServer.start(0, data.toFile());
        try {
            // commit writes synchronously, so the next login already uses the other server.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(SoapManager.SERVER_URL, "http://127.0.0.1:" + other.getPort() + "/SmokConnector").commit();
            shadowOf(app).clearStartedServices();
            AppDevice.logIn("DEMO", "jan", "jan123");
            Intent update = AppDevice.startedService(UpdateService.class);
            Robolectric.buildService(UpdateService.class, update).create().get().onHandleIntent(update);
        } finally {
            // Stopped in finally so the server is shut down even if the login or update throws.
            other.stop();
        }

        assertTrue(new Preferences(app).getBoolean("dictionary_periodicity"));
        try (Cursor c = new DatabaseManager(app).query("Dictionary", new String[]{"value"}, "dictionary_id = 10", null, null)) {
            assertEquals(3, c.getCount());
        }
    }

    @Test
    public void positionAlarmsSendTheCurrentPosition() {
        // AppDevice.gpsFix sets the position fix to 54.352, 18.6466; the latitude is asserted on
        // the sent position below.
        AppDevice.gpsFix(54.352, 18.6466);

        // the compass: lying flat, magnetic north to the left, so the top points east
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);

        Intent gps = fire(alarmFor(GpsService.class), GpsService.class);
        GpsService service = Robolectric.buildService(GpsService.class, gps).create().get();
        // The readings are sent after the service is created and before it handles the intent, so
        // both are available when it computes the azimuth.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build(), accelerometer);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{-20, 0, -40}).build(), magnetometer);
        service.onHandleIntent(gps);
        // One position is kept after a single GpsService run.
        List<Element> kept = server.kept("positions");
        assertEquals(1, kept.size());
        assertEquals("jan", kept.get(0).getAttribute("login"));
        assertEquals("54.352", ((Element) kept.get(0).getElementsByTagName("location").item(0)).getAttribute("lat"));
        assertEquals("90", kept.get(0).getElementsByTagName("azimuth").item(0).getTextContent());

        // the GCM stand-in's periodic task, run on the device's own alarm
        Intent task = fire(alarmFor(MyTaskService.class), MyTaskService.class);
        // The position is sent asynchronously from this run, so waitUntil polls until a second
        // position is kept.
        Robolectric.buildService(MyTaskService.class, task).create().startCommand(0, 1);
        AppDevice.waitUntil(() -> server.kept("positions").size() == 2);
    }

    @Test
    public void pgoListAlarmReachesTheTrackerReceiver() {
        // Creating the PGO list screen schedules the tracker alarm, which is a broadcast with a
        // 60000 ms interval.
        Robolectric.setupActivity(PGOListActivity.class);
        ScheduledAlarm tracker = alarmFor(GpsTrackerAlarmReceiver.class);
        assertTrue(shadowOf(tracker.operation).isBroadcast());
        assertEquals(60000, tracker.interval);

        // Firing the broadcast must end with GpsService started, which fire asserts; the returned
        // intent is not needed here.
        fire(tracker, GpsService.class);
    }
}
