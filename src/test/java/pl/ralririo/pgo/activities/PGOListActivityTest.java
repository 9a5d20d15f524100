package pl.ralririo.pgo.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.events.EventUpdateCfg;
import pl.ralririo.pgo.soap.StandInServerBase;
import pl.ralririo.pgo.utils.Preferences;

/** The PGO list: server pages as the list scrolls, the two sorts, and the options dialog the configuration picks. */
@RunWith(RobolectricTestRunner.class)
public class PGOListActivityTest extends StandInServerBase {

    @Before
    public void device() {
        AppDevice.prepare();
        // A ListPreference stores strings, hence "2"; with five PGOs that makes pages of 2, 2 and
        // 1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("PGO_LIST_PAGE_SIZE", "2").commit();
    }

    @Test
    public void pagesAsItScrollsSortsAndOffersTheConfiguredOptions() {
        AppDevice.gpsFix(54.4418, 18.5601); // at the pier in Sopot
        PGOListActivity start = AppDevice.logInToPgoList();
        // Logging in schedules the tracking alarm.
        PendingIntent tracker = shadowOf(start.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        assertTrue(shadowOf(tracker).isBroadcast()); // the alarm reaches GpsTrackerAlarmReceiver
        PGOListActivity list = AppDevice.next(AppDevice.search(start, filter -> { }), PGOListActivity.class);
        ListView rows = list.findViewById(R.id.pgolist_list_view);
        assertEquals(asList("Oak Street houses", "Birch Avenue block"), AppDevice.names(list));

        scrollToEnd(list, rows);
        // One scroll fetches the second page of two: 2 + 2 = 4.
        assertEquals(4, AppDevice.names(list).size());
        scrollToEnd(list, rows);
        // The second scroll brings the last page of one: 5 in all.
        assertEquals(asList("Oak Street houses", "Birch Avenue block", "Harbour shop", "Elm Court", "New corner shop"),
                AppDevice.names(list));

        list.findViewById(R.id.sortByAddress).performClick();
        assertEquals(asList("Oak Street houses", "Birch Avenue block", "New corner shop", "Elm Court", "Harbour shop"),
                AppDevice.names(list));
        list.findViewById(R.id.sortByDistance).performClick();
        // From the Sopot pier, Pier Road 1 in Sopot comes first and Gdynia second.
        assertEquals(asList("Harbour shop", "Elm Court"), AppDevice.names(list).subList(0, 2));

        // Each block drops one option: 6 with none blocked, 5 with one, 4 with both.
        assertEquals("PGOOptionsDialog 6", optionsOfFirstRow(list, rows, false, false));
        assertEquals("PGOOptionsDialog 5", optionsOfFirstRow(list, rows, false, true));
        assertEquals("PGOOptionsNotesBlockedDialog 5", optionsOfFirstRow(list, rows, true, false));
        assertEquals("PGOOptionsNotesBlockedEditBlockedDialog 4", optionsOfFirstRow(list, rows, true, true));
    }

    @Test
    public void pagesByTheSizePickedOnTheSettingsScreen() {
        PGOListActivity start = AppDevice.logInToPgoList();
        start.findViewById(R.id.pgolist_load_pgo).performClick();
        PGOFilterActivity filter = AppDevice.next(start, PGOFilterActivity.class);
        filter.findViewById(R.id.ib_settings).performClick();
        SettingsActivity settings = AppDevice.next(filter, SettingsActivity.class);
        SettingsActivity.SettingsFragment screen = (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        screen.findPreference(settings.getString(R.string.pref_key_pgo_list_page_size)).performClick();
        // The page-size dialog shows only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0); // 10 a page
        // Closed so the search below starts from the list, with the new size stored.
        settings.finish();

        PGOListActivity list = AppDevice.next(AppDevice.search(start, form -> { }), PGOListActivity.class);
        assertEquals(5, AppDevice.names(list).size()); // all on the first page, not the 2 set before
    }

    /** Brings the list's last row into view as a scroll does, and waits for the page it fetches. */
    private static void scrollToEnd(PGOListActivity list, ListView rows) {
        rows.setSelection(rows.getCount() - 1);
        // The last row has to be laid out before the scroll check can fire.
        AppDevice.waitUntil(() -> rows.getLastVisiblePosition() == rows.getCount() - 1);
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(rows, "mOnScrollListener");
        // setSelection fires no scroll-state change, so the listener is called by hand as an idle
        // scroll would.
        listener.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Done once the page has arrived and the list has no footer.
        AppDevice.waitUntil(() -> rows.getFooterViewsCount() == 0);
    }

    /** Taps the first row once the server's configuration says notes and changes are blocked or not: the dialog and its row count. */
    private static String optionsOfFirstRow(PGOListActivity list, ListView rows, boolean notesBlocked, boolean changesBlocked) {
        new Preferences(list).set("notes_blocked", notesBlocked);
        new Preferences(list).set("changes_blocked", changesBlocked);
        // The list rereads the blocked flags only when this event is posted.
        EventBus.getDefault().post(new EventUpdateCfg());
        // Index 1, not 0, is the first PGO row here.
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Dismissed so the next call starts with no dialog open.
        dialog.dismiss();
        return dialog.getClass().getSimpleName() + " " + ((ListView) dialog.findViewById(R.id.pgo_options_list)).getCount();
    }
}
