/*
 * Opens a PGO's declarations from the list's options and checks each row's address and bin type
 * name. The second half points the app's server setting at an address where nothing answers. It
 * then expects the paging failure toast instead of rows.
 */
package pl.ralririo.pgo.activities;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.soap.StandInServerBase;

/** A PGO's declarations, named from the dictionaries; a server that cannot be reached is reported. */
@RunWith(RobolectricTestRunner.class)
public class DeclarationsActivityTest extends StandInServerBase {

    @Before
    public void device() {
        AppDevice.prepare();
    }

    @Test
    public void listsThePgosDeclarations() {
        PGOListActivity start = AppDevice.next(AppDevice.start(), PGOListActivity.class);
        PGOListActivity list = AppDevice.next(AppDevice.search(start, filter -> { }), PGOListActivity.class);
        DeclarationsActivity declarations = AppDevice.choose(list, "Oak Street houses", 4, DeclarationsActivity.class);

        ListView shown = declarations.findViewById(R.id.declarations_list_list_view);
        // The adapter is set once the declarations arrive, so counts and views are read only after
        // it exists; this PGO has 2 declarations, each naming its bin type.
        AppDevice.waitUntil(() -> shown.getAdapter() != null);
        assertEquals(2, shown.getCount());
        View first = shown.getAdapter().getView(0, null, shown);
        assertEquals("Gdansk 80-001, Oak Street 5", ((TextView) first.findViewById(R.id.address)).getText().toString());
        assertEquals("120 l bin", ((TextView) first.findViewById(R.id.tv_bin_type)).getText().toString());
        assertEquals("240 l bin", ((TextView) shown.getAdapter().getView(1, null, shown).findViewById(R.id.tv_bin_type)).getText().toString());

        // commit writes the setting before the next screen reads it; a loopback port with no
        // server behind it makes the request of the screen opened next fail.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString(SoapManager.SERVER_URL, "http://127.0.0.1:1/SmokConnector").commit();
        DeclarationsActivity unreachable = AppDevice.choose(list, "Oak Street houses", 4, DeclarationsActivity.class);
        AppDevice.waitUntil(() -> unreachable.getString(R.string.pagingBadResult).equals(ShadowToast.getTextOfLatestToast()));
    }
}
