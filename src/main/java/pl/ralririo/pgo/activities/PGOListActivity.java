/*
 * Shows a list of records loaded either page by page from a SOAP request or, for a selected task,
 * all at once from the local database, with sorting, a map view and an options dialog for each
 * row. onCreate reads the request, an optional prefetched first page and an optional task from the
 * intent, then starts GetPGOTask. Each scroll to the bottom starts another GetPGOTask. onResume
 * fills the list from the database when a task was passed. The paging fields are shared by every
 * GetPGOTask instance, which uses them to detect server-side changes between pages. Location
 * events from the event bus keep the distance sort current.
 */
package pl.ralririo.pgo.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.adapters.PGOListAdapter;
import pl.ralririo.pgo.adapters.PGOListAdapterDB;
import pl.ralririo.pgo.dialogs.PGOOptionsDialog;
import pl.ralririo.pgo.dialogs.PGOOptionsNotesBlockedDialog;
import pl.ralririo.pgo.dialogs.PGOOptionsNotesBlockedEditBlockedDialog;
import pl.ralririo.pgo.events.EventLocation;
import pl.ralririo.pgo.events.EventUpdateCfg;
import pl.ralririo.pgo.global.Global;
import pl.ralririo.pgo.location.enums.LocationStatusEnum;
import pl.ralririo.pgo.map.MapVals;
import pl.ralririo.pgo.models.databasemodels.PGOTask;
import pl.ralririo.pgo.models.databasemodels.Task;
import pl.ralririo.pgo.requests.GetPGORequest;
import pl.ralririo.pgo.results.PGOGetResult;
import pl.ralririo.pgo.services.GpsTrackerAlarmReceiver;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.teryt.DOMTerytParser;
import pl.ralririo.pgo.utils.FiltrableAdapter;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

public class PGOListActivity extends BaseActivity {
	/**
	 * Intent extra keys: GET_PGO_REQUEST carries a GetPGORequest, and GET_PGO_REQUEST_RESULT
	 * carries an already fetched first page that GetPGOTask uses in place of a network call.
	 */
	public final static String GET_PGO_REQUEST = "pgo_list_activity_get_pgo_request";
	public final static String GET_PGO_REQUEST_RESULT = "pgo_list_activity_pgo_list";
	public final static String MAP_DATA = "pgo_list_activity_map_data";
	/**
	 * When this is true and no request extra is present, onCreate rebuilds the request saved in
	 * preferences under pgo_list_last_request.
	 */
	public static final String LOAD_LAST_REQUEST = "pgo_list_activity_load_last_request";
	
	public static AtomicLong ATOMIC = new AtomicLong(0);
	
	/**
	 * Set by the local loader callback in onResume and passed to the options dialog as load_code
	 * and load_rfid; a non-empty code or rfid in the request's filter replaces them.
	 */
	private String code, rfid;

	/*** view controls ***/
	ListView listView = null;
	ProgressBar progressBar = null;
	TextView prompt = null;
	/**
	 * The fetch that is running or ran last; the scroll listener checks its status so that a
	 * second fetch never starts while one is pending or running.
	 */
	GetPGOTask task = null;
	
	/*** models ***/
	GetPGORequest request = null;
	PGOGetResult requestResult = null;
	Task selectedTask = null;
	Preferences prefs = null;
	Button btnAddPGO = null;
	Button btnGetPGO = null;
	Button btnGetStocktakingRoads = null;
	Button btnMap = null;
	Button btnSortAddress = null;
	Button btnSortDistance = null;
	
	/**
	 * Direction for the next address sort; it flips after each tap, so repeated taps alternate.
	 */
	boolean sortDir = true;
	boolean sortDist = true;
	/**
	 * Set by a distance sort and cleared by an address sort; while it is set, every location event
	 * sorts the list by distance again.
	 */
	boolean sortDistEnabled = false;
	
	View listViewFooter = null;
	
