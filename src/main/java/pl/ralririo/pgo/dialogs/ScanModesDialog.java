/*
 * Lets the user pick QR or RFID scanning, with a checkbox to remember the choice. show() reads the
 * stored SCAN_MODE. A value of 0 displays the list, 1 and 2 skip it and call onQR or onRFID
 * directly, and any other value does nothing. onQR and onRFID have empty bodies here, so a
 * subclass supplies the actual scanning.
 */
package pl.ralririo.pgo.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.utils.Preferences;

/**
 * Okno dialogowe wyboru trybu skanowania. Można wybrać pomiędzy skanerem QR a RFID
 */
public class ScanModesDialog extends Dialog {
    Context context = null;
    ArrayAdapter<CharSequence> adapter = null;
    Preferences prefs = null;
    ListView listView = null;
    CheckBox checkBox = null;

    public ScanModesDialog(Context context) {
        super(context);
        this.context = context;

        setContentView(R.layout.dialog_scan_modes);
        setTitle(context.getString(R.string.pref_string_scan_mode));
        setCancelable(true);

        prefs = new Preferences(context);

        adapter = ArrayAdapter.createFromResource(context, R.array.scan_modes, android.R.layout.simple_list_item_1);
        listView = findViewById(R.id.scan_options_list);
        listView.setAdapter(adapter);

        checkBox = findViewById(R.id.scan_modes_checkbox);

        setupOnClick();
    }

    /**
     * Also registers the activity as the dialog's owner.
     */
    public ScanModesDialog(Context context, Activity activity) {
        this(context);
        setOwnerActivity(activity);
    }

    @Override
    public void show() {
        int scan_mode = prefs.getSettingAsInt(Preferences.SettingsKey.SCAN_MODE);

        switch (scan_mode) {
            case 0:
                super.show();
                break;
            case 1:
                onQR();
                break;
            case 2:
                onRFID();
                break;
        }
    }

    /**
     * Obsługa wyboru trybu skanowania; przy zaznaczonym polu wybór jest zapamiętywany
     */
    private void setupOnClick() {
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 (QR) is saved as 1 and position 1 (RFID) as 2, matching the cases in
            // show(), because 0 there means showing the list.
            if (checkBox.isChecked())
                prefs.setSetting(Preferences.SettingsKey.SCAN_MODE, position + 1);

            switch (position) {
                case 0:
                    onQR();
                    break;

                case 1:
                    onRFID();
                    break;
            }

            // The dialog closes after the callback runs, whether or not the choice was saved.
            dismiss();
        });
    }

    public void onQR() {
        // do nadpisania: uruchomienie skanera QR
    }

    public void onRFID() {
        // do nadpisania: uruchomienie czytnika RFID
    }
}
