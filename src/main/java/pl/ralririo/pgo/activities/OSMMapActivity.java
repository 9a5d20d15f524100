/*
 * Shows an osmdroid map with one marker for each Locationable item passed in the launching intent,
 * plus a tappable marker at the device's best known location. onCreate applies the theme, sets the
 * osmdroid storage path, inflates the layout, sets the tile user agent and reads the
 * "changes_blocked" preference, then initMap configures the map and calls addItems. Tapping the
 * current-position marker offers to open AddPGOActivity with those coordinates, unless the
 * preference blocks edits. onResume routes NFC intents back to this activity while it is in the
 * foreground.
 */
package pl.ralririo.pgo.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.global.Global;
import pl.ralririo.pgo.map.MapVals;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.utils.Locationable;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

public class OSMMapActivity extends BaseActivity {

    /**
     * Tags the current-position item so the tap handler can tell it apart from other items.
     */
    private static final String CURRENT_POSITION_UID = "CURRENT_POSITION";

    private MapView map;
    private List<? extends Locationable> pgoList;
    Preferences prefs = null;
    /**
     * Read once in onCreate; when true, tapping the current-position marker does nothing.
     */
    private boolean isBlockedEdit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tools.updateTheme(this);

        // Runs before the layout inflates the MapView, so the storage path is already set when the
        // view is built.
        suggestedFix(this);

        setContentView(R.layout.activity_osm_map);

        // osmdroid sends this value as the User-Agent header of its tile requests.
        Configuration.getInstance().setUserAgentValue("pl.ralririo.pgo");
        prefs = new Preferences(this);
        isBlockedEdit = prefs.getBoolean("changes_blocked");

        initMap();
    }

    @Override
    public void onResume() {
        super.onResume();

        // getDefaultAdapter returns null on devices without NFC, so the null check below is
        // needed.
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        PendingIntent pendingIntent;
        // Android 12 and later require a mutability flag on every PendingIntent; earlier releases
        // accept 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // SINGLE_TOP delivers the NFC intent to this running instance instead of starting a new
          // copy.
          pendingIntent  = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
          pendingIntent  = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }

        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent , null, null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only on Android 11 and later, this sets the osmdroid base path to an "osmdroid" folder in
     * app-private storage, creating it if needed; earlier versions keep the default path.
     */
    private void suggestedFix(ContextWrapper wrapper) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File f = new File(wrapper.getFilesDir(), "osmdroid" );
            f.mkdirs();
            Configuration.getInstance().setOsmdroidBasePath(f);
        }
    }

    private void initMap() {

        TextView linkText = findViewById(R.id.osm_link);
        // The SPANNABLE buffer type is needed for the cast to Spannable two lines below to
        // succeed.
        linkText.setText(Html.fromHtml("<a href=\"http://www.openstreetmap.org/copyright\" target=\"_blank\">OpenStreetMap contributors</a>"), TextView.BufferType.SPANNABLE);
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        Spannable spans = (Spannable) linkText.getText();
        // The span covers the text from index 0 to its full length, so the whole link is drawn
        // black.
        spans.setSpan(new ForegroundColorSpan(Color.BLACK), 0, linkText.getText().toString().length(), 0);

        map = findViewById(R.id.map);

        map.setTileSource(TileSourceFactory.MAPNIK);
        // Fixed starting view at zoom 7; addItems moves the view only when there is exactly one
        // item.
        map.getController().setCenter(new GeoPoint(52.001046, 19.108823));
        map.getController().setZoom(7);
        // Together with the minimum set below, zoom stays between 4 and 19.
        map.setMaxZoomLevel(19.0);

        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);
        map.setMinZoomLevel(4.0);

        map.buildDrawingCache(true);
        map.refreshDrawableState();

        map.setTilesScaledToDpi(true);

        CompassOverlay compassOverlay;
        compassOverlay = new CompassOverlay(this, new InternalCompassOrientationProvider(this), map);
        compassOverlay.enableCompass();
        map.getOverlays().add(compassOverlay);
        map.getOverlays().add(compassOverlay);

        suggestedFix(this);

        // The caller must put a MapVals under this key; a null data field is replaced with an
        // empty list.
        MapVals obj = (MapVals) getIntent().getSerializableExtra("pgo_list_activity_map_data");

        pgoList = obj.data;
        if (pgoList == null) {
            pgoList = new ArrayList<>();
        }

        addItems();

    }

    private void addItems() {
        // Only the current-position item goes into this list; the list items become separate
        // Marker overlays.
        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

        Drawable drawable;
        // One drawable instance is shared by every list marker.
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bin, null);

        for (Locationable itm : pgoList) {
            Marker marker = new Marker(map);
            marker.setIcon(drawable);
            marker.setPosition(new GeoPoint(itm.getLatitude(), itm.getLongitude()));
            // The snippet is the item's toString(), the text shown in the marker's info bubble.
            marker.setSnippet(itm.toString());
            map.getOverlays().add(marker);
            // Centering happens only for a single item: one item moves the view to it, while two
            // or more leave the starting view.
            if (pgoList.size() == 1) {
                map.getController().animateTo(new GeoPoint(itm.getLatitude(), itm.getLongitude()));
            }
        }

        // getBestLocation is null until a position is known; the overlay is then added with no
        // items.
        if (null != Global.getInstance().getGeoLocation().getBestLocation()) {
            Drawable myMarker;
            myMarker = ResourcesCompat.getDrawable(getResources(), R.drawable.my_localization, null);

            //local position
            OverlayItem olItem = new OverlayItem(CURRENT_POSITION_UID, getString(R.string.currentPosition), "", new GeoPoint(Global.getInstance().getGeoLocation().getBestLocation().getLatitude(), Global.getInstance().getGeoLocation().getBestLocation().getLongitude()));
            olItem.setMarker(myMarker);
            items.add(olItem);
        }

        //the overlay
        ItemizedOverlayWithFocus<OverlayItem> mOverlay = new ItemizedOverlayWithFocus<OverlayItem>(items,
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, final OverlayItem itm) {
                        // The null check on the uid and the tag match limit the dialog to the
                        // current-position item.
                        if (itm.getUid() != null && itm.getUid().equals(CURRENT_POSITION_UID) && !isBlockedEdit) {
                            //offer to add a new PGO at the current position
                            new AlertDialog.Builder(OSMMapActivity.this)
                                    .setTitle(getString(R.string.mapAddPGOTitlte))
                                    .setMessage(getString(R.string.mapAddPGOTip))
                                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                        Intent intent = new Intent( OSMMapActivity.this, AddPGOActivity.class);
                                        GpsCoordinates coordinates = new GpsCoordinates();
                                        coordinates.lat = itm.getPoint().getLatitude();
                                        coordinates.lon = itm.getPoint().getLongitude();
                                        // CLEAR_TOP together with finish() closes this map so the
                                        // back button does not return to it.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("add_pgo_activity_new_pgo_coordinates", coordinates);
                                        startActivity(intent);
                                        finish();
                                    })
                                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                                        dialog.cancel();
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert).show();
                        }

                        // true is returned for every tap, even when no dialog is shown, so the tap
                        // is consumed here.
                        return true; //We 'handled' this event.
                    }

                    @Override
                    public boolean onItemLongPress(int arg0, OverlayItem arg1) {
                        //but we are not
                        return false;
                    }
                }, this);
        // A tapped item gets focus, and the overlay draws it in its focused style.
        mOverlay.setFocusItemsOnTap(true);

        // Added last, so it is drawn above the list markers and the compass.
        map.getOverlays().add(mOverlay);
    }
}
