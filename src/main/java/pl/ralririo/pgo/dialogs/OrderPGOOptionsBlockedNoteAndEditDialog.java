/*
 * Shows four fixed actions for a PGO point passed under PGO_GET, either as a server PGOGet or a
 * database PGO, and opens the matching activity. The constructor also reads an optional load code,
 * RFID and task id, accepts a null bundle, and shows the point's text or a no-data string. Each
 * launched activity gets the point back under PGO_GET, with the PGOGet preferred when both are
 * set. The orders list also receives code, RFID and task id when they are non-empty. A map request
 * is refused with a toast when neither form of the point has a usable location.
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
import pl.ralririo.pgo.activities.DeclarationsActivity;
import pl.ralririo.pgo.activities.OSMMapActivity;
import pl.ralririo.pgo.activities.OrdersListActivity;
import pl.ralririo.pgo.activities.PGOPropertyActivity;
import pl.ralririo.pgo.map.MapVals;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

public class OrderPGOOptionsBlockedNoteAndEditDialog extends Dialog {

    public static final String PGO_GET = "pgo_options_dialog_pgo_get";
    public static final String LOAD_CODE = "load_code";
    public static final String LOAD_RFID = "load_rfid";
    /**
     * An Activity, used both to start the chosen screens and to show toasts.
     */
    Activity context = null;

    Preferences prefs = null;

    ArrayAdapter<CharSequence> adapter = null;

    /**
     * At most one of pgo and pgodb is set, chosen by the instanceof check. Both stay null when the
     * argument is missing or of another type.
     */
    PGOGet pgo = null;
    String code;
    String rfid;
    String taskId;
    PGO pgodb = null;

    ListView listView = null;
    TextView tvPgoFullAddress = null;

    public OrderPGOOptionsBlockedNoteAndEditDialog(Activity context, Bundle arguments) {
        super(context);
        this.context = context;
        prefs = new Preferences(context);



        Serializable mSerializable = null;
        if (arguments != null) {
            mSerializable = arguments.getSerializable(PGO_GET);
        }
        if (mSerializable != null) {
            if (mSerializable instanceof PGOGet){
                pgo = (PGOGet) mSerializable;
            }else if (mSerializable instanceof PGO){
                pgodb = (PGO) mSerializable;
            }
        }
        // With a null bundle all three values stay null, so the orders list receives none of them.
        code = arguments != null ? arguments.getString(LOAD_CODE) : null;
        rfid = arguments != null ? arguments.getString(LOAD_RFID) : null;
        taskId = arguments != null ? arguments.getString("task_id") : null;

        setContentView(R.layout.dialog_pgo_options);
        setTitle(context.getString(R.string.pgoOptions));
        setCancelable(true);


        Preferences prefs = new Preferences(context);

        // Positions in this array are read by setupOnClick as 0 orders list, 1 map, 2 property and
        // 3 declarations.
        adapter = ArrayAdapter.createFromResource(context, R.array.pgo_options2_blocked_note_and_edit, android.R.layout.simple_list_item_1);

        listView = findViewById(R.id.pgo_options_list);
        listView.setAdapter(adapter);

        tvPgoFullAddress = findViewById(R.id.pgo_options_selected_pgo);
        String description;
        // The database point takes precedence for the label. Its toString is used only when its
        // address is non-null.
        if(pgodb != null){
            description = pgodb.getAddress() != null ? pgodb.toString() : context.getString(R.string.noData);
        }else {
            description = pgo != null && pgo.address != null ? pgo.toString() : context.getString(R.string.noData);
        }
        tvPgoFullAddress.setText(description);

        setupOnClick();
    }

    private void setupOnClick() {

        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = null;
            switch (position) {
                case 0:
                    intent = new Intent(context, OrdersListActivity.class);
                    // Empty values are left out, so the orders list sees an absent key rather than
                    // an empty string.
                    if (!TextUtils.isEmpty(code)) {
                        intent.putExtra(LOAD_CODE, code);
                    }

                    if (!TextUtils.isEmpty(rfid)) {
                        intent.putExtra(LOAD_RFID, rfid);
                    }

                    if (!StringUtils.isEmpty(taskId)) {
                        intent.putExtra("task_id", taskId);
                    }


                    break;
                case 1:
                    // At least one of the points needs a usable location to show on the map
                    if ((pgo == null
                            || pgo.location == null
                            || pgo.location.lat == null
                            || pgo.location.lon == null)
                            && (pgodb == null
                            || pgodb.getLongitude() == 0
                            || pgodb.getLatitude() == 0)){
                        // Reached only when both forms lack a location. For example, a null pgo
                        // and a pgodb with latitude 0 show a toast, start nothing and keep the
                        // dialog open; a zero on either database coordinate counts as missing.
                        Tools.makeToast(context, context.getString(R.string.unexpectedErrorOccured));
                        return;
                    }

                    // A raw list holding whichever forms are non-null, wrapped in MapVals for the
                    // map screen.
                    ArrayList pgosi = new ArrayList();
                    if (pgo != null){
                        pgosi.add(pgo);
                    }
                    if (pgodb != null){
                        pgosi.add(pgodb);
                    }
                    intent = new Intent(context, OSMMapActivity.class);
                    intent.putExtra("pgo_list_activity_map_data", new MapVals(pgosi));
                    break;
                case 2:
                    intent = new Intent(context, PGOPropertyActivity.class);
                    break;
                case 3:
                    intent = new Intent(context, DeclarationsActivity.class);
                    break;
            }

            // Intent stays null only for a position outside 0 to 3, and then nothing happens.
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Serializable mSerializable = null;
                // If both forms are null, the extra is put with a null value.
                if (pgo == null){
                    mSerializable = pgodb;
                }else {
                    mSerializable = pgo;
                }
                intent.putExtra(PGO_GET, mSerializable);

                dismiss();
                context.startActivity(intent);
            }
        });
    }
}
