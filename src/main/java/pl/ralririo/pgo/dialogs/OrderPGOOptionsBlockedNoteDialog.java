/*
 * Shows a list of actions for one record passed in through a Bundle and turns a tapped row into
 * the launch of another Activity. The constructor reads the record, a load code, an RFID value and
 * a task id from the extras, fills the list from a fixed string array and shows the record's
 * address. setupOnClick then maps each row position to a target Activity. Every launched Intent
 * carries the same record back under PGO_GET and the dialog closes, while rows whose check fails
 * show a toast and leave the dialog open.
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

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.activities.AddPGOActivity;
import pl.ralririo.pgo.activities.DeclarationsActivity;
import pl.ralririo.pgo.activities.OSMMapActivity;
import pl.ralririo.pgo.activities.OrdersListActivity;
import pl.ralririo.pgo.activities.PGOPropertyActivity;
import pl.ralririo.pgo.map.MapVals;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.teryt.DOMTerytParser;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

public class OrderPGOOptionsBlockedNoteDialog extends Dialog{
	
	/**
	 * Extras key used both to read the record in the constructor and to hand it on to the launched
	 * Activity; the other option dialogs declare the same string.
	 */
	public static final String PGO_GET = "pgo_options_dialog_pgo_get";

    public static final String LOAD_CODE = "load_code";

    public static final String LOAD_RFID = "load_rfid";

	Activity context = null;
	Preferences prefs = null;
	
	ArrayAdapter<CharSequence> adapter = null;

    String code;

    String rfid;

    String taskId;

	PGOGet pgo = null;

	ListView listView = null;

	TextView tvPgoFullAddress = null;


    PGO pgodb;

	/**
	 * The PGO_GET extra may hold either a PGOGet or a PGO; whichever type it is fills pgo or pgodb
	 * and the other stays null. A null bundle leaves all fields null and the address shows noData.
	 */
	public OrderPGOOptionsBlockedNoteDialog(final Activity context, Bundle extras) {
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

        // Each extra is read with its own null guard; a missing key gives null, which the click
        // handler treats like an empty string.
        this.code = extras != null ? extras.getString(LOAD_CODE) : null;
        this.rfid = extras != null ? extras.getString(LOAD_RFID) : null;
        this.taskId = extras != null ? extras.getString("task_id") : null;

		// set view and arrays
		setContentView(R.layout.dialog_pgo_options);
		setTitle(context.getString(R.string.pgoOptions));
		setCancelable(true);

		Preferences prefs = new Preferences(context);

		// The handler switches on row position alone, so the row order in this array must match
		// the cases in setupOnClick.
		adapter = ArrayAdapter.createFromResource(context, R.array.pgo_options2_blocked_note, android.R.layout.simple_list_item_1);

		listView = findViewById(R.id.pgo_options_list);
		listView.setAdapter(adapter);

        tvPgoFullAddress = findViewById(R.id.pgo_options_selected_pgo);
        // pgodb is checked first, but at most one of the two can be set, so the order only decides
        // which null check applies.
        if(pgodb != null) {
            tvPgoFullAddress.setText(pgodb.getAddress() != null ? pgodb.toString() : context.getString(R.string.noData));
        } else {
            tvPgoFullAddress.setText(pgo != null && pgo.address != null ? pgo.toString() : context.getString(R.string.noData));
        }

		setupOnClick();
	}

	/**
	 * Handles positions 0 to 4; any other position leaves choiceIntent null, so nothing is
	 * launched.
	 */
	private void setupOnClick() {
		listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent choiceIntent = null;
            switch(position){
                case 0:
                    choiceIntent = new Intent(context, OrdersListActivity.class);
                    // Empty strings are skipped as well as nulls, so the target never receives a
                    // blank code, RFID or task id.
                    if(!TextUtils.isEmpty(code)){
                        choiceIntent.putExtra(LOAD_CODE, code);
                    }
                    if(!TextUtils.isEmpty(rfid)){
                        choiceIntent.putExtra(LOAD_RFID, rfid);
                    }
                    if(!StringUtils.isEmpty(taskId)){
                        choiceIntent.putExtra("task_id", taskId);
                    }
                    break;
                case 1:
                    // map
                    if(pgo == null || pgo.location == null || pgo.location.lat == null || pgo.location.lon == null){
                        if(pgodb == null || pgodb.getLongitude() == 0 || pgodb.getLatitude() == 0) {
                            Tools.makeToast(context, context.getString(R.string.unexpectedErrorOccured));
                            break;
                        }
                    }
                    // Passing the check above means exactly one of the two records is set, so the
                    // list holds a single entry.
                    ArrayList pgoList = new ArrayList<>();
                    if(pgo != null) pgoList.add(pgo);
                    if(pgodb != null) pgoList.add(pgodb);
                    choiceIntent = new Intent(context, OSMMapActivity.class);
					choiceIntent.putExtra("pgo_list_activity_map_data", new MapVals(pgoList));
                    break;
                case 2:
                    // property
                    choiceIntent = new Intent(context, PGOPropertyActivity.class);
                    break;
                case 3:
                    // declarations
                    choiceIntent = new Intent(context, DeclarationsActivity.class);
                    break;
                case 4:
                    // add pgo

                    if(!prefs.getBoolean("dictionary_teryt_downloaded")){
                        // Until the "dictionary_teryt_downloaded" flag is set, the add screen
                        // stays closed and the toast shows progress with integer math, e.g. now
                        // 250 of all 1000 gives 250*100/1000 = 25 percent.
                        int now = DOMTerytParser.getNow();
                        int all = DOMTerytParser.getAll();
                        Tools.makeToast(context, context.getString(R.string.dictionaryTerytNotDownloaded) + " [" + (now * 100 / all) + "%]");
                        break;
                    }
                    choiceIntent = new Intent(context, AddPGOActivity.class);
                    break;
            }
            if(choiceIntent != null) {
                // CLEAR_TOP brings an existing instance of the target in this task to the front
                // and finishes the activities above it, rather than stacking another copy.
                choiceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // If neither record was received, the extra is put with a null value.
                choiceIntent.putExtra(PGO_GET, pgo != null ? pgo : pgodb);
                dismiss();
                context.startActivity(choiceIntent);
            }
		});
	}
	
}
