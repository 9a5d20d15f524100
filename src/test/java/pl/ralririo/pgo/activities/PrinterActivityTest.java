package pl.ralririo.pgo.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ListView;

import com.brother.ptouch.sdk.Printer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;

/** Label printing: the printer found on the network is remembered and gets the label as an image. */
@RunWith(RobolectricTestRunner.class)
public class PrinterActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void device() {
        AppDevice.prepare();
    }

    private static PrinterActivity open() {
        Intent intent = new Intent().putExtra("rfid", "8400499602D2").putExtra("pgo_id", "101");
        return Robolectric.buildActivity(PrinterActivity.class, intent).setup().get();
    }

    @Test
    public void foundPrinterGetsTheQrLabel() throws Exception {
        File arp = folder.newFile("arp");
        // Two entries on the loopback address, but the finder must list only one of them.
        Files.write(arp.toPath(), ("IP address       HW type     Flags       HW address            Mask     Device\n"
                + "127.0.0.1        0x1         0x0         00:00:00:00:00:00     *        wlan0\n"
                + "127.0.0.1        0x1         0x2         00:80:77:31:aa:01     *        wlan0\n").getBytes());
        // Points the finder at this file in place of the device's table.
        ActivityFindPrinter.arpTable = arp.getPath();
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Printer.port = printer.getLocalPort();
            // Makes accept fail after ten seconds, so a job that never arrives throws rather than
            // hanging the test.
            printer.setSoTimeout(10000);
            // Accepts on another thread because the print runs while the test goes on. The whole
            // stream is decoded as one bitmap.
            CompletableFuture<Bitmap> label = CompletableFuture.supplyAsync(() -> {
                try (Socket job = printer.accept(); InputStream in = job.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            PrinterActivity screen = open();
            screen.findViewById(R.id.bt_find_printer).performClick();
            Intent find = shadowOf(screen).getNextStartedActivityForResult().intent;
            ActivityFindPrinter finder = Robolectric.buildActivity(ActivityFindPrinter.class, find).setup().get();
            ListView list = finder.findViewById(R.id.find_printer_list);
            AppDevice.waitUntil(() -> list.getCount() > 0);
            assertEquals(1, list.getCount());
            shadowOf(list).performItemClick(0);
            // Robolectric does not pass results between activities, so the finder's result is
            // handed to the printer screen here.
            shadowOf(screen).receiveResult(find, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());

            screen.findViewById(R.id.print_qr).performClick();
            // Blocks until the socket has received the job, or the accept timeout throws.
            Bitmap printed = label.get();
            AppDevice.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            // The label's QR must carry the rfid extra that open() passed.
            assertEquals("8400499602D2", AppDevice.qrText(printed));
            assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());
        }
    }

    @Test
    public void unreachablePrinterIsReported() throws Exception {
        int closedPort;
        // Binding and then closing frees a port, so connecting to it is refused.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = gone.getLocalPort();
        }
        Printer.port = closedPort;
        PrinterActivity screen = open();
        // With a printer address already stored, printing skips the finder and connects straight
        // to the closed port.
        screen.getSharedPreferences("pfref", 0).edit().putString("mac", "127.0.0.1").commit();

        screen.findViewById(R.id.btn_print_rfid).performClick();

        // Connecting runs while the progress dialog shows; the error alert replaces it once
        // connecting fails.
        AppDevice.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.can_not_connect_with_printer), shadowOf(error).getMessage());
    }
}
