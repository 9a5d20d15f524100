/*
 * Shows a list of actions for one record passed in through a Bundle and starts the Activity for
 * the tapped row. The constructor reads the record plus a load code and an RFID value from the
 * extras. It chooses the row array from the "changes_blocked" preference and shows the record's
 * address. setupOnClick maps positions 0 to 5 to targets, starting with a load list that receives
 * the code and RFID. Each launch forwards the record under PGO_GET and dismisses the dialog.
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
import pl.ralririo.pgo.activities.AddNoteActivity;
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

public class PGOOptionsDialog extends Dialog{
	
	/**
	 * Key for the record both when reading extras and when forwarding it; it is the same string
	 * the order option dialogs use.
	 */
	public static final String PGO_GET = "pgo_options_dialog_pgo_get";

    public static final String LOAD_CODE = "load_code";

    public static final String LOAD_RFID = "load_rfid";

	Activity context = null;
	Preferences prefs = null;
	
	ArrayAdapter<CharSequence> adapter = null;

    String code;

    String rfid;

	PGOGet pgo = null;

	ListView listView = null;

	TextView tvPgoFullAddress = null;

	PGO pgodb;

	/**
	 * Only one of pgo and pgodb is filled, chosen by the runtime type of the PGO_GET extra. Any
	 * other type, or a null bundle, leaves both null.
	 */
	public PGOOptionsDialog(final Activity context, Bundle extras) {
		super(context);
        this.context = context;
        this.prefs = new Preferences(context);

		// get pgo information from extras
		Serializable pgoSerial = null;
		if(extras != null){
			pgoSerial = extras.getSerializable(PGO_GET);
		}
		if(pgoSerial != null) {
            if (pgoSerial instanceof PGOGet) {
                pgo = (PGOGet) pgoSerial;
            } else if (pgoSerial instanceof PGO) {
                pgodb = (PGO) pgoSerial;
            }
		}

        // Unlike the order dialogs, no task id is read here, so no row forwards one.
        code = extras != null ? extras.getString(LOAD_CODE) : null;
        rfid = extras != null ? extras.getString(LOAD_RFID) : null;

		// set view and arrays
		setContentView(R.layout.dialog_pgo_options);
		setTitle(context.getString(R.string.pgoOptions));
		setCancelable(true);

		Preferences prefs = new Preferences(context);

		// Either array is used with the same position switch below, so the two must list their
		// rows in the same order.
		boolean changesBlocked = prefs.getBoolean("changes_blocked");
		if(!changesBlocked){
			adapter = ArrayAdapter.createFromResource(context, R.array.pgo_options, android.R.layout.simple_list_item_1);
		} else {
            adapter = ArrayAdapter.createFromResource(context, R.array.pgo_options_bloked, android.R.layout.simple_list_item_1);
		}

		listView = findViewById(R.id.pgo_options_list);
		listView.setAdapter(adapter);

        tvPgoFullAddress = findViewById(R.id.pgo_options_selected_pgo);
        // At most one of pgodb and pgo is set; the check order only decides which address source
        // is tested.
        if(pgodb != null) {
            tvPgoFullAddress.setText(pgodb.getAddress() != null ? pgodb.toString() : context.getString(R.string.noData));
        } else {
            tvPgoFullAddress.setText(pgo != null && pgo.address != null ? pgo.toString() : context.getString(R.string.noData));
        }

		setupOnClick();
	}

	/**
	 * Row positions map to screens by index alone; a position with no case leaves choiceIntent
	 * null and the tap does nothing.
	 */
	private void setupOnClick() {
		listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent choiceIntent = null;
            switch(position){
                case 0:
                    choiceIntent = new Intent(context, LoadListActivity.class);
                    // Only non-empty values are attached, so the load list gets a code or RFID
                    // extra only when one was supplied.
                    if(!TextUtils.isEmpty(code)){
                        choiceIntent.putExtra(LOAD_CODE, code);
                    }
                    if(!TextUtils.isEmpty(rfid)){
                        choiceIntent.putExtra(LOAD_RFID, rfid);
                    }
                    break;
                case 1:
                    // notes
                    Tools.clearNotePhotos(context);
                    choiceIntent = new Intent(context, AddNoteActivity.class);
                    break;
                case 2:
                    // map
                    if(pgo == null || pgo.location == null || pgo.location.lat == null || pgo.location.lon == null){
                        if(pgodb == null || pgodb.getLongitude() == 0 || pgodb.getLatitude() == 0) {
                            Tools.makeToast(context, context.getString(R.string.unexpectedErrorOccured));
                            break;
                        }
                    }
                    // Exactly one record survives the check, so the map data holds a single entry.
                    ArrayList pgoList = new ArrayList<>();
                    if(pgo != null) pgoList.add(pgo);
                    if(pgodb != null) pgoList.add(pgodb);
                    choiceIntent = new Intent(context, OSMMapActivity.class);
					choiceIntent.putExtra("pgo_list_activity_map_data", new MapVals(pgoList));
                    break;
                case 3:
                    // property
                    choiceIntent = new Intent(context, PGOPropertyActivity.class);
                    break;
                case 4:
                    // declarations
                    choiceIntent = new Intent(context, DeclarationsActivity.class);
                    break;
                case 5:
                    // add pgo

                    if(!prefs.getBoolean("dictionary_teryt_downloaded")){
                        // With the dictionary flag unset, the toast shows download progress as an
                        // integer percent: now 1 of all 3 gives 100/3 = 33.
                        int now = DOMTerytParser.getNow();
                        int all = DOMTerytParser.getAll();
                        Tools.makeToast(context, context.getString(R.string.dictionaryTerytNotDownloaded) + " [" + (now * 100 / all) + "%]");
                        break;
                    }
                    choiceIntent = new Intent(context, AddPGOActivity.class);
                    break;
            }
            if(choiceIntent != null) {
                // CLEAR_TOP finishes any activities above an existing instance of the target in
                // this task instead of opening another copy.
                choiceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // pgo takes priority when forwarding; with neither set, the extra holds null.
                choiceIntent.putExtra(PGO_GET, pgo != null ? pgo : pgodb);
                dismiss();
                context.startActivity(choiceIntent);
            }
		});
	}
	
}
