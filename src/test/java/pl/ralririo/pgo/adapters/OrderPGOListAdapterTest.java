/*
 * Checks that the adapter's search matches addresses regardless of case across every page passed
 * to updateCollection, including a page appended after the search was cleared. Filtering finishes
 * asynchronously, so each count is polled with AppDevice.waitUntil before it is trusted.
 */
package pl.ralririo.pgo.adapters;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.models.Address;
import pl.ralririo.pgo.models.PGOGet;

/** The server's route PGO list: its search runs over the pages it was given. */
@RunWith(RobolectricTestRunner.class)
public class OrderPGOListAdapterTest {

    /**
     * Builds one page of PGOGet rows where the full address is the only field set, so it is all
     * the filter can match here.
     */
    private static ArrayList<PGOGet> page(String... addresses) {
        ArrayList<PGOGet> page = new ArrayList<>();
        for (String full : addresses) {
            PGOGet pgo = new PGOGet(false);
            pgo.address = new Address();
            pgo.address.full = full;
            page.add(pgo);
        }
        return page;
    }

    @Test
    public void searchFindsTheLoadedPagesAndAPageAfterAnEmptySearchIsAddedOnce() {
        OrderPGOListAdapter adapter = new OrderPGOListAdapter(RuntimeEnvironment.getApplication(), true, 4L);
        adapter.updateCollection(page("Gdansk, Oak Street 5", "Gdansk, Birch Avenue 12"), null);
        // Lower-case "oak" still finds "Oak Street 5", so the match ignores case; only one of the
        // two addresses holds it.
        adapter.getFilter().filter("oak");
        AppDevice.waitUntil(() -> adapter.getCount() == 1);
        adapter.getFilter().filter("");
        AppDevice.waitUntil(() -> adapter.getCount() == 2);

        // Arrives while the search is empty, so the count rises to 3 at once. The later "gd"
        // search must return the earlier pages and this one in load order, which shows the page
        // was added exactly once.
        adapter.updateCollection(page("Gdynia, Elm Court 3"), null);
        assertEquals(3, adapter.getCount());
        adapter.getFilter().filter("gd");
        AppDevice.waitUntil(() -> adapter.getCount() == 3);
        assertEquals(Arrays.asList("Gdansk, Oak Street 5", "Gdansk, Birch Avenue 12", "Gdynia, Elm Court 3"),
                Arrays.asList(adapter.getItem(0).address.full, adapter.getItem(1).address.full, adapter.getItem(2).address.full));
    }
}
