/*
 * Shows a list of actions for one load and carries them out. The option list depends on the
 * "changes_blocked" flag and, in the three-argument constructor only, on the print-mode setting.
 * Tapping a row either starts a note, edit or printer activity with all dialog arguments attached,
 * or asks for confirmation and runs a background delete. The delete builds a removal record from
 * the Load or LoadGet stored under LOAD_GET and queues it in the local database. For a local load
 * it also lowers the owning PGO's counters, deletes the load row and posts an EventBus event. The
 * list handler receives message 0 after a quick-mode edit starts and message 100 when a delete
 * finishes.
 */
package pl.ralririo.pgo.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.activities.AddEditLoadActivity;
import pl.ralririo.pgo.activities.AddNoteActivity;
import pl.ralririo.pgo.activities.PrinterActivity;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.events.EventAddEditLoad;
import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.requests.PutLoadRequest;
import pl.ralririo.pgo.results.PutLoadResult;
import pl.ralririo.pgo.utils.Parser;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

public class LoadOptionsDialog extends Dialog {

    public static final String LOAD_GET = "load_options_dialog_load_get";
    public static final String LOAD = "load_options_dialog_load_get";
    /**
     * Static, so each new dialog replaces the instance held by any earlier one; both constructors
     * open the same private "pfref" file.
     */
    private static SharedPreferences sp;

    private SharedPreferences.Editor editor;


    Context context = null;
    ArrayAdapter<CharSequence> adapter = null;
    Bundle arguments = null;
    /**
     * Owned by the caller; receives message 0 when an edit is launched in quick mode and message
     * 100 when the delete task completes without being cancelled.
     */
    Handler loadListHandler = null;

    /**
     * Set only after the user confirms deletion; onKeyDown checks it so Back can cancel a pending
     * or running delete.
     */
    DeleteLoadTask task = null;

    Preferences prefs = null;

    DatabaseManager dbManager = null;

    ListView listView = null;
    TextView tvLoadInfo = null;


    ProgressBar progressBar = null;

    /**
     * Set only by the four-argument constructor; it makes the edit option also refresh the
     * caller's list.
     */
    boolean quickRead = false;
    /**
     * Becomes true only when the edit row is chosen in quick mode, and is never reset afterwards.
     */
    boolean updateList = false;

    /**
     * The arguments bundle must not be null, because the click handler reads the load, "id_pgo"
     * and "change_type" from it without checking.
     */
    public LoadOptionsDialog(Context context, Bundle arguments, Handler loadListHandler) {
        super(context);
        this.context = context;
        this.arguments = arguments;
        this.loadListHandler = loadListHandler;

        setContentView(R.layout.dialog_load_options);
        setTitle(context.getString(R.string.loadOptions));
        setCancelable(true);

        sp = context.getSharedPreferences("pfref", Context.MODE_PRIVATE);
        editor = sp.edit();

        prefs = new Preferences(context);

        dbManager = new DatabaseManager(context);
        Preferences prefs = new Preferences(context);
        // Whichever array is chosen, setupOnClick reads its positions as 0 note, 1 edit, 2 delete
        // and 3 printer. The print array is used only when the print-mode setting equals 1.
        if(!prefs.getBoolean("changes_blocked"))
        {
            if(prefs.getSettingAsInt(Preferences.SettingsKey.TURN_ON_PRINT_MODE) == 1){
                adapter = ArrayAdapter.createFromResource(context, R.array.load_options_print, android.R.layout.simple_list_item_1);
            }else{
                adapter = ArrayAdapter.createFromResource(context, R.array.load_options, android.R.layout.simple_list_item_1);
            }
        } else {
            adapter = ArrayAdapter.createFromResource(context, R.array.load_options_bloked, android.R.layout.simple_list_item_1);
        }


        listView = findViewById(R.id.load_options_list);
        listView.setAdapter(adapter);

        tvLoadInfo = findViewById(R.id.load_options_selected_load);
        // The selected-load text stays hidden; neither constructor sets text on it.
        tvLoadInfo.setVisibility(View.GONE);

        progressBar = findViewById(R.id.load_options_progress_bar);

        setupOnClick();
    }

