/*
 * Shows a menu of actions for one load of an order list: add a note, confirm the load by scanning
 * its RFID tag, or open an emergency pickup or, when changes are blocked, remove the load. The
 * load arrives in the Bundle as a Load or a LoadGet, and the PGO as a PGO or a PGOGet; the PGO
 * values are held in static fields. confirmLoad opens a scanning dialog and picks a reader: the
 * StLf model D transceiver, the built-in RFIDScanner (which reports through scanResultHandler), or
 * the ExternalRfidController callback. Each scanned id is matched by checkResultIfIsThisRFID and
 * then dispatched on action type. Types 1 and 3 go to PutLoadTask and types 2 and 4 to a
 * confirmation that runs DeleteLoadTask. Both tasks store a LoadPut locally, delete the PGO's Load
 * rows with the same comm id, and reduce the PGO's load count by one.
 */
package pl.ralririo.pgo.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import pl.ralririo.pgo.activities.AddNoteActivity;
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

public class OrderLoadOptionsDialog extends Dialog {

	/**
	 * Cast to Activity in the constructor and in confirmLoad, so only an Activity context works
	 * here.
	 */
	Context context;
	ArrayAdapter<CharSequence> adapter;
	/**
	 * Shared preferences file "pfref"; both tasks read "login" and "firm" from it, each defaulting
	 * to an empty string.
	 */
	private static SharedPreferences sp;
	private SharedPreferences.Editor editor;
	Bundle arguments;
	Handler loadListHandler;
	/**
	 * Static and replaced by a fresh instance in confirmLoad, so the tasks show and dismiss
	 * whichever instance was created last.
	 */
	static ProgressDialog progressDialog;
	/**
	 * Null until confirmLoad creates it. scanResultHandler ignores results while it is null, and
	 * the task callbacks check it before dismissing.
	 */
	public static ProgressDialog scanningDialog;
	/**
	 * Shown by DissmissTask during the first pass of dismiss() and closed when that task finishes.
	 */
	static ProgressDialog dismissDialog;
	/**
	 * Copied from pgodb or currentPGO before an emergency pickup is launched; if both are null it
	 * keeps its earlier value, which starts at 0.
	 */
	long pgoId;
	public static final String LOAD_GET = "load_options_dialog_load_get";
	/**
	 * At most one of loaddb and loadGet is set from the Bundle. loaddb is later overwritten with
	 * OrdersListActivity.load in case 2, in the emergency button and at the start of both tasks.
	 */
	Load loaddb;
	LoadGet loadGet;
	/**
	 * pgodb and currentPGO are static and assigned only when the Bundle holds a PGO entry;
	 * otherwise they keep the values of an earlier dialog instance.
	 */
	public static PGO pgodb;
	public static PGOGet currentPGO;
	/**
	 * Holds only the DeleteLoadTask started from the menu. The back key cancels it; tasks started
	 * from tag dialogs are not stored here.
	 */
	DeleteLoadTask task;
	Preferences prefs;
	DatabaseManager dbManager;
	ListView listView;
	TextView tvLoadInfo;
	ProgressBar progressBar;
	/**
	 * Tag id handed to substitutionOfLoading; PutLoadTask reads it in the background as the new
	 * rfid_1.
	 */
	String rfid;
	/**
	 * Last id from the built-in reader or the external controller. DeleteLoadTask sends it as
	 * rfid_1 when the load itself has no rfid_1.
	 */
	String rfid2;
	/**
	 * Static; written by the GPS status listener and read by menu option 1 and by both tasks to
	 * fill the record's location.
	 */
	public static Location currentLocation;
	MediaPlayer mp;
	public static LocationManager locationManager;
	public static GpsStatus.Listener locationManagerListener;
	RFIDScanner rfidController = null;
	ExternalRfidController externalRfidController;
	/**
	 * Initialised with the field declarations, so the transceiver instance is obtained before the
	 * constructor body runs.
	 */
	StLf.TransceiverModelD modelD = StLf.getInstanceAs(
			StLf.TransceiverModel.TransceiverModelD).getTransceiverAs(
			StLf.TransceiverModelD.class);
	/**
	 * 0 means the next dismiss() shows the close-scanner dialog; any higher value lets dismiss()
	 * close the dialog.
	 */
	int dismissCount;
	String taskId;

