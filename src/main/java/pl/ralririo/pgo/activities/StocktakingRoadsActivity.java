/*
 * Lists stocktaking routes (tasks stored locally), filtered by age, and lets the user pick one to
 * sync and open. On create it deletes tasks older than eight days in the background, builds the
 * list, and fetches the task list from the SOAP service. Each resume reloads the list from the
 * database and takes NFC dispatch. The sync button fetches the task list and then each listed
 * task's items. Picking a task syncs only that task and then opens one of two activities, chosen
 * by a setting. Background work runs on the AsyncTask thread pool, and each completion reloads the
 * list and closes the progress dialog.
 */
package pl.ralririo.pgo.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.jb.smartkit.smartdatabase.database.Select;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.ThisApplication;
import pl.ralririo.pgo.adapters.StocktakingRoadsListAdapter;
import pl.ralririo.pgo.database.ManagerDB;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.Task;
import pl.ralririo.pgo.requests.GetTaskPGO;
import pl.ralririo.pgo.requests.GetTasks;
import pl.ralririo.pgo.results.PGOGetResult;
import pl.ralririo.pgo.services.UploadService;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

public class StocktakingRoadsActivity extends BaseActivity {

  private static final String TAG = "StocktakingRoadsActivit";
  private ManagerDB managerDB;
  private StocktakingRoadsListAdapter adapter;


  // Trasa do realizacji
  private int lastClicked = -1;
  /**
   * Holds the id of the task being synced while a sync loop runs, and is put back to 0 when the
   * loop ends.
   */
  public static Long TASK_ID = 0L;
  private Preferences prefs;

  /**
   * The adapter exists here because onCreate always runs before the first onResume. Returning to
   * the screen clears the selection before the list is reloaded.
   */
  public void onResume() {
    super.onResume();
    lastClicked = -1;
    adapter.setSelected(-1L);

    final NfcAdapter mAdapter;
    final PendingIntent mPendingIntent;

    mAdapter = NfcAdapter.getDefaultAdapter(this);

    // Android S and later require an explicit mutability flag on a PendingIntent; earlier versions
    // take 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
    }else {
      mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    if (mAdapter != null) {
      mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);  // foreground mode
    }


