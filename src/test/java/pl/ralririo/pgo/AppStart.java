package pl.ralririo.pgo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.ralririo.pgo.activities.LoginActivity;
import pl.ralririo.pgo.activities.PGOFilterActivity;
import pl.ralririo.pgo.activities.PGOListActivity;
import pl.ralririo.pgo.soap.SoapManager;
import stubserver.InventoryServer;

/**
 * The app's start, not a test: starts the stand-in SOAP server, starts the app in Robolectric,
 * logs in as a user of the server's data, asks the filter screen for the PGOs and prints what the
 * PGO list shows. Run: mvn test -Dtest=AppStart [-Dfirm=DEMO -Dlogin=jan -Dpassword=jan123]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The URL below is built from getPort(), not from a fixed port.
        InventoryServer server = InventoryServer.start(0, new File("stubs/server/inventory-data.xml"));
        try {
            // commit() writes synchronously, so the address is stored before the login screen
            // issues any request.
            android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(SoapManager.SERVER_URL, "http://127.0.0.1:" + server.getPort() + "/SmokConnector").commit();
            AppDevice.prepare();
            System.out.println("Stand-in server on 127.0.0.1:" + server.getPort());

            LoginActivity login = AppDevice.logIn(System.getProperty("firm", "DEMO"), System.getProperty("login", "jan"),
                    System.getProperty("password", "jan123"));
            // AppDevice.logIn returns once the screen finishes or a toast appears; a login screen
            // that has not finished means the toast holds the reason.
            if (!login.isFinishing()) {
                System.out.println("Login screen says: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            // The list is built from the first activity the login screen started.
            PGOListActivity start = Robolectric.buildActivity(PGOListActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            System.out.println("Logged in; the PGO list says: "
                    + ((TextView) start.findViewById(R.id.pgolist_load_pgo_prompt)).getText());

            // The empty consumer leaves every filter field at its default.
            PGOFilterActivity filter = AppDevice.search(start, form -> {
            });
            // search waits until the filter either starts an activity or shows a toast, so null
            // here means a toast was shown.
            Intent found = shadowOf(filter).getNextStartedActivity();
            if (found == null) {
                System.out.println("Filter screen says: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            PGOListActivity list = Robolectric.buildActivity(PGOListActivity.class, found).setup().get();
            ListView listView = list.findViewById(R.id.pgolist_list_view);
            // Unlike AppDevice.column, this also needs at least one item beyond the headers, so an
            // empty result ends in the 20 s timeout instead of printing zero rows.
            AppDevice.waitUntil(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > listView.getHeaderViewsCount()
                    && list.findViewById(R.id.pgolist_progress_bar).getVisibility() != View.VISIBLE);
            ListAdapter adapter = listView.getAdapter();
            // Header and footer views are left out of the count; for example, 5 adapter items with
            // one header and one footer print "3 rows". The loop below still walks all items,
            // headers and footers included.
            System.out.println("PGO list (" + (adapter.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount()) + " rows):");
            for (int i = 0; i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(adapter.getView(i, null, listView), row);
                // Rows without visible text are skipped; trim drops only the trailing space, so "A
                // | B | " prints as "A | B |".
                if (row.length() > 0) System.out.println("  " + row.toString().trim());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Appends the text of each visible, non-empty TextView (buttons and edit fields included) in
     * depth-first order, each followed by " | ". Only TextViews are checked for visibility: the
     * children of a hidden ViewGroup are still visited.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) out.append(text).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