    /**
     * Quick variant: the same setup, but it never checks print mode, so only the standard or
     * blocked list is shown.
     */
    public LoadOptionsDialog(Context context, Bundle arguments, Handler loadListHandler, boolean quick) {
        super(context);
        this.quickRead = quick;
        this.context = context;
        this.arguments = arguments;
        this.loadListHandler = loadListHandler;

        setContentView(R.layout.dialog_load_options);
        setTitle(context.getString(R.string.loadOptions));
        setCancelable(true);

        sp = context.getSharedPreferences("pfref", Context.MODE_PRIVATE);
        editor = sp.edit();

        prefs = new Preferences(context);

        dbManager = new DatabaseManager(context);
        Preferences prefs = new Preferences(context);
        if(!prefs.getBoolean("changes_blocked"))
        {
            adapter = ArrayAdapter.createFromResource(context, R.array.load_options, android.R.layout.simple_list_item_1);
        } else {
            adapter = ArrayAdapter.createFromResource(context, R.array.load_options_bloked, android.R.layout.simple_list_item_1);
        }

        listView = findViewById(R.id.load_options_list);
        listView.setAdapter(adapter);

        tvLoadInfo = findViewById(R.id.load_options_selected_load);
        tvLoadInfo.setVisibility(View.GONE);

        progressBar = findViewById(R.id.load_options_progress_bar);

        setupOnClick();
    }


    private void setupOnClick() {
        listView.setOnItemClickListener((parent, view, position, id) -> {

            Serializable mSerializable = arguments.getSerializable(LoadOptionsDialog.LOAD_GET);

            Intent intent = null;
            switch (position) {
                case 0:
                    // Stored note photos are cleared before the note screen opens, so a new note
                    // starts without photos from an earlier one.
                    Tools.clearNotePhotos(context);


                    intent = new Intent(context, AddNoteActivity.class);
                    break;
                case 1:
                    String id_pgo = arguments.getString("id_pgo");

                    intent = new Intent(context, AddEditLoadActivity.class);

                    if (!StringUtils.isEmpty(id_pgo)) {
                        intent.putExtra("id_pgo", id_pgo);
                    }

                    // In quick mode the caller's list is told to refresh after the edit screen
                    // starts.
                    if (quickRead)
                    {
                        updateList = true;
                    }

                    break;
                case 2:
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(context);
                    }

                    // Read when the row is tapped and defaults to false when absent; the task then
                    // sets the record's type to 1 only if this is true.
                    final boolean changeType = arguments.getBoolean("change_type", false);

                    builder.setTitle(R.string.deleting_load)
                            .setMessage(R.string.do_you_want_delete_load)
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                Serializable mSerializable1 = arguments.getSerializable(LoadOptionsDialog.LOAD_GET);

                                // A load whose id is not positive is refused. For example, a local
                                // Load with id 0 or a LoadGet with a null id shows a toast, starts
                                // no task and leaves the dialog open.
                                if (mSerializable1 != null) {

                                    Load local = mSerializable1 instanceof Load ? (Load) mSerializable1 : null;
                                    LoadGet server = mSerializable1 instanceof LoadGet ? (LoadGet) mSerializable1 : null;

                                    if ((local != null && local.getId() <= 0)
                                            || (server != null && (server.id == null || server.id <= 0))) {
                                        Tools.makeToast(context, context.getString(R.string.LoadNotApproved));
                                        return;
                                    }
                                    task = new DeleteLoadTask(changeType);
                                    task.execute();

                                    // The options dialog closes as soon as the task starts; the
                                    // task still reports back through toasts and the list handler.
                                    dismiss();
                                } else {
                                    Tools.makeToast(context, context.getString(R.string.LoadNotApproved));
                                }
                            })
                            .setNegativeButton(android.R.string.no,(dialog, which) -> dismiss())
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                    break;
                case 3:
                    // The RFID comes from the local load's rfid_1 when it is non-empty, otherwise
                    // from the server's. Each extra is added only when non-empty.
                    Load load = mSerializable instanceof Load ? (Load) mSerializable : null;
                    LoadGet server = mSerializable instanceof LoadGet ? (LoadGet) mSerializable : null;

                    String rfid = null;
                    if (load != null && !StringUtils.isEmpty(load.getRfid_1())) {
                        rfid = load.getRfid_1();
                    } else if (server != null && !StringUtils.isEmpty(server.rfid_1)) {
                        rfid = server.rfid_1;
                    }

                    String pgoID = arguments.getString("id_pgo");
                    intent = new Intent(context, PrinterActivity.class);

                    if (!StringUtils.isEmpty(pgoID)){
                        intent.putExtra("pgo_id", pgoID);
                    }
                    if (!StringUtils.isEmpty(rfid)){
                        intent.putExtra("rfid", rfid);
                    }
                    break;
            }

