/*
 * A list dialog of actions for one load passed in a Bundle. Option 0 opens the load editor with
 * the whole Bundle. Option 1 asks for confirmation, then runs a background task that stores a
 * removal record locally, lowers the PGO counters, deletes the local copy and posts an event. The
 * caller's Handler gets message 0 after the editor opens in quick-read mode, and message 100 when
 * the deletion finishes. Pressing Back cancels a pending or running deletion.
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

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.activities.AddEditLoadActivity;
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

public class LoadOptionsBlockedNoteDialog extends Dialog {

    Context context = null;

    ArrayAdapter<CharSequence> adapter = null;

    /**
     * Expected to hold a Load or a LoadGet under LOAD_GET, and may also hold "id_pgo" and
     * "change_type"; the whole Bundle is forwarded to the editor.
     */
    Bundle arguments = null;
    /**
     * Receives message 0 after the editor is opened in quick-read mode and message 100 after a
     * deletion finishes.
     */
    Handler loadListHandler = null;
    LoadOptionsBlockedNoteDialog.DeleteLoadTask task = null;

    Preferences prefs = null;
    DatabaseManager dbManager = null;

    ListView listView = null;
    TextView tvLoadInfo = null;
    ProgressBar progressBar = null;

    boolean quickRead = false;
    /**
     * Set only when quickRead is on and option 0 is chosen; it triggers message 0 to the handler.
     */
    boolean updateList = false;

    public static final String LOAD_GET = "load_options_dialog_load_get";
    /**
     * LOAD holds the same string as LOAD_GET, so both keys read the same Bundle entry.
     */
    public static final String LOAD = "load_options_dialog_load_get";

    public LoadOptionsBlockedNoteDialog(Context context, Bundle arguments, Handler loadListHandler) {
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

        // Rows come from the string array; the click switch handles positions 0 and 1, and any
        // other row does nothing.
        adapter = ArrayAdapter.createFromResource(context, R.array.load_options_blocked_note, android.R.layout.simple_list_item_1);

        listView = findViewById(R.id.load_options_list);
        listView.setAdapter(adapter);

        tvLoadInfo = findViewById(R.id.load_options_selected_load);
        tvLoadInfo.setVisibility(View.GONE);

        progressBar = findViewById(R.id.load_options_progress_bar);

        setupOnClick();
    }

    /**
     * Same setup as the three-argument constructor, but it also records quickRead, which changes
     * what option 0 reports to the handler.
     */
    public LoadOptionsBlockedNoteDialog(Context context, Bundle arguments, Handler loadListHandler, boolean quickRead) {
        super(context);
        this.quickRead = quickRead;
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

        adapter = ArrayAdapter.createFromResource(context, R.array.load_options_blocked_note, android.R.layout.simple_list_item_1);

        listView = findViewById(R.id.load_options_list);
        listView.setAdapter(adapter);

        tvLoadInfo = findViewById(R.id.load_options_selected_load);
        tvLoadInfo.setVisibility(View.GONE);

        progressBar = findViewById(R.id.load_options_progress_bar);

        setupOnClick();
    }

    private void setupOnClick() {
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Object objectLoad = arguments.getSerializable(LOAD_GET);

            Intent intent = null;

            switch (position) {
                case 0: {
                    String idPgo = arguments.getString("id_pgo");
                    intent = new Intent(context, AddEditLoadActivity.class);

                    // A missing or empty id_pgo is not put as a separate extra.
                    if (!StringUtils.isEmpty(idPgo)) {
                        intent.putExtra("id_pgo", idPgo);
                    }

                    if (quickRead) {
                        updateList = true;
                    }

                    break;
                }
                case 1: {
                    AlertDialog.Builder dialog;

                    // From API 21 the confirmation uses the Material alert theme; older devices
                    // get the default builder theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        dialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        dialog = new AlertDialog.Builder(context);
                    }

                    // Read when the option is clicked and handed to the task, which sets the
                    // record's type to 1 when this is true.
                    boolean changeType = arguments.getBoolean("change_type", false);

                    dialog.setTitle(R.string.deleting_load)
                            .setMessage(R.string.do_you_want_delete_load)
                            .setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                                // The load is read again from the Bundle at the moment the user
                                // confirms.
                                Object objectLoad1 = arguments.getSerializable(LOAD_GET);
                                if (objectLoad1 != null) {
                                    Load load = objectLoad1 instanceof Load ? (Load) objectLoad1 : null;
                                    LoadGet loadGet = objectLoad1 instanceof LoadGet ? (LoadGet) objectLoad1 : null;

                                    // Loads without a positive id have not been approved yet and cannot be deleted
                                    if ((load != null && load.getId() <= 0) || (loadGet != null && (loadGet.id == null || loadGet.id <= 0))) {
                                        Tools.makeToast(context, context.getString(R.string.LoadNotApproved));
                                    } else {
                                        task = new DeleteLoadTask(changeType);
                                        task.execute();
                                        // The options dialog is dismissed right after the task
                                        // starts; the task keeps using this dialog's fields,
                                        // handler and context.
                                        dismiss();
                                    }


                                } else {
                                    Tools.makeToast(context, context.getString(R.string.LoadNotApproved));
                                }
                            })
                            .setNegativeButton(android.R.string.no, (dialog12, which) -> dismiss())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    break;
                }
            }

            if (intent != null) {
                // CLEAR_TOP, and putExtras copies every Bundle entry, including the serialized
                // load, into the editor intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(arguments);
                dismiss();

                context.startActivity(intent);

                // Sent only after startActivity, so the list refresh is requested once the editor
                // launch has been issued.
                if (updateList) {
                    loadListHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    private class DeleteLoadTask extends AsyncTask<Void, Void, PutLoadResult> {
        boolean changeType;

        public DeleteLoadTask(boolean changeType) {
            this.changeType = changeType;
        }

        /**
         * The removal record filled in doInBackground; the same object is stored in the database
         * and posted on the EventBus.
         */
        LoadPut load = new LoadPut();
        /**
         * True when the local insert returned a positive row id; onPostExecute uses it to choose
         * between the success and failure messages.
         */
        private boolean buffered = false;

        @Override
        protected PutLoadResult doInBackground(Void... params) {
            PutLoadRequest request = new PutLoadRequest();
            request.uid = prefs.getString("user_uid");
            request.load_list = new ArrayList<>();
            Object objectLoad = arguments.getSerializable(LOAD_GET);
            Load load = objectLoad instanceof Load ? (Load) objectLoad : null;
            LoadGet loadGet = objectLoad instanceof LoadGet ? (LoadGet) objectLoad : null;

            this.load.remove = true;
            // Each field is taken from the LoadGet when the Bundle held one, otherwise from the
            // Load.
            this.load.id = loadGet != null ? loadGet.id : load.getId();
            this.load.rfid_1 = loadGet != null ? loadGet.rfid_1 : load.getRfid_1();
            this.load.rfid_2 = loadGet != null ? loadGet.rfid_2 : load.getRfid_2();
            this.load.code = loadGet != null ? loadGet.code : load.getCode();
            // Non-positive or null ids become null: a comm_id of 0 gives null, while 5 stays 5;
            // task_id follows the same rule.
            this.load.comm_id = loadGet != null ? (loadGet.comm_id != null && loadGet.comm_id > 0) ? loadGet.comm_id : null : (load.getCommId() != null && load.getCommId() > 0) ? load.getCommId() : null;
            this.load.task_id = loadGet != null ? (loadGet.task_id != null && loadGet.task_id > 0) ? loadGet.task_id : null : (load.getTask_id() != null && load.getTask_id() > 0) ? load.getTask_id() : null;
            // When changeType is false the type keeps LoadPut's default value.
            if (changeType) {
                this.load.type = 1;
            }
            this.load.container_type_id = loadGet != null ? loadGet.container_type_id : load.getContainerType();
            this.load.waste_id = loadGet != null ? loadGet.waste_id : load.getWaste();
            // The record is stamped with the current time, formatted by Parser.
            this.load.inventory_date = Parser.toString(new Date());

            request.load_list.add(this.load);

            // The removal is stored locally and the local copy of the load is dropped
            buffered = dbManager.insert(request.load_list.get(0)) > 0;
            if (load != null && buffered) {
                // Counters change only when fetch() succeeds; for example loads 4 and
                // loadsWithCode 2 on a load with code "X" become 3 and 1, and the updated PGO is
                // saved with insert().
                if (load.getPgo().fetch()) {
                    Integer loads = load.getPgo().getLoads();
                    Integer loadsWithCode = load.getPgo().getLoadsWithCode();

                    if (loads != null) {
                        load.getPgo().setLoads(loads - 1);
                    }

                    // loadsWithCode is lowered only when this load has a non-empty code.
                    if (loadsWithCode != null && !TextUtils.isEmpty(load.getCode())) {
                        load.getPgo().setLoadsWithCode(loadsWithCode - 1);
                    }

                    load.getPgo().insert();
                }

                // Only a Load that was buffered is deleted locally; a LoadGet has no local row to
                // remove here.
                load.delete();
            }

            // The event is posted whether or not the local insert succeeded, so listeners receive
            // the removal record either way.
            EventBus.getDefault()
                    .post(new EventAddEditLoad(this.load));

            // Because null is returned, onPostExecute always takes the branch that relies on
            // buffered.
            return null;
        }

        @Override
        protected void onPreExecute() {
            taskRunning(true);
        }

        @Override
        protected void onCancelled() {
            Tools.makeToast(context,
                    context.getString(R.string.operationCancelled));
        }

        @Override
        protected void onPostExecute(PutLoadResult result) {
            // The handler gets 100 before any toast, whatever the outcome.
            loadListHandler.sendEmptyMessage(100);

            if (result != null && result.status == 1) {
                Tools.makeToast(context, context.getString(R.string.loadDeleted));
                dismiss();
            } else {
                if (this.buffered) {
                    Tools.makeToast(context, context.getString(R.string.loadDeleted));
                    dismiss();
                } else {
                    Tools.makeToast(context,
                            context.getString(R.string.loadDeletedFailedNotBuffered));
                }

                // Unlocks the list and hides the progress bar after the success or failure
                // message.
                taskRunning(false);


            }
        }
    }

    /**
     * While running, the option list ignores taps and the progress bar is shown; the bar is hidden
     * again when the task ends.
     */
    private void taskRunning(Boolean running) {
        listView.setEnabled(!running);
        progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
    }

    private static SharedPreferences sp;
    private SharedPreferences.Editor editor;

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {
        // cancel(true) interrupts the task, and AsyncTask then calls onCancelled instead of
        // onPostExecute, so the "cancelled" toast replaces the result message; the key is still
        // passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (task!=null &&
                    (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() ==  AsyncTask.Status.PENDING)) {
                task.cancel(true);
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
