/*
 * Uploads records queued in local database tables (PGOPut, LoadPut, NotePut and their PhotoData)
 * through SOAP calls, one row per request, and deletes each row whose call answers with status 1.
 * A background thread with its own Looper runs delayedJob one minute after creation, then again
 * one minute after each pass ends. sendImmediatelly cancels the pending run and starts a pass at
 * once, and the semaphore keeps that cancel step apart from a running pass. stopThread and
 * startThread pause and resume uploading while the timer keeps going. onDestroy stops rescheduling
 * and quits the Looper, and clients reach these methods through the UploadBinder returned from
 * onBind.
 */
package pl.ralririo.pgo.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.events.EventAddEditLoad;
import pl.ralririo.pgo.events.EventUpdate;
import pl.ralririo.pgo.models.Address;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.models.NotePut;
import pl.ralririo.pgo.models.PGOPut;
import pl.ralririo.pgo.models.PhotoData;
import pl.ralririo.pgo.requests.AddNoteRequest;
import pl.ralririo.pgo.requests.PutLoadCommissionRequest;
import pl.ralririo.pgo.requests.PutLoadRequest;
import pl.ralririo.pgo.requests.PutPGORequest;
import pl.ralririo.pgo.results.PutLoadCommissionResult;
import pl.ralririo.pgo.results.PutLoadResult;
import pl.ralririo.pgo.results.PutNoteResult;
import pl.ralririo.pgo.results.PutPGOResult;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.utils.Preferences;

public class UploadService extends IntentService {
	/**
	 * Constants
	 */
	/**
	 * Upload frequency - every 1 minute
	 */
	private static final int UPLOAD_FREQ_MS = 1*60*1000;
	
	/**
	 * Managers
	 */
	private Preferences prefs = null;
	private DatabaseManager dbManager = null;
	private SoapManager soapManager = null;
	private UploadBinder binder =  new UploadBinder();


	/**
	 * Set only in onDestroy; once true, postSend and sendImmediatelly no longer queue work.
	 */
	private boolean         stopped;
	private Thread thread;
	private Handler handler;
	private SharedPreferences sp;
	/**
	 * One permit: delayedJob holds it for a whole pass, and immediatelyRun holds it only while
	 * removing the pending timed run.
	 */
	private Semaphore semaphore = new Semaphore(1);
	/**
	 * True while delayedJob is inside an upload pass, from the passed network check until the pass
	 * has rescheduled itself and released the permit; public so bound clients can read it.
	 */
	public AtomicBoolean isSender = new AtomicBoolean(false);
	/**
	 * Pause flag set by stopThread: while true, delayedJob skips the upload but still reschedules
	 * itself, so uploads resume on the next tick after startThread.
	 */
	public AtomicBoolean isStoped = new AtomicBoolean(false);

	public UploadService() {
		
		super("UploadService");
		// With redelivery on, a start intent is delivered again if the process is killed before
		// onHandleIntent returns; onHandleIntent does nothing here, so uploads are driven by the
		// worker thread started in onCreate.
		setIntentRedelivery(true);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		prefs = new Preferences(getApplicationContext());
		dbManager = new DatabaseManager(getApplicationContext());
		soapManager = new SoapManager(getApplicationContext());

		// The "login" and "firm" strings kept in this file filter the NotePut rows in uploadNotes;
		// mode 0 is a private preferences file.
		sp = getSharedPreferences("pfref", 0);
		// A Handler needs a thread with a Looper, so the worker prepares one, builds the handler,
		// schedules the first pass one minute out and then loops; all timed and immediate passes
		// run on this thread.
		new Thread(() -> {

			Looper.prepare();
			handler = new Handler();
			postSend();
			Looper.loop();
		}).start();
	}
	public void stopThread (){
		isStoped.set(true);
	}
	public void startThread (){
		isStoped.set(false);
	}
	@Override
	public void onDestroy() {

		super.onDestroy();

		// Set before callbacks are removed, so a pass ending now reaches postSend with stopped
		// true and does not queue another run.
		stopped = true;
		if (handler != null) {
			handler.removeCallbacks(delayedJob,null);
			// Quitting is posted rather than done here because Looper.myLooper() returns the
			// worker's Looper only when called on that thread; the quit runs after work already
			// queued there.
			this.handler.post(() -> {
                Looper looper = Looper.myLooper();
                looper.quit();
            });
			// With handler null, later postSend or sendImmediatelly calls do nothing.
			handler = null;
		}
	}
	/**
	 * Queues the next delayedJob run 60000 ms (1*60*1000) from now, unless the service is being
	 * destroyed or the worker has not yet made its handler.
	 */
	private void postSend() {
		if(!stopped){
			if (handler != null) {
				this.handler.postDelayed(delayedJob, UPLOAD_FREQ_MS);
			}
		}
	}
	/**
	 * Callable from any thread through the binder; the pass itself runs on the worker thread,
	 * after whatever is already queued there.
	 */
	public void sendImmediatelly(){
		if(!stopped){
			if (handler != null) {
				this.handler.post(immediatelyRun);
			}
		}
	}