            if (intent != null) {
                // putExtras copies every argument into the intent after the extras set above, so a
                // key present in both keeps the value from arguments.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(arguments);
                dismiss();
                context.startActivity(intent);

                // This is true only in quick mode after the edit row was chosen.
                if (updateList)
                {
                    loadListHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * While true, the list ignores taps and the progress bar shows, so a second action cannot
     * start during a delete.
     */
    private void taskRunning(Boolean runningOrNot) {
        listView.setEnabled(!runningOrNot);
        progressBar.setVisibility(runningOrNot ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels a delete that has not finished before the key is passed to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (task != null && (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING)) {
                task.cancel(true);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class DeleteLoadTask extends AsyncTask<Void, Void, PutLoadResult> {
        /**
         * The removal record is filled in doInBackground and also carried by the posted
         * EventAddEditLoad.
         */
        LoadPut load = new LoadPut();

        boolean changeType = false;

        /**
         * True when the database insert returned a value above zero; onPostExecute chooses its
         * toast from this.
         */
        private boolean buffered = false;

        public DeleteLoadTask(final boolean changeType) {
            this.changeType = changeType;
        }

        @Override
        protected void onPreExecute() {
            taskRunning(true);
        }

        /**
         * Precondition: LOAD_GET holds a Load or a LoadGet, and the confirm handler has checked
         * that it is non-null. Each field comes from the server object when present, otherwise
         * from the local one.
         */
        @Override
        protected PutLoadResult doInBackground(Void... params) {
            PutLoadRequest putLoadRequest = new PutLoadRequest();
            putLoadRequest.uid = prefs.getString("user_uid");
            putLoadRequest.load_list = new ArrayList<>();

            Serializable mSerializable = arguments.getSerializable(LoadOptionsDialog.LOAD_GET);

            Load local = mSerializable instanceof Load ? (Load) mSerializable : null;
            LoadGet server = mSerializable instanceof LoadGet ? (LoadGet) mSerializable : null;

            load.remove = true;
            load.id = server != null ? server.id : local.getId();
            load.rfid_1 = server != null ? server.rfid_1 : local.getRfid_1();
            load.rfid_2 = server != null ? server.rfid_2 : local.getRfid_2();
            load.code = server != null ? server.code : local.getCode();

            // A null or non-positive comm_id or task_id is stored as null. For example, comm_id 0
            // becomes null and comm_id 7 stays 7.
            load.comm_id = server != null ?
                    (server.comm_id != null && server.comm_id > 0 ? server.comm_id : null)
                    : (local.getCommId() != null && local.getCommId() > 0 ? local.getCommId() : null);
            load.task_id = server != null ?
                    (server.task_id != null && server.task_id > 0 ? server.task_id : null)
                    : (local.getTask_id() != null && local.getTask_id() > 0 ? local.getTask_id() : null);

            // Otherwise type keeps whatever default LoadPut gives it.
            if (changeType) {
                this.load.type = 1;
            }

            load.container_type_id = server != null ? server.container_type_id : local.getContainerType();
            load.waste_id = server != null ? server.waste_id : local.getWaste();

            // The inventory date is the moment of deletion, not a date taken from the load.
            load.inventory_date = Parser.toString(new Date());

            putLoadRequest.load_list.add(load);

            // The single record in the request list is queued locally.
            buffered = dbManager.insert(putLoadRequest.load_list.get(0)) > 0;
            // Only a local load that was queued changes local data. If its PGO can be fetched,
            // loads goes down by one, and loads-with-code goes down too when the load has a code;
            // for example, 5 and 3 with code "A1" become 4 and 2. The PGO is saved, then the load
            // row is deleted.
            if (local != null && buffered) {

                if (local.getPgo().fetch()) {
                    Integer loadSummary = local.getPgo().getLoads(), loadSummaryWithCode = local.getPgo().getLoadsWithCode();

                    if (loadSummary != null) {
                        local.getPgo().setLoads(loadSummary - 1);
                    }
                    if (loadSummaryWithCode != null && !TextUtils.isEmpty(local.getCode())) {
                        local.getPgo().setLoadsWithCode(loadSummaryWithCode - 1);
                    }

                    local.getPgo().insert();
                }

                local.delete();
            }

            // Posted whether or not the record was queued.
            EventBus.getDefault().post(new EventAddEditLoad(load));
            // No result is produced, so onPostExecute's outcome rests on buffered.
            return null;
        }

        @Override
        protected void onPostExecute(PutLoadResult putLoadResult) {
            // Sent before any other step, so the caller reloads its list on success or failure.
            loadListHandler.sendEmptyMessage(100);

            if (putLoadResult != null && putLoadResult.status == 1) {
                Tools.makeToast(context, context.getString(R.string.loadDeleted));
                LoadOptionsDialog.this.dismiss();
            } else {
                if (buffered) {
                    Tools.makeToast(context, context.getString(R.string.loadDeleted));
                    LoadOptionsDialog.this.dismiss();
                } else {
                    Tools.makeToast(context, context.getString(R.string.loadDeletedFailedNotBuffered));
                }
                // Re-enables the list and hides the progress bar for the paths that reach this
                // branch.
                taskRunning(false);
            }
        }

        @Override
        protected void onCancelled() {
            Tools.makeToast(context, context.getString(R.string.operationCancelled));
        }
    }

}
