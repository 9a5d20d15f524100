/*
 * Lists options for one load from the arguments bundle, a stored Load or a server LoadGet, and
 * records a replacement or removal for it. Row 0 scans a tag through the PAD transceiver, the USB
 * controller or RFIDScanner, checks it against the load's RFIDs and, by action type, runs
 * PutLoadTask or asks before running DeleteLoadTask. Row 1 opens emergency pickup, or deletes at
 * once while changes are blocked. Both tasks store one LoadPut, delete local loads with the same
 * comm id and lower the PGO's load count. PGO, location, dialogs and reader are static, and
 * closing passes through DissmissTask first.
 */
package pl.ralririo.pgo.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jb.smartkit.smartdatabase.database.Select;
import com.ralvivan.function.openapi.unstable.StLf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.activities.EmergencyPickupActivity;
import pl.ralririo.pgo.activities.EmergencyPickupLoadActivity;
import pl.ralririo.pgo.activities.OrdersListActivity;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.global.Global;
import pl.ralririo.pgo.location.enums.LocationStatusEnum;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.requests.PutLoadRequest;
import pl.ralririo.pgo.results.PutLoadResult;
import pl.ralririo.pgo.rfid.RFIDResult;
import pl.ralririo.pgo.rfid.RFIDScanner;
import pl.ralririo.pgo.rfid2.ExternalRfidController;
import pl.ralririo.pgo.utils.DeviceUtil;
import pl.ralririo.pgo.utils.Parser;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

/**
 * The static fields are shared by every instance of this dialog, so constructing a new one
 * replaces the PGO and dialogs of any earlier one, and a value a constructor does not overwrite
 * carries over from the previous instance.
 */
public class OrderLoadOptionsBlockedNoteDialog extends Dialog
{

    /**
     * Bundle key under which the constructor expects the load, as either a Load or a LoadGet; the
     * delete branch of row 1 reads the same key again from the stored arguments.
     */
    public static final String LOAD_GET = "load_options_dialog_load_get";
    /**
     * Set together with currentPGO from the "pgo_options_dialog_pgo_get" entry: when that entry
     * exists, one of the two becomes the PGO and the other null; when it is absent, both keep the
     * previous instance's values.
     */
    public static PGO pgodb;
    public static PGOGet currentPGO;
    /**
     * Written only by the GPS status listener and read by row 0 and both tasks; when it is null
     * the tasks fall back to the load's own coordinates.
     */
    public static Location currentLocation;
    public static LocationManager locationManager;
    public static GpsStatus.Listener locationManagerListener;
    /**
     * Created only in confirmLoad; the RFIDScanner result handler ignores results while it is
     * null, so results are handled only after row 0 has opened the scan.
     */
    public static ProgressDialog scanningDialog;

    /**
     * Created lazily by setupRFIDController and kept across instances; stopRFIDScanner skips it
     * while it is still null.
     */
    static RFIDScanner rfidController;
    /**
     * Created in the constructor and replaced in confirmLoad; both tasks show it while they work
     * and their onPostExecute hides it.
     */
    static ProgressDialog progressDialog;
    /**
     * Non-cancelable "close scanner" dialog that DissmissTask shows before the real dismiss.
     */
    static ProgressDialog dismissDialog;
    long pgoId;
    /**
     * Tag handed to substitutionOfLoading; PutLoadTask sends it as rfid_1 of the LoadPut.
     */
    String rfid;
    /**
     * Last tag read by the result handler or the USB callback; DeleteLoadTask uses it as rfid_1
     * when the load has none of its own.
     */
    String rfid2;
    /**
     * Zero until a DissmissTask has finished; dismiss() only closes the dialog once this is above
     * zero.
     */
    int dismissCount;
    String taskId;
    Preferences prefs;
    DatabaseManager dbManager;
    /**
     * At most one of loaddb and loadGet is set from the bundle, and every branch checks loaddb
     * first. Both tasks and the emergency pickup path overwrite loaddb with
     * OrdersListActivity.load.
     */
    Load loaddb;
    LoadGet loadGet;
    Context context = null;
    ArrayAdapter<CharSequence> adapter = null;
    Bundle arguments = null;
    Handler loadListHandler = null;
    DeleteLoadTask task = null;
    ListView listView = null;
    TextView tvLoadInfo = null;
    ProgressBar progressBar = null;
    ExternalRfidController externalRfidController = null;
    /**
     * Built once per instance from StLf; onUiBtnStart initialises it and onUiBtnUninit releases
     * it.
     */
    StLf.TransceiverModelD modelD = StLf.getInstanceAs(StLf.TransceiverModel.TransceiverModelD).getTransceiverAs(StLf.TransceiverModelD.class);

    /**
     * Beep played whenever the built-in reader or the PAD transceiver delivers a tag.
     */
    MediaPlayer mp;

