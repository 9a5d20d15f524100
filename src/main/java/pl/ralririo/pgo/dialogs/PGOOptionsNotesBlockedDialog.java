/*
 * Shows a list of options for one PGO record and turns the tapped position into an activity
 * launch. The constructor reads the record and the optional code and RFID strings from a Bundle.
 * It then shows the record's address, or a no-data text, and binds the option list. The click
 * listener builds an Intent for each position, passes the same record back under PGO_GET, and
 * dismisses the dialog before starting the activity. Positions that end in a toast leave the
 * dialog open.
 */
package pl.ralririo.pgo.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.activities.AddPGOActivity;
import pl.ralririo.pgo.activities.DeclarationsActivity;
import pl.ralririo.pgo.activities.LoadListActivity;
import pl.ralririo.pgo.activities.OSMMapActivity;
import pl.ralririo.pgo.activities.PGOPropertyActivity;
import pl.ralririo.pgo.map.MapVals;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.teryt.DOMTerytParser;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

/**
 * Okno dialogowe z listą opcji dla wybranego PGO
 */
public class PGOOptionsNotesBlockedDialog extends Dialog {
    Activity context = null;
    Preferences prefs = null;
    ArrayAdapter<CharSequence> adapter = null;
    /**
     * The record arrives in one of two shapes; the constructor sets at most one of pgo and pgodb,
     * and later code checks pgo first.
     */
    PGOGet pgo = null;
    PGO pgodb = null;
    ListView listView = null;
    TextView tvPgoFullAddress = null;
    /**
     * Optional values that are forwarded only when the first option opens the load list.
     */
    String code;
    String rfid;

    /**
     * The same key is read from the incoming bundle and written into every outgoing Intent, so the
     * target activity finds the record under it.
     */
    public final static String PGO_GET = "pgo_options_dialog_pgo_get";

    public final static String LOAD_CODE = "load_code";
    public final static String LOAD_RFID = "load_rfid";

    public PGOOptionsNotesBlockedDialog(Activity context, Bundle extras) {
        super(context);
        this.context = context;
        prefs = new Preferences(context);

        // The extra holds either a PGOGet or a PGO; exactly one of pgo and pgodb is set, and
        // neither if the extra is missing or of another type.
        Object obj = extras != null ? extras.getSerializable(PGO_GET) : null;
        if (obj != null) {
            if (obj instanceof PGOGet)
                this.pgo = (PGOGet) obj;
            else if (obj instanceof PGO)
                this.pgodb = (PGO) obj;
        }

        code = extras != null ? extras.getString(LOAD_CODE) : null;
        rfid = extras != null ? extras.getString(LOAD_RFID) : null;

        setContentView(R.layout.dialog_pgo_options);
        setTitle(context.getString(R.string.pgoOptions));
        setCancelable(true);

        Preferences prefs = new Preferences(context);

        adapter = ArrayAdapter.createFromResource(context, R.array.pgo_options_notes_blocked, android.R.layout.simple_list_item_1);
        listView = findViewById(R.id.pgo_options_list);
        listView.setAdapter(adapter);

        tvPgoFullAddress = findViewById(R.id.pgo_options_selected_pgo);

        // The database record takes precedence; a record without an address shows the no-data text
        // instead of its toString.
        if (pgodb != null)
            tvPgoFullAddress.setText(pgodb.getAddress() != null ? pgodb.toString() : context.getString(R.string.noData));
        else
            tvPgoFullAddress.setText(pgo != null && pgo.address != null ? pgo.toString() : context.getString(R.string.noData));

        setupOnClick();
    }

    /**
     * Obsługa wyboru elementu listy opcji - uruchamia odpowiednią aktywność
     */
    private void setupOnClick() {
        // Positions follow the item order of the pgo_options_notes_blocked array. A position with
        // no case leaves intent null, so nothing is launched and the dialog stays open.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = null;

            switch (position) {
                case 0:
                    intent = new Intent(context, LoadListActivity.class);

                    // Null or empty values are left out, so the load list receives these extras
                    // only when there is something to load.
                    if (!TextUtils.isEmpty(code))
                        intent.putExtra(LOAD_CODE, code);

                    if (!TextUtils.isEmpty(rfid))
                        intent.putExtra(LOAD_RFID, rfid);

                    break;

                case 1: {
                    // The map opens only if the record has coordinates. A PGOGet needs non-null
                    // lat and lon, while a PGO needs non-zero longitude and latitude, so a point
                    // with a zero axis counts as missing.
                    if ((pgo == null || pgo.location == null || pgo.location.lat == null || pgo.location.lon == null) && (pgodb == null || pgodb.getLongitude() == 0 || pgodb.getLatitude() == 0))
                        Tools.makeToast(context, context.getString(R.string.unexpectedErrorOccured));
                    else {
                        // The constructor sets at most one record, and the check above fails when
                        // both are null, so this list always holds exactly one point.
                        ArrayList points = new ArrayList<>();

                        if (pgo != null)
                            points.add(pgo);

                        if (pgodb != null)
                            points.add(pgodb);

                        intent = new Intent(context, OSMMapActivity.class);
                        intent.putExtra("pgo_list_activity_map_data", new MapVals(points));
                    }
                }
                break;

                case 2:
                    intent = new Intent(context, PGOPropertyActivity.class);
                    break;

                case 3:
                    intent = new Intent(context, DeclarationsActivity.class);
                    break;

                case 4:
                    // Adding a PGO requires the TERYT dictionary. Until the flag is set, a toast
                    // shows progress as an integer percent: now 30 of all 120 gives [25%], and 1
                    // of 3 gives [33%].
                    if (prefs.getBoolean("dictionary_teryt_downloaded"))
                        intent = new Intent(context, AddPGOActivity.class);
                    else {
                        int now = DOMTerytParser.getNow();
                        int all = DOMTerytParser.getAll();
                        Tools.makeToast(context, context.getString(R.string.dictionaryTerytNotDownloaded) + " [" + (now * 100 / all) + "%]");
                    }
                    break;
            }

            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // aktywności powyżej docelowej są zamykane
                // Whichever record was received is passed on, and the dialog is closed before the
                // next activity starts.
                intent.putExtra(PGO_GET, pgo != null ? (Serializable) pgo : pgodb);
                dismiss();
                context.startActivity(intent);
            }
        });
    }
}
