package pl.ralririo.pgo.qr;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A code shown as a QR image through QRCodeEncoder reads back as the same text. */
@RunWith(RobolectricTestRunner.class)
public class QRTest {

    @Test
    public void generatedImageReadsBackAsTheCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ImageView image = new ImageView(context);
        TextView text = new TextView(context);
        new QR(context, image, text).QRgenerate("Pojemnik 120 l, nr 0042");

        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(500, bitmap.getWidth());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap read = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("Pojemnik 120 l, nr 0042", new QRCodeReader().decode(read).getText());
        assertEquals("Pojemnik 120 l, nr 0042", text.getText().toString());
    }
}