    /**
     * context is cast to Activity for the owner activity and for ExternalRfidController, so it
     * must be an Activity; loadListHandler receives the reload message after a delete.
     */
    public OrderLoadOptionsBlockedNoteDialog(Context context, Bundle arguments, Handler loadListHandler)
    {
        super(context);
        // The PAD reader's tags are posted to this activity's UI thread.
        setOwnerActivity((Activity) context);

        this.context = context;
        this.arguments = arguments;
        this.loadListHandler = loadListHandler;

        // Created once here and reused for every scan of this instance.
        mp = MediaPlayer.create(context, R.raw.beep);

        setContentView(R.layout.dialog_load_options);

        setTitle(context.getString(R.string.orderOptions));
        setCancelable(true);

        // Cancelable, so the user can hide the wait message while a task keeps running in the
        // background.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(context.getString(R.string.pleaseWait));
        // Starts the two-pass close: the first dismiss() call runs DissmissTask, which raises this
        // counter.
        dismissCount = 0;

        dismissDialog = new ProgressDialog(context);
        dismissDialog.setCancelable(false);
        dismissDialog.setMessage(context.getString(R.string.close_scanner));

        // task_id is optional; the emergency pickup intents forward it only when it is non-empty.
        if (arguments != null)
        {
            this.taskId = arguments.getString("task_id");
        }
        else
        {
            this.taskId = null;
        }

        // Kept static so the click handler and dismiss can remove the GPS status listener later.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // The "pfref" preferences hold the login and firm written into every LoadPut; missing keys
        // become empty strings there.
        this.sp = context.getSharedPreferences("pfref", context.MODE_PRIVATE);
        this.editor = sp.edit();

        this.prefs = new Preferences(context);
        this.dbManager = new DatabaseManager(context);

        Preferences preferences = new Preferences(context);

        Bundle bundle = arguments;
        // The instanceof checks decide which of loaddb and loadGet is filled; any other
        // serializable type leaves both null.
        Serializable serializable = bundle.getSerializable(LOAD_GET);
        if (serializable != null)
        {
            loaddb = serializable instanceof Load ? (Load) serializable : null;
            loadGet = serializable instanceof LoadGet ? (LoadGet) serializable : null;
        }

        // A PGOGet fills currentPGO and a PGO fills pgodb; row 1 and both tasks prefer pgodb when
        // they pick the PGO.
        Serializable pgoSerializable = bundle.getSerializable("pgo_options_dialog_pgo_get");
        if (pgoSerializable != null)
        {
            currentPGO = pgoSerializable instanceof PGOGet ? (PGOGet) pgoSerializable : null;
            pgodb = pgoSerializable instanceof PGO ? (PGO) pgoSerializable : null;
        }

        // While changes are blocked, no adapter is assigned and the options list stays empty.
        // Action types 2 and 4 get the options3 menu, any other type the options2 one, both
        // without the note row the handler does not have.
        if ((!preferences.getBoolean("changes_blocked")))
        {
            if (loaddb != null)
            {
                if (loaddb.getActionType() != null)
                {
                    if (loaddb.getActionType() == 2 || loaddb.getActionType() == 4)
                    {
                        adapter = ArrayAdapter.createFromResource(context, R.array.load_options3_blocked_note, android.R.layout.simple_list_item_1);
                    }
                    else
                    {
                        adapter = ArrayAdapter.createFromResource(context, R.array.load_options2_blocked_note, android.R.layout.simple_list_item_1);
                    }
                }
                else
                {
                    adapter = ArrayAdapter.createFromResource(context, R.array.load_options2_blocked_note, android.R.layout.simple_list_item_1);
                }
            }
            else if (loadGet != null)
            {
                if (loadGet.action_type != null)
                {
                    if (loadGet.action_type == 2 || loadGet.action_type == 4)
                    {
                        adapter = ArrayAdapter.createFromResource(context, R.array.load_options3_blocked_note, android.R.layout.simple_list_item_1);
                    }
                    else
                    {
                        adapter = ArrayAdapter.createFromResource(context, R.array.load_options2_blocked_note, android.R.layout.simple_list_item_1);
                    }
                }
                else
                {
                    adapter = ArrayAdapter.createFromResource(context, R.array.load_options2_blocked_note, android.R.layout.simple_list_item_1);
                }
            }
            else
            {
                adapter = ArrayAdapter.createFromResource(context, R.array.load_options2_blocked_note, android.R.layout.simple_list_item_1);
            }
        }

        // With a null adapter (changes blocked) the list has no rows, so no click can reach the
        // options below.
        listView = findViewById(R.id.load_options_list);
        listView.setAdapter(adapter);

        tvLoadInfo = findViewById(R.id.load_options_selected_load);
        // The selected-load line is hidden for every load this dialog shows.
        tvLoadInfo.setVisibility(View.GONE);

        progressBar = findViewById(R.id.load_options_progress_bar);

        // Runs on each GPS status event and copies the best location only while the fix status is
        // GOOD; a null best location leaves the previous currentLocation in place.
        locationManagerListener = status ->
        {
            if (Global.getInstance().getGeoLocation().getGPSStatus() == LocationStatusEnum.GOOD)
            {
                Location location = Global.getInstance().getGeoLocation().getBestLocation();

                if (location == null)
                {
                    return;
                }

                currentLocation = new Location(location);
                currentLocation.setLatitude(currentLocation.getLatitude());
                currentLocation.setLongitude(currentLocation.getLongitude());

            }
        };

        // The GPS status listener API is only used below Android R; on R and newer this dialog
        // does not register it, so currentLocation is not refreshed here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {
            locationManager.addGpsStatusListener(locationManagerListener);
        }

