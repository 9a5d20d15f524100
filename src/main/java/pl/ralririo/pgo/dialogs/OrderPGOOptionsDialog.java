/*
 * Shows a list of actions for one record passed in through a Bundle and starts the Activity for
 * the tapped row. The constructor reads the record, a load code, an RFID value and a task id from
 * the extras. It picks one of two row arrays from the "changes_blocked" preference and shows the
 * record's address. setupOnClick maps row positions 0 to 5 to targets, including a notes screen
 * that also receives the task id. Every launch forwards the record under PGO_GET and closes the
 * dialog, while failed checks only show a toast.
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
import pl.ralririo.pgo.activities.AddNoteActivity;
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

public class OrderPGOOptionsDialog extends Dialog{
	
	/**
	 * Extras key for the record, read here and written again on every launched Intent; the other
	 * option dialogs use the same string, so the record passes between them unchanged.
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
	 * The extra under PGO_GET may be a PGOGet or a PGO, and only the matching field is filled.
	 * With a null bundle every field stays null, and the address shows noData.
	 */
	public OrderPGOOptionsDialog(final Activity context, Bundle extras) {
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

        // A missing key yields null; the handler later skips null and empty values alike.
        this.code = extras != null ? extras.getString(LOAD_CODE) : null;
        this.rfid = extras != null ? extras.getString(LOAD_RFID) : null;
        this.taskId = extras != null ? extras.getString("task_id") : null;

		// set view and arrays
		setContentView(R.layout.dialog_pgo_options);
		setTitle(context.getString(R.string.pgoOptions));
		setCancelable(true);

		Preferences prefs = new Preferences(context);

		// Both arrays are served by the same position switch in setupOnClick, so each must keep
		// the row for a given screen at the same index, or a tap opens the wrong screen.
		boolean changesBlocked = prefs.getBoolean("changes_blocked");
		if(!changesBlocked){
			adapter = ArrayAdapter.createFromResource(context, R.array.pgo_options2, android.R.layout.simple_list_item_1);
		} else {
            adapter = ArrayAdapter.createFromResource(context, R.array.pgo_options_bloked, android.R.layout.simple_list_item_1);
		}

		listView = findViewById(R.id.pgo_options_list);
		listView.setAdapter(adapter);

        tvPgoFullAddress = findViewById(R.id.pgo_options_selected_pgo);
        // Only one of pgodb and pgo can be set, so this just picks which null check applies to the
        // address.
        if(pgodb != null) {
            tvPgoFullAddress.setText(pgodb.getAddress() != null ? pgodb.toString() : context.getString(R.string.noData));
        } else {
            tvPgoFullAddress.setText(pgo != null && pgo.address != null ? pgo.toString() : context.getString(R.string.noData));
        }

		setupOnClick();
	}

	/**
	 * Positions outside 0 to 5 fall through the switch with choiceIntent still null, so the tap is
	 * ignored and the dialog stays open.
	 */
	private void setupOnClick() {
		listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent choiceIntent = null;
            switch(position){
                case 0:
                    choiceIntent = new Intent(context, OrdersListActivity.class);
                    // Each value is forwarded only when non-empty, so a blank code, RFID or task
                    // id never reaches the orders list.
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
                    // notes
                    Tools.clearNotePhotos(context);
                    choiceIntent = new Intent(context, AddNoteActivity.class);
                    // The task id is forwarded here too, under the literal "task_id" key rather
                    // than a constant.
                    if(!StringUtils.isEmpty(taskId)){
                        choiceIntent.putExtra("task_id", taskId);
                    }
                    break;
                case 2:
                    // map
                    if(pgo == null || pgo.location == null || pgo.location.lat == null || pgo.location.lon == null){
                        if(pgodb == null || pgodb.getLongitude() == 0 || pgodb.getLatitude() == 0) {
                            Tools.makeToast(context, context.getString(R.string.unexpectedErrorOccured));
                            // Leaving choiceIntent null here keeps the dialog open after the
                            // toast.
                            break;
                        }
                    }
                    // After the check exactly one record is non-null, so MapVals receives a
                    // one-element list.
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
                        // The toast reports progress as an integer percent, e.g. now 3 of all 8
                        // gives 3*100/8 = 37, since the division truncates.
                        int now = DOMTerytParser.getNow();
                        int all = DOMTerytParser.getAll();
                        Tools.makeToast(context, context.getString(R.string.dictionaryTerytNotDownloaded) + " [" + (now * 100 / all) + "%]");
                        break;
                    }
                    choiceIntent = new Intent(context, AddPGOActivity.class);
                    break;
            }
            if(choiceIntent != null) {
                // CLEAR_TOP reuses an instance of the target already in the task and finishes the
                // activities above it.
                choiceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                choiceIntent.putExtra(PGO_GET, pgo != null ? pgo : pgodb);
                // The dialog is closed only on this path, just before the launch.
                dismiss();
                context.startActivity(choiceIntent);
            }
		});
	}
	
}
