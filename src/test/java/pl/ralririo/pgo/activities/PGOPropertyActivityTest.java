package pl.ralririo.pgo.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.jb.smartkit.smartdatabase.database.Select;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.models.databasemodels.Estate;
import pl.ralririo.pgo.soap.StandInServerBase;

/** A route PGO's estates: fetched, stored and listed; with the server's auto-login an estate opens its panel. */
@RunWith(RobolectricTestRunner.class)
public class PGOPropertyActivityTest extends StandInServerBase {

    @Before
    public void device() {
        AppDevice.prepare();
    }

    @Test
    public void storesAndListsEstatesAndOpensAnEstatesPanel() {
        AppDevice.start();
        PGOListActivity route = AppDevice.searchRoute(AppDevice.syncRoute(1), filter -> { }).get();
        PGOPropertyActivity property = AppDevice.choose(route, "Oak Street houses", 3, PGOPropertyActivity.class);

        ListView estates = property.findViewById(R.id.content_list);
        // The adapter is set only once the estates are fetched and stored, so the database check
        // below waits on it.
        AppDevice.waitUntil(() -> estates.getAdapter() != null);
        // Only estates not marked deleted count, and exactly these two must be stored, in this
        // order.
        assertEquals(asList("Oak Street 5A", "Oak Street 5B"),
                Select.select(Estate.class).whereEqual("is_deleted", false).findList().stream().map(Estate::getName).collect(Collectors.toList()));
        assertEquals(2, estates.getCount());

        // Clears the screens started so far, so the peek below sees only what the item click
        // starts.
        AppDevice.forgetStarted(property);
        estates.performItemClick(null, 0, 0);
        AppDevice.waitUntil(() -> shadowOf(property).peekNextStartedActivity() != null);
        WebView panel = AppDevice.next(property, WebActivity.class).findViewById(R.id.webView);
        // The loaded URL is also the failure message, so a mismatch shows what the panel actually
        // opened.
        assertTrue(shadowOf(panel).getLastLoadedUrl(), shadowOf(panel).getLastLoadedUrl().contains("/panel?estate=901&"));
    }
}
