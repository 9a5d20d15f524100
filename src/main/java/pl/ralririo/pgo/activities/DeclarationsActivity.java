/*
 * Shows the declarations for one item passed in through the intent extras. onCreate wires the back
 * and settings buttons, and loadPgo reads the extra, which may be a PGOGet or a PGO, then starts
 * GetDeclaraionsTask. The task calls the SOAP service off the UI thread and returns a result code;
 * onPostExecute turns that code into a toast or a list adapter built from four dictionary tables.
 * The activity also keeps the latest location from EventBus events and enables NFC foreground
 * dispatch on each resume. The EventBus registration in onCreate is paired with the unregistration
 * in onDestroy.
 */
package pl.ralririo.pgo.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.Serializable;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.adapters.DeclarationsAdapter;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.events.EventLocation;
import pl.ralririo.pgo.models.Dictionary;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.requests.GetPGODeclarations;
import pl.ralririo.pgo.results.DeclarationGetResult;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

public class DeclarationsActivity extends BaseActivity
{
	/**
	 * Its callback does nothing; it is added and removed only below Android R, matching the guards
	 * in onCreate and onDestroy.
	 */
	GpsStatus.Listener locationManagerListener = null;
	LocationManager locationManager = null;

	/**
	 * Replaced by onEvent with each location posted on the bus.
	 */
	Location currentLocation = null;

	/**
	 * loadPgo sets at most one of these two, depending on the extra's type; the task reads
	 * currentPGO first.
	 */
	private PGOGet currentPGO;
	private PGO currentPGODB;
	Preferences prefs = null;

	private ListView declarationListView;

	ProgressBar progressBar = null;

    private DeclarationsAdapter adapter;
	private DatabaseManager dbManager = null;

