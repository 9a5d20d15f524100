package pl.ralririo.pgo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jb.smartkit.smartdatabase.database.Select;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.ralririo.pgo.activities.LoginActivity;
import pl.ralririo.pgo.global.Global;
import pl.ralririo.pgo.services.UpdateService;
import pl.ralririo.pgo.services.UploadService;
import pl.ralririo.pgo.activities.PGOFilterActivity;
import pl.ralririo.pgo.activities.PGOListActivity;
import pl.ralririo.pgo.activities.StocktakingRoadsActivity;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.databasemodels.Task;
import pl.ralririo.pgo.requests.GetTaskPGO;
import pl.ralririo.pgo.requests.GetTasks;
import pl.ralririo.pgo.results.PGOGetResult;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.utils.Preferences;

/**
 * The Robolectric device the app starts on: permissions granted, Play services present, a device id,
 * and no location manager left from an earlier test's app.
 */
public final class AppDevice {

    private AppDevice() {
    }

    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // These are granted up front so no screen stops on a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        // An installed, enabled package under the Play services name lets availability checks
        // pass.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(gms);
        // A fixed Android id keeps the device id the same in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ea1f00d5ea1f00d");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's singletons outlive a test in Robolectric: a new test starts without them, as a new process would.
        clearStatic(Global.class, "instance");
        clearStatic(EventBus.class, "defaultInstance");
        // Forgets the looper of a service bound in an earlier test; aMinutePasses needs
        // bindUploadService again afterwards.
        uploadLooper = null;
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // Static field, so the receiver is null. A missing or renamed field fails the test
            // with AssertionError.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A fresh GPS fix for the device's location providers (the app's location manager takes it once a screen has run). */
    public static Location gpsFix(double lat, double lon) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // The provider must be enabled, or the simulated fix reaches no listener.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001)); // the app asks for at most one fix a second
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        // Listeners run on the main looper, so the fix is delivered before this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return fix;
    }

    /** The intent of the last start of this service that the app asked for, or null. */
    public static Intent startedService(Class<? extends Service> service) {
        Intent found = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // Later matches replace earlier ones, so the last start wins.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) found = intent;
        }
        return found;

    }

    /** Creates UploadService and hands it to the connection ThisApplication bound, as the system does; destroy it after the test. */
    public static ServiceController<UploadService> bindUploadService() {
        Application app = RuntimeEnvironment.getApplication();
        // Loopers that exist before create are excluded, so only the service's new looper is
        // picked.
        Collection<Looper> before = new ArrayList<>(ShadowLooper.getAllLoopers());
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        ComponentName name = new ComponentName(app, UploadService.class);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(name, service.get().onBind(new Intent(app, UploadService.class)));
        }
        // the service's own looper thread, with its first run a minute ahead
        waitUntil(() -> {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // If several new loopers have work scheduled, the last one seen is kept. If none
                // appears, waitUntil fails after 20 s.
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
        // Either outcome ends the wait. A toast already shown earlier in the same test ends it at
        // once.
        waitUntil(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
        return activity;
    }

    /** Logs in as jan of the server's data and opens the PGO list the login starts. */
    public static PGOListActivity logInToPgoList() {
        return next(logIn("DEMO", "jan", "jan123"), PGOListActivity.class);
    }

    /** Sets up the screen of cls that from started (other started intents are passed over). */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    /** The intent from started for a screen of cls, waited for (other started intents are passed over). */
    public static Intent started(Activity from, Class<? extends Activity> cls) {
        // A one-element array holds the result, because the lambda can only capture effectively
        // final locals.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Intents that are not for cls are taken off the queue for good. Polling stops at the
            // first match, so later intents stay queued.
            for (Intent intent; found[0] == null && (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the filter screen from a PGO list, lets fill set the form, searches and waits for the answer. */
    public static PGOFilterActivity search(Activity list, Consumer<PGOFilterActivity> fill) {
        list.findViewById(R.id.pgolist_load_pgo).performClick();
        PGOFilterActivity filter = next(list, PGOFilterActivity.class);
        fill.accept(filter);
        // Clears intents started while filling the form, so the wait below sees only what the
        // search starts.
        forgetStarted(filter);
        filter.findViewById(R.id.activity_load_pgo_download_pgo_button).performClick();
        // peek leaves the intent queued for the caller's next or started.
        waitUntil(() -> shadowOf(filter).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return filter;
    }

    /** Taps the row of the PGO named name in a PGO list, chooses row option of its options dialog and sets up the screen it opens. */
    public static <T extends Activity> T choose(Activity list, String name, int option, Class<T> screen) {
        ListView rows = list.findViewById(R.id.pgolist_list_view);
        // names leaves out header rows, so the header count is added to get the list position. The
        // name must be present, since indexOf gives -1 otherwise.
        int row = names(list).indexOf(name) + rows.getHeaderViewsCount();
        rows.performItemClick(null, row, rows.getItemIdAtPosition(row));
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pgo_options_list)).performItemClick(null, option, option);
        return next(list, screen);
    }

    /** Forgets the screens from started so far, so that only what it starts next counts. */
    public static void forgetStarted(Activity from) {
        shadowOf(from).clearNextStartedActivities();
    }

    /** Opens the filter screen on a route's stored PGOs (as the route's PGO list does), lets fill set the form, searches and sets up the list it starts. */
    public static ActivityController<PGOListActivity> searchRoute(Task route, Consumer<PGOFilterActivity> fill) {
        Application app = RuntimeEnvironment.getApplication();
        Intent open = new Intent(app, PGOFilterActivity.class).putExtra(PGOListActivity.SELECTED_TASK, route);
        PGOFilterActivity filter = Robolectric.buildActivity(PGOFilterActivity.class, open).setup().get();
        fill.accept(filter);
        filter.findViewById(R.id.activity_load_pgo_download_pgo_button).performClick();
        return Robolectric.buildActivity(PGOListActivity.class, started(filter, PGOListActivity.class)).setup();
    }

    /** Downloads the user's routes, then route id's PGOs with their loads into the app's database, as the routes screen's sync does. */
    public static Task syncRoute(long id) {
        Application app = RuntimeEnvironment.getApplication();
        String uid = new Preferences(app).getString("user_uid");
        new SoapManager(app).invokeSoapMethod(new GetTasks(uid), null);
        // get(0) throws if GetTasks did not store route id.
        Task task = Select.select(Task.class).whereEqual("id", id).findList().get(0);
        // TASK_ID is set only while the PGOs are saved, and put back to 0 afterwards.
        StocktakingRoadsActivity.TASK_ID = id;
        PGOGetResult pgos = new SoapManager(app).invokeSoapMethod(new GetTaskPGO(uid, id, task.getLastSync()), null);
        for (PGOGet pgo : pgos.pgo_list) {
            // The route id is set on each PGO before it is saved with its task.
            pgo.task_id = id;
            pgo.saveAsPGO(task);
        }
        StocktakingRoadsActivity.TASK_ID = 0L;
        return task;
    }

    /** The names a PGO list shows in its rows, once it has loaded them (header and footer left out). */
    public static List<String> names(Activity list) {
        return column(list, R.id.nameCell);
    }

    /** The texts of one cell (R.id.nameCell, loadCell, ...) in each row of a PGO list, once it has loaded them. */
    public static List<String> column(Activity list, int cell) {
        ListView rows = list.findViewById(R.id.pgolist_list_view);
        // The adapter can be set before loading ends, so the wait also requires the progress bar
        // to be hidden.
        waitUntil(() -> rows.getAdapter() != null && list.findViewById(R.id.pgolist_progress_bar).getVisibility() != View.VISIBLE);
        // ListView wraps its adapter in a HeaderViewListAdapter when headers or footers are added.
        // The wrapped adapter holds only the data rows.
        ListAdapter adapter = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            texts.add(((TextView) adapter.getView(i, null, rows).findViewById(cell)).getText().toString());
        }
        return texts;
    }

    /** The text of the QR code that image shows. */
    public static String qrText(Bitmap image) throws Exception {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // Pixels are ARGB, row-major, with a stride of one image width.
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    /** Runs the main looper until done holds (background tasks post back to it), at most 20 s. */
    public static void waitUntil(BooleanSupplier done) {
        // The deadline uses the wall clock. The 10 ms sleeps give background threads time to post
        // their results back.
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
        // Requires bindUploadService since the last prepare; otherwise uploadLooper is null.
        shadowOf(uploadLooper).idle();
    }

    /** Logs in and lets the UpdateService the login started fetch the configuration and dictionaries. */
    public static LoginActivity start() {
        LoginActivity login = logIn("DEMO", "jan", "jan123");
        // The next started service is taken to be the UpdateService that login started.
        Intent update = shadowOf(login.getApplication()).getNextStartedService();
        // handleIntent runs the service's work on this thread, so the fetch is done on return.
        Robolectric.buildIntentService(UpdateService.class, update).handleIntent();
        return login;
    }
}
