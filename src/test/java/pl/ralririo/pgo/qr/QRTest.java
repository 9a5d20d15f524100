/*
 * Encodes a text as a QR bitmap shown in an ImageView, with the same text in a TextView, and
 * decodes the bitmap back to check it round-trips.
 */
package pl.ralririo.pgo.qr;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.ralririo.pgo.AppDevice;

/** A code shown as a QR image through QRCodeEncoder reads back as the same text. */
@RunWith(RobolectricTestRunner.class)
public class QRTest {

    @Test
    public void generatedImageReadsBackAsTheCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ImageView image = new ImageView(context);
        TextView text = new TextView(context);
        // QRgenerate fills both views it was constructed with.
        new QR(context, image, text).QRgenerate("Pojemnik 120 l, nr 0042");

        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The generated bitmap is 500 pixels wide.
        assertEquals(500, bitmap.getWidth());
        // Decoding the rendered bitmap must give back the exact text, including spaces and the
        // comma.
        assertEquals("Pojemnik 120 l, nr 0042", AppDevice.qrText(bitmap));
        assertEquals("Pojemnik 120 l, nr 0042", text.getText().toString());
    }
}