	private Button btBack;
	private ImageButton ibSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_declarations);

		prefs = new Preferences(this);
		dbManager = new DatabaseManager(this);

		EventBus.getDefault().register(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		btBack = findViewById(R.id.back_to_pgo_list);

		btBack.setOnClickListener(v-> finish());

		declarationListView = findViewById(R.id.declarations_list_list_view);

		loadPgo();

		ibSettings = findViewById(R.id.ib_settings);
		ibSettings.setOnClickListener(v -> {
			Intent i = new Intent(DeclarationsActivity.this, SettingsActivity.class);
			startActivity(i);
		});

		locationManagerListener = new GpsStatus.Listener()
		{
			@Override
			public void onGpsStatusChanged(int event)
			{
				// GPS status changes are ignored
			}
		};

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
			locationManager.addGpsStatusListener(locationManagerListener);
		}
	}

	/**
	 * Selects the Dictionary rows with the given dictionary_id and maps item_id (column 1) to
	 * value (column 3). Example: rows with item_id 4 and 7 give a map with keys 4 and 7; no
	 * matching rows give an empty map.
	 */
	private HashMap<Long, String> getDictionaryAsHashMap(Integer dictionaryId) {
		String[] colNames = { "_id", "item_id", "dictionary_id", "value" };

		String where = String.format("%s = %s", "dictionary_id", dictionaryId);
		Cursor cursor = dbManager.query("Dictionary", colNames, where, null, null);
		HashMap<Long, String> result = new HashMap<Long, String>();

		if (cursor.moveToFirst()) {
			do {
				result.put(cursor.getLong(1), cursor.getString(3));
			} while (cursor.moveToNext());
		}

		cursor.close();
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);

		PendingIntent pendingIntent;

		// From Android S a PendingIntent must state its mutability, so FLAG_MUTABLE is passed;
		// older versions take flags 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
					PendingIntent.FLAG_MUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		}

		// Devices without NFC return a null adapter and skip dispatch. With null filters every NFC
		// intent goes to this activity while it is in front, relaunching it single-top.
		if (mAdapter != null) {
			mAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onEvent(EventLocation eventLocation) {
		currentLocation = eventLocation.getLocation();
	}

	@Override
	public void onDestroy()
	{
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
			if (locationManager != null && locationManagerListener != null) {
				locationManager.removeGpsStatusListener(locationManagerListener);
			}
    	}

		System.gc();
		// Matches the register in onCreate, so the bus stops delivering events to a destroyed
		// activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private void loadPgo() {
		if (getIntent() == null) {
			finish();
		}

		// Any other type, or a null extra, leaves both fields null, and loadPgo then finishes the
		// activity.
		Serializable pgox = getIntent().getExtras().getSerializable("pgo_options_dialog_pgo_get");

		if (pgox != null) {
			if (pgox instanceof PGOGet) {
				currentPGO = (PGOGet) pgox;
			} else if (pgox instanceof PGO) {
				currentPGODB = (PGO) pgox;
			}
		}

		// Looked up before the task starts, because onPreExecute shows it.
		progressBar = findViewById(R.id.pgolist_progress_bar);

		if ((currentPGO != null) || (currentPGODB != null)) {
			GetDeclaraionsTask getDeclarationsTask = new GetDeclaraionsTask();
			getDeclarationsTask.execute();
		} else {
			finish();
		}
	}

	/**
	 * Result codes are handed from doInBackground to onPostExecute; BAD_RESULT stands for no answer
	 * from the server.
	 */
	private class GetDeclaraionsTask extends AsyncTask<Void, Void, Integer> {
		private final int BAD_RESULT = 0;
		private final int NO_DATA = 1;
		private final int NEW_DATA = 2;
		private final int NO_INTERNET = 3;

		DeclarationGetResult declarationGetResult;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Takes the user id from preferences and pgo_id from whichever field is set. Codes in
		 * order: NO_INTERNET when offline, BAD_RESULT when the SOAP call returns null, NO_DATA
		 * when it has no declarations, else NEW_DATA.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			GetPGODeclarations getPGODeclarations = new GetPGODeclarations();
			getPGODeclarations.uid = prefs.getString("user_uid");

			if (currentPGO != null) {
				getPGODeclarations.pgo_id = currentPGO.id;
			} else if (currentPGODB != null) {
				getPGODeclarations.pgo_id  = currentPGODB.getId();
			}

			// Cleared so onPostExecute never reads a response from an earlier run.
			declarationGetResult = null;

			final boolean isConnected = Tools.isConnected(DeclarationsActivity.this);
			if(isConnected) {
				SoapManager soapManager = new SoapManager(DeclarationsActivity.this);
				declarationGetResult = soapManager.invokeSoapMethod(getPGODeclarations, this);
				if (declarationGetResult == null) return BAD_RESULT;

				if (declarationGetResult.declarations == null) {
					return NO_DATA;
				} else {
					return NEW_DATA;
				}
			} else {
				return NO_INTERNET;
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);

			switch (result) {
				case BAD_RESULT:
					Tools.makeToast(DeclarationsActivity.this, getString(R.string.pagingBadResult));
					break;
				case NO_DATA:
					Tools.makeToast(DeclarationsActivity.this, getString(R.string.pagingNoData));
					break;
				case NEW_DATA:
	 				// The four dictionary maps are queried here on the UI thread, one query each,
	 				// and handed to the adapter with the declarations.
	 				adapter = new DeclarationsAdapter(DeclarationsActivity.this,
							declarationGetResult.declarations,
							getDictionaryAsHashMap(Dictionary.Type.CONTAINERS),
							getDictionaryAsHashMap(Dictionary.Type.WASTES),
							getDictionaryAsHashMap(Dictionary.Type.FREQUENCY),
							getDictionaryAsHashMap(Dictionary.Type.PERIODICITY));

					declarationListView.setAdapter(adapter);
					break;
				case NO_INTERNET:
					Tools.makeToast(DeclarationsActivity.this, getString(R.string.noInternetConnection));
					break;
			}
		}
	}
}