        setupOnClick();
    }

    /**
     * Safe to call before any scan, since the reader is only stopped once it has been created.
     */
    private static void stopRFIDScanner()
    {
        if (rfidController != null)
        {
            rfidController.stopReader();
        }
    }

    private static void stopAllScanners()
    {
        stopRFIDScanner();
    }

    /**
     * List positions map to the rows of the options arrays: position 0 confirms the load by scan,
     * position 1 is the emergency pickup or delete option.
     */
    private void setupOnClick()
    {
        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            Intent intent = null;

            switch (position)
            {
                case 0:
                    // Scanning needs the GPS provider on; with it off, the user is sent to the
                    // location settings instead of scanning.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    {
                        // With a fix the scan starts at once; without one the user must agree to
                        // confirm the load without a position, in which case the tasks fall back
                        // to the load's stored location.
                        if (currentLocation != null)
                        {
                            confirmLoad();
                        }
                        else
                        {
                            if (context != null)
                            {
                                AlertDialog dialog = new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.noGPSBearing))
                                        .setMessage(context.getResources().getString(R.string.noGPSForConfirmLoad))
                                        .setPositiveButton(android.R.string.yes, (dialog1, which) ->
                                        {
                                            confirmLoad();
                                        })
                                        .setNegativeButton(android.R.string.no, (dialog2, which) ->
                                        {
                                            dialog2.cancel();
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .create();
                                // An exception while showing the prompt is swallowed, so the click
                                // then has no visible effect.
                                try
                                {
                                    dialog.show();
                                }
                                catch (Exception e)
                                {

                                }
                            }
                        }
                    }
                    else
                    {
                        if (context != null)
                        {
                            // Choosing yes opens the system location settings; the user must tap
                            // row 0 again after turning GPS on.
                            AlertDialog dialog = new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.gpsError))
                                    .setMessage(context.getResources().getString(R.string.gpsTip))
                                    .setPositiveButton(android.R.string.yes, (dialog1, which) ->
                                    {
                                        Intent intent2 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        context.startActivity(intent2);
                                    })
                                    .setNegativeButton(android.R.string.no, (dialog2, which) ->
                                    {
                                        dialog2.cancel();
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();
                            try
                            {
                                dialog.show();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }

                    break;
                // No break ends this case, so control falls to the intent check after the switch.
                case 1:

                    // Changes not blocked: open the emergency pickup screen for this load instead
                    // of deleting.
                    if ((!prefs.getBoolean("changes_blocked")))
                    {
                        // pgodb wins over currentPGO; with neither set, pgoId keeps whatever a
                        // previous click stored, starting at 0.
                        if (pgodb != null)
                        {
                            pgoId = pgodb.getId();
                        }
                        else if (currentPGO != null)
                        {
                            pgoId = currentPGO.id;
                        }

                        intent = new Intent(context, EmergencyPickupActivity.class);
                        // Load id 0 is sent when the dialog holds neither a stored nor a server
                        // load.
                        long db = 0L;

                        if (loaddb != null)
                        {
                            db = loaddb.getId();
                        }
                        else if (loadGet != null)
                        {
                            db = loadGet.id;
                        }
                        intent.putExtra("loadId", db);
                        intent.putExtra("pgoId", pgoId);

                        if (!StringUtils.isEmpty(this.taskId))
                        {
                            intent.putExtra("task_id", this.taskId);
                        }

                        // This assignment replaces the dialog's loaddb with the list screen's
                        // selected load. If that is null, comm_id comes from loadGet, and with
                        // neither set no comm_id extra is added.
                        if ((loaddb = OrdersListActivity.load) != null)
                        {
                            intent.putExtra("comm_id", "" + loaddb.getCommId());
                        }
                        else if (loadGet != null)
                        {
                            intent.putExtra("comm_id", "" + loadGet.comm_id);
                        }
                        // The activity is started before dismiss, and the return skips the intent
                        // block after the switch.
                        context.startActivity(intent);
                        dismiss();
                        return;
                    }
                    else
                    {
                        // Blocked branch: the load is read again from the bundle into locals that
                        // shadow the fields, and only the checks below use them.
                        Bundle bundle = arguments;
                        Serializable serializable = bundle.getSerializable(LOAD_GET);

                        if (serializable == null)
                        {
                            Tools.makeToast(context, context.getString(R.string.LoadNotApproved));
                            return;
                        }

                        Load loaddb = serializable instanceof Load ? (Load) serializable : null;
                        LoadGet loadServer = serializable instanceof LoadGet ? (LoadGet) serializable : null;

                        // A load without a positive id cannot be removed: for example a Load with
                        // id 0, or a LoadGet whose id is null or -1, shows the "not approved"
                        // toast and stops.
                        if ((loaddb != null && loaddb.getId() <= 0)
                                || (loadServer != null && (loadServer.id == null || loadServer.id <= 0)))
                        {
                            Tools.makeToast(context, context.getString(R.string.LoadNotApproved));
                            return;
                        }

                        // Kept in the task field so the back key can cancel it while it is pending
                        // or running.
                        task = new DeleteLoadTask();
                        task.execute();
                    }
            }

            // intent is only assigned in the branch above, which starts the activity itself and
            // returns before this.
            if (intent != null)
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                {
                    if (locationManager != null && locationManagerListener != null)
                    {
                        locationManager.removeGpsStatusListener(locationManagerListener);
                    }
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(arguments);
                dismiss();
                context.startActivity(intent);
            }

        });
    }

    /**
     * Called from the scanning dialog's key listener. F1 to F5 are all forwarded, but
     * onKeyCodeFunctional only acts on F1 and F2.
     */
    private void onKeyDownEvent(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_F2:
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_F5:
                onKeyCodeFunctional(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * F1 and F2 both restart the built-in reader path (isIts false), so on PAD devices they
     * restart the transceiver and elsewhere RFIDScanner.
     */
    private void onKeyCodeFunctional(int keyCode)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_F1:
                startRFIDScanner(false);
                break;
            case KeyEvent.KEYCODE_F2:
                startRFIDScanner(false);
                break;
            default:
                break;
        }
    }

    /**
     * Disables the option list and shows the bar while a delete runs, so no second option can be
     * chosen during it.
     */
    private void taskRunning(Boolean value)
    {
        listView.setEnabled(!value);
        progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * The back key cancels a pending or running delete, which triggers its onCancelled toast, then
     * still lets the dialog handle the key, so a cancelable dialog also closes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if (task != null && (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING))
                {
                    task.cancel(true);
                }
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases the USB controller and its sounds when the dialog stops; it only exists after row 0
     * started a scan.
     */
    @Override
    protected void onStop()
    {
        if (externalRfidController != null)
        {
            externalRfidController.close();
            externalRfidController.unloadSoundManager();
        }

        super.onStop();
    }

    /**
     * The built-in reader is a lazily created static shared by all instances. It is prepared once,
     * and each instance points its results at its own handler.
     */
    private void setupRFIDController()
    {
        if (rfidController == null)
        {
            rfidController = new RFIDScanner(context);
        }

        if (!rfidController.isPrepared())
        {
            rfidController.prepare(scanResultHandler, null, null);
        }
        rfidController.setResultHandler(scanResultHandler);
    }

    /**
     * Static, so the last constructor's preferences object is the one every task reads.
     */
    private static SharedPreferences sp;
    private SharedPreferences.Editor editor;

    /**
     * Receives tags from RFIDScanner. Only messages with what == 1 are handled, and msg.obj's
     * string form is taken as the tag.
     */
    Handler scanResultHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg == null)
            {
                return;
            }
            if (msg.what != 1)
            {
                return;
            }

            // Stops both dialogs and the reader before acting, so one tag ends the scan whatever
            // the outcome.
            if ((scanningDialog != null))
            {
                scanningDialog.dismiss();
                progressDialog.dismiss();
                mp.start();

                rfid2 = msg.obj.toString();
                stopAllScanners();

                // Action types 1 and 3 submit the tag as a replacement without checking it against
                // the load; types 2 and 4 first require a match and then ask to pick up. A null or
                // other action type does nothing beyond stopping the scan.
                if (loaddb != null)
                {
                    if (loaddb.getActionType() != null)
                    {
                        switch (loaddb.getActionType())
                        {
                            case 1:
                                substitutionOfLoading(msg.obj.toString());
                                break;
                            case 2:
                                // A matching tag opens a non-cancelable question: yes runs
                                // DeleteLoadTask, no closes this dialog.
                                if (checkResultIfIsThisRFID(msg.obj.toString()))
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(R.string.pick_up_load);
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        new DeleteLoadTask().execute();
                                    });
                                    builder.setNegativeButton(R.string.no, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        dismiss();
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                                else
                                {
                                    Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                                    dismiss();
                                }
                                break;
                            case 3:

                                substitutionOfLoading(msg.obj.toString());

                                break;
                            case 4:
                                if (checkResultIfIsThisRFID(msg.obj.toString()))
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(R.string.pick_up_load);
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        new DeleteLoadTask().execute();
                                    });
                                    builder.setNegativeButton(R.string.no, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        dismiss();
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                                else
                                {
                                    // For type 4 the scanners are stopped again before the
                                    // mismatch toast; the effect is the same as type 2.
                                    stopAllScanners();
                                    Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                                    dismiss();
                                }
                                break;
                        }
                    }
                }
                else if (loadGet != null)
                {
                    if (loadGet.action_type != null)
                    {
                        switch (loadGet.action_type)
                        {
                            case 1:
                                substitutionOfLoading(msg.obj.toString());
                                break;
                            case 2:
                                if (checkResultIfIsThisRFID(msg.obj.toString()))
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(R.string.pick_up_load);
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        new DeleteLoadTask().execute();
                                    });
                                    builder.setNegativeButton(R.string.no, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        dismiss();
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                                else
                                {
                                    Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                                    dismiss();
                                }
                                break;
                            case 3:

                                substitutionOfLoading(msg.obj.toString());

                                break;
                            case 4:
                                if (checkResultIfIsThisRFID(msg.obj.toString()))
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(R.string.pick_up_load);
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        new DeleteLoadTask().execute();
                                    });
                                    builder.setNegativeButton(R.string.no, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        dismiss();
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                                else
                                {
                                    stopAllScanners();
                                    Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                                    dismiss();
                                }
                                break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Every path that leaves this dialog goes through here, so the transceiver is released even
     * when the dialog is not closed on this call.
     */
    @Override
    public void dismiss()
    {
        onUiBtnUninit();
        // The first call does not close the dialog. It runs DissmissTask, which shows the "close
        // scanner" dialog, increments dismissCount and calls dismiss() again, and that second call
        // reaches super.dismiss(). onUiBtnUninit runs on every call, including repeated ones.
        if (dismissCount == 0)
        {
            new DissmissTask().execute();
        }
        else
        {
            super.dismiss();
            // The GPS listener is removed only when the dialog really closes, so a first dismiss()
            // keeps location updates flowing until DissmissTask completes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            {
                if (locationManager != null && locationManagerListener != null)
                {
                    locationManager.removeGpsStatusListener(locationManagerListener);
                }
            }
        }
    }

    public static void checkTagNFC()
    {
    }

    /**
     * Releases the PAD transceiver; called at the start of every dismiss() and after each tag from
     * the transceiver.
     */
    protected void onUiBtnUninit()
    {
        modelD.uninit();
    }

    /**
     * Registers a callback on the USB controller and starts it if not already running. Unlike the
     * built-in reader handler, every action type here requires a matching tag before anything is
     * submitted; a mismatch shows the bad-load toast.
     */
    private void startUsbScan()
    {
        externalRfidController.setCallbackListener(scannedRfid ->
        {
            // The tag is stored before anything else so a later DeleteLoadTask can fall back to it
            // as rfid_1.
            this.rfid2 = scannedRfid;
            // dismiss() here starts the two-pass close at once; the question dialogs below are
            // built on the activity's context, so they can still show.
            dismiss();
            scanningDialog.dismiss();
            progressDialog.dismiss();

            if (checkResultIfIsThisRFID(scannedRfid))
            {
                if (loaddb != null)
                {
                    if (loaddb.getActionType() != null)
                    {
                        switch (loaddb.getActionType())
                        {
                            // Types 1 and 3 submit the scanned tag as a replacement through
                            // PutLoadTask.
                            case 1:
                                dismiss();
                                substitutionOfLoading(scannedRfid);
                                break;
                            // The inner check repeats the outer one and always passes here, so the
                            // toast branch is not reached for type 2.
                            case 2:
                                if (checkResultIfIsThisRFID(scannedRfid))
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(R.string.pick_up_load);
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        new DeleteLoadTask().execute();
                                    });
                                    builder.setNegativeButton(R.string.no, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        dismiss();
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                                else
                                {
                                    Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 3:
                                dismiss();
                                substitutionOfLoading(scannedRfid);

                                break;
                            case 4:
                                if (checkResultIfIsThisRFID(scannedRfid))
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(R.string.pick_up_load);
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        new DeleteLoadTask().execute();
                                    });
                                    builder.setNegativeButton(R.string.no, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        dismiss();
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                                else
                                {
                                    Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                                    dismiss();
                                }
                                break;
                        }
                    }
                }
                else if (loadGet != null)
                {
                    if (loadGet.action_type != null)
                    {
                        switch (loadGet.action_type)
                        {
                            case 1:
                                substitutionOfLoading(scannedRfid);
                                break;
                            case 2:
                                if (checkResultIfIsThisRFID(scannedRfid))
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(R.string.pick_up_load);
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        new DeleteLoadTask().execute();
                                    });
                                    builder.setNegativeButton(R.string.no, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        dismiss();
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                                else
                                {
                                    Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                                    dismiss();
                                }
                                break;
                            case 3:
                                substitutionOfLoading(scannedRfid);

                                break;
                            case 4:
                                if (checkResultIfIsThisRFID(scannedRfid))
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(R.string.pick_up_load);
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        new DeleteLoadTask().execute();
                                    });
                                    builder.setNegativeButton(R.string.no, (dialog, id) ->
                                    {
                                        dialog.cancel();
                                        dismiss();
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                                else
                                {
                                    Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                                    dismiss();
                                }
                                break;
                        }
                    }
                }
            }
            else
            {
                Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
            }

            // After the action, the built-in reader is stopped as well, in case it was also
            // reading.
            stopAllScanners();
            stopAllScanners();
            return false;
        });

        // start is skipped when the controller already runs, so a second F-key press does not
        // start it twice.
        if (!externalRfidController.isRunning())
        {
            externalRfidController.start();
        }
    }

    /**
     * On PAD devices the built-in transceiver is tried first. If init returns false or any step
     * throws, the USB controller is used instead.
     */
    protected void onUiBtnStart()
    {
        try
        {
            if (!modelD.init())
            {
                startUsbScan();
            }
            else
            {
                // Waits 100 milliseconds after a successful init before registering the tag
                // listener.
                SystemClock.sleep(100);

                // The listener runs on the transceiver's thread, so all handling is posted to the
                // owner activity's UI thread set in the constructor.
                modelD.setTagListener(new StLf.TransceiverModelD.TagInfoListener()
                {
                    @Override
                    public void onNewTag(final StLf.TransceiverModelD.TagInfo info)
                    {
                        getOwnerActivity().runOnUiThread(() ->
                        {
                            mp.start();
                            // Both ids are read as longs and compared; padding applies only when
                            // they are equal.
                            final long readUid = info.getFirst64BitsAsLong();
                            final long nid = info.uid();

                            // Long.toHexString gives lower-case hex without leading zeros; the
                            // match ignores case, since checkResultIfIsThisRFID upper-cases both
                            // sides.
                            String rfidAfter0 = Long.toHexString(info.getFirst64BitsAsLong());

                            int c = rfidAfter0.length();

                            // Short tag ids are padded with the "4" prefix to the full length
                            if ((readUid == nid) && (c == 8 || c == 7))
                            {
                                // Both cases end with 14 characters, for example 1a2b3c4d (8
                                // digits) becomes 4000001a2b3c4d and abcdef1 (7 digits) becomes
                                // 4000000abcdef1.
                                if (c == 8)
                                {
                                    rfidAfter0 = "400000" + rfidAfter0;
                                }
                                else if (c == 7)
                                {
                                    rfidAfter0 = "4000000" + rfidAfter0;
                                }
                            }

                            if (checkResultIfIsThisRFID(rfidAfter0))
                            {
                                if (loaddb != null)
                                {
                                    if (loaddb.getActionType() != null)
                                    {
                                        switch (loaddb.getActionType())
                                        {
                                            // Types 1 and 3 close the dialog and submit the padded
                                            // tag through PutLoadTask; the task still runs after
                                            // the first dismiss() call.
                                            case 1:
                                                dismiss();
                                                substitutionOfLoading(rfidAfter0);

                                                break;
                                            case 2:
                                                if (checkResultIfIsThisRFID(rfidAfter0))
                                                {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                    builder.setMessage(R.string.pick_up_load);
                                                    builder.setCancelable(false);
                                                    builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                                    {
                                                        dialog.cancel();
                                                        new DeleteLoadTask().execute();
                                                    });
                                                    builder.setNegativeButton(R.string.no, (dialog, id) ->
                                                    {
                                                        dialog.cancel();
                                                        dismiss();
                                                    });
                                                    AlertDialog alertDialog = builder.create();
                                                    alertDialog.show();
                                                }
                                                else
                                                {
                                                    Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            case 3:
                                                dismiss();
                                                substitutionOfLoading(rfidAfter0);

                                                break;
                                            case 4:
                                                if (checkResultIfIsThisRFID(rfidAfter0))
                                                {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                    builder.setMessage(R.string.pick_up_load);
                                                    builder.setCancelable(false);
                                                    builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                                    {
                                                        dialog.cancel();
                                                        new DeleteLoadTask().execute();
                                                    });
                                                    builder.setNegativeButton(R.string.no, (dialog, id) ->
                                                    {
                                                        dialog.cancel();
                                                        dismiss();
                                                    });
                                                    AlertDialog alertDialog = builder.create();
                                                    alertDialog.show();
                                                }
                                                else
                                                {
                                                    Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                                                    dismiss();
                                                }
                                                break;
                                        }
                                    }
                                }
                                else if (loadGet != null)
                                {
                                    if (loadGet.action_type != null)
                                    {
                                        switch (loadGet.action_type)
                                        {
                                            case 1:
                                                substitutionOfLoading(rfidAfter0);
                                                break;
                                            case 2:
                                                if (checkResultIfIsThisRFID(rfidAfter0))
                                                {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                    builder.setMessage(R.string.pick_up_load);
                                                    builder.setCancelable(false);
                                                    builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                                    {
                                                        dialog.cancel();
                                                        new DeleteLoadTask().execute();
                                                    });
                                                    builder.setNegativeButton(R.string.no, (dialog, id) ->
                                                    {
                                                        dialog.cancel();
                                                        dismiss();
                                                    });
                                                    AlertDialog alertDialog = builder.create();
                                                    alertDialog.show();
                                                }
                                                else
                                                {
                                                    Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                                                    dismiss();
                                                }
                                                break;
                                            // The early return skips only the onUiBtnUninit call
                                            // at the end of the block, which this case has already
                                            // made.
                                            case 3:
                                                substitutionOfLoading(rfidAfter0);
                                                onUiBtnUninit();
                                                return;
                                            case 4:
                                                if (checkResultIfIsThisRFID(rfidAfter0))
                                                {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                    builder.setMessage(R.string.pick_up_load);
                                                    builder.setCancelable(false);
                                                    builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                                    {
                                                        dialog.cancel();
                                                        new DeleteLoadTask().execute();
                                                    });
                                                    builder.setNegativeButton(R.string.no, (dialog, id) ->
                                                    {
                                                        dialog.cancel();
                                                        dismiss();
                                                    });
                                                    AlertDialog alertDialog = builder.create();
                                                    alertDialog.show();
                                                }
                                                else
                                                {
                                                    Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                                                    dismiss();
                                                }
                                                break;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                            }

                            // The transceiver is released after each tag, so one start reads at
                            // most one tag and F1 or F2 is needed for another.
                            onUiBtnUninit();
                        });
                    }
                });
            }
        }
        catch (Exception ex)
        {
            startUsbScan();
        }

    }

    /**
     * Handles a tag read elsewhere with the same checks as the USB path: a mismatch only toasts,
     * while a match dispatches by action type.
     */
    public void checkTagNFC(String rfid)
    {
        if (checkResultIfIsThisRFID(rfid))
        {
            if (loaddb != null)
            {
                if (loaddb.getActionType() != null)
                {
                    switch (loaddb.getActionType())
                    {
                        case 1:
                            dismiss();
                            substitutionOfLoading(rfid);
                            break;
                        case 2:
                            if (checkResultIfIsThisRFID(rfid))
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(R.string.pick_up_load);
                                builder.setCancelable(false);
                                builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                {
                                    dialog.cancel();
                                    new DeleteLoadTask().execute();
                                });
                                builder.setNegativeButton(R.string.no, (dialog, id) ->
                                {
                                    dialog.cancel();
                                    dismiss();
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                            else
                            {
                                Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                            }
                            break;
                        case 3:
                            dismiss();
                            substitutionOfLoading(rfid);

                            break;
                        case 4:
                            if (checkResultIfIsThisRFID(rfid))
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(R.string.pick_up_load);
                                builder.setCancelable(false);
                                builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                {
                                    dialog.cancel();
                                    new DeleteLoadTask().execute();
                                });
                                builder.setNegativeButton(R.string.no, (dialog, id) ->
                                {
                                    dialog.cancel();
                                    dismiss();
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                            else
                            {
                                Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                                dismiss();
                            }
                            break;
                    }
                }
            }
            else if (loadGet != null)
            {
                if (loadGet.action_type != null)
                {
                    switch (loadGet.action_type)
                    {
                        case 1:
                            substitutionOfLoading(rfid);
                            break;

                        case 2:
                            if (checkResultIfIsThisRFID(rfid))
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(R.string.pick_up_load);
                                builder.setCancelable(false);
                                builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                {
                                    dialog.cancel();
                                    new DeleteLoadTask().execute();
                                });
                                builder.setNegativeButton(R.string.no, (dialog, id) ->
                                {
                                    dialog.cancel();
                                    dismiss();
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                            else
                            {
                                Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                                dismiss();
                            }
                            break;
                        case 3:
                            substitutionOfLoading(rfid);

                            break;
                        case 4:
                            if (checkResultIfIsThisRFID(rfid))
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(R.string.pick_up_load);
                                builder.setCancelable(false);
                                builder.setPositiveButton(R.string.yes, (dialog, id) ->
                                {
                                    dialog.cancel();
                                    new DeleteLoadTask().execute();
                                });
                                builder.setNegativeButton(R.string.no, (dialog, id) ->
                                {
                                    dialog.cancel();
                                    dismiss();
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                            else
                            {
                                Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
                                dismiss();
                            }
                            break;
                    }
                }
            }
        }
        else
        {
            Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the reader: PAD devices (both manufacturer and model equal PAD, ignoring case) use the
     * transceiver; otherwise isIts chooses the USB controller, and false chooses RFIDScanner.
     */
    private void startRFIDScanner(boolean isIts)
    {

        String manufacturer = Build.MANUFACTURER;
        String version = Build.MODEL;

        if (manufacturer.equalsIgnoreCase("PAD") && version.equalsIgnoreCase("PAD"))
        {
            onUiBtnStart();
        }
        else
        {
            if (isIts)
            {
                startUsbScan();
            }
            else
            {
                setupRFIDController();

                // Check if already started
                if (rfidController.isReading())
                {
                    return;
                }

                // A successful start reopens the scanning dialog; any other result leaves the user
                // with the "preparation failed" toast.
                RFIDResult result = rfidController.startReader();

                if (result == RFIDResult.StartReader_Successful)
                {
                    scanningDialog.show();
                }
                else
                {
                    Tools.makeToast(context, context.getString(R.string.rfidPrepFailed));
                }

            }
        }

    }

    /**
     * A tag matches when, after Tools.add0 and upper-casing, either stored RFID contains it as a
     * substring, so "c12" matches "ABC123". A load with both RFIDs empty accepts any tag, and with
     * no load at all the result is false.
     */
    private boolean checkResultIfIsThisRFID(String rfid)
    {
        boolean isGoodLoad = false;

        if (loaddb != null)
        {

            if (!StringUtils.isEmpty(loaddb.getRfid_1()) && Tools.add0(loaddb.getRfid_1()).toUpperCase().contains(rfid.toUpperCase()))
            {
                isGoodLoad = true;
            }

            if (!StringUtils.isEmpty(loaddb.getRfid_2()) && Tools.add0(loaddb.getRfid_2()).toUpperCase().contains(rfid.toUpperCase()))
            {
                isGoodLoad = true;
            }

            if(StringUtils.isEmpty(loaddb.getRfid_1()) && StringUtils.isEmpty(loaddb.getRfid_2()))
            {
                isGoodLoad = true;
            }
        }
        else if (loadGet != null)
        {

            if (!StringUtils.isEmpty(loadGet.rfid_1) && Tools.add0(loadGet.rfid_1).toUpperCase().contains(rfid.toUpperCase()))
            {
                isGoodLoad = true;
            }

            if (!StringUtils.isEmpty(loadGet.rfid_2) && Tools.add0(loadGet.rfid_2).toUpperCase().contains(rfid.toUpperCase()))
            {
                isGoodLoad = true;
            }

            if(StringUtils.isEmpty(loadGet.rfid_1) && StringUtils.isEmpty(loadGet.rfid_2))
            {
                isGoodLoad = true;
            }
        }

        return isGoodLoad;
    }

    /**
     * Sets up one scan: a new USB controller, fresh progress and scanning dialogs, and, for action
     * types 2 and 4, a button that skips the scan and opens emergency pickup. It then starts the
     * reader chosen by device type.
     */
    private void confirmLoad()
    {
        externalRfidController = new ExternalRfidController((Activity) context, null, true);
        externalRfidController.loadSoundManager();
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(context.getString(R.string.pleaseWait));

        scanningDialog = new ProgressDialog(context);
        scanningDialog.setCancelable(true);
        scanningDialog.setMessage(context.getString(R.string.startScanning));

        // Closing the scanning dialog in any way stops the built-in reader.
        scanningDialog.setOnDismissListener(dialog -> stopAllScanners());
        scanningDialog.setOnCancelListener(dialog -> stopAllScanners());

        if (loaddb != null)
        {
            if (loaddb.getActionType() != null && (loaddb.getActionType() == 2 || loaddb.getActionType() == 4))
            {
                // Stops every reader and the USB controller before opening EmergencyPickupActivity
                // with the load id, PGO id, optional task id and comm id.
                scanningDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.confirm_mergency), (dialog, which) ->
                {
                    externalRfidController.close();
                    externalRfidController.unloadSoundManager();
                    if (rfidController != null)
                    {
                        rfidController.stopReader();
                    }
                    stopAllScanners();
                    scanningDialog.dismiss();

                    if (pgodb != null)
                    {
                        pgoId = pgodb.getId();
                    }
                    else if (currentPGO != null)
                    {
                        pgoId = currentPGO.id;
                    }

                    Intent intent = new Intent(context, EmergencyPickupActivity.class);
                    long db = 0L;

                    if (loaddb != null)
                    {
                        db = loaddb.getId();
                    }
                    else if (loadGet != null)
                    {
                        db = loadGet.id;
                    }

                    intent.putExtra("loadId", db);
                    intent.putExtra("pgoId", pgoId);

                    if (!StringUtils.isEmpty(this.taskId))
                    {
                        intent.putExtra("task_id", this.taskId);
                    }

                    // As in row 1, loaddb is replaced by the list screen's selected load before
                    // comm_id is read.
                    if ((loaddb = OrdersListActivity.load) != null)
                    {
                        intent.putExtra("comm_id", "" + loaddb.getCommId());
                    }
                    else if (loadGet != null)
                    {
                        intent.putExtra("comm_id", "" + loadGet.comm_id);
                    }
                    context.startActivity(intent);
                    dismiss();
                });
            }

        }
        else if (loadGet != null)
        {
            if (loadGet.action_type != null && (loadGet.action_type == 2 || loadGet.action_type == 4))
            {
                // The LoadGet variant opens EmergencyPickupLoadActivity and takes comm_id from the
                // dialog's own fields rather than the list screen's selection.
                scanningDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.confirm_mergency), (dialog, which) ->
                {
                    externalRfidController.close();
                    externalRfidController.unloadSoundManager();
                    if (rfidController != null)
                    {
                        rfidController.stopReader();
                    }
                    stopAllScanners();
                    scanningDialog.dismiss();

                    if (pgodb != null)
                    {
                        pgoId = pgodb.getId();
                    }
                    else if (currentPGO != null)
                    {
                        pgoId = currentPGO.id;
                    }

                    Intent intent = new Intent(context, EmergencyPickupLoadActivity.class);

                    intent.putExtra("pgoId", pgoId);

                    long db = 0L;

                    if (loaddb != null)
                    {
                        db = loaddb.getId();
                    }
                    else if (loadGet != null)
                    {
                        db = loadGet.id;
                    }

                    if (!StringUtils.isEmpty(taskId))
                    {
                        intent.putExtra("task_id", taskId);
                    }
                    if (loaddb != null)
                    {
                        intent.putExtra("comm_id", "" + loaddb.getCommId());
                    }
                    else if (loadGet != null)
                    {
                        intent.putExtra("comm_id", "" + loadGet.comm_id);
                    }
                    intent.putExtra("loadId", db);
                    context.startActivity(intent);
                    dismiss();
                });
            }
        }

        // Returning false lets the dialog still handle the key, so back still cancels the scan.
        scanningDialog.setOnKeyListener((dialog, keyCode, event) ->
        {
            onKeyDownEvent(keyCode, event);
            return false;
        });

        scanningDialog.show();

        // Collector devices use the built-in reader; any other device uses the USB controller,
        // unless it is a PAD device.
        boolean isIts = !DeviceUtil.getInstance().isCollector();

        startRFIDScanner(isIts);
    }

    /**
     * Stores the tag in the rfid field before starting PutLoadTask, which reads it on its
     * background thread.
     */
    private void substitutionOfLoading(String rfidIDAfter0)
    {
        rfid = rfidIDAfter0;

        new PutLoadTask().execute();
    }

    /**
     * Records a replacement: builds one LoadPut from the current load with the scanned tag as
     * rfid_1, stores it locally, deletes local loads with the same comm id and lowers the PGO's
     * load count. doInBackground returns null, so buffered only records whether the insert
     * succeeded.
     */
    private class PutLoadTask extends AsyncTask<Void, Void, PutLoadResult>
    {
        private boolean buffered = false;

        public PutLoadTask()
        {

        }


        @Override
        protected void onPreExecute()
        {
            progressDialog.show();
        }

        @Override
        protected PutLoadResult doInBackground(Void... params)
        {
            PutLoadRequest request = new PutLoadRequest();
            request.uid = prefs.getString("user_uid");
            request.load_list = new ArrayList<>();

            String code = null, rfid1 = null, rfid2 = null;
            Long waste1 = null, containerType1 = null, frequency1 = null, pgo1 = null, commID1 = null;
            int action_type1 = 0;

            // The field is replaced by the list screen's selected load; when that is null, the
            // bundle's LoadGet supplies the values.
            loaddb = OrdersListActivity.load;

            if (loaddb != null)
            {
                code = !StringUtils.isEmpty(loaddb.getCode()) ? loaddb.getCode() : null;

                rfid1 = !StringUtils.isEmpty(loaddb.getRfid_1()) ? loaddb.getRfid_1() : null;

                rfid2 = !StringUtils.isEmpty(loaddb.getRfid_2()) ? loaddb.getRfid_2() : null;

                waste1 = loaddb.getWaste() != null ? loaddb.getWaste() : null;

                containerType1 = loaddb.getContainerType() != null ? loaddb.getContainerType() : null;

                frequency1 = loaddb.getFrequency() != null ? loaddb.getFrequency() : null;

                // A PGO id of 0 or less becomes null; server loads never send a PGO id.
                pgo1 = (loaddb.getPgo() != null && loaddb.getPgo().getId() > 0) ? loaddb.getPgo().getId() : null;

                // A stored action type of 0 or less is treated as 0, which later leaves the load
                // id empty.
                action_type1 = (loaddb.getActionType() != null && loaddb.getActionType() > 0) ? loaddb.getActionType() : 0;

                commID1 = (loaddb.getCommId() != null && loaddb.getCommId() > 0) ? loaddb.getCommId() : null;
            }
            else if (loadGet != null)
            {
                code = !StringUtils.isEmpty(loadGet.code) ? loadGet.code : null;

                rfid1 = !StringUtils.isEmpty(loadGet.rfid_1) ? loadGet.rfid_1 : null;

                rfid2 = !StringUtils.isEmpty(loadGet.rfid_2) ? loadGet.rfid_2 : null;

                waste1 = loadGet.waste_id != null ? loadGet.waste_id : null;

                containerType1 = loadGet.container_type_id != null ? loadGet.container_type_id : null;

                frequency1 = loadGet.frequencyType != null ? loadGet.frequencyType : null;

                pgo1 = null;

                action_type1 = loadGet.action_type != null ? loadGet.action_type : 0;

                commID1 = loadGet.comm_id != null ? loadGet.comm_id : null;
            }

            LoadPut load = new LoadPut();
            String rfid = OrderLoadOptionsBlockedNoteDialog.this.rfid;
            Date now = new Date();

            final String code2 = code;
            final Long containerType2 = containerType1;
            final Long pgo2 = pgo1;
            final Long waste2 = waste1;

            load.code = code2;
            load.container_type_id = containerType2;
            load.pgo_id = pgo2;
            load.waste_id = waste2;

            // Only action types 1 and 2 carry the load id, and only when it is positive; for
            // example a LoadGet with id 57 and action type 3 is sent with id null.
            if (action_type1 == 1 || action_type1 == 2)
            {
                Long id = null;
                if (loadGet != null)
                {
                    if (loadGet.id != null && loadGet.id > 0)
                    {
                        id = loadGet.id;
                    }
                }
                else if (loaddb.getId() != null && loaddb.getId() > 0)
                {
                    id = loaddb.getId();
                }
                load.id = id;
            }

            load.inventory_date = Parser.toString(now);

            if (currentLocation != null)
            {
                load.location = new GpsCoordinates();
                load.location.lat = currentLocation.getLatitude();
                load.location.lon = currentLocation.getLongitude();
            }
            else
            {
                // Without a current fix, a server load reuses its own location. A stored load
                // yields its coordinates unless both are exactly 0, in which case it yields null.
                load.location = loadGet != null ? loadGet.location : !(loaddb.getLongitude() == 0 && loaddb.getLatitude() == 0) ? new GpsCoordinates(
                        loaddb.getLongitude(),
                        loaddb.getLatitude()
                ) : null;
            }

            // rfid_1 is the scanned tag, while rfid_2 is the load's stored second tag held by the
            // local rfid2, which shadows the field.
            load.rfid_1 = rfid;
            load.rfid_2 = rfid2;

            load.frequency_id = frequency1;

            load.login = sp.getString("login", "");
            load.firm = sp.getString("firm", "");
            load.comm_id = commID1;

            request.load_list.add(load);

            // pgodb is used as it is, while a PGOGet is converted; the same object is updated and
            // re-inserted below.
            PGO pgo3 = null;
            if (pgodb != null)
            {
                pgo3 = pgodb;
            }
            else if (currentPGO != null)
            {
                pgo3 = currentPGO.toPGO();
            }

            // Local loads for this PGO are deleted when their comm id equals the submitted one.
            // Stored loads without a comm id are skipped.
            Select<Load> loads = Select.select(Load.class).whereEqual("pgo_id", pgo3);
            // The filter compares pgo_id with the PGO object itself; matching rows with a null
            // comm id are kept.
            List<Load> loadsDB = loads.findList();

            for (Load loadDB : loadsDB)
            {
                if (loadDB.getCommId() != null && loadDB.getCommId().equals(commID1))
                {
                    loadDB.delete();
                }
            }

            // The count drops by exactly one, so 5 becomes 4, independent of how many rows the
            // loop deleted.
            int loadCount = pgo3.getLoads();
            pgo3.setLoads(loadCount - 1);
            pgo3.insert();

            // buffered is true when the insert reports a positive result.
            if (dbManager.insert(request.load_list.get(0)) > 0)
            {
                buffered = true;
            }

            return null;
        }

        /**
         * Refreshes the list screen, then closes the dialogs. Each dismiss() call made while
         * dismissCount is still 0 starts another DissmissTask; the calls after a task has raised
         * the counter close the dialog.
         */
        @Override
        protected void onPostExecute(PutLoadResult result)
        {
            OrdersListActivity.updateView(context);
            OrderLoadOptionsBlockedNoteDialog.this.dismiss();

            scanningDialog.dismiss();
            progressDialog.dismiss();
            OrderLoadOptionsBlockedNoteDialog.this.dismiss();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            {
                if (locationManager != null && locationManagerListener != null)
                {
                    locationManager.removeGpsStatusListener(locationManagerListener);
                }
            }

            OrderLoadOptionsBlockedNoteDialog.this.dismiss();
        }

    }

    /**
     * Does no background work; it only lets the "close scanner" dialog appear, then on the UI
     * thread raises dismissCount and calls dismiss() again so the second pass closes the dialog.
     */
    private class DissmissTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            dismissCount++;
            dismissDialog.dismiss();
            OrderLoadOptionsBlockedNoteDialog.this.dismiss();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dismissDialog.show();
        }

    }

    /**
     * Records a removal: like PutLoadTask but with remove set, rfid_1 taken from the load or else
     * from the last scanned tag, and the local insert made before the matching local loads are
     * deleted and the PGO count lowered.
     */
    private class DeleteLoadTask extends AsyncTask<Void, Void, PutLoadResult>
    {
        private boolean buffered = false;

        public DeleteLoadTask()
        {

        }

        @Override
        protected void onPreExecute()
        {
            taskRunning(true);

            progressDialog.show();
        }

        @Override
        protected PutLoadResult doInBackground(Void... params)
        {
            PutLoadRequest request = new PutLoadRequest();
            request.uid = prefs.getString("user_uid");
            request.load_list = new ArrayList<>();

            String code = null, rfid1 = null, rfid2 = null;
            Long waste1 = null, containerType1 = null, frequency1 = null, pgo1 = null, commID1 = null;
            int action_type1 = 0;

            // As in PutLoadTask, the list screen's selected load replaces loaddb, and the LoadGet
            // is used when it is null.
            loaddb = OrdersListActivity.load;

            if (loaddb != null)
            {
                code = !StringUtils.isEmpty(loaddb.getCode()) ? loaddb.getCode() : null;

                rfid1 = !StringUtils.isEmpty(loaddb.getRfid_1()) ? loaddb.getRfid_1() : null;

                rfid2 = !StringUtils.isEmpty(loaddb.getRfid_2()) ? loaddb.getRfid_2() : null;

                waste1 = loaddb.getWaste() != null ? loaddb.getWaste() : null;

                containerType1 = loaddb.getContainerType() != null ? loaddb.getContainerType() : null;

                frequency1 = loaddb.getFrequency() != null ? loaddb.getFrequency() : null;

                pgo1 = (loaddb.getPgo() != null && loaddb.getPgo().getId() > 0) ? loaddb.getPgo().getId() : null;

                action_type1 = (loaddb.getActionType() != null && loaddb.getActionType() > 0) ? loaddb.getActionType() : 0;

                commID1 = (loaddb.getCommId() != null && loaddb.getCommId() > 0) ? loaddb.getCommId() : null;

            }
            else if (loadGet != null)
            {
                code = !StringUtils.isEmpty(loadGet.code) ? loadGet.code : null;

                rfid1 = !StringUtils.isEmpty(loadGet.rfid_1) ? loadGet.rfid_1 : null;

                rfid2 = !StringUtils.isEmpty(loadGet.rfid_2) ? loadGet.rfid_2 : null;

                waste1 = loadGet.waste_id != null ? loadGet.waste_id : null;

                containerType1 = loadGet.container_type_id != null ? loadGet.container_type_id : null;

                frequency1 = loadGet.frequencyType != null ? loadGet.frequencyType : null;

                pgo1 = null;

                action_type1 = loadGet.action_type != null ? loadGet.action_type : 0;

                commID1 = loadGet.comm_id != null ? loadGet.comm_id : null;

            }

            // The last scanned tag fills rfid_1 only when the load has none: with an empty stored
            // rfid_1 and a scan of AB12 the LoadPut carries AB12, while a stored CD34 is kept
            // whatever was scanned.
            rfid1 = !StringUtils.isEmpty(OrderLoadOptionsBlockedNoteDialog.this.rfid2) && StringUtils.isEmpty(rfid1) ? OrderLoadOptionsBlockedNoteDialog.this.rfid2 : rfid1;

            LoadPut load = new LoadPut();

            // Marks the record as a removal rather than a replacement; the rest of the fields are
            // filled exactly as in PutLoadTask.
            load.remove = true;

            final String code2 = code;
            final Long containerType2 = containerType1;
            final Long pgo2 = pgo1;
            final Long waste2 = waste1;

            load.code = code2;
            load.container_type_id = containerType2;
            load.pgo_id = pgo2;
            load.waste_id = waste2;

            if (action_type1 == 1 || action_type1 == 2)
            {
                Long id = null;
                if (loadGet != null)
                {
                    if (loadGet.id != null && loadGet.id > 0)
                    {
                        id = loadGet.id;
                    }
                }
                else if (loaddb.getId() != null && loaddb.getId() > 0)
                {
                    id = loaddb.getId();
                }
                load.id = id;
            }

            load.inventory_date = Parser.toString(new Date());

            if (currentLocation != null)
            {
                load.location = new GpsCoordinates();
                load.location.lat = currentLocation.getLatitude();
                load.location.lon = currentLocation.getLongitude();
            }
            else
            {
                load.location = loadGet != null ? loadGet.location : !(loaddb.getLongitude() == 0 && loaddb.getLatitude() == 0) ? new GpsCoordinates(
                        loaddb.getLongitude(),
                        loaddb.getLatitude()
                ) : null;
            }

            load.rfid_1 = rfid1;
            load.rfid_2 = rfid2;

            load.frequency_id = frequency1;

            load.login = sp.getString("login", "");
            load.firm = sp.getString("firm", "");
            load.comm_id = commID1;

            request.load_list.add(load);

            // The insert runs before the local loads are deleted, and its outcome is kept in
            // buffered for the final toast.
            final boolean buffered2 = dbManager.insert(request.load_list.get(0)) > 0;

            int loadCount = 0;

            PGO pgo3 = null;
            if (pgodb != null)
            {
                pgo3 = pgodb;
            }
            else if (currentPGO != null)
            {
                pgo3 = currentPGO.toPGO();
            }

            Select<Load> loads = Select.select(Load.class).whereEqual("pgo_id", pgo3);
            List<Load> loadsDB = loads.findList();

            for (Load loadDB : loadsDB)
            {
                if (loadDB.getCommId() != null && loadDB.getCommId().equals(commID1))
                {
                    loadDB.delete();
                }
            }
            // Lowers the PGO's load count by one, for example 3 to 2, and re-inserts the PGO.
            loadCount = pgo3.getLoads();
            pgo3.setLoads(loadCount - 1);
            pgo3.insert();

            buffered = buffered2;

            return null;
        }

        /**
         * Runs instead of onPostExecute when the back key cancelled the task, so the dialogs and
         * list are not refreshed here.
         */
        @Override
        protected void onCancelled()
        {
            Tools.makeToast(context, context.getString(R.string.operationCancelled));
        }

        @Override
        protected void onPostExecute(PutLoadResult result)
        {
            OrderLoadOptionsBlockedNoteDialog.this.dismiss();

            progressDialog.dismiss();
            OrderLoadOptionsBlockedNoteDialog.this.dismiss();
            scanningDialog.dismiss();
            progressDialog.dismiss();
            OrdersListActivity.updateView(context);
            // The handler given to the constructor gets the reload message so the list screen
            // redraws its loads.
            loadListHandler.sendEmptyMessage(OrdersListActivity.RELOAD_LIST_MESSAGE);

            // doInBackground returns null, so this branch is skipped and the outcome depends on
            // buffered alone.
            if (result != null && result.status == 1)
            {
                Tools.makeToast(context, context.getString(R.string.loadDeleted));

                OrderLoadOptionsBlockedNoteDialog.this.dismiss();
            }
            else
            {
                if (buffered)
                {
                    Tools.makeToast(context, context.getString(R.string.loadDeleted));
                    OrderLoadOptionsBlockedNoteDialog.this.dismiss();
                }
                else
                {
                    // When the local insert failed, the failure toast is shown and
                    // taskRunning(false) re-enables the options list.
                    Tools.makeToast(context, context.getString(R.string.loadDeletedFailedNotBuffered));

                }
                taskRunning(false);
            }
        }
    }
}