    // A ParseException stops loadData before setItems, so the list keeps its earlier contents.
    try {
      loadData();
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  /**
   * Gives up the NFC foreground dispatch taken in onResume, if the device has an adapter.
   */
  public void onPause() {
    super.onPause();
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
    if (adapter != null) {
      adapter.disableForegroundDispatch(this);  // foreground mode
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Tools.updateTheme(this);
    // managerDB is set before deleteOldRows' background task starts, which uses it in its last step.
    managerDB = ManagerDB.getInstance(this, "name1");

    // Starts the background purge of old tasks. It runs on the thread pool alongside the synctask
    // started at the end of onCreate.
    try {
      getTasksIdsToDelete();
    } catch (ParseException e) {
      e.printStackTrace();
    }


    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_stocktaking_roads);

    prefs = new Preferences(this);
    prefs.getSettingAsInt(Preferences.SettingsKey.HIDE_RM);


    ListView stoacktaking_road_list_view = findViewById(R.id.stoacktaking_road_list_view);
    Button stocktaking_sync = findViewById(R.id.stocktaking_sync);
    Button stocktaking_cancel = findViewById(R.id.stocktaking_cancel);
    Button pick_for_realisation = findViewById(R.id.pick_for_realisation);
    View stocktaking_header = getLayoutInflater().inflate(R.layout.header_stocktaking_roads_alt, null);
    // The header row is not selectable and shifts every item down by one: list position 1 is
    // adapter item 0.
    stoacktaking_road_list_view.addHeaderView(stocktaking_header, null, false);


    Preferences preferences = new Preferences(this);
    adapter = new StocktakingRoadsListAdapter(getApplicationContext());
    stoacktaking_road_list_view.setAdapter(adapter);
    // Position 0 is the header, so a tap on it leaves the selection unchanged.
    stoacktaking_road_list_view.setOnItemClickListener((parent, view, position, id) -> {
      if (position <= 0) return;
      lastClicked = position;
      adapter.setSelected(position - 1);
    });

//     TEGO NIE ZMIENIAC
    pick_for_realisation.setOnClickListener(view -> {
      // lastClicked - 1 turns the list position back into the adapter index. Once the sync starts,
      // the task id is also saved under "LAST_INV_TASK".
      if (lastClicked <= 0) return;
      Task t = adapter.getItem(lastClicked - 1);

      TASK_ID = t.getId();
      if (t != null) {
        syncPGO(t);
        preferences.set("LAST_INV_TASK", t.getId());
      }
    });


    stocktaking_cancel.setOnClickListener(view -> finish());
    stocktaking_sync.setOnClickListener(view -> synch());

    ImageButton ib_settings = findViewById(R.id.ib_settings);
    ib_settings.setOnClickListener(v -> startActivity(new Intent(StocktakingRoadsActivity.this, SettingsActivity.class)));

    // Fetches the task list on open; when it finishes, its onPostExecute reloads the list.
    synctask();
  }



  /**
   * Reads the tasks not marked deleted, ordered by start_date. It keeps those whose yyyy-MM-dd
   * date falls within the HIDE_RM number of days, then reverses the list so the latest start date
   * comes first. It runs on the main thread, from onResume and from each onPostExecute.
   */
  private void loadData() throws ParseException {


    List<Task> taxisDB = Select
            .select(Task.class)
            .whereEqual("is_deleted", false)
            .orderBy("start_date")
            .findList();


    int hide_rm =prefs.getSettingAsInt(Preferences.SettingsKey.HIDE_RM);

    List<Task> taxis = new ArrayList<>();

    Date taxiDate;

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    for(Task t : taxisDB){

      taxiDate = format.parse(t.getData());
      format.format(taxiDate);


      // The HIDE_RM setting sets the cutoff: with 3, a task dated four whole days ago is left out.
      if (compareDate(taxiDate, hide_rm))
        taxis.add(t);
    }


    Collections.reverse(taxis);
    adapter.setItems(taxis);
  }

  /**
   * Counts whole days from the date to now by integer division of the millisecond difference, and
   * returns true when that count is at most value. A parsed date is midnight local time. Take a
   * date three days back checked mid-afternoon: the difference is about 3.6 days, which becomes 3,
   * and with value 3 the task is kept. Future dates give a negative count, so they always pass.
   */
  private boolean compareDate(Date date, int value){

    long MILLI_SECONDS_IN_DAY = 24L * 60L * 60L * 1000L;

      Date TODAY = new Date();

      long diff_days = (TODAY.getTime() - date.getTime()) / MILLI_SECONDS_IN_DAY;

      if (diff_days <= value)
        return true;

    return false;
  }



  /*******************************************
   *       SYNCHRONIZACJA POCZATKOWA          *
   *******************************************/
  private void getTasksIdsToDelete() throws ParseException {

    deleteOldRows();
  }

  /**
   * In the background, each non-deleted task more than eight whole days old is deleted and its id
   * collected. managerDB.deleteOldRows then receives those ids in a single call. A task whose date
   * cannot be parsed is logged and kept.
   */
  private void deleteOldRows() {
    new AsyncTask<Void, Void, Void>() {
      protected Void doInBackground(Void... params) {

        List<Task> tasks = Select
            .select(Task.class)
            .whereEqual("is_deleted", false)
            .orderBy("start_date")
            .findList();

        List<Long> ids = new ArrayList<>();

        Date taskDate;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (Task task : tasks) {
          try {
            taskDate = format.parse(task.getData());
            if (!compareDate(taskDate, 8)) {
              ids.add(task.getId());
              task.delete();
            }
          } catch (ParseException e) {
            e.printStackTrace();
          }
        }

        if (ids.size() > 0)
          managerDB.deleteOldRows(ids);

        return null;

      }

    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

  }



  /*******************************************
   *            SYNCHRONIZACJA               *
   *******************************************/
  private void synch() {
    showProgressDialog(getString(R.string.sync));

    new AsyncTask<Void, Void, Void>() {
      protected Void doInBackground(Void... params) {


        UploadService s = ((ThisApplication) getApplication()).getService();
        if (s != null)
          s.sendImmediatelly();


        GetTasks getTasks = new GetTasks(prefs.getString("user_uid"));

        if (Tools.isConnected(StocktakingRoadsActivity.this)) {
          SoapManager manager = new SoapManager(StocktakingRoadsActivity.this);
          manager.invokeSoapMethod(getTasks, this);
        }

        List<Task> taxis = adapter.getTaxiList();

        int idx = 0;
        for (Task t : taxis) {
          TASK_ID = t.getId();
          idx++;
          if (t.getId() != null) {
            // The request carries the task's stored last-sync time, which each successful result
            // replaces.
            GetTaskPGO getTaskPgo = new GetTaskPGO(prefs.getString("user_uid"), t.getId(), t.getLastSync());

            if (Tools.isConnected(StocktakingRoadsActivity.this)) {
              showProgressDialog(String.format(getString(R.string.sync_task_without), idx + "/" + taxis.size()));

              PGOGetResult pgoGetResult = (PGOGetResult) new SoapManager(StocktakingRoadsActivity.this).invokeSoapMethod(getTaskPgo, this);
              if (pgoGetResult != null) {
                t.setLastSync(pgoGetResult.syncDate);
                if (!t.insert())
                  Log.e("DB_PGO", "could not update task last sync time");

                if (pgoGetResult.pgo_list != null) {

                  int pgoIdx = 0;
                  for (PGOGet pgo : pgoGetResult.pgo_list) {
                    pgoIdx++;

                    pgo.task_id = t.getId();

                    showProgressDialog(String.format(getString(R.string.sync_task), idx + "/" + taxis.size(), pgoIdx + "/" + pgoGetResult.pgo_list.size()));
                    if (!pgo.saveAsPGO(t))
                      Log.e("DB_PGO", "could not insert pgo");
                  }
                }
              }
            }
          }
        }

        // Put back to 0 once every listed task has been processed.
        TASK_ID = 0L;
        return null;
      }

      // Runs on the main thread, so the list can be reloaded here and the progress dialog closed.
      protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        try {
          loadData();
        } catch (ParseException e) {
          e.printStackTrace();
        }
        dismissProgressDialog();
      }

    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

  }

  /**
   * Synchronizuje trasy
   */
  private void synctask() {
    showProgressDialog(getString(R.string.sync));
    new AsyncTask<Void, Void, Void>() {
      protected Void doInBackground(Void... params) {


        UploadService s = ((ThisApplication) getApplication()).getService();
        if (s != null)
          s.sendImmediatelly();


        GetTasks getTasks = new GetTasks(prefs.getString("user_uid"));

        if (Tools.isConnected(StocktakingRoadsActivity.this)) {
          SoapManager manager = new SoapManager(StocktakingRoadsActivity.this);
          manager.invokeSoapMethod(getTasks, this);
        }

        return null;
      }

      protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        try {
          loadData();
        } catch (ParseException e) {
          e.printStackTrace();
        }
        dismissProgressDialog();
      }

    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }












  /**
   * Returns an unexecuted query that joins Load with a sub-select of the Load rows for this task's
   * id, under the alias "T"; the caller runs it.
   */
  public static Select<Load> getPGOForTask(Task task) {
    return Select.select(Load.class).join(Select.select(Load.class).whereEqual("task_id", task.getId()), "T");
  }

  /**
   * Syncs the items of one task, passing empty strings into the progress text where synch shows
   * task counters. TASK_ID is set only while a returned item list is saved. It is reset whenever a
   * result arrives.
   */
  private void syncPGO(Task task) {
    showProgressDialog(getString(R.string.sync));
    new AsyncTask<Void, Void, Void>() {
      protected Void doInBackground(Void... params) {


        GetTaskPGO getTaskPgo = new GetTaskPGO(prefs.getString("user_uid"), task.getId(), task.getLastSync());
        if (Tools.isConnected(StocktakingRoadsActivity.this)) {
          showProgressDialog(String.format(getString(R.string.sync_task_without), ""));

          PGOGetResult pgoGetResult = (PGOGetResult) new SoapManager(StocktakingRoadsActivity.this)
              .invokeSoapMethod(getTaskPgo, this);
          if (pgoGetResult != null) {
            task.setLastSync(pgoGetResult.syncDate);
            if (!task.insert())
              Log.e("DB_PGO", "could not update task last sync time");

            if (pgoGetResult.pgo_list != null) {

              TASK_ID = task.getId();
              int idx = 0;
              for (PGOGet pgo : pgoGetResult.pgo_list) {
                idx++;

                pgo.task_id = task.getId();

                showProgressDialog(String.format(getString(R.string.sync_task), "", idx + "/" + pgoGetResult.pgo_list.size()));
                if (!pgo.saveAsPGO(task))
                  Log.e("DB_PGO", "could not insert pgo");
              }
            }
            TASK_ID = 0L;
          }
        }
        return null;
      }

      // Navigation happens whatever the sync result, even offline. A CHANGE_STOCKTAKING_ROUTE of 0
      // opens OrderPGOListActivity, and any other value opens LoadListOfflineActivity; either
      // receives the task as "selected_task".
      protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
          loadData();
        } catch (ParseException e) {
          e.printStackTrace();
        }
        dismissProgressDialog();

        if (prefs.getSettingAsInt(Preferences.SettingsKey.CHANGE_STOCKTAKING_ROUTE) == 0) {
          Intent intent = new Intent(StocktakingRoadsActivity.this, OrderPGOListActivity.class);
          intent.putExtra("selected_task", task);
          startActivity(intent);
        } else {
          Intent intent = new Intent(StocktakingRoadsActivity.this, LoadListOfflineActivity.class);
          intent.putExtra("selected_task",task);
          startActivity(intent);
        }
      }

    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

}