	/***
	 * keep track of what last rows information, before refreshing with new
	 * data This *should* be always the same, and check results with this
	 * variables
	 ***/
	Integer pageNumber = null;
	Integer lastPagesCount = null;
	Integer lastPageRowsCount = null;
	Integer lastTotalRowsCount = null;
	/**
	 * Set once the adapter holds total_records rows, which stops the scroll listener from
	 * fetching. Only onCreate resets it, when it starts a new request.
	 */
	boolean reachedLastPage = false;
	private boolean isBlockedEdit = false;
	private boolean isBlockedNotes = false;
	/**
	 * The reference point for distance sorting, updated by the sort button and by location events
	 * while distance sorting is on.
	 */
	private Location lastLocation;
	public static final String SELECTED_TASK_PGOS = "selected_task_pgos";
	public static final String SELECTED_TASK = "selected_task";
	private Location lastLocationToCalc;
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * Schedules a repeating wakeup broadcast to GpsTrackerAlarmReceiver that fires at once and
	 * then every intervalInMinutes minutes, read from a separate preferences file with a default
	 * of 1. The request code and the intent are the same on every call, so calling this again
	 * reschedules the same alarm rather than adding a second one. From Android 12 on, a
	 * PendingIntent must declare its mutability, which is why FLAG_MUTABLE is passed there and no
	 * flags are passed below.
	 */
	private void startAlarmManager(){
		Context context = getBaseContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent gpsTrackerIntent = new Intent(context, GpsTrackerAlarmReceiver.class);
		PendingIntent pendingIntent;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getBroadcast(PGOListActivity.this, 0, gpsTrackerIntent, PendingIntent.FLAG_MUTABLE);
		}
		else{
			pendingIntent = PendingIntent.getBroadcast(PGOListActivity.this, 0, gpsTrackerIntent, 0);
		}

		SharedPreferences sharedPreferences = getSharedPreferences("com.websmithing.gpstracker.prefs", Context.MODE_PRIVATE);
		int intervalInMinutes = sharedPreferences.getInt("intervalInMinutes", 1);

