package pl.ralririo.pgo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.soap.StandInServerBase;
import pl.ralririo.pgo.utils.Preferences;

/** The map of the listed PGOs; a tap on the own position offers a new PGO there, unless changes are blocked. */
@RunWith(RobolectricTestRunner.class)
public class OSMMapActivityTest extends StandInServerBase {

    @Before
    public void device() {
        AppDevice.prepare();
    }

    @Test
    public void marksTheListedPgosAndOffersOneAtTheOwnPosition() {
        AppDevice.position(54.3530, 18.6480);
        PGOListActivity list = AppDevice.next(AppDevice.search(AppDevice.logInToPgoList(), filter -> { }), PGOListActivity.class);
        AppDevice.names(list);
        // no network from here on: the map fetches no tiles
        shadowOf(list.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        list.findViewById(R.id.pgolist_map).performClick();
        OSMMapActivity map = AppDevice.next(list, OSMMapActivity.class);
        assertEquals("Gdansk 80-001, Oak Street 5, Oak Street houses; Gdansk 80-002, Birch Avenue 12, Birch Avenue block; "
                + "Sopot 81-701, Pier Road 1, Harbour shop; Gdynia 81-301, Elm Court 3, Elm Court; Gdansk 80-003, Pine Lane 2, New corner shop",
                ((MapView) map.findViewById(R.id.map)).getOverlays().stream().filter(o -> o instanceof Marker)
                        .map(o -> ((Marker) o).getSnippet()).collect(Collectors.joining("; ")));

        AppDevice.position(54.4000, 18.6000); // moved since the map opened
        tapOwnPosition(map, new GeoPoint(54.3530, 18.6480));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.mapAddPGOTip), shadowOf(offer).getMessage());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AddPGOActivity add = AppDevice.next(map, AddPGOActivity.class);
        assertEquals("54.3530, 18.6480", ((TextView) add.findViewById(R.id.add_pgo_coordinates_text_view)).getText().toString());

        new Preferences(list).set("changes_blocked", true);
        ShadowAlertDialog.reset();
        list.findViewById(R.id.pgolist_map).performClick();
        OSMMapActivity blocked = AppDevice.next(list, OSMMapActivity.class);
        tapOwnPosition(blocked, new GeoPoint(54.4000, 18.6000));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void tapOwnPosition(OSMMapActivity screen, GeoPoint own) {
        MapView map = screen.findViewById(R.id.map);
        ItemizedOverlayWithFocus<?> items = (ItemizedOverlayWithFocus<?>) map.getOverlays().stream()
                .filter(o -> o instanceof ItemizedOverlayWithFocus).findFirst().get();
        Point at = map.getProjection().toPixels(own, null);
        long now = SystemClock.uptimeMillis();
        items.onSingleTapConfirmed(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y - 5, 0), map); // the marker stands above its point
    }
}