	/**
	 * One upload pass on the worker thread. It holds the permit, uploads only when not paused and
	 * a network is connected, then schedules the next pass. Passes are therefore a minute apart,
	 * measured from the end of the previous pass rather than on fixed ticks.
	 */
	private Runnable delayedJob = new Runnable() {
		@Override
		public void run() {
			try {
				semaphore.acquire();
				Log.e(this.getClass().getSimpleName(), "TIME: " + (new Date()).toString());
				Log.e(this.getClass().getSimpleName(), "TIME: " + (new Date()).toString());
				if (!isStoped.get()){
					if(isNetworkAvailable() && isNetworkAvailable()){
						isSender.set(true);
						uploadAll();
					}
				}

			} catch (InterruptedException e) {
				Log.e("intterupt","intterupt");
				e.printStackTrace();
			}
			// Rescheduled whether or not anything was uploaded, so the one-minute cycle continues
			// through pauses and offline periods.
			postSend();
			semaphore.release();
			isSender.set(false);
		}
	};

	/**
	 * Drops the pending timed run so it does not fire shortly after this pass, then runs a pass
	 * directly. That pass reschedules itself: a run due in 40 s is replaced by one due 60 s after
	 * this pass ends.
	 */
	private Runnable immediatelyRun = new Runnable() {
		@Override
		public void run() {
			try {
				semaphore.acquire();
				Handler h = handler;
				if (h != null) h.removeCallbacks(delayedJob,null);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Released before delayedJob.run because delayedJob acquires the single permit itself;
			// holding it here would block that acquire forever.
			semaphore.release();
			delayedJob.run();
		}
	};

	/**
	 * Connected means an active network that reports isConnected; no active network gives false.
	 */
	private boolean isNetworkAvailable() {

		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		
		return ((networkInfo != null) && networkInfo.isConnected());
	}
	
	/**
	 * Uploads in fixed order (PGOs, loads, notes) and returns the total of accepted rows, e.g. 2 +
	 * 0 + 3 = 5.
	 */
	private synchronized int uploadAll() {
		
		int pgoRet      = uploadPGOs();
		int loadRet     = uploadLoads();
		int noteRet     = uploadNotes();

		return pgoRet + loadRet + noteRet;
	}
	
	/**
	 * Sends each PGOPut row as a one-element PutPGORequest and returns how many were answered with
	 * status 1; rows with a null or other response stay in the table for the next pass.
	 */
	private int uploadPGOs() {

		String[] toColumns = new String[] {
				"_id",
				"pgo_id",
				"address_country",
				"address_province",
				"address_district",
				"address_commune",
				"address_city",
				"address_zip",
				"address_street",
				"address_house",
				"location_lon",
				"location_lat",
				"remove",
				"inventory_date",
				"name",
				"type_id",
				"description",
				"login",
				"firm",
				"client_id"
		};
		
		sp.getString("login", "");
		sp.getString("firm", "");
		String whereClause = null;
		
		// A null where clause selects every PGOPut row, whatever login or firm stored it.
		Cursor c = dbManager.query("PGOPut", toColumns, whereClause, null, null);

		// no data to send
		if(!c.moveToFirst()) {
			c.close();
			return 0;
		}
		
		Integer uploaded = 0;
		
		// nothing is sent without a user id
		String uid = prefs.getString("user_uid");
		if(TextUtils.isEmpty(uid)) {
			c.close();
			return uploaded;
		}

		Integer pgos = c.getCount();
		// Accepted rows are deleted once the cursor is closed: a delete closes the database, and
		// deleting under the cursor shifts the rows it has not read yet.
		ArrayList<Long> accepted = new ArrayList<>();
		do {
			
			PutPGORequest req = new PutPGORequest();
			req.uid = uid;
			req.pgo_list = new ArrayList<>();
			
			PGOPut pgoPut = new PGOPut();
			
			pgoPut.address = new Address();
			pgoPut.location = new GpsCoordinates();
			
			// Numeric ids of 0 or below are sent as null (pgo_id 0 becomes null, 17 stays 17), and
			// empty strings below are likewise sent as null.
			pgoPut.id = c.getLong(c.getColumnIndex("pgo_id"));
			pgoPut.id = (pgoPut.id > 0) ? pgoPut.id : null;

			pgoPut.address.city = c.getString(c.getColumnIndex("address_city"));
			pgoPut.address.city = (TextUtils.isEmpty(pgoPut.address.city)) ?
					null : pgoPut.address.city;

			pgoPut.address.commune = c.getString(c.getColumnIndex("address_commune"));
			pgoPut.address.commune = (TextUtils.isEmpty(pgoPut.address.commune)) ?
					null : pgoPut.address.commune;
			
			pgoPut.address.country = c.getString(c.getColumnIndex("address_country"));
			pgoPut.address.country = (TextUtils.isEmpty(pgoPut.address.country)) ? 
					null : pgoPut.address.country;
			
			pgoPut.address.district = c.getString(c.getColumnIndex("address_district"));
			pgoPut.address.district = (TextUtils.isEmpty(pgoPut.address.district)) ?
					null : pgoPut.address.district;

			pgoPut.address.house = c.getString(c.getColumnIndex("address_house"));
			pgoPut.address.house = (TextUtils.isEmpty(pgoPut.address.house)) ? 
					null : pgoPut.address.house;
			
			pgoPut.address.province = c.getString(c.getColumnIndex("address_province"));
			pgoPut.address.province = (TextUtils.isEmpty(pgoPut.address.province)) ? 
					null : pgoPut.address.province;

			pgoPut.address.street = c.getString(c.getColumnIndex("address_street"));
			pgoPut.address.street = (TextUtils.isEmpty(pgoPut.address.street)) ? 
					null : pgoPut.address.street;

			pgoPut.address.zip = c.getString(c.getColumnIndex("address_zip"));
			pgoPut.address.zip = (TextUtils.isEmpty(pgoPut.address.zip)) ? 
					null : pgoPut.address.zip;
			
			pgoPut.location.lat = c.getDouble(c.getColumnIndex("location_lat"));
			pgoPut.location.lon = c.getDouble(c.getColumnIndex("location_lon"));
			// Any non-zero value marks the record for removal.
			pgoPut.remove = c.getInt(c.getColumnIndex("remove")) != 0;

			pgoPut.inventory_date = c.getString(c.getColumnIndex("inventory_date"));
			pgoPut.inventory_date = (TextUtils.isEmpty(pgoPut.inventory_date)) ? 
					null : pgoPut.inventory_date;

			pgoPut.name = c.getString(c.getColumnIndex("name"));
			pgoPut.name = (TextUtils.isEmpty(pgoPut.name)) ? 
					null : pgoPut.name;

			pgoPut.clientId = c.getLong(c.getColumnIndex("client_id"));
			pgoPut.clientId = (pgoPut.clientId > 0) ? pgoPut.clientId : null;
			
			String[] columns = c.getColumnNames();
			// type_id is checked for NULL instead of being mapped from 0, so a stored 0 is sent as
			// 0 and only NULL leaves pgoType unset.
			if (!c.isNull(c.getColumnIndex("type_id"))){

				pgoPut.pgoType = c.getLong(c.getColumnIndex("type_id"));
			}

			pgoPut.description = c.getString(c.getColumnIndex("description"));
			pgoPut.description = (TextUtils.isEmpty(pgoPut.description)) ? 
					null : pgoPut.description;
			
			req.pgo_list.add(pgoPut);
			
			// waiting for response
			PutPGOResult resp = soapManager.invokeSoapMethod(req, null);
			// null or negative response: the row stays for the next upload
			if(resp == null) {
			} else if(resp.status == 1) {
				accepted.add(c.getLong(c.getColumnIndex("_id")));
				uploaded++;
			}

			// stop once the user id is cleared
			uid = prefs.getString("user_uid");
			if(TextUtils.isEmpty(uid)) break;
			
		} while(c.moveToNext());
		
		c.close();
		// Deletes use the table's _id, not pgo_id, so exactly the queued row is removed.
		for (Long id : accepted) dbManager.delete("PGOPut", id);

		return uploaded;
	}

	/**
	 * Same flow as uploadPGOs for LoadPut rows, but the row's type chooses the call: 0 goes as a
	 * one-element PutLoadRequest, any other value as a PutLoadCommissionRequest carrying the
	 * single load.
	 */
	private int uploadLoads() {
		
		String[] toColumns = new String[] {
				"_id",
				"load_id",
				"pgo_id",
				"pgo_tmp_id",
				"container_type_id",
				"waste_id",
				"location_lon",
				"location_lat",
				"code",
				"rfid_1",
				"rfid_2",
				"remove",
				"inventory_date",
				"frequency_id",
				"login",
				"firm",
				"task_id",
				"comm_id",
				"freq_id",
				"type",
				"container_id"
		};
		
		sp.getString("login", "");
		sp.getString("firm", "");
		String whereClause = null;

		Cursor c = dbManager.query("LoadPut", toColumns, whereClause, null, null);

		// no data to send
		if(!c.moveToFirst()) {
			c.close();
			return 0;
		}
		
		Integer uploaded = 0;
		
		// nothing is sent without a user id
		String uid = prefs.getString("user_uid");
		if(TextUtils.isEmpty(uid)) {
			c.close();
			return uploaded;
		}
		
		Integer loads = c.getCount();
		ArrayList<Long> accepted = new ArrayList<>();
		do {
			
			PutLoadRequest req = new PutLoadRequest();
			PutLoadCommissionRequest reqc = new PutLoadCommissionRequest();
			req.uid = uid;
			req.load_list = new ArrayList<>();
			
			LoadPut loadPut = new LoadPut();
			
			loadPut.location = new GpsCoordinates();
			
			loadPut.id = c.getLong(c.getColumnIndex("load_id"));
			loadPut.id = (loadPut.id > 0) ? loadPut.id : null;
			
			loadPut.pgo_id = c.getLong(c.getColumnIndex("pgo_id"));
			loadPut.pgo_id = (loadPut.pgo_id > 0) ? loadPut.pgo_id : null;

			loadPut.pgo_tmp_id = c.getLong(c.getColumnIndex("pgo_tmp_id"));
			loadPut.pgo_tmp_id = (loadPut.pgo_tmp_id > 0) ? loadPut.pgo_tmp_id : null;
			
			loadPut.location.lat = c.getDouble(c.getColumnIndex("location_lat"));
			loadPut.location.lon = c.getDouble(c.getColumnIndex("location_lon"));

			loadPut.code = c.getString(c.getColumnIndex("code"));
			loadPut.code = (TextUtils.isEmpty(loadPut.code)) ? 
					null : loadPut.code;

			loadPut.container_type_id = c.getLong(c.getColumnIndex("container_type_id"));
			loadPut.container_type_id = (loadPut.container_type_id > 0) ? 
					loadPut.container_type_id : null;

			loadPut.waste_id = c.getLong(c.getColumnIndex("waste_id"));
			loadPut.waste_id = (loadPut.waste_id > 0) ? 
					loadPut.waste_id : null;

			loadPut.inventory_date = c.getString(c.getColumnIndex("inventory_date"));
			loadPut.inventory_date = (TextUtils.isEmpty(loadPut.inventory_date)) ? 
					null : loadPut.inventory_date;

			loadPut.remove = c.getInt(c.getColumnIndex("remove")) != 0;

			loadPut.rfid_1 = c.getString(c.getColumnIndex("rfid_1"));
			loadPut.rfid_1= (TextUtils.isEmpty(loadPut.rfid_1)) ? 
					null : loadPut.rfid_1;

			loadPut.rfid_2 = c.getString(c.getColumnIndex("rfid_2"));
			loadPut.rfid_2 = (TextUtils.isEmpty(loadPut.rfid_2)) ?
					null : loadPut.rfid_2;


			loadPut.comm_id = c.getLong(c.getColumnIndex("comm_id"));
			loadPut.comm_id = (loadPut.comm_id > 0) ? loadPut.comm_id : null;

			loadPut.freq_id = c.getLong(c.getColumnIndex("freq_id"));
			loadPut.freq_id = (loadPut.freq_id > 0) ? loadPut.freq_id : null;

			loadPut.frequency_id = c.getLong(c.getColumnIndex("frequency_id"));
			loadPut.frequency_id = (loadPut.frequency_id > 0) ? loadPut.frequency_id : null;

			loadPut.type = c.getInt(c.getColumnIndex("type"));

			loadPut.container_id = c.getString(c.getColumnIndex("container_id"));
			loadPut.container_id = (TextUtils.isEmpty(loadPut.container_id)) ?
					null : loadPut.container_id;

			// task_id is set only when the column reads non-zero; for 0 the field is left unset.
			if(c.getLong(c.getColumnIndex("task_id")) != 0){
				loadPut.task_id = c.getLong(c.getColumnIndex("task_id"));
			}

			req.load_list.add(loadPut);

			// waiting for response
			if(loadPut.type == 0) {
				PutLoadResult resp = soapManager.invokeSoapMethod(req, null);
				// null or negative response: the row stays for the next upload
				if (resp == null) {
				} else if (resp.status == 1) {
					accepted.add(c.getLong(c.getColumnIndex("_id")));
					uploaded++;
				}
			}else{
				reqc.uid = uid;
				reqc.load = loadPut;
				PutLoadCommissionResult resp = soapManager.invokeSoapMethod(reqc, null);
				// null or negative response: the row stays for the next upload
				if (resp == null) {
				} else if (resp.status == 1) {
					// On an accepted commission call, positive ids returned by the call replace
					// the local ones, and the updated load is posted on the EventBus so listeners
					// see them; a null or 0 id keeps the value read from the row.
					if(resp.comm_id!= null && resp.comm_id > 0)
						loadPut.comm_id = resp.comm_id;
					if(resp.load_id!= null && resp.load_id > 0)
						loadPut.id = resp.load_id;
					EventBus.getDefault().post(new EventAddEditLoad(loadPut,false));
					accepted.add(c.getLong(c.getColumnIndex("_id")));
					uploaded++;
				}
			}
			
			// stop once the user id is cleared
			uid = prefs.getString("user_uid");
			if(TextUtils.isEmpty(uid)) break;
			
		} while(c.moveToNext());
		
		c.close();
		for (Long id : accepted) dbManager.delete("LoadPut", id);

		// Posted after every pass that had rows and a user id, even if no row was accepted; the
		// early returns above skip it.
		EventBus.getDefault().post(new EventUpdate());

		return uploaded;
	}

	/**
	 * Sends the NotePut rows of the current login and firm, each with its photos, and deletes
	 * accepted notes together with their PhotoData rows.
	 */
	private int uploadNotes() {

		String[] toColumns = new String[]{
				"_id",
				"pgo_id",
				"pgo_tmp_id",
				"load_id",
				"load_tmp_id",
				"value",
				"date",
				"dic_note_id",
				"location_lat",
				"location_lon",
				"login",
				"firm",
				"task_id",
				"comm_id"
		};

		String login = sp.getString("login", "");
		String firm = sp.getString("firm", "");
		// sqlEscapeString wraps each value in quotes and doubles inner quotes, so a login
		// containing an apostrophe still forms a valid clause.
		String whereClause = "login = " + DatabaseUtils.sqlEscapeString(login) + " AND " +
				"firm = " + DatabaseUtils.sqlEscapeString(firm);
		Cursor c = dbManager.query("NotePut", toColumns, whereClause, null, null);

		// no data to send
		if (!c.moveToFirst()) {
			c.close();
			return 0;
		}

		Integer uploaded = 0;

		// nothing is sent without a user id
		String uid = prefs.getString("user_uid");
		if (TextUtils.isEmpty(uid)) {
			c.close();
			return uploaded;
		}

		Integer notes = c.getCount();
		ArrayList<Long> accepted = new ArrayList<>();
		do {
			AddNoteRequest req = new AddNoteRequest();

			req.uid = uid;
			req.note = new NotePut();
			req.note.location = new GpsCoordinates();

			req.note.date = c.getString(c.getColumnIndex("date"));
			req.note.date = (TextUtils.isEmpty(req.note.date)) ? null : req.note.date;

			req.note.pgo_id = c.getLong(c.getColumnIndex("pgo_id"));
			req.note.pgo_id = (req.note.pgo_id > 0) ? req.note.pgo_id : null;

			req.note.pgo_tmp_id = c.getLong(c.getColumnIndex("pgo_tmp_id"));
			req.note.pgo_tmp_id = (req.note.pgo_tmp_id > 0) ? req.note.pgo_tmp_id : null;

			req.note.load_id = c.getLong(c.getColumnIndex("load_id"));
			req.note.load_id = (req.note.load_id > 0) ? req.note.load_id : null;

			req.note.load_tmp_id = c.getLong(c.getColumnIndex("load_tmp_id"));
			req.note.load_tmp_id = (req.note.load_tmp_id > 0) ? req.note.load_tmp_id : null;

			req.note.dic_note_id = c.getLong(c.getColumnIndex("dic_note_id"));
			req.note.dic_note_id = (req.note.dic_note_id > 0) ? req.note.dic_note_id : null;

			req.note.value = c.getString(c.getColumnIndex("value"));
			req.note.value = (TextUtils.isEmpty(req.note.value)) ? null : req.note.value;

			req.note.location.lat = c.getDouble(c.getColumnIndex("location_lat"));
			req.note.location.lon = c.getDouble(c.getColumnIndex("location_lon"));

			if (c.getLong(c.getColumnIndex("task_id")) != 0) {
				req.note.task_id = c.getLong(c.getColumnIndex("task_id"));
			}
			if (c.getLong(c.getColumnIndex("comm_id")) != 0) {
				req.note.comm_id = c.getLong(c.getColumnIndex("comm_id"));
			}
			try {
				// An IllegalStateException while reading photos skips this note: continue jumps to
				// moveToNext, so the row and its photos stay, and the user id check below is not
				// run for it.
				req.note.photo_list = getNotePhotos(c.getLong(c.getColumnIndex("_id")));
			} catch (IllegalStateException e) {
				// photos could not be read: the note and its photos stay for a later pass
				e.printStackTrace();
				continue;
			}

			boolean shouldRunGc = false;
			PutNoteResult resp = null;

			// The network is checked again for each note, since a pass can outlast a connection;
			// with no network resp stays null and the note is kept.
			if (isNetworkAvailable()) {
				try {
					resp = soapManager.invokeSoapMethod(req, null);
				}
				catch (OutOfMemoryError e) {
					// out of memory: free what can be freed below
					shouldRunGc = true;
				}
			}

			// Photo bytes are dropped before the next row is read, so only one note's photos are
			// held at a time; a caught OutOfMemoryError also requests a collection.
			if (req.note.photo_list != null) {
				req.note.photo_list.clear();
				req.note.photo_list = null;
				shouldRunGc = true;
			}

			// An OutOfMemoryError or a missing network leaves resp null, so the note is kept for a
			// later pass.
			if (resp != null && resp.status == 1) {
				accepted.add(c.getLong(c.getColumnIndex("_id")));
				uploaded++;
			}

			if (shouldRunGc) {
				System.gc();
			}

			// stop once the user id is cleared
			uid = prefs.getString("user_uid");
			if (TextUtils.isEmpty(uid)) break;

		} while (c.moveToNext());

		c.close();
		// Photos are removed by note_put_id, which is the NotePut _id, after the note row itself.
		for (Long id : accepted) {
			dbManager.delete("NotePut", id);
			deleteNotePhotos(id);
		}

		return uploaded;
	}

	/**
	 * Loads the photos of one note. Returns null both when it has no PhotoData rows and when no
	 * row has a non-empty name and blob; three rows, one with an empty blob, give a list of two.
	 */
	private ArrayList<PhotoData> getNotePhotos(long notePutId) {

		String[] photoColumns = new String[] {
				"_id",
				"name",
				"photo",
				"note_put_id"
		};

		String whereClause = "note_put_id = " + notePutId;
		Cursor c = dbManager.query("PhotoData", photoColumns, whereClause, null, null);
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		Integer photos = c.getCount();
		ArrayList<PhotoData> photoList = new ArrayList<>();
		try {
			do {
				PhotoData photo = new PhotoData();
				photo.name = c.getString(c.getColumnIndex("name"));
				photo.name = (TextUtils.isEmpty(photo.name)) ? null : photo.name;

				photo.photo = c.getBlob(c.getColumnIndex("photo"));
				photo.photo = (photo.photo != null) && (photo.photo.length > 0) ? photo.photo : null;

				// do not add empty photo
				if ((photo.name != null) && (photo.photo != null)) {
					photoList.add(photo);
				}
			} while (c.moveToNext());
		}
		finally {
			// Closes the cursor even when a read throws; uploadNotes treats an
			// IllegalStateException from here as a reason to skip the note.
			c.close();
		}
		return (photoList.size() > 0) ? photoList : null;
	}

	/**
	 * Collects photo ids first and deletes only after the cursor is closed, so no delete runs
	 * under an open cursor; column 0 is _id, the first requested column.
	 */
	private void deleteNotePhotos(long notePutId) {

		String[] photoColumns = new String[] {
				"_id",
				"name",
				"note_put_id"
		};

		String whereClause = "note_put_id = " + notePutId;
		Cursor c = dbManager.query("PhotoData", photoColumns, whereClause, null, null);
		
		// A set, so an id read twice is deleted once.
		Set<Long> photoIds = new HashSet<>();
		
		if(c.moveToFirst()) {
			do {
				long photoId = c.getLong(0);
				photoIds.add(photoId);
			} while(c.moveToNext());
		}
		c.close();
		
		Iterator<Long> iterator = photoIds.iterator(); 
		while(iterator.hasNext()) {
			dbManager.delete("PhotoData", iterator.next());
		}
	}

	/**
	 * Left empty: uploads come from the worker's timer and from bound clients, not from started
	 * intents.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	
	}

	/**
	 * Bound clients get the binder and through it this service instance, on which they can call
	 * sendImmediatelly, stopThread or startThread.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		
		return binder;
	}

	public class UploadBinder extends Binder {
		
		public UploadService getService() {
			
			return UploadService.this;
		}
		
	}
}