	/**
	 * Preconditions: context must be an Activity and args must be non-null, because
	 * args.getSerializable is called on it without a null check.
	 */
	public OrderLoadOptionsDialog(Context context, Bundle args, Handler loadListHandler) {
		super(context);
		// The PAD reader's tags are posted to this activity's UI thread.
		setOwnerActivity((Activity) context);

		this.context = context;
		this.arguments = args;
		this.loadListHandler = loadListHandler;
		// Beep played for each tag read by the transceiver and by the built-in reader.
		mp = MediaPlayer.create(context, R.raw.beep);
		setContentView(R.layout.dialog_load_options);
		setTitle(context.getString(R.string.orderOptions));
		setCancelable(true);

		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(context.getString(R.string.pleaseWait));

		dismissCount = 0;
		dismissDialog = new ProgressDialog(context);
		dismissDialog.setCancelable(false);
		dismissDialog.setMessage(context.getString(R.string.close_scanner));

		// Forwarded to launched activities as "task_id" only when it is non-empty.
		taskId = args != null ? args.getString("task_id") : null;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		sp = context.getSharedPreferences("pfref", Context.MODE_PRIVATE);
		editor = sp.edit();
		prefs = new Preferences(context);

		dbManager = new DatabaseManager(context);

		Preferences preferences = new Preferences(context);

		// The instanceof checks leave the other field null; a value of any other type leaves both
		// loaddb and loadGet null.
		Serializable serLoad = args.getSerializable(LOAD_GET);
		if (serLoad != null) {
			loaddb = (serLoad instanceof Load) ? (Load) serLoad : null;
			loadGet = (serLoad instanceof LoadGet) ? (LoadGet) serLoad : null;
		}
		Serializable pgoSer = args.getSerializable("pgo_options_dialog_pgo_get");
		if (pgoSer != null) {
			currentPGO = pgoSer instanceof PGOGet ? ((PGOGet) pgoSer) : null;
			pgodb = pgoSer instanceof PGO ? (PGO) pgoSer : null;
		}

		// Chooses which option list to show, and setupOnClick maps positions 0 to 2 onto it. With
		// changes blocked the list is load_options_bloked. Otherwise action type 2 or 4 gives
		// load_options3, and every other case gives load_options2, including a null type and no
		// load at all. For example, loadGet.action_type 4 gives load_options3, and a Load with a
		// null type gives load_options2.
		if (!preferences.getBoolean("changes_blocked")) {
			if (loaddb != null) {
				if (loaddb.getActionType() != null) {
					if (loaddb.getActionType() == 2 || loaddb.getActionType() == 4) {
						adapter = ArrayAdapter.createFromResource(context, R.array.load_options3,
								android.R.layout.simple_list_item_1);
					} else {
						adapter = ArrayAdapter.createFromResource(context, R.array.load_options2,
								android.R.layout.simple_list_item_1);
					}
				} else {
					adapter = ArrayAdapter.createFromResource(context, R.array.load_options2,
							android.R.layout.simple_list_item_1);
				}
			} else if (loadGet != null) {
				if (loadGet.action_type != null) {
					if (loadGet.action_type == 2 || loadGet.action_type == 4) {
						adapter = ArrayAdapter.createFromResource(context, R.array.load_options3,
								android.R.layout.simple_list_item_1);
					} else {
						adapter = ArrayAdapter.createFromResource(context, R.array.load_options2,
								android.R.layout.simple_list_item_1);
					}
				} else {
					adapter = ArrayAdapter.createFromResource(context, R.array.load_options2,
							android.R.layout.simple_list_item_1);
				}
			} else {
				adapter = ArrayAdapter.createFromResource(context, R.array.load_options2,
						android.R.layout.simple_list_item_1);
			}
		} else {
			adapter = ArrayAdapter.createFromResource(context, R.array.load_options_bloked, android.R.layout.simple_list_item_1);
		}

		listView = findViewById(R.id.load_options_list);
		listView.setAdapter(adapter);
		tvLoadInfo = findViewById(R.id.load_options_selected_load);
		tvLoadInfo.setVisibility(View.GONE);
		progressBar = findViewById(R.id.load_options_progress_bar);
		// Runs on each GPS status event. It copies the best location only while the status is GOOD
		// and keeps the previous currentLocation when no best location exists.
		locationManagerListener = event -> {
			if (Global.getInstance().getGeoLocation().getGPSStatus() == LocationStatusEnum.GOOD) {
				Location updateLocation = Global.getInstance().getGeoLocation().getBestLocation();
				if (updateLocation == null) {
					return;
				}
				Location location = new Location(updateLocation);
				currentLocation = location;
				currentLocation.setLatitude(currentLocation.getLatitude());
				currentLocation.setLongitude(currentLocation.getLongitude());
			}
		};
		// GpsStatus listeners are registered only below API 30, so on newer devices this dialog
		// does not update currentLocation itself.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
			locationManager.addGpsStatusListener(locationManagerListener); //only API < 30
		}
		setupOnClick();

	}

	private void stopRFIDScanner() {
		if (rfidController != null) {
			rfidController.stopReader();
		}
	}

	/**
	 * Stops only the built-in reader. The external controller is closed in onStop and by the
	 * emergency button.
	 */
	private void stopAllScanners() {
		stopRFIDScanner();
	}

	private void setupOnClick() {
		// Position 0 opens a note, position 1 starts load confirmation, and position 2 opens an
		// emergency pickup or, with changes blocked, removes the load.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			Intent intent = null;
			switch (position) {
			case 0:
				// Note photos are cleared first so the note screen starts empty. comm_id is sent
				// as a String made by concatenation.
				Tools.clearNotePhotos(context);
				intent = new Intent(context, AddNoteActivity.class);
				if (!StringUtils.isEmpty(taskId))  {
					intent.putExtra("task_id", taskId);
				}

				if (loaddb != null) {
					intent.putExtra("comm_id",""+loaddb.getCommId());
				} else if (loadGet != null) {
					intent.putExtra("comm_id",""+loadGet.comm_id);
				}
				break;
			case 1:
				// With the GPS provider on and a known location, confirmation starts at once. With
				// the provider on but no location yet, the user is asked whether to confirm
				// without a fix. With the provider off, the user is offered the location settings
				// screen.
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					if (currentLocation != null) {
						confirmLoad();
					} else {
						if (context != null) {
							AlertDialog alert = new AlertDialog.Builder(context).setTitle(context.getResources().
									getString(R.string.noGPSBearing)).setMessage(context.getResources().
									getString(R.string.noGPSForConfirmLoad)).
									setPositiveButton(android.R.string.yes,
											((dialog, which) -> confirmLoad())).
									setNegativeButton(android.R.string.no, ((dialog, which) -> dialog.cancel())).
									setIcon(android.R.drawable.ic_dialog_alert).create();
							// Exceptions from show() are swallowed, so a failed show leaves the
							// menu as it was.
							try {
								alert.show();
							} catch (Exception e) {

							}
						}
					}
				} else {
					if (context != null) {
						AlertDialog alert = new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.gpsError)).
								setMessage(context.getResources().getString(R.string.gpsTip)).
								setPositiveButton(android.R.string.yes,
										((dialog, which) -> {
											Intent intentGPS = new Intent(
													Settings.ACTION_LOCATION_SOURCE_SETTINGS);
											context.startActivity(intentGPS);
										}))
								.setNegativeButton(android.R.string.no, ((dialog, which) -> dialog.cancel()))
								.setIcon(android.R.drawable.ic_dialog_alert).create();
						try {
							alert.show();
						} catch (Exception ignored) {

						}
					}
				}
				break;
			case 2:

				// Read again on each click rather than reusing the value from the constructor.
				boolean blocked = prefs.getBoolean("changes_blocked");

				if (!blocked) {
					if (pgodb != null) {
						pgoId = pgodb.getId();
					} else if (currentPGO != null) {
						pgoId = currentPGO.id;
					}
					intent = new Intent(context, EmergencyPickupActivity.class);
					// Stays 0 when the dialog was given neither a Load nor a LoadGet.
					long loadId = 0;
					if (loaddb != null) {
						loadId = loaddb.getId();
					} else if (loadGet != null) {
						loadId = loadGet.id;
					}
					intent.putExtra("loadId", loadId);
					intent.putExtra("pgoId", pgoId);
					if (!StringUtils.isEmpty(taskId))  {
						intent.putExtra("task_id", taskId);
					}
					// Replaces the dialog's load with the list activity's static load before
					// reading comm_id. This replacement remains for anything that runs later in
					// this dialog.
					loaddb = OrdersListActivity.load;
					if (loaddb != null) {
						intent.putExtra("comm_id",""+loaddb.getCommId());
					} else if (loadGet != null) {
						intent.putExtra("comm_id",""+loadGet.comm_id);
					}
					context.startActivity(intent);
					// This branch starts its own activity and dismisses. It returns so the common
					// launch block below does not start it a second time.
					dismiss();
					return;

				} else {
					// Reads the Bundle again instead of the fields, because loaddb may already
					// hold OrdersListActivity.load.
					Serializable ser = this.arguments.getSerializable(LOAD_GET);

					if (ser == null) {
						Tools.makeToast(context, context.getString(R.string.LoadNotApproved));
						return;
					}

					Load load = (ser instanceof Load) ? (Load) ser : null;
					LoadGet loadGet = (ser instanceof LoadGet) ? (LoadGet) ser : null;

					// && binds tighter than ||, so removal is refused for a Load whose id is 0 or
					// less, and for a LoadGet whose id is null, 0 or less. For example, a LoadGet
					// with id 0 shows the toast and returns.
					if (load != null && load.getId() <= 0 || loadGet != null && (loadGet.id == null || loadGet.id <= 0)) {
						Tools.makeToast(context, context.getString(R.string.LoadNotApproved));
						return;
					}

					task = new DeleteLoadTask();
					task.execute();
				}
				break;
			}
			// Shared launch for case 0 and the other paths that leave an intent. The original
			// Bundle is added last, so any key it shares with the extras set above replaces their
			// value.
			if (intent != null) {
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
					if (locationManager != null && locationManagerListener != null) {
						locationManager.removeGpsStatusListener(locationManagerListener); //only API < 30
					}
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(OrderLoadOptionsDialog.this.arguments);
				dismiss();
				context.startActivity(intent);
			}
		});
	}

	/**
	 * F1 to F5 are passed on. onKeyCodeFunctional acts only on F1 and F2; F3 has an empty case,
	 * and F4 and F5 match no case.
	 */
	private void onKeyDownEvent(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_F1:
			case KeyEvent.KEYCODE_F2:
			case KeyEvent.KEYCODE_F3:
			case KeyEvent.KEYCODE_F4:
			case KeyEvent.KEYCODE_F5: {
				onKeyCodeFunctional(keyCode);
				break;
			}
		}
	}

	private void onKeyCodeFunctional(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_F1:
			case KeyEvent.KEYCODE_F2: {
				// false sends startRFIDScanner to the built-in reader, unless the device check
				// there selects the transceiver.
				startRFIDScanner(false);
			}
			break;
			case KeyEvent.KEYCODE_F3:
				break;
		}
	}

	/**
	 * Disables the option list and shows the progress bar while a removal runs.
	 */
	private void taskRunning(Boolean show) {
		listView.setEnabled(!show);
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the user
			// sees the cancelled toast. The key still reaches super.onKeyDown.
			if (task != null && (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING)) {
				task.cancel(true);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		// The external controller exists only after confirmLoad has run, hence the null check.
		if (externalRfidController != null) {
			externalRfidController.close();
			externalRfidController.unloadSoundManager();
		}
		super.onStop();
	}

	/**
	 * Creates the reader on first use and prepares it with scanResultHandler, so its results
	 * arrive as messages with what == 1.
	 */
	private void setupRFIDController() {
		if (rfidController == null) {
			rfidController = new RFIDScanner(context);
		}
		if (!rfidController.isPrepared()) {
			rfidController.prepare(scanResultHandler, null, null);
		}
	}

	protected void onUiBtnUninit() {
		modelD.uninit();
	}

	/**
	 * Closing takes two passes. The first call (dismissCount == 0) shows the "close scanner" dialog
	 * through DissmissTask. Its onPostExecute increments the counter and calls dismiss again,
	 * which then really closes the dialog and removes the GPS listener. The StLf transceiver is
	 * uninitialised on both passes.
	 */
	@Override
	public void dismiss() {
		onUiBtnUninit();
		if (dismissCount == 0) {
			// dismissCount rises only in DissmissTask.onPostExecute, so until then each call here
			// starts another DissmissTask.
			new DissmissTask().execute();
		} else {
			super.dismiss();
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
				if (locationManager != null && locationManagerListener != null) {
					locationManager.removeGpsStatusListener(locationManagerListener); //only API < 30
				}
			}
		}
	}

	/**
	 * doInBackground does no work. The task only shows dismissDialog on the UI thread and then,
	 * after one pass through the background executor, closes it and calls dismiss() again.
	 */
	private class DissmissTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			dismissCount++;
			dismissDialog.dismiss();
			dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dismissDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}

	/**
	 * Handles a tag that arrives by NFC, using the same matching and action-type dispatch as the
	 * other reader paths. A tag that does not match shows bad_load and leaves the dialog open. A
	 * matching Load of type 1 or 3 dismisses and then records the tag, while a matching LoadGet of
	 * type 1 or 3 records it without dismissing here. A null or other action type does nothing.
	 */
	public void checkTagNFC(String rfid) {
		if (checkResultIfIsThisRFID(rfid)) {
			if (loaddb != null) {
				if (loaddb.getActionType() != null) {
					switch (loaddb.getActionType()) {
						case 1:
						case 3:
							dismiss();
							substitutionOfLoading(rfid);
							break;
						case 2: {
							if (checkResultIfIsThisRFID(rfid)) {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
								alertDialog.setMessage(R.string.pick_up_load);
								alertDialog.setCancelable(false);
								alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
									dialog.cancel();
									new DeleteLoadTask().execute();
								});
								alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {
									dialog.cancel();
									dismiss();
								});
								alertDialog.create().show();
							} else {
								Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
							}
							break;
						}
						case 4: {
							if (checkResultIfIsThisRFID(rfid)) {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
								alertDialog.setMessage(R.string.pick_up_load);
								alertDialog.setCancelable(false);
								alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
									dialog.cancel();
									new DeleteLoadTask().execute();
								});
								alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {
									dialog.cancel();
									dismiss();
								});
								alertDialog.create().show();
							} else {
								Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
								dismiss();
							}
							break;
						}
					}
				}
			} else if (loadGet != null) {
				if (loadGet.action_type != null) {
					switch (loadGet.action_type) {
						case 3:
						case 1:
							substitutionOfLoading(rfid);
							break;
						case 4:
						case 2:
							if (checkResultIfIsThisRFID(rfid)) {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
								alertDialog.setMessage(R.string.pick_up_load);
								alertDialog.setCancelable(false);
								alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
									dialog.cancel();
									new DeleteLoadTask().execute();
								});
								alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {
									dialog.cancel();
									dismiss();
								});
								alertDialog.create().show();
							} else {
								Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
								dismiss();
							}
							break;
					}
				}
			}
		} else {
			Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * If init() returns false or anything throws, the external USB controller is used instead.
	 * Otherwise the calling thread sleeps 100 ms before the tag listener is set.
	 */
	protected void onUiBtnStart() {
		try {
			if (!modelD.init()) {
				startUsbScan();
			} else {
				SystemClock.sleep(100);
				modelD.setTagListener(new StLf.TransceiverModelD.TagInfoListener() {
					@Override
					public void onNewTag(StLf.TransceiverModelD.TagInfo tagInfo) {
						// The tag callback does not arrive on the UI thread, so all dialogs and
						// toasts are posted to the owner activity (set in the constructor).
						OrderLoadOptionsDialog.this.getOwnerActivity().runOnUiThread(() -> {
							mp.start();

							// Long.toHexString drops leading zeros, so a short id can come out as
							// 7 or 8 hex digits.
							long part1 = tagInfo.getFirst64BitsAsLong();
							long part2 = tagInfo.uid();

							String rfid = Long.toHexString(tagInfo.getFirst64BitsAsLong());
							int lenght = rfid.length();

							// short tag ids are padded to the full length with a "4" prefix
							if (part1 == part2 && (lenght == 8 || lenght == 7)) {
								// Both branches pad to 14 characters. An 8-digit id gets 6 prefix
								// characters and a 7-digit id gets 7; for example "1a2b3c4d"
								// becomes "4000001a2b3c4d".
								if (lenght == 8) {
									rfid = "400000" + rfid;
								} else if (lenght == 7) {
									rfid = "4000000" + rfid;
								}
							}
							// Same dispatch as checkTagNFC: types 1 and 3 record the scanned tag,
							// and types 2 and 4 ask to confirm pickup before removal.
							if (checkResultIfIsThisRFID(rfid)) {

								if (loaddb != null) {
									if (loaddb.getActionType() != null) {
										switch (loaddb.getActionType()) {
											case 1:
											case 3:
												dismiss();
												substitutionOfLoading(rfid);
												break;
											case 2: {
												if (checkResultIfIsThisRFID(rfid)) {
													AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
													alertDialog.setMessage(R.string.pick_up_load);
													alertDialog.setCancelable(false);
													alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
														dialog.cancel();
														new DeleteLoadTask().execute();
													});
													alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {
														dialog.cancel();
														OrderLoadOptionsDialog.this.dismiss();
													});
													alertDialog.create().show();
												} else {
													Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
												}
												break;
											}
											case 4: {
												if (checkResultIfIsThisRFID(rfid)) {
													AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
													alertDialog.setMessage(R.string.pick_up_load);
													alertDialog.setCancelable(false);
													alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
														dialog.cancel();
														new DeleteLoadTask().execute();
													});
													alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {
														dialog.cancel();
														dismiss();
													});
													alertDialog.create().show();
												} else {
													Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
													dismiss();
												}
												break;
											}
										}
									}
								} else if (loadGet != null) {
									if (loadGet.action_type != null) {
										switch (loadGet.action_type) {
											case 3:
											case 1:
												substitutionOfLoading(rfid);
												break;
											case 4:
											case 2:
												if (checkResultIfIsThisRFID(rfid)) {
													AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
													alertDialog.setMessage(R.string.pick_up_load);
													alertDialog.setCancelable(false);
													alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
														dialog.cancel();
														new DeleteLoadTask().execute();
													});
													alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {
														dialog.cancel();
														OrderLoadOptionsDialog.this.dismiss();
													});
													alertDialog.create().show();
												} else {
													Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
													OrderLoadOptionsDialog.this.dismiss();
												}
												break;
										}
									}
								}
							} else {
								Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
							}
							// Runs after each tag whatever the outcome, so one start of the
							// transceiver handles a single tag.
							onUiBtnUninit();
						});
					}
				});
			}

		} catch (Exception ex) {
			startUsbScan();
		}
	}

	/**
	 * Precondition: externalRfidController must exist, which confirmLoad ensures; onUiBtnStart
	 * reaches here only after confirmLoad has run. The controller is started only if it is not
	 * already running.
	 */
	private void startUsbScan() {
		externalRfidController.setCallbackListener(rfid -> {
			this.rfid2 = rfid;
			// With dismissCount at 0 this begins the two-pass close before the tag is processed.
			// scanningDialog and progressDialog are then dismissed directly.
			dismiss();
			scanningDialog.dismiss();
			progressDialog.dismiss();
			if (checkResultIfIsThisRFID(rfid)) {

				if (loaddb != null) {
					if (loaddb.getActionType() != null) {
						switch (loaddb.getActionType()) {
							case 1:
							case 3:
								dismiss();
								substitutionOfLoading(rfid);
								break;
							case 2: {
								if (checkResultIfIsThisRFID(rfid)) {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
									alertDialog.setMessage(R.string.pick_up_load);
									alertDialog.setCancelable(false);
									alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
										dialog.cancel();
										new DeleteLoadTask().execute();
									});
									alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {
										dialog.cancel();
										dismiss();
									});
									alertDialog.create().show();
								} else {
									Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
								}
								break;
							}
							case 4: {
								if (checkResultIfIsThisRFID(rfid)) {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
									alertDialog.setMessage(R.string.pick_up_load);
									alertDialog.setCancelable(false);
									alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
										dialog.cancel();
										new DeleteLoadTask().execute();
									});
									alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {
										dialog.cancel();
										dismiss();
									});
									alertDialog.create().show();
								} else {
									Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
									dismiss();
								}
								break;
							}
						}
					}
				} else if (loadGet != null) {
					if (loadGet.action_type != null) {
						switch (loadGet.action_type) {
							case 3:
							case 1:
								substitutionOfLoading(rfid);
								break;
							case 4:
							case 2:
								if (checkResultIfIsThisRFID(rfid)) {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
									alertDialog.setMessage(R.string.pick_up_load);
									alertDialog.setCancelable(false);
									alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
										dialog.cancel();
										new DeleteLoadTask().execute();
									});
									alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {
										dialog.cancel();
										dismiss();
									});
									alertDialog.create().show();
								} else {
									Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
									dismiss();
								}
								break;
						}
					}
				}
			} else {
				Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
			}
			// Both calls only stop the built-in reader when one exists.
			stopAllScanners();
			stopAllScanners();
			return false;
		});
		if (!externalRfidController.isRunning()) {
			externalRfidController.start();
		}
	}

	/**
	 * The manufacturer and model check comes first and overrides the argument. After that, true
	 * uses the external USB controller and false uses the built-in reader. confirmLoad passes
	 * !isCollector(), so non-collector devices scan through USB.
	 */
	private void startRFIDScanner(boolean mDeviceInfo) {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		if (manufacturer.equalsIgnoreCase("PAD") && model.equalsIgnoreCase("PAD")) {
			onUiBtnStart();
			return;
		}

		if (mDeviceInfo) {
			startUsbScan();
		} else {
			setupRFIDController();
			// A second start while reading is ignored, so the scanning dialog is not shown twice.
			if (rfidController.isReading()) {
				return;
			}
			if (rfidController.startReader() == RFIDResult.StartReader_Successful) {
				scanningDialog.show();
			} else {
				Tools.makeToast(context, context.getString(R.string.rfidPrepFailed));
			}
		}
	}

	/**
	 * Matches case-insensitively by substring: the scanned id only has to occur inside Tools.add0
	 * of rfid_1 or rfid_2. For example, if add0 of the stored value contains "abcdef", a scan of
	 * "ABCDEF" matches. A load with both rfids empty accepts any tag, and with neither load
	 * present the result is false.
	 */
	private boolean checkResultIfIsThisRFID(String returnedString) {
		boolean rfidGreen = false;
		if (loaddb != null) {

			if (!StringUtils.isEmpty(loaddb.getRfid_1())
					&& Tools.add0(loaddb.getRfid_1()).toUpperCase().contains(returnedString.toUpperCase())) {
				rfidGreen = true;
			}
			if (!StringUtils.isEmpty(loaddb.getRfid_2())
					&& Tools.add0(loaddb.getRfid_2()).toUpperCase().contains(returnedString.toUpperCase())) {
				rfidGreen = true;
			}
			if (StringUtils.isEmpty(loaddb.getRfid_1()) && StringUtils.isEmpty(loaddb.getRfid_2())) {
				rfidGreen = true;
			}
		} else if (loadGet != null) {

			if (!StringUtils.isEmpty(loadGet.rfid_1)
					&& Tools.add0(loadGet.rfid_1).toUpperCase().contains(returnedString.toUpperCase())) {
				rfidGreen = true;
			}
			if (!StringUtils.isEmpty(loadGet.rfid_2)
					&& Tools.add0(loadGet.rfid_2).toUpperCase().contains(returnedString.toUpperCase())) {
				rfidGreen = true;
			}
			if (StringUtils.isEmpty(loadGet.rfid_1) && StringUtils.isEmpty(loadGet.rfid_2)) {
				rfidGreen = true;
			}
		}
		return rfidGreen;
	}

	/**
	 * Acts only on what == 1 and only after confirmLoad has created scanningDialog; msg.obj
	 * carries the tag id. On this path types 1 and 3 go straight to substitutionOfLoading without
	 * checkResultIfIsThisRFID, while types 2 and 4 are matched first.
	 */
	Handler scanResultHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg != null) {
				if (msg.what == 1) {
					if (scanningDialog != null) {
						mp.start();
						scanningDialog.dismiss();
						progressDialog.dismiss();
						rfid2 = msg.obj.toString();
						stopAllScanners();
						if (loaddb != null) {
							if (loaddb.getActionType() != null) {
								switch (loaddb.getActionType()) {
									case 1:
										substitutionOfLoading(msg.obj.toString());
										break;
									case 2: {
										if (checkResultIfIsThisRFID(msg.obj.toString())) {
											AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
											alertDialog.setMessage(R.string.pick_up_load);
											alertDialog.setCancelable(false);
											alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
												dialog.cancel();
												new DeleteLoadTask().execute();
											});
											alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {
												dialog.cancel();
												OrderLoadOptionsDialog.this.dismiss();
											});
											alertDialog.create().show();
										} else {
											Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
											OrderLoadOptionsDialog.this.dismiss();
										}
										break;
									}
									case 3:
										substitutionOfLoading(msg.obj.toString());
										break;
									case 4: {
										if (checkResultIfIsThisRFID(msg.obj.toString())) {
											AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
											alertDialog.setMessage(R.string.pick_up_load);
											alertDialog.setCancelable(false);
											alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
												dialog.cancel();
												new DeleteLoadTask().execute();
											});
											alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {
												dialog.cancel();
												OrderLoadOptionsDialog.this.dismiss();
											});
											alertDialog.create().show();
										} else {
											stopAllScanners();
											Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
											OrderLoadOptionsDialog.this.dismiss();
										}
										break;
									}
								}
							}
						} else if (loadGet != null) {
							if (loadGet.action_type != null) {
								switch (loadGet.action_type) {
									case 1:
										substitutionOfLoading(msg.obj.toString());
										break;
									case 2: {
										if (checkResultIfIsThisRFID(msg.obj.toString())) {
											AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
											alertDialog.setMessage(R.string.pick_up_load);
											alertDialog.setCancelable(false);
											alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
												dialog.cancel();
												new DeleteLoadTask().execute();
											});
											alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {
												dialog.cancel();
												OrderLoadOptionsDialog.this.dismiss();
											});
											alertDialog.create().show();
										} else {
											Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
											OrderLoadOptionsDialog.this.dismiss();
										}
										break;
									}
									case 3:
										substitutionOfLoading(msg.obj.toString());
										break;
									case 4: {
										if (checkResultIfIsThisRFID(msg.obj.toString())) {
											AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
											alertDialog.setMessage(R.string.pick_up_load);
											alertDialog.setCancelable(false);
											alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
												dialog.cancel();
												new DeleteLoadTask().execute();
											});
											alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {
												dialog.cancel();
												OrderLoadOptionsDialog.this.dismiss();
											});
											alertDialog.create().show();
										} else {
											stopAllScanners();
											Toast.makeText(context, R.string.bad_load, Toast.LENGTH_LONG).show();
											OrderLoadOptionsDialog.this.dismiss();
										}
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Each call creates a new external controller and new progress and scanning dialogs, replacing
	 * the static instances. Dismissing or cancelling the scanning dialog stops the built-in
	 * reader. For action types 2 and 4 a negative button offers an emergency pickup instead of a
	 * scan. The dialog is shown before the scanner starts.
	 */
	private void confirmLoad() {
		externalRfidController = new ExternalRfidController((Activity) context, null, true);
		externalRfidController.loadSoundManager();
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(context.getString(R.string.pleaseWait));
		scanningDialog = new ProgressDialog(context);
		scanningDialog.setCancelable(true);
		scanningDialog.setMessage(context.getString(R.string.startScanning));
		scanningDialog.setOnDismissListener((dialog) -> stopAllScanners());

		scanningDialog.setOnCancelListener((dialog) -> stopAllScanners());

		if (loaddb != null) {
			if (loaddb.getActionType() != null) {
				if (loaddb.getActionType() == 2 || loaddb.getActionType() == 4) {
					// Closes both readers before leaving, so neither keeps scanning behind the
					// pickup screen.
					scanningDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.confirm_mergency),
							(dialog, which) -> {
								externalRfidController.close();
								externalRfidController.unloadSoundManager();
								if (rfidController != null) {
									rfidController.stopReader();
								}
								stopAllScanners();
								scanningDialog.dismiss();

								if (pgodb != null) {
									pgoId = pgodb.getId();
								} else if (currentPGO != null) {
									pgoId = currentPGO.id;
								}
								Intent intent = new Intent(context, EmergencyPickupActivity.class);
								long loadId = 0;
								if (loaddb != null) {
									loadId = loaddb.getId();
								} else if (loadGet != null) {
									loadId = loadGet.id;
								}
								intent.putExtra("loadId", loadId);
								intent.putExtra("pgoId", pgoId);
								if (!StringUtils.isEmpty(taskId))  {
									intent.putExtra("task_id", taskId);
								}
								// Same replacement as in menu case 2: comm_id comes from
								// OrdersListActivity.load when that is set.
								loaddb = OrdersListActivity.load;
								if (loaddb != null) {
									intent.putExtra("comm_id",""+loaddb.getCommId());
								} else if (loadGet != null) {
									intent.putExtra("comm_id",""+loadGet.comm_id);
								}
								context.startActivity(intent);
								dismiss();
							});
				}
			}
		} else {
			if (loadGet != null) {
				if (loadGet.action_type != null) {
					if (loadGet.action_type == 2 || loadGet.action_type == 4) {
						// LoadGet path: opens EmergencyPickupLoadActivity, while the Load path
						// above opens EmergencyPickupActivity.
						scanningDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.confirm_mergency),
								(dialog, which) -> {
									externalRfidController.close();
									externalRfidController.unloadSoundManager();
									if (rfidController != null) {
										rfidController.stopReader();
									}
									stopAllScanners();
									scanningDialog.dismiss();
									if (pgodb != null) {
										pgoId = pgodb.getId();
									} else if (currentPGO != null) {
										pgoId = currentPGO.id;
									}
									Intent intent = new Intent(context, EmergencyPickupLoadActivity.class);
									intent.putExtra("pgoId", pgoId);
									long loadId = 0;
									if (loaddb != null) {
										loadId = loaddb.getId();
									} else if (loadGet != null) {
										// A null LoadGet id becomes 0 here, unlike menu case 2.
										loadId = loadGet.id != null ? loadGet.id : 0;
									}
									if (!StringUtils.isEmpty(taskId))  {
										intent.putExtra("task_id", taskId);
									}

									if (loaddb != null) {
										intent.putExtra("comm_id",""+loaddb.getCommId());
									} else if (loadGet != null) {
										intent.putExtra("comm_id",""+loadGet.comm_id);
									}
									intent.putExtra("loadId", loadId);
									context.startActivity(intent);
									dismiss();
								});
					}
				}
			}
		}
		// Forwards function keys so F1 and F2 can restart the scan. Returning false lets the
		// dialog still handle the key itself, for example back.
		scanningDialog.setOnKeyListener((dialog, keyCode, event) -> {
			onKeyDownEvent(keyCode, event);
			return false;
		});
		scanningDialog.show();
		startRFIDScanner(!DeviceUtil.getInstance().isCollector());
	}

	/**
	 * Builds a removal record (remove = true) from the load and stores it through DatabaseManager.
	 * It deletes the PGO's matching Load rows and lowers the PGO's load count. doInBackground
	 * returns null, so onPostExecute reports the outcome from buffered.
	 */
	private class DeleteLoadTask extends AsyncTask<Void, Void, PutLoadResult> {
		private boolean buffered = false;

		@Override
		protected void onPreExecute() {
			taskRunning(true);
			progressDialog.show();
		}

		@Override
		protected PutLoadResult doInBackground(Void... params) {

			PutLoadRequest request = new PutLoadRequest();
			request.uid = prefs.getString("user_uid");
			request.load_list = new ArrayList<>();
			// The list activity's static load replaces the dialog's Load; loadGet is kept, so
			// loaddb takes precedence below whenever it is set.
			loaddb = OrdersListActivity.load;

			String code = null;
			String rfid_aux = null;
			String rfid_2 = null;
			Long wasteId = null;
			Long containerTypeId = null;
			Long frequencyId = null;
			Long pgoId = null;
			int actionType = 0;
			Long commId = null;
			if (loaddb != null) {
				code = !StringUtils.isEmpty(loaddb.getCode()) ? loaddb.getCode() : null;
				if (!StringUtils.isEmpty(loaddb.getRfid_1())) {
					rfid_aux = loaddb.getRfid_1();
				}
				rfid_2 = !StringUtils.isEmpty(loaddb.getRfid_2()) ? loaddb.getRfid_2() : null;
				wasteId = loaddb.getWaste() != null ? loaddb.getWaste() : null;
				containerTypeId = loaddb.getContainerType() != null ? loaddb.getContainerType() : null;
				frequencyId = loaddb.getFrequency() != null ? loaddb.getFrequency() : null;
				// pgo_id is filled only from a Load with a positive PGO id; for a LoadGet it stays
				// null.
				pgoId = (loaddb.getPgo() != null && loaddb.getPgo().getId() > 0) ? loaddb.getPgo().getId() : null;

				// Missing or non-positive types become 0, which matches none of the id rules
				// below.
				actionType = (loaddb.getActionType() != null && loaddb.getActionType() > 0) ? loaddb.getActionType() : 0;
				commId = (loaddb.getCommId() != null && loaddb.getCommId() > 0) ? loaddb.getCommId() : null;
			} else if (loadGet != null) {
				code = !StringUtils.isEmpty(loadGet.code) ? loadGet.code : null;
				if (!StringUtils.isEmpty(loadGet.rfid_1)) {
					rfid_aux = loadGet.rfid_1;
				}
				rfid_2 = !StringUtils.isEmpty(loadGet.rfid_2) ? loadGet.rfid_2 : null;

				wasteId = loadGet.waste_id != null ? loadGet.waste_id : null;
				containerTypeId = loadGet.container_type_id != null ? loadGet.container_type_id : null;
				frequencyId = loadGet.frequencyType != null ? loadGet.frequencyType : null;

				actionType = loadGet.action_type != null ? loadGet.action_type : 0;
				commId = loadGet.comm_id != null ? loadGet.comm_id : null;
			}

			// The scanned tag fills rfid_1 only when the load has none; a stored rfid_1 wins.
			if (!StringUtils.isEmpty(rfid2) && StringUtils.isEmpty(rfid_aux)) {
				rfid_aux = rfid2;
			}

			LoadPut p = new LoadPut();
			p.remove = true;
			p.code = code;
			p.container_type_id = containerTypeId;
			p.pgo_id = pgoId;
			p.waste_id = wasteId;
			// Only action types 1 and 2 send the load's own id, and only when it is positive. For
			// types 3, 4 and 0 this code does not assign p.id.
			if (actionType == 1 || actionType == 2) {
				Long id = null;

				if (loadGet != null) {
					id = (loadGet.id != null && loadGet.id > 0) ? loadGet.id : null;
				} else {
					// Reached when loadGet is null, so loaddb must be non-null here.
					id = (loaddb.getId() != null && loaddb.getId() > 0 ? loaddb.getId() : null);
				}
				p.id = id;
			}

			p.inventory_date = Parser.toString(new Date());

			// Location comes from the current fix. Without one it comes from the LoadGet's own
			// location, or from the Load's stored coordinates when either is non-zero. For
			// example, a Load at 0,0 gives a null location.
			if (currentLocation != null) {
				p.location = new GpsCoordinates();
				p.location.lat = currentLocation
						.getLatitude();
				p.location.lon = currentLocation
						.getLongitude();

			} else {
				p.location = loadGet != null ? loadGet.location
						: ((loaddb.getLongitude() != 0 || loaddb
						.getLatitude() != 0)) ? new GpsCoordinates(
						loaddb.getLongitude(), loaddb
						.getLatitude()) : null;
			}

			p.rfid_1 = rfid_aux;
			p.rfid_2 = rfid_2;
			p.frequency_id = frequencyId;

			p.login = sp.getString("login", "");
			p.firm = sp.getString("firm", "");
			p.comm_id = commId;

			request.load_list.add(p);

			// buffered is true when the insert returns a positive value.
			buffered = dbManager
					.insert(request.load_list.get(0)) > 0;

			// The local variable shadows the static field. It takes the static PGO or converts
			// currentPGO, and must end up non-null because setLoads is called on it below.
			PGO pgodb = null;
			if (OrderLoadOptionsDialog.pgodb != null) {
				pgodb = OrderLoadOptionsDialog.pgodb;
			} else {
				if (currentPGO != null) {
					pgodb = currentPGO.toPGO();
				}
			}
			// Deletes every Load of this PGO whose comm id equals commId; a null commId deletes
			// none.
			for (Load load2 : Select.select(Load.class).whereEqual("pgo_id", pgodb).findList()) {
				if (commId != null && commId.equals(load2.getCommId())) {
					load2.delete();
				}
			}
			// Lowered by exactly one whatever number of rows the loop deleted, then saved with
			// insert().
			pgodb.setLoads(pgodb.getLoads() - 1);
			pgodb.insert();

			return null;
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after the back key cancels the task.
			Tools.makeToast(context, context.getString(R.string.operationCancelled));
		}

		@Override
		protected void onPostExecute(PutLoadResult result) {

			// Refreshes the list through updateView and through RELOAD_LIST_MESSAGE on the handler
			// given to the constructor.
			OrderLoadOptionsDialog.this.dismiss();

			progressDialog.dismiss();
			OrderLoadOptionsDialog.this.dismiss();
			if (scanningDialog != null) {
				scanningDialog.dismiss();
			}
			progressDialog.dismiss();

			OrdersListActivity.updateView(context);
			loadListHandler.sendEmptyMessage(OrdersListActivity.RELOAD_LIST_MESSAGE);
			if (result != null && result.status == 1) {
				Tools.makeToast(context, context.getString(R.string.loadDeleted));
				OrderLoadOptionsDialog.this.dismiss();
			} else {
				// Reports success when the record was stored locally. Otherwise it shows the
				// not-buffered failure and re-enables the option list.
				if (buffered) {
					Tools.makeToast(context, context.getString(R.string.loadDeleted));
					OrderLoadOptionsDialog.this.dismiss();
				} else {
					Tools.makeToast(context, context.getString(R.string.loadDeletedFailedNotBuffered));
				}
				taskRunning(false);
			}
		}
	}

	/**
	 * The tag is stored in a field because PutLoadTask takes no parameters and reads this.rfid in
	 * doInBackground.
	 */
	private void substitutionOfLoading(String rfid) {
		this.rfid = rfid;
		new PutLoadTask().execute();
	}

	/**
	 * Same record building as DeleteLoadTask, without the remove flag and with the scanned tag as
	 * rfid_1. Here the PGO rows and count are updated before the record is stored.
	 */
	private class PutLoadTask extends AsyncTask<Void, Void, PutLoadResult> {
		private boolean buffered = false;

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected PutLoadResult doInBackground(Void... params) {

			PutLoadRequest request = new PutLoadRequest();
			request.uid = prefs.getString("user_uid");
			request.load_list = new ArrayList<>();
			// As in DeleteLoadTask, the list activity's static load replaces the dialog's Load.
			loaddb = OrdersListActivity.load;

			String code = null;
			String rfid_aux = null;
			String rfid_2 = null;
			Long wasteId = null;
			Long containerTypeId = null;
			Long frequencyId = null;
			Long pgoId = null;
			int actionType = 0;
			Long commId = null;

			if (loaddb != null) {
				code = !StringUtils.isEmpty(loaddb.getCode()) ? loaddb.getCode() : null;
				if (!StringUtils.isEmpty(loaddb.getRfid_1())) {
					rfid_aux = loaddb.getRfid_1();
				}
				rfid_2 = !StringUtils.isEmpty(loaddb.getRfid_2()) ? loaddb.getRfid_2() : null;
				wasteId = loaddb.getWaste() != null ? loaddb.getWaste() : null;
				containerTypeId = loaddb.getContainerType() != null ? loaddb.getContainerType() : null;
				frequencyId = loaddb.getFrequency() != null ? loaddb.getFrequency() : null;
				pgoId = (loaddb.getPgo() != null && loaddb.getPgo().getId() > 0) ? loaddb.getPgo().getId() : null;

				actionType = (loaddb.getActionType() != null && loaddb.getActionType() > 0) ? loaddb.getActionType() : 0;
				commId = (loaddb.getCommId() != null && loaddb.getCommId() > 0) ? loaddb.getCommId() : null;
			} else if (loadGet != null) {
				code = !StringUtils.isEmpty(loadGet.code) ? loadGet.code : null;
				if (!StringUtils.isEmpty(loadGet.rfid_1)) {
					rfid_aux = loadGet.rfid_1;
				}
				rfid_2 = !StringUtils.isEmpty(loadGet.rfid_2) ? loadGet.rfid_2 : null;
				wasteId = loadGet.waste_id != null ? loadGet.waste_id : null;
				containerTypeId = loadGet.container_type_id != null ? loadGet.container_type_id : null;
				frequencyId = loadGet.frequencyType != null ? loadGet.frequencyType : null;

				actionType = loadGet.action_type != null ? loadGet.action_type : 0;
				commId = loadGet.comm_id != null ? loadGet.comm_id : null;
			}

			// The scanned tag becomes rfid_1 in every case, and rfid_2 is kept from the load.
			String newRfid = rfid;
			Date putDate = new Date();

			LoadPut p = new LoadPut();
			p.code = code;
			p.container_type_id = containerTypeId;
			p.pgo_id = pgoId;
			p.waste_id = wasteId;
			// Only action types 1 and 2 carry the load's id, so types 3 and 4 are sent without
			// one.
			if (actionType == 1 || actionType == 2) {
				Long id = null;

				if (loadGet != null) {
					id = (loadGet.id != null && loadGet.id > 0) ? loadGet.id : null;
				} else {
					id = (loaddb.getId() != null && loaddb.getId() > 0 ? loaddb.getId() : null);
				}
				p.id = id;
			}

			p.inventory_date = Parser.toString(putDate);

			if (currentLocation != null) {
				p.location = new GpsCoordinates();
				p.location.lat = currentLocation
						.getLatitude();
				p.location.lon = currentLocation
						.getLongitude();

			} else {
				// Same fallback as DeleteLoadTask: the LoadGet location, or the Load coordinates
				// when either is non-zero, else null.
				p.location = loadGet != null ? loadGet.location
						: ((loaddb.getLongitude() != 0 || loaddb
						.getLatitude() != 0)) ? new GpsCoordinates(
						loaddb.getLongitude(), loaddb
						.getLatitude()) : null;
			}

			p.rfid_1 = newRfid;
			p.rfid_2 = rfid_2;
			p.frequency_id = frequencyId;

			p.login = sp.getString("login", "");
			p.firm = sp.getString("firm", "");
			p.comm_id = commId;

			request.load_list.add(p);

			PGO pgodb = null;
			if (OrderLoadOptionsDialog.pgodb != null) {
				pgodb = OrderLoadOptionsDialog.pgodb;
			} else {
				if (currentPGO != null) {
					pgodb = currentPGO.toPGO();
				}
			}
			// Needs a non-null pgodb, taken from the static PGO or from currentPGO, because
			// setLoads is called on it after the loop.
			for (Load load : Select.select(Load.class).whereEqual("pgo_id", pgodb).findList()) {
				// check if exists load on pgo, compare with commId
				if (commId != null && commId.equals(load.getCommId())) {
					load.delete();
				}
			}
			// The count drops by one even when no row matched commId.
			pgodb.setLoads(pgodb.getLoads() - 1);
			pgodb.insert();

			buffered = dbManager
					.insert(request.load_list.get(0)).longValue() > 0;

			return null;
		}

		@Override
		protected void onPostExecute(PutLoadResult result) {

			// Refreshes the list view but, unlike DeleteLoadTask, sends no reload message to the
			// handler.
			OrdersListActivity.updateView(context);

			OrderLoadOptionsDialog.this.dismiss();

			// scanningDialog exists only once confirmLoad has run; the NFC path can reach this
			// task before that.
			if (scanningDialog != null) {
				scanningDialog.dismiss();
			}
			progressDialog.dismiss();
			OrderLoadOptionsDialog.this.dismiss();

			// The GPS listener is removed here as well as in dismiss(), so it is gone even if the
			// second close pass has not run yet.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
				if (locationManager != null && locationManagerListener != null) {
					locationManager.removeGpsStatusListener(locationManagerListener); //only API < 30
				}
			}
			OrderLoadOptionsDialog.this.dismiss();

		}
	}

	public static void checkTagNFC() {

	}
}
