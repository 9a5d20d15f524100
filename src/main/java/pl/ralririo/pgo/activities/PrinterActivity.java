/*
 * Activity that lets the user pick a network label printer and a tape size, then prints labels
 * carrying an RFID value and an identifier passed in by the launching intent. Each print button
 * composes text into a TextView inside a layout, renders that layout (or a QR code) into the
 * shared bitmap `bm`, previews it in an ImageView, and then configures the SDK `Printer` from the
 * saved address and paper choice. Printing runs in an AsyncTask that opens communication, sends
 * `bm`, closes the connection, and then on the UI thread dismisses the progress dialog, reports
 * selected errors and clears `bm`. The printer address and paper index are kept in shared
 * preferences, so they persist between launches. Printing is refused until an address has been
 * chosen through the printer finder.
 */
package pl.ralririo.pgo.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brother.ptouch.sdk.Paper;
import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.R;

public class PrinterActivity extends BaseActivity {

    /**
     * Created once in onCreate and reused for every print; its settings are rewritten before each
     * job by initializedPrinter.
     */
    private Printer myPrinter;
    /**
     * Image to print, shared between the UI handlers (which set it) and PrintImageTask (which
     * reads it in the background and nulls it afterwards).
     */
    private Bitmap bm;
    private SharedPreferences preferences;
    private TextView tvRfid, tvRfid2;
    private Button btCancel, btFindPrinter, btnPrintRfid, btPrint;
    private String rfid, pgoId;
    public PrinterInfo printerInfo;
    /**
     * Written by the background task and read in onPostExecute to choose which error dialog, if
     * any, to show.
     */
    private PrinterStatus printResult;
    private TextView tvPgoId;
    private Button btnPrintPgoId;
    /**
     * Progress dialog shown by setDialog for the duration of a print and dismissed in
     * onPostExecute.
     */
    ProgressDialog msgDialog = null;
    private Button btnPrintQRCode;
    private Button btnChangeSize;
    /**
     * Index into listItems; 0 and 1 select specific label and paper settings in
     * initializedPrinter(String).
     */
    private int paperSize;
    private TextView tvPaperSize;
    String[] listItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer);
        myPrinter = new Printer();
        // Preferences must exist before initializedView runs, because setValues reads the stored
        // paper index from them.
        preferences = getSharedPreferences("pfref", Context.MODE_PRIVATE);
        // Without extras, rfid and pgoId stay null and setValues leaves their text views at their
        // layout defaults.
        if (getIntent().getExtras() != null) {
            rfid = getIntent().getStringExtra("rfid");
            pgoId = getIntent().getStringExtra("pgo_id");
        }
        initializedView();
        setOnclickListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10014 is the request code passed when launching ActivityFindPrinter, so only that result
        // is handled here.
        if (10014 == requestCode) {
            if (resultCode == RESULT_OK) {
                final String selectedIPAddress = data.getStringExtra("ipAddress");
                final String selectedMacAddress = data.getStringExtra("macAddress");
                final String selectedLocation = data.getStringExtra("printer");
                // The chosen IP address is stored under the "mac" key, which every print handler
                // reads back as the printer address.
                preferences.edit().putString("mac", selectedIPAddress).apply();
            }
        }
    }

    private void initializedView() {
        btFindPrinter = findViewById(R.id.bt_find_printer);
        btCancel = findViewById(R.id.btn_cancel);
        btnPrintRfid = findViewById(R.id.btn_print_rfid);
        tvRfid = findViewById(R.id.tv_rfid);
        tvRfid2 = findViewById(R.id.tv_rfid2);
        tvPgoId = findViewById(R.id.tv_pgo_id);
        btnPrintPgoId = findViewById(R.id.btn_print_pgo_id);
        btnPrintQRCode = findViewById(R.id.print_qr);
        btnChangeSize = findViewById(R.id.btn_change_paper);
        tvPaperSize = findViewById(R.id.tv_paper_size);
        btPrint = findViewById(R.id.print_all);
        // setValues runs last because it writes into the views looked up above.
        setValues();
    }

    /**
     * Shows a single-choice list of paper sizes preselected at `item`; the choice is applied only
     * on OK, so cancelling leaves paperSize, the preference and the label unchanged.
     */
    private void showFilterDialog(Context context, int item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_paper_size);
        builder.setCancelable(false);
        // One-element array so the anonymous listeners can update the pending choice from inside
        // their callbacks.
        final int[] tempItem = {item};
        builder.setSingleChoiceItems(listItems, item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tempItem[0] = which;
            }
        });
        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Commits the pending choice to the field, the preferences and the visible label
                // together so all three stay in step.
                paperSize = tempItem[0];
                preferences.edit().putInt("paper", paperSize).apply();
                tvPaperSize.setText(listItems[paperSize]);
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setValues() {
        // The array must be loaded before paperSize is used as an index into it below; the stored
        // index defaults to 0 and must stay within the array's bounds.
        listItems = getResources().getStringArray(R.array.size_paper);
        paperSize = preferences.getInt("paper", 0);
        if (!StringUtils.isEmpty(pgoId)) {
            tvPgoId.setText(pgoId);
        }
        if (!StringUtils.isEmpty(rfid)) {
            tvRfid.setText(rfid);
        }
        tvPaperSize.setText(listItems[paperSize]);
    }

    private void setOnclickListeners() {
        btnChangeSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog(PrinterActivity.this, paperSize);
            }
        });
        btFindPrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PrinterActivity.this, ActivityFindPrinter.class);
                startActivityForResult(intent, 10014);
            }
        });
        // Prints a combined label with both values, each preceded by its caption; an empty text
        // view contributes an empty string rather than being skipped.
        btPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty stored address means no printer was chosen, so the label is built only
                // when one exists.
                String mac = preferences.getString("mac", "");
                String print;
                // These locals shadow the fields and are taken from the text views, so whatever is
                // displayed is what gets printed.
                String rfid = "";
                String pgoId = "";
                if (!StringUtils.isEmpty(tvRfid.getText().toString())) {
                    rfid = tvRfid.getText().toString();
                }
                if (!StringUtils.isEmpty(tvPgoId.getText().toString())) {
                    pgoId = tvPgoId.getText().toString();
                }
                if (!StringUtils.isEmpty(mac)) {
                    print = " " + getString(R.string.rfid_print) +
                            " " + rfid +
                            " \n " + getString(R.string.mgo_id_print) +
                            " " + pgoId + " ";
                    LinearLayout linearLayout = findViewById(R.id.lin2);
                    linearLayout.setDrawingCacheEnabled(true);
                    tvRfid2.setText(print);
                    // Renders the layout holding tvRfid2 into `bm`; the ImageView then previews
                    // exactly the bitmap sent to the printer.
                    bm = loadBitmapFromView(linearLayout);
                    ImageView img = findViewById(R.id.iv);
                    img.setImageBitmap(bm);
                    initializedPrinter(mac);
                } else {
                    Toast.makeText(PrinterActivity.this, R.string.not_choose_print, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Prints only the RFID value, padded with spaces; an empty value shows the "empty" toast
        // before the address is even checked.
        btnPrintRfid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mac = preferences.getString("mac", "");
                String text = tvRfid.getText().toString();
                String newText;
                if (!StringUtils.isEmpty(text)) {
                    if (!StringUtils.isEmpty(mac)) {
                        newText = "  " + text + "  " + "\n";
                        LinearLayout linearLayout = findViewById(R.id.lin2);
                        linearLayout.setDrawingCacheEnabled(true);
                        tvRfid2.setText(newText);
                        bm = loadBitmapFromView(linearLayout);
                        ImageView img = findViewById(R.id.iv);
                        img.setImageBitmap(bm);
                        initializedPrinter(mac);
                    } else {
                        Toast.makeText(PrinterActivity.this, R.string.not_choose_print, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(PrinterActivity.this, R.string.empty, Toast.LENGTH_LONG).show();
                }
            }
        });
        btnPrintPgoId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mac = preferences.getString("mac", "");
                String pgoId = tvPgoId.getText().toString();
                String newText;
                if (!StringUtils.isEmpty(pgoId)) {
                    if (!StringUtils.isEmpty(mac)) {
                        // Identifiers longer than 15 characters are split at the midpoint onto two
                        // lines, e.g. 17 characters give 17/2 = 8 on the first line and 9 on the
                        // second.
                        if (pgoId.length() > 15) {
                            String substring = pgoId.substring(0, pgoId.length() / 2);
                            String substring2 = pgoId.substring(pgoId.length() / 2);
                            newText = "  " + substring + "  " + "\n" + "  " + substring2 + "  ";
                        } else {
                            newText = "  " + pgoId + "  " + "\n";
                        }
                        LinearLayout linearLayout = findViewById(R.id.lin2);
                        linearLayout.setDrawingCacheEnabled(true);
                        tvRfid2.setText(newText);
                        bm = loadBitmapFromView(linearLayout);
                        ImageView img = findViewById(R.id.iv);
                        img.setImageBitmap(bm);
                        if (!StringUtils.isEmpty(mac)) {
                            initializedPrinter(mac);
                        } else {
                            Toast.makeText(PrinterActivity.this, R.string.not_choose_print, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(PrinterActivity.this, R.string.not_choose_print, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(PrinterActivity.this, R.string.empty, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Prints a QR code of the RFID value; the caption text built here is rendered into the
        // layout but the QR bitmap replaces it whenever encoding succeeds.
        btnPrintQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mac = preferences.getString("mac", "");
                String rfid = tvRfid.getText().toString();
                String pgoId = tvPgoId.getText().toString();
                String newText = null;
                // Chooses the caption by which values are present: both give the identifier above
                // the RFID, one gives just that one, and neither leaves newText null.
                if (!StringUtils.isEmpty(rfid) && !StringUtils.isEmpty(pgoId)) {
                    newText = "  " + pgoId + "\n " + rfid + "  ";
                } else if (StringUtils.isEmpty(rfid) && !StringUtils.isEmpty(pgoId)) {
                    newText = "  " + pgoId + "  ";
                } else if (StringUtils.isEmpty(pgoId) && !StringUtils.isEmpty(rfid)) {
                    newText = "  " + rfid + "  ";
                }
                // The QR path needs the RFID value, since that alone is encoded, so an identifier
                // without an RFID shows the "empty" toast.
                if (!StringUtils.isEmpty(rfid)) {
                    LinearLayout linearLayout = findViewById(R.id.lin2);
                    linearLayout.setDrawingCacheEnabled(true);
                    tvRfid2.setText(newText);
                    bm = loadBitmapFromView(linearLayout);
                    try {
                        // A 200x200 QR of the RFID replaces the rendered layout; if encodeAsBitmap
                        // returns null instead of throwing, `bm` becomes null and the task sends
                        // no image.
                        bm = encodeAsBitmap(rfid, BarcodeFormat.QR_CODE, 200, 200);
                    } catch (WriterException e) {
                        // keep the bitmap rendered from the layout
                    }
                    ImageView img = findViewById(R.id.iv);
                    img.setImageBitmap(bm);
                    if (!StringUtils.isEmpty(mac)) {
                        initializedPrinter(mac);
                    } else {
                        Toast.makeText(PrinterActivity.this, R.string.not_choose_print, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(PrinterActivity.this, R.string.empty, Toast.LENGTH_LONG).show();
                }
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Configures the printer for centred, landscape, fit-to-paper output with label index 5 and
     * the last paper in the SDK list, then prints the given location text rendered by textToBitmap
     * instead of the current `bm`.
     */
    private void initializedPrinter(String selectedIPAddress, String selectedLocation) {
        printerInfo = new PrinterInfo();
        // Settings start from the printer's current info, and only the fields below are
        // overwritten before being applied with setPrinterInfo.
        printerInfo = myPrinter.getPrinterInfo();
        printerInfo.printerModel = PrinterInfo.Model.PT_E550W;
        printerInfo.port = PrinterInfo.Port.NET;
        printerInfo.align = PrinterInfo.Align.CENTER;
        printerInfo.valign = PrinterInfo.VAlign.MIDDLE;
        printerInfo.orientation = PrinterInfo.Orientation.LANDSCAPE;
        printerInfo.printMode = PrinterInfo.PrintMode.FIT_TO_PAPER;
        printerInfo.numberOfCopies = 1;
        printerInfo.isAutoCut = true;
        printerInfo.isCutAtEnd = true;
        printerInfo.isCutMark = false;
        printerInfo.isHalfCut = false;
        printerInfo.ipAddress = selectedIPAddress;
        printerInfo.paperSize = PrinterInfo.PaperSize.CUSTOM;
        printerInfo.labelNameIndex = 5;
        printerInfo.isSpecialTape = false;

        myPrinter.setPrinterInfo(printerInfo);

        Paper[] papers = myPrinter.getPaperList();
        // The paper list comes from the settings just applied, so setPrinterInfo must run before
        // getPaperList.
        myPrinter.setPaper(papers[papers.length - 1]);
        bm = textToBitmap(selectedLocation);
        print();
    }

    /**
     * Configures the printer at the given address for top-left, landscape, fit-to-paper output,
     * picking label and paper from paperSize: 0 gives label index 5 with the last paper in the
     * list, 1 gives index 3 with the first, and any other value keeps index 5 and does not call
     * setPaper.
     */
    private void initializedPrinter(String selectedIPAddress) {
        int labelIndex = 5;
        if (paperSize == 0) {
            labelIndex = 5;
        } else {
            if (paperSize == 1) {
                labelIndex = 3;
            }
        }
        printerInfo = new PrinterInfo();
        printerInfo = myPrinter.getPrinterInfo();
        printerInfo.printerModel = PrinterInfo.Model.PT_E550W;
        printerInfo.port = PrinterInfo.Port.NET;
        printerInfo.align = PrinterInfo.Align.LEFT;
        printerInfo.valign = PrinterInfo.VAlign.TOP;
        printerInfo.orientation = PrinterInfo.Orientation.LANDSCAPE;
        printerInfo.printMode = PrinterInfo.PrintMode.FIT_TO_PAPER;
        printerInfo.numberOfCopies = 1;
        printerInfo.isAutoCut = true;
        printerInfo.isCutAtEnd = true;
        printerInfo.isCutMark = false;
        printerInfo.isHalfCut = false;
        printerInfo.ipAddress = selectedIPAddress;
        printerInfo.paperSize = PrinterInfo.PaperSize.CUSTOM;
        printerInfo.labelNameIndex = labelIndex;
        printerInfo.isSpecialTape = false;

        myPrinter.setPrinterInfo(printerInfo);

        Paper[] papers = myPrinter.getPaperList();
        if (paperSize == 0) {
            myPrinter.setPaper(papers[papers.length - 1]);
        } else {
            if (paperSize == 1) {
                myPrinter.setPaper(papers[0]);
            }
        }
        print();
    }

    /**
     * Returns "UTF-8" as soon as any character lies above 0xFF, e.g. "abc" gives null and a string
     * containing U+0105 gives "UTF-8"; null means no character-set hint is passed to the writer.
     */
    private String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Encodes the contents with ZXing and converts the bit matrix into a black-on-white ARGB
     * bitmap; null contents or an IllegalArgumentException from the writer yield null, while a
     * WriterException is passed to the caller.
     */
    Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        // The matrix size is read back from the writer's result, so the bitmap follows what the
        // writer produced.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row, so row y starts at y * width; e.g. with width 200,
            // pixel (3, 2) is at index 403.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Draws the text, with one leading space, in black at text size 750 on a white background; the
     * bitmap is the measured text width plus 70 pixels wide and ascent plus descent tall.
     */
    public Bitmap textToBitmap(String text) {
        Paint paint = new Paint();
        paint.setTextSize(750);
        paint.setAntiAlias(true);
        text = " " + text;
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
        // ascent() is negative, so negating it gives the distance from the top of the bitmap to
        // the baseline where drawText places the text.
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width + 70, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // The paint is still white here, so this rectangle fills the whole bitmap as background
        // before the colour switches to black for the text.
        canvas.drawRect(0, 0, width + 70, height, paint);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    /**
     * Produces the same bitmap as textToBitmap(String), with the same size, padding and colours.
     */
    public Bitmap textToBitmap(String text, String fontPath) {
        Paint paint = new Paint();
        paint.setTextSize(750);
        paint.setAntiAlias(true);
        text = " " + text;
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width + 70, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawRect(0, 0, width + 70, height, paint);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    /**
     * Measures the view, creates a bitmap of its measured size, lays the view out from the origin
     * and draws it into that bitmap, so the result reflects the current text of its children.
     */
    public Bitmap loadBitmapFromView(View view) {
        view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        // The layout is given 150 extra pixels of height, but the bitmap keeps the measured
        // height, so only that measured area is captured.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight() + 150);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Shows the blocking progress dialog first, so it is visible before the background task
     * starts, and then launches the print.
     */
    public void print() {
        setDialog();
        // run() is called directly, so its body, which executes the AsyncTask, runs on the calling
        // thread.
        new PrinterThread().run();
    }

    private void setDialog() {
        msgDialog = new ProgressDialog(this);
        msgDialog.setCancelable(false);
        msgDialog.setTitle(getString(R.string.printer));
        msgDialog.setMessage(getString(R.string.wait_print));
        msgDialog.show();
    }

    protected class PrinterThread extends Thread {
        @Override
        public void run() {
            PrintImageTask output = new PrintImageTask();
            Void[] params = {};
            output.execute(params);
        }
    }

    private class PrintImageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // A fresh status is set before communicating, so onPostExecute always has a non-null
            // result to read even when `bm` is null and no image is sent.
            printResult = new PrinterStatus();
            myPrinter.startCommunication();
            if (bm != null) {
                printResult = myPrinter.printImage(bm);
            }
            // Communication is closed after the image is sent, and also when there was nothing to
            // print.
            myPrinter.endCommunication();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AlertDialog dialog;
            // The progress dialog is dismissed before any error dialog is shown, so the two never
            // overlap.
            PrinterInfo.ErrorCode errorCode = printResult.errorCode;
            // Close message dialog
            if (msgDialog != null && msgDialog.isShowing()) {
                msgDialog.dismiss();
            }
            // Only cover-open, 7-inch-only paper and cannot-connect errors show a dialog; every
            // other code, success included, closes the progress dialog and nothing more.
            switch (errorCode) {
                case ERROR_NONE: {
                    break;
                }
                case ERROR_BROTHER_PRINTER_NOT_FOUND: {
                    break;
                }

                case ERROR_OUT_OF_MEMORY: {
                    break;
                }

                case ERROR_BUSY: {
                    break;
                }

                case ERROR_PRINTER_OFFLINE: {
                    break;
                }

                case ERROR_WRONG_PAPER: {
                    break;
                }
                case ERROR_CANCEL: {
                    break;
                }
                case ERROR_BAD_ARGUMENT: {
                    break;
                }

                case ERROR_OVERHEAT: {
                    break;
                }

                case ERROR_BATTERY_EMPTY: {
                    break;
                }

                case ERROR_COMMUNICATION_ERROR: {
                    break;
                }

                case ERROR_COVER_OPEN: {
                    // Each error dialog is non-cancellable and closes only through its OK button.
                    dialog = new AlertDialog.Builder(PrinterActivity.this).create();
                    dialog.setTitle(getString(R.string.msg_error));
                    dialog.setMessage(getString(R.string.open));
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                            (di, i) -> {
                                di.dismiss();
                            });
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                }

                case ERROR_CANNOT_PRINT_7_INCHI_ONLY: {
                    dialog = new AlertDialog.Builder(PrinterActivity.this).create();
                    dialog.setTitle(getString(R.string.msg_error));
                    dialog.setMessage(getString(R.string.error_bad_paper_size));
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                            (di, i) -> {
                                di.dismiss();
                            });
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                }

                case ERROR_NO_CONNECTED_DEVICE: {
                    break;
                }

                case ERROR_CAN_NOT_CONNECT_WITH_PRINTER: {
                    dialog = new AlertDialog.Builder(PrinterActivity.this).create();
                    dialog.setTitle(getString(R.string.msg_error));
                    dialog.setMessage(getString(R.string.can_not_connect_with_printer));
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                            (di, i) -> {
                                di.dismiss();
                            });
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                }
            }

            // Clear members
            bm = null;
        }
    }
}
