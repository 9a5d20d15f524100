/*
 * A dialog that offers three ways to look up a code: a typed code sent through the button, a QR
 * option and an RFID option. Each choice calls its hook method and then dismisses the dialog. An
 * NFC label is shown only on devices with an NFC adapter. A text watcher keeps the typed code on
 * one line by stripping line breaks as they arrive.
 */
package pl.ralririo.pgo.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.utils.Preferences;

public class FindFromCodeDialog extends Dialog {

    Context context = null;
    Preferences prefs = null;
    EditText editText = null;
    Button button = null;
    TextView tvNFC;

    /**
     * These three hooks do nothing here, so a caller overrides them (for example in an anonymous
     * subclass) to act on the chosen method; each runs just before the dialog is dismissed.
     */
    public void onLaser(String code) {}
    public void onRFID() {}
    public void onQR() {}


    TextView textView = null;

    TextView textViewRFID = null;

    public FindFromCodeDialog(Context context) {
        super(context);
        this.context = context;

        setContentView(R.layout.dialog_find_from_code);
        setTitle(context.getString(R.string.pref_string_find_from_code));
        setCancelable(true);

        prefs = new Preferences(context);
        editText = findViewById(R.id.find_from_code_et);
        button = findViewById(R.id.find_from_code_bt);
        textView = findViewById(R.id.find_from_code_tv);
        textViewRFID = findViewById(R.id.find_from_code_rfid_tv);
        tvNFC = findViewById(R.id.nfc);
        setupOnClick();


        // getDefaultAdapter returns null on devices without NFC hardware, which is the case that
        // hides the NFC label.
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter == null) {
            tvNFC.setVisibility(View.GONE);
        } else {
            tvNFC.setVisibility(View.VISIBLE);

        }
        // Every tap closes the dialog; only when an adapter exists but is switched off does it
        // first show the toast and open the NFC settings screen.
        tvNFC.setOnClickListener(v -> {
            // If NFC is switched off, send the user to the system settings
            if (adapter != null && !adapter.isEnabled()) {
                Toast.makeText(context, R.string.turned_off_nfc, Toast.LENGTH_LONG).show();
                context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            }
            dismiss();
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Records how many characters the change inserts.
                FindFromCodeDialog.this.count = after;

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is detached while rewriting because setText would otherwise call
                // afterTextChanged again from inside itself; it is reattached afterwards.
                editText.removeTextChangedListener(this);

                // Drops every carriage return and line feed so a scanned code ending in Enter
                // stays on one line; text without them is left as typed.
                String text = s.toString();
                text = text.replaceAll("(\\r|\\n)", "");
                // setText runs only when something was removed, for example "AB12\r\n" becomes
                // "AB12", while "AB12" is left untouched.
                if (!text.contentEquals(s)) editText.setText(text);

                editText.addTextChangedListener(this);
            }
        });
    }

    private void setupOnClick() {
        button.setOnClickListener(v -> {
            // The current text is passed as it is, even when it is empty.
            onLaser(editText.getText().toString());
            FindFromCodeDialog.this.dismiss();
        });
        textView.setOnClickListener(v -> {
            onQR();
            FindFromCodeDialog.this.dismiss();
        });
        textViewRFID.setOnClickListener(v -> {
            onRFID();
            FindFromCodeDialog.this.dismiss();
        });
    }
    int count;

}
