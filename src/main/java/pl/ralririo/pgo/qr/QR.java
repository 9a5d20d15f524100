/*
 * Connects one screen to ZXing scanning and QR encoding. openQRActivity starts CaptureActivity for
 * a result with request code 0. The host activity then passes the result intent to onQRCodeFound,
 * which stores the data, format and type, shows a toast and renders a matching code. QRgenerate
 * writes the text into the TextView and a 500-pixel bitmap from getQREncodedBitmap into the
 * ImageView, and skips either view when it is null.
 */
package pl.ralririo.pgo.qr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.encode.QRCodeEncoder;

import pl.ralririo.pgo.R;

public class QR {

    private ImageView imageView = null;
    private TextView textView = null;
    // ostatni zeskanowany cod QR
    private String lastQRData = null;
    /**
     * Format and type of the last scan, read from the RESULT_FORMAT and RESULT_TYPE extras; null
     * until a scan has been handled.
     */
    private String lastQRFormat = null;
    private String lastQRType = null;

    private Context context;



    public QR(Context context, ImageView imageView, TextView textView) {

        this.context = context;
        this.imageView = imageView;
        this.textView = textView;

    }


    public String getLastQRData() {
        return lastQRData;
    }

    public String getLastQRFormat() {
        return lastQRFormat;
    }

    public String getLastQRType() {
        return lastQRType;
    }

    public void openQRActivity(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, CaptureActivity.class);
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            // Request code 0: the host's onActivityResult has to match this code before it calls
            // onQRCodeFound.
            activity.startActivityForResult(intent, 0);
        }
    }

    // on successful scan in Activity

    public void onQRCodeFound(Intent intent, Activity activity){
        // Handle successful scan
        String contents = intent.getStringExtra("RESULT_DATA");
        String format = intent.getStringExtra("RESULT_FORMAT");
        String type = intent.getStringExtra("RESULT_TYPE");

        // The fields are updated before the code is rendered, so the getters report the last scan
        // even when encoding fails.
        lastQRData = contents;
        lastQRFormat = format;
        lastQRType = type;

        // Unlike openQRActivity, this method does not check activity for null before using it
        // here.
        Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.scan_result) + contents, Toast.LENGTH_LONG);
        toast.show();

        // Generate corresponding QR
        QRgenerate(contents,format,type + "_TYPE");

    }


    public void QRgenerate (String contents){
        // Default path for plain text: encodes contents as a QR_CODE of type TEXT_TYPE.
        QRgenerate(contents, BarcodeFormat.QR_CODE.name(),"TEXT_TYPE");
    }

    public void QRgenerate (String contents,String format,String type){
        if(textView != null)
            textView.setText(contents);
        if(imageView != null) {
            // The bitmap is null when encoding throws a WriterException, and the ImageView then
            // receives a null image.
            Bitmap bitmap = getQREncodedBitmap(contents,format,type);
            imageView.setImageBitmap(bitmap);
        }

    }

    public Bitmap getQREncodedBitmap (String contents,String format,String type){

        Bitmap bitmap = null;

        Intent intent = new Intent();
        intent.setAction("com.google.zxing.client.android.ENCODE");
        // onQRCodeFound passes the scan type with "_TYPE" appended. URI_TYPE is encoded as
        // TEXT_TYPE and TEL_TYPE as PHONE_TYPE, and any other value passes through unchanged.
        if(type.compareTo("URI_TYPE") == 0)
            type = "TEXT_TYPE";
        else if(type.compareTo("TEL_TYPE") == 0)
            type = "PHONE_TYPE";
        intent.putExtra("ENCODE_DATA", contents);
        intent.putExtra("ENCODE_FORMAT", format);
        intent.putExtra("ENCODE_TYPE", type);
        int dimension = 500;
        QRCodeEncoder qrCodeEncoder = null;
        try {
            qrCodeEncoder = new QRCodeEncoder(context, intent, dimension, false);
            bitmap = qrCodeEncoder.encodeAsBitmap();
        } catch (WriterException e) {
            // The stack trace is printed and the method returns null rather than throwing.
            e.printStackTrace();
        }

        return bitmap;
    }

}
