package pl.ralririo.pgo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import pl.ralririo.pgo.activities.LoginActivity;
import pl.ralririo.pgo.global.Global;
import pl.ralririo.pgo.services.UpdateService;
import pl.ralririo.pgo.services.UploadService;

/** The Robolectric device the app starts on: permissions granted, Play services present, a device id. */
public final class AppDevice {

    private AppDevice() {
    }

    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(gms);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ea1f00d5ea1f00d");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's singletons outlive a test in Robolectric: a new test starts without them, as a new process would.
        clearStatic(Global.class, "instance");
        clearStatic(EventBus.class, "defaultInstance");
        uploadLooper = null;
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A fresh GPS fix at lat, lon, heard by the app's location manager. */
    public static void fix(double lat, double lon) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001)); // the app asks for at most one fix a second
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates UploadService and hands it to the connection ThisApplication bound, as the system does; destroy it after the test. */
    public static ServiceController<UploadService> bindUploadService() {
        Application app = RuntimeEnvironment.getApplication();
        Collection<Looper> before = new ArrayList<>(ShadowLooper.getAllLoopers());
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        ComponentName name = new ComponentName(app, UploadService.class);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(name, service.get().onBind(new Intent(app, UploadService.class)));
        }
        // the service's own looper thread, with its first run a minute ahead
        waitUntil(() -> {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!before.contains(looper) && shadowOf(looper).getNextScheduledTaskTime().toMillis() > 0) uploadLooper = looper;
            }
            return uploadLooper != null;
        });
        return service;
    }

    private static Looper uploadLooper;

    /** Fills the login screen, presses log in and waits for the answer. */
    public static LoginActivity logIn(String firm, String login, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.login_firm)).setText(firm);
        ((EditText) activity.findViewById(R.id.login_name)).setText(login);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        waitUntil(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
        return activity;
    }

    /** Runs the main looper until done holds (background tasks post back to it), at most 20 s. */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets a minute pass and runs what is due on the looper of the UploadService bound last. */
    public static void aMinutePasses() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        shadowOf(uploadLooper).idle();
    }

    /** Logs in and lets the UpdateService the login started fetch the configuration and dictionaries. */
    public static LoginActivity start() {
        LoginActivity login = logIn("DEMO", "jan", "jan123");
        Intent update = shadowOf(login.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(UpdateService.class, update).handleIntent();
        return login;
    }

    /** The next screen of this kind the activity started, set up; what it started before (system screens) is passed over. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(screen, found[0]).setup().get();
    }
}