		// For example, intervalInMinutes 5 gives 5 * 60 * 1000 = 300000 ms between broadcasts.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), intervalInMinutes * 60 * 1000, pendingIntent);
	}

	/**
	 * prefs must exist before setupControls reads the name-display setting, and setupControls must
	 * run before showPrompt and the task, because both use the views it finds. The partial wake
	 * lock keeps the CPU running until onDestroy releases it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pgo_list);
		Tools.updateTheme(PGOListActivity.this);
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
		wakeLock.acquire();
		EventBus.getDefault().register(this);

		// Opens the system screen that asks the user to exempt the app from battery optimization,
		// on every creation on Android 6 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + this.getPackageName()));
			startActivity(intent);
		}
		
		startAlarmManager();
		
		// Seeds both locations from the login screen's location so that distance sorting has a
		// starting point before any location event arrives.
		if (lastLocation==null)
			lastLocation = LoginActivity.getLocation();
		if (lastLocationToCalc==null)
			lastLocationToCalc = LoginActivity.getLocation();
		
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int resultCode = api.isGooglePlayServicesAvailable(this);
		// Without Play services the controls are never set up; a resolvable error shows the
		// platform's repair dialog with request code 1000.
		if (resultCode == ConnectionResult.SUCCESS) {
			prefs = new Preferences(this);

			setupControls();
			
			/* check for data */
			if (getIntent().getExtras() != null) {
				request = (GetPGORequest) getIntent().getExtras().getSerializable(GET_PGO_REQUEST);
				requestResult = (PGOGetResult) getIntent().getExtras().getSerializable(GET_PGO_REQUEST_RESULT);
				selectedTask = (Task)getIntent().getExtras().getSerializable(SELECTED_TASK);
				// A selected task means the list comes from the local database and is loaded in
				// onResume, so the remote request path is skipped.
				if (selectedTask == null) {
					showPrompt(true);
					if (request == null && getIntent().getExtras().getBoolean(LOAD_LAST_REQUEST, false)) {
						request = GetPGORequest.fromString(prefs.getString("pgo_list_last_request"));
						requestResult = null;
					}
					
					// Saving the request lets a later LOAD_LAST_REQUEST launch repeat it. Clearing
					// the paging fields makes the first fetch start at page 0 with no earlier
					// counts to compare against. The early return skips getCfgUpdate, which
					// onResume runs anyway.
					if (request != null) {
						prefs.set("pgo_list_last_request", request.toString());
						pageNumber = null; lastPagesCount = null; lastPageRowsCount = null; lastTotalRowsCount = null; reachedLastPage = false;
						task = new GetPGOTask();
						task.execute();
						return;
					}
					}
			} else {
				showPrompt(true);
			}
			getCfgUpdate();
		} else if (api.isUserResolvableError(resultCode)) {
			api.showErrorDialogFragment(this, resultCode, 1000);
		}
	}
	
	/**
	 * Reloads the blocked flags whenever a configuration update is posted on the event bus.
	 */
	@Subscribe()
	public void onEvent(EventUpdateCfg e) {
		getCfgUpdate();
	}
	
	/**
	 * EventBus runs this on the posting thread by default, so the adapter changes that touch views
	 * are posted to the UI thread. Passing !sortDist repeats the direction the user last chose,
	 * because the button flips sortDist after sorting: a tap with sortDist true sorts with true
	 * and leaves it false, so events pass !false, which is true again.
	 */
	@Subscribe()
	public void onEvent(EventLocation e) {
		if (lastLocationToCalc==null) lastLocationToCalc = e.getLocation();
		if (lastLocationToCalc!=null && e.getLocation()!=null) {
			lastLocationToCalc.distanceTo(e.getLocation());
			
			lastLocationToCalc = e.getLocation();
		}
		
		if (lastLocation==null) lastLocation = LoginActivity.getLocation();
		if (lastLocationToCalc==null) lastLocationToCalc = LoginActivity.getLocation();
		
		// Because setupControls adds a header before any adapter is set, ListView wraps each
		// adapter in a HeaderViewListAdapter; this cast and the others in this class depend on
		// that.
		if (listView.getAdapter() != null && ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() != null) {
			FiltrableAdapter adapter = (FiltrableAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
			if(adapter instanceof PGOListAdapterDB)
				((PGOListAdapterDB)adapter).setCurrentLocation(e.getLocation());
			if (adapter instanceof PGOListAdapter){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((PGOListAdapter)adapter).setCurrentLocation(e.getLocation());
					}
				});
			}
			if (sortDistEnabled) {
				runOnUiThread(() -> {
					lastLocation = e.getLocation();
					adapter.sortByDistance(!sortDist, lastLocation);
					((BaseAdapter)adapter).notifyDataSetChanged();
				});
			}
			
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Caches the two blocked flags that decide which options dialog opens when a row is tapped.
	 */
	private void getCfgUpdate() {
		isBlockedEdit = prefs.getBoolean("changes_blocked");
		isBlockedNotes = prefs.getBoolean("notes_blocked");
	}

	/**
	 * With null filters and tech lists, foreground dispatch sends every NFC tag found while this
	 * activity is in front back to it as a single-top intent.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getCfgUpdate();
		Tools.updateTheme(PGOListActivity.this);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		PendingIntent pendingIntent;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
		}
		else{
			pendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		}
		
		if(adapter != null)
			adapter.enableForegroundDispatch(this, pendingIntent, null, null);

		// Reading selectedTask from the intent on every resume rebuilds the local task list each
		// time the activity comes back to the foreground; the intent's loader runs only once (an
		// AsyncTask runs once), and its list is refreshed below on later resumes.
		if (getIntent().getExtras() != null &&
			(selectedTask = (Task)getIntent().getExtras().getSerializable(SELECTED_TASK)) != null)
		{
			// If there is no loader, the task's records are queried right here. A loader that has
			// not yet run is started once on the thread pool; its callback installs the adapter,
			// hides the progress views and keeps the code and rfid it reports. A loader that is
			// running or finished is left alone.
			PGOFilterActivity.LocalPGOLoader localPGOLoader = (PGOFilterActivity.LocalPGOLoader)getIntent().getExtras().getSerializable(SELECTED_TASK_PGOS);
			if (localPGOLoader == null) {
				// A name-display setting of 0 selects the alternate row style, matching the
				// alternate header chosen in setupControls.
				PGOListAdapterDB adapter22 = new PGOListAdapterDB(this, prefs.getSettingAsInt(Preferences.SettingsKey.PGO_NAME_DISPLAY)==0, PGOTask.getPGOForTask(selectedTask).findList());
				listView.setAdapter(adapter22);
				if (listView.getAdapter() == null || listView.getAdapter().getCount() == 0) {
					showPrompt(true);
				} else {
					showPrompt(false);
				}
				taskRunning(false);
				loadingMore(false);
			} else if (localPGOLoader.getStatus() == AsyncTask.Status.PENDING) {
				showProgressDialog(getString(R.string.loading));
				localPGOLoader.setListener((list, _code, _rfid)-> {
					PGOListAdapterDB adapter23 = new PGOListAdapterDB(this, prefs.getSettingAsInt(Preferences.SettingsKey.PGO_NAME_DISPLAY)==0, list);
					listView.setAdapter(adapter23);
					if (listView.getAdapter() == null || listView.getAdapter().getCount() == 0) {
						showPrompt(true);
					} else {
						showPrompt(false);
					}
					taskRunning(false);
					loadingMore(false);
					dismissProgressDialog();
					code = _code;
					rfid = _rfid;
				});
				localPGOLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedTask);
			}
		}
		
		// Refreshes the database adapter so that rows changed on another screen show their new
		// state; both the header-wrapped and the bare adapter are handled.
		if (listView != null && listView.getAdapter() !=null) {
			if (listView.getAdapter() instanceof HeaderViewListAdapter) {
				HeaderViewListAdapter headerViewAdapter = (HeaderViewListAdapter)listView.getAdapter();
				if (headerViewAdapter.getWrappedAdapter() != null && headerViewAdapter.getWrappedAdapter() instanceof PGOListAdapterDB) {
					PGOListAdapterDB pgoListAdapter = (PGOListAdapterDB) headerViewAdapter.getWrappedAdapter();
					pgoListAdapter.notifyDataSetChanged();
				}
			} else if (listView.getAdapter() instanceof PGOListAdapterDB) {
				PGOListAdapterDB pgoListAdapter = (PGOListAdapterDB)listView.getAdapter();
				pgoListAdapter.notifyDataSetChanged();
			}
		}
		Preferences localPreferences = new Preferences(this);
		// Hides the add button while changes are blocked; the flag is checked again on every
		// resume.
		if (localPreferences.getBoolean("changes_blocked")) btnAddPGO.setVisibility(View.GONE);
	}

	/**
	 * Back asks for confirmation and, if the user confirms, finishes this screen and opens the
	 * login screen instead of leaving the app.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.do_you_want_log_out);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.yes, (DialogInterface.OnClickListener) (dialog, id) -> {
			dialog.cancel();
			finish();
			Intent listIntent = new Intent(this, LoginActivity.class);
			startActivity(listIntent);
		});
		builder.setNegativeButton(R.string.no, (DialogInterface.OnClickListener) (dialog, id) -> dialog.cancel());
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Unregisters from the event bus and releases the wake lock taken in onCreate. The isHeld
	 * check matters because releasing a lock that is not held throws.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
	}

	/**
	 * Finds the views and wires every listener. The header view is added here, before any adapter,
	 * and the footer is inflated once so that loadingMore can add and remove the same view.
	 */
	private void setupControls() {
		listView = findViewById(R.id.pgolist_list_view);
		View headerView = prefs.getSettingAsInt(Preferences.SettingsKey.PGO_NAME_DISPLAY)==0 ? getLayoutInflater().inflate(R.layout.header_pgo_list_alt, null) : getLayoutInflater().inflate(R.layout.header_pgo_list, null);
		listView.addHeaderView(headerView, null, false);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		listViewFooter = inflater.inflate(R.layout.list_item_loading_more, null, false);
		
		progressBar = findViewById(R.id.pgolist_progress_bar);
		prompt = findViewById(R.id.pgolist_load_pgo_prompt);
		btnAddPGO = findViewById(R.id.pgolist_add);
		btnGetPGO = findViewById(R.id.pgolist_load_pgo);
		btnGetStocktakingRoads = findViewById(R.id.pgolist_load_stocktaking_roads);
		btnMap = findViewById(R.id.pgolist_map);
		btnSortAddress = findViewById(R.id.sortByAddress);
		btnSortDistance = findViewById(R.id.sortByDistance);
		
		ImageButton IBSettings = findViewById(R.id.ib_settings);
		IBSettings.setOnClickListener(v -> {
			startActivity(new Intent(PGOListActivity.this, SettingsActivity.class));
		});
		
		Preferences localPreferences = new Preferences(this);
		if (localPreferences.getBoolean("changes_blocked")) btnAddPGO.setVisibility(View.GONE);
		
		loadingMore(false);

		// Starts the next page fetch when scrolling stops at the last row. Only the remote adapter
		// pages; the database adapter already holds the whole list, so it is excluded.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (request != null && listView.getAdapter() != null) {
					if (listView.getAdapter() == null  || ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter() == null || !(((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter() instanceof PGOListAdapterDB))
					{
						int count = listView.getAdapter().getCount();
						int lastVisiblePosition = listView.getLastVisiblePosition();
						// count includes the header row, and getLastVisiblePosition counts it too.
						// With a header and 20 rows, count is 21 and the last row is at position
						// 20.
						if (lastVisiblePosition == count - 1) {
							if (task != null
									&& (task.getStatus() == GetPGOTask.Status.PENDING || task.getStatus() == GetPGOTask.Status.RUNNING)) {
								return; /*** task still running, don't duplicate ***/
							}
							if (reachedLastPage) return; /*** we already fetched last page, don't bump up unnecessary traffic ***/
							task = new GetPGOTask();
							task.execute();
						}
					}
				}
			}
						
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		// The header-wrapped adapter maps positions past the header, so getItem returns the tapped
		// record. The filter's code and rfid are added after the loader's values, so they win when
		// both exist. Blocked flags choose the dialog: with neither blocked, or only edits
		// blocked, the full options dialog opens.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			PGOListAdapterDB.refresh = listView.getAdapter().getItemId(position);
			Bundle bundle = new Bundle();
			bundle.putSerializable("pgo_options_dialog_pgo_get", (Serializable) listView.getAdapter().getItem(position));
			if (!TextUtils.isEmpty(code)) bundle.putString("load_code", code);
			if (!TextUtils.isEmpty(rfid)) bundle.putString("load_rfid", rfid);
			if (request != null && request.pgo_filter != null && !TextUtils.isEmpty(request.pgo_filter.code)) bundle.putString("load_code", request.pgo_filter.code);
			if (request != null && request.pgo_filter != null && !TextUtils.isEmpty(request.pgo_filter.rfid)) bundle.putString("load_rfid", request.pgo_filter.rfid);
			if(!isBlockedEdit && !isBlockedNotes) {
				PGOOptionsDialog dialog = new PGOOptionsDialog(PGOListActivity.this, bundle);
				dialog.show();
			}else if(isBlockedNotes && !isBlockedEdit){
				PGOOptionsNotesBlockedDialog dialog = new PGOOptionsNotesBlockedDialog(PGOListActivity.this, bundle);
				dialog.show();
			} else if (isBlockedNotes && isBlockedEdit) {
				PGOOptionsNotesBlockedEditBlockedDialog dialog = new PGOOptionsNotesBlockedEditBlockedDialog(PGOListActivity.this, bundle);
				dialog.show();
			}else {
				PGOOptionsDialog dialog = new PGOOptionsDialog(PGOListActivity.this, bundle);
				dialog.show();
			}
		});
		
		// Passes the selected task on to the filter screen when there is one.
		btnGetPGO.setOnClickListener(v -> {
			Intent intent = new Intent(PGOListActivity.this, PGOFilterActivity.class);
			if (selectedTask != null)
				intent.putExtra(SELECTED_TASK, selectedTask);
			startActivity(intent);
		});
		
		btnGetStocktakingRoads.setOnClickListener(v -> {
			startActivity(new Intent(PGOListActivity.this, StocktakingRoadsActivity.class));
		});

		// More than 1000 rows sets a marker-limit flag. The remote adapter sends at most 1000
		// items, and the database adapter sends its locationable items. Any other adapter type
		// opens no map.
		btnMap.setOnClickListener(v -> {
			if (listView.getAdapter()!=null) {
				Intent i = new Intent(this, OSMMapActivity.class);
				if (listView.getAdapter().getCount() > 1000) {
					Bundle extras = new Bundle();
					extras.putBoolean("map_activity_display_markers_limit", true);
					i.putExtras(extras);
				}
				
				ListAdapter ah = listView.getAdapter();
				if ( ah instanceof HeaderViewListAdapter ) {
					HeaderViewListAdapter adapter = (HeaderViewListAdapter)ah;
					if (adapter.getWrappedAdapter() != null) {
						if (adapter.getWrappedAdapter() instanceof PGOListAdapter) {
					    	MapVals mapVals = new MapVals(((PGOListAdapter)adapter.getWrappedAdapter()).getCollection(1000));
					    	i.putExtra(MAP_DATA, mapVals);
						} else if (adapter.getWrappedAdapter() instanceof PGOListAdapterDB) {
					    	MapVals mapVals = new MapVals(((PGOListAdapterDB)adapter.getWrappedAdapter()).getLocationableItems());
					    	i.putExtra(MAP_DATA, mapVals);
						} else {
							return;
						}
				    	startActivity(i);
					}
				} else if ( ah instanceof PGOListAdapter) {
					PGOListAdapter adapter = (PGOListAdapter)ah;
			    	MapVals mapVals = new MapVals(adapter.getCollection(1000));
			    	i.putExtra(MAP_DATA, mapVals);
			    	startActivity(i);
				} else if ( ah instanceof PGOListAdapterDB ) {
					PGOListAdapterDB adapter = (PGOListAdapterDB)ah;
			    	MapVals mapVals = new MapVals(adapter.getLocationableItems());
			    	i.putExtra(MAP_DATA, mapVals);
			    	startActivity(i);
				} else {
					return;
				}
			
				
			} else {
				Tools.makeToast(PGOListActivity.this, getString(R.string.pointsAdapterNull), true);
			}
		});
		
		// Adding needs the TERYT dictionary download to be finished. Until it is, a toast shows
		// progress as now * 100 / all using integer division, so 7 of 30 shows 23%.
		btnAddPGO.setOnClickListener(v -> {
			if(!(localPreferences.getBoolean("dictionary_teryt_downloaded"))){
				int now = DOMTerytParser.getNow();
				int all = DOMTerytParser.getAll();
				String off = String.valueOf(now * 100 / all);
				Tools.makeToast(PGOListActivity.this, getString(R.string.dictionaryTerytNotDownloaded)+ " ["+off+"%]");
			
			}else{
				startActivity(new Intent(PGOListActivity.this, AddPGOActivity.class));
			}
		});
		
		// Sorts in sortDir order, then flips sortDir so the next tap reverses it; clearing
		// sortDistEnabled stops location events from sorting by distance again.
		btnSortAddress.setOnClickListener(v -> {
			if (listView.getAdapter() != null && ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() != null && ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() instanceof FiltrableAdapter) {
				((FiltrableAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).sortByAddress(sortDir);
				((BaseAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				sortDir = !sortDir;
				sortDistEnabled = false;
			}
		});
		
		// Takes the best current location as the reference, sorts, then flips sortDist.
		// sortDistEnabled makes later location events repeat this sort.
		btnSortDistance.setOnClickListener(v -> {
			if (listView.getAdapter() != null && ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() != null && ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() instanceof FiltrableAdapter) {
				sortDistEnabled = true;
				lastLocation = Global.getInstance().getGeoLocation().getBestLocation();
				((FiltrableAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).sortByDistance(sortDist, lastLocation);
				((BaseAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				sortDist = !sortDist;
			}
		});
	}

	private void showPrompt(Boolean show) {
		prompt.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Adding the footer and selecting the position past the last row scrolls the loading row into
	 * view.
	 */
	private void loadingMore(Boolean show) {
		if (show) {
			listView.addFooterView(listViewFooter, null, false);
			listView.setSelection(listView.getAdapter()!=null?listView.getAdapter().getCount():0);
		} else {
			listView.removeFooterView(listViewFooter);
		}
	}

	private void taskRunning(Boolean running) {
		progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
	}

	/**
	 * Fetches one page per run. doInBackground turns the outcome into a status code and, when
	 * there is new data, leaves the page and the adapter in fields; onPostExecute then shows a
	 * toast or adds the rows on the UI thread. Each scroll-triggered fetch is a new instance, so
	 * the paging state lives in the activity.
	 */
	private class GetPGOTask extends AsyncTask<Void, Void, Integer> {
		final int BAD_RESULT = 0;
		final int NO_DATA_FOR_THIS_FILTER = 2;
		final int NO_NEW_DATA = 3;
		final int DATA_HAS_CHANGED = 4;
		final int NEW_DATA = 5;
		final int NO_INTERNET = 6;
		Boolean setAdapter = false;
		private PGOListAdapter adapter;
		private PGOGetResult pageResult;

		/**
		 * An empty list shows the main progress bar; otherwise the footer loading row appears
		 * below the existing rows.
		 */
		@Override
		protected void onPreExecute() {
			if (listView.getAdapter() == null || listView.getAdapter().getCount() == 0)
				taskRunning(true);
			else
				loadingMore(true);
			showPrompt(false); 
		}

		@Override
		protected Integer doInBackground(Void... params) {
			PGOGetResult result = null;
			
			// The first run starts at page 0; later runs use the page that the previous successful
			// run advanced to.
			if (pageNumber == null) pageNumber = 0;
			request.page_number = pageNumber;
			request.records_per_page = prefs.getSettingAsInt(Preferences.SettingsKey.PGO_LIST_PAGE_SIZE);
			request.uid = prefs.getString("user_uid");
			
			if (requestResult != null) {
				/*** simulate first request. lol ***/
				result = requestResult;
				// Clearing the prefetched result means it is used only once, so every later page
				// comes from the server.
				requestResult = null;
			} else {
				if(!Tools.isConnected(PGOListActivity.this)) return NO_INTERNET;
				SoapManager manager = new SoapManager(PGOListActivity.this);
				result = manager.invokeSoapMethod(request, this);
				
			}
			
			if (result == null) return BAD_RESULT;
			if (result.total_records == null || result.total_records == 0) return NO_DATA_FOR_THIS_FILTER;
			if (result.pages_count == null || result.pages_count == 0) return NO_DATA_FOR_THIS_FILTER;
			/**
			 * - nie sprawdza, czy jestesmy tam, gdzie chcemy po stronikowaniu
			 * (moze sie zdazyc ze ktos przy nas cos zmienil i lista bedzie sie
			 * zagniezdzac)
			 **/
			
			if (result.pgo_list == null || result.pgo_list.size() == 0) return NO_NEW_DATA;
			// Each count is compared with the value remembered from the previous page. A different
			// total, page count or short-page size means the server data changed, so the page is
			// rejected instead of appended. A count is stored only after it passes its check.
			if (lastTotalRowsCount != null && !lastTotalRowsCount.equals(result.total_records)) return DATA_HAS_CHANGED;
			lastTotalRowsCount = result.total_records;
			if (lastPagesCount != null && !lastPagesCount.equals(result.pages_count)) return DATA_HAS_CHANGED;
			lastPagesCount = result.pages_count;
			// A remembered lastPageRowsCount means the previous page was short and therefore the
			// last one; getting the same size again means that page was fetched twice, so nothing
			// is added.
			if (lastPageRowsCount != null && !lastPageRowsCount.equals(result.pgo_list.size())) return DATA_HAS_CHANGED;
			if (lastPageRowsCount != null && lastPageRowsCount.equals(result.pgo_list.size()))
				return NO_NEW_DATA;
			
			// Reuses the remote adapter already in the list so that the page is appended to it.
			// Otherwise a new adapter is made, and setAdapter marks it to be installed in
			// onPostExecute.
			ListAdapter ah = listView.getAdapter();
			if ( ah != null ) {
				HeaderViewListAdapter adapterTM = (HeaderViewListAdapter)ah;
				if (adapterTM.getWrappedAdapter() != null && adapterTM.getWrappedAdapter() instanceof PGOListAdapter) {
					adapter = (PGOListAdapter)adapterTM.getWrappedAdapter();
				}
			}
			if (adapter == null) {
				adapter = new PGOListAdapter(PGOListActivity.this, prefs.getSettingAsInt(Preferences.SettingsKey.PGO_NAME_DISPLAY)==0);
				setAdapter = true;
			}
			// The rows are added to the adapter on the UI thread in onPostExecute.
			pageResult = result;
			
			// A page smaller than the page size is the last one: its size is remembered and
			// pageNumber stays where it is. A full page clears that value and advances pageNumber
			// while it is below pages_count. With a page size of 50 and 120 records, the first two
			// runs take pageNumber from 0 to 1 to 2, and the third run gets 20 rows and stores 20.
			if (result.pgo_list.size() < prefs.getSettingAsInt(Preferences.SettingsKey.PGO_LIST_PAGE_SIZE)) {
				lastPageRowsCount = result.pgo_list.size();
			} else {
				lastPageRowsCount = null;
				if (pageNumber < result.pages_count) ++pageNumber;
			}

			return NEW_DATA;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A bad result, no data for the filter, changed data or no connection each shows a
			// toast. NO_NEW_DATA changes nothing.
			switch (result) {
			case BAD_RESULT:
				Tools.makeToast(PGOListActivity.this, getString(R.string.pagingBadResult));
				break;
			case NO_DATA_FOR_THIS_FILTER:
				Tools.makeToast(PGOListActivity.this, getString(R.string.pagingBadFilter));
				break;
			case DATA_HAS_CHANGED:
				Tools.makeToast(PGOListActivity.this, getString(R.string.pagingDataChanged));
				break;
			case NO_INTERNET:
				Tools.makeToast(PGOListActivity.this, getString(R.string.noInternetConnection));
				break;
			case NEW_DATA:
				if (adapter != null) {
					// The adapter is given a location only when the GPS status is GOOD; otherwise
					// it gets null.
					adapter.updateCollection(pageResult.pgo_list, Global.getInstance().getGeoLocation().getGPSStatus() != LocationStatusEnum.GOOD?null:Global.getInstance().getGeoLocation().getBestLocation());
					// Once every row of total_records is loaded, scrolling to the bottom starts no new
					// fetch.
					if (adapter.getCount() >= pageResult.total_records) {
						reachedLastPage = true;
					}
					if (setAdapter)
						listView.setAdapter(adapter);
					else
						adapter.notifyDataSetChanged();
				} else
					Tools.makeToast(PGOListActivity.this, getString(R.string.unexpectedErrorOccured));
				break;
			case NO_NEW_DATA:
				// nothing
				break;
			default:
				break;
			}
			// An empty list after any outcome shows the load prompt again, and both loading
			// indicators are hidden on every path.
			if (listView.getAdapter() == null || listView.getAdapter().getCount() == 0) {
				showPrompt(true);
			}
			taskRunning(false);
			loadingMore(false);
		}
	}
}
