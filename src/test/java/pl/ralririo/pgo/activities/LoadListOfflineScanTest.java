package pl.ralririo.pgo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.ThisApplication;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.models.databasemodels.Task;
import pl.ralririo.pgo.services.UploadService;
import pl.ralririo.pgo.utils.ScanDecode;

/** The scan key on the offline list starts the device's barcode scan; the code read opens its load. */
@RunWith(RobolectricTestRunner.class)
public class LoadListOfflineScanTest {

    private static void load(long commId, PGO pgo, String code) {
        Load load = new Load();
        load.setId(commId + 1000);
        load.setCommId(commId);
        load.setPgo(pgo);
        load.setTask_id(10L);
        load.setContainerType(1L);
        load.setWaste(1L);
        load.setCode(code);
        load.insert();
    }

    @Test
    public void scannedCodeOpensItsLoad() {
        AppDevice.prepare();
        // the upload service the app binds at its start
        ((ThisApplication) RuntimeEnvironment.getApplication()).setService(Robolectric.setupService(UploadService.class));
        Task task = new Task();
        task.setId(10L);
        task.insert();
        PGO pgo = new PGO();
        pgo.setId(1L);
        pgo.insert();
        load(300, pgo, "K-76");
        load(301, pgo, "K-77");
        LoadListOfflineActivity screen = Robolectric.buildActivity(LoadListOfflineActivity.class,
                new Intent().putExtra("selected_task", task)).setup().get();
        ListView list = screen.findViewById(R.id.activity_load_list_list_view);
        AppDevice.waitUntil(() -> list.getAdapter() != null);

        screen.onKeyDown(135, new KeyEvent(KeyEvent.ACTION_DOWN, 135));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> ScanDecode.ACTION_START.equals(sent.getAction())));
        // the scan service answers with the code it decoded
        screen.sendBroadcast(new Intent(ScanDecode.ACTION_DECODE).putExtra(ScanDecode.EXTRA_BARCODE, "k-77\r\n"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddEditLoadActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("K-77", ((Load) opened.getSerializableExtra("load_options_dialog_load_get")).getCode());
        assertTrue(opened.getBooleanExtra("rfid_on", false));
    }
}
