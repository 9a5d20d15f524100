package pl.ralririo.pgo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.soap.StandInServerBase;

/** An NFC tag held to the screens that read NFC: the foreground dispatch hands it to them. */
@RunWith(RobolectricTestRunner.class)
public class NfcTagTest extends StandInServerBase {

    @Before
    public void device() {
        AppDevice.prepare();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Hands the screen a tag of this id as foreground dispatch does, once the screen asked for it. */
    private static void hold(ActivityController<?> screen, byte... id) {
        assertSame(screen.get(), shadowOf(NfcAdapter.getDefaultAdapter(screen.get())).getEnabledActivity());
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, id),
                ClassParameter.from(int[].class, new int[0]), ClassParameter.from(Bundle[].class, new Bundle[0]),
                ClassParameter.from(long.class, 0L));
        screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    @Test
    public void tagFillsTheFocusedRfidField() {
        PGOGet pgo = new PGOGet(false);
        pgo.id = 101L;
        ActivityController<AddEditLoadActivity> screen = Robolectric.buildActivity(AddEditLoadActivity.class,
                new Intent().putExtra("pgo_options_dialog_pgo_get", pgo)).setup();
        EditText rfid2 = screen.get().findViewById(R.id.add_edit_load_code2EditText);
        rfid2.requestFocus();

        hold(screen, (byte) 0x18, (byte) 0x90, (byte) 0xAB, (byte) 0xCD);

        assertEquals("1890ABCD", rfid2.getText().toString());
    }

    @Test
    public void tagMarksItsLoadOnTheEmergencyPickupList() {
        AppDevice.logIn("DEMO", "jan", "jan123");
        ActivityController<EmergencyPickupLoadActivity> screen = Robolectric.buildActivity(EmergencyPickupLoadActivity.class,
                new Intent().putExtra("pgoId", 101L).putExtra("task_id", "1").putExtra("comm_id", "5001")).setup();
        AppDevice.waitUntil(() -> screen.get().loadGets != null);

        hold(screen, (byte) 0x18, (byte) 0x90, (byte) 0xAB, (byte) 0xCF);

        for (LoadGet load : screen.get().loadGets) assertEquals(load.id == 1002L, load.isCheck);
    }
}
