/*
 * Drives the LF model D screen in Robolectric against a fake LF reader whose frame supplier always
 * returns the same tag frame (serial 1234567890, country 528). The test first checks that the
 * screen is among the package's launcher activities, then starts it with that launcher intent. It
 * then presses Init and waits for two tag lines, clears them, presses Uninit and checks that Init
 * is enabled again and the module's power value ends in 0.
 */
package pl.ralririo.pgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.ralvivan.function.openapi.unstable.FakeLfReader;
import com.ralvivan.iot.support.device.TestDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.ralririo.pgo.activities.AddEditLoadScanTest;

/** The LF model D screen, opened from its launcher entry: Init lists each tag read, Clear Records empties the list, Uninit stops. */
@RunWith(RobolectricTestRunner.class)
public class ActivityModelDTest {

    @Test
    public void listsTagsUntilUninit() throws Exception {
        // Set before the reader and the screen are built, so both run on this simulated device.
        TestDevice.use("ST-T012", "", "V1.0OG");
        // Try-with-resources closes the fake reader even when an assertion below fails.
        try (FakeLfReader reader = new FakeLfReader("/dev/ttyHSL0", command -> null,
                () -> AddEditLoadScanTest.lfFrame(1234567890L, 528))) {
            // opened as the host opens it: from its own launcher entry
            Context app = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<String> entries = new ArrayList<>();
            // Collects the class name of each activity that resolves for the package's launcher
            // intent.
            for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) entries.add(entry.activityInfo.name);
            assertTrue(entries.contains(ActivityModelD.class.getName()));
            ActivityModelD screen = Robolectric.buildActivity(ActivityModelD.class,
                    launcher.setClassName(app, ActivityModelD.class.getName())).setup().get();
            TextView tags = screen.findViewById(R.id.idActivityModelD_tvUid);
            screen.findViewById(R.id.idActivityModelD_btnInit).performClick();
            assertFalse(screen.findViewById(R.id.idActivityModelD_btnInit).isEnabled());
            // split drops trailing empty strings, so "x\r\n" gives one element; two elements need
            // text after the first CRLF, meaning a second read has begun.
            AppDevice.waitUntil(() -> tags.getText().toString().split("\r\n").length >= 2);
            // Both lines carry the same 64-bit value the PAD test expects for this frame: the
            // 0x8000... flag, then country 528 shifted left 38 bits (0x840 followed by nine zero
            // hex digits), plus serial 0x499602D2.
            assertTrue(tags.getText().toString().startsWith("tagInfo:80008400499602d2\r\ntagInfo:80008400499602d2\r\n"));

            screen.findViewById(R.id.idActivityModelD_btnClearRecords).performClick();
            assertEquals("", tags.getText().toString());
            screen.findViewById(R.id.idActivityModelD_btnUninit).performClick();
            assertTrue(screen.findViewById(R.id.idActivityModelD_btnInit).isEnabled());
            // After Uninit the LF module's power switch reads 0.
            assertTrue(TestDevice.read("/sys/class/senter_ctrl/LDO_FB_EN/value").endsWith("0"));
        }
    }
}
