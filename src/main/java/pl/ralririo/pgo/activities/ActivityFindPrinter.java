package pl.ralririo.pgo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.brother.ptouch.sdk.NetPrinter;
import com.brother.ptouch.sdk.Printer;

import java.util.ArrayList;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.adapters.FindPrinterAdapter;
import pl.ralririo.pgo.utils.Tools;

/**
 * Looks for the label printer on the network and hands the chosen one back to PrinterActivity
 * as the extras ipAddress, macAddress and printer. The printer last used (pfref "mac", which
 * holds its address) is highlighted.
 */
public class ActivityFindPrinter extends BaseActivity {
    static final String PRINTER_MODEL = "PT-E550W";

    final ArrayList<String> names = new ArrayList<>();
    NetPrinter[] printers = new NetPrinter[0];
    FindPrinterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_printer);

        adapter = new FindPrinterAdapter(names, this);
        adapter.setLastPrinter(getSharedPreferences("pfref", Context.MODE_PRIVATE).getString("mac", ""));
        ListView listView = findViewById(R.id.find_printer_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            NetPrinter printer = printers[position];
            Intent result = new Intent();
            result.putExtra("ipAddress", printer.ipAddress);
            result.putExtra("macAddress", printer.macAddress);
            result.putExtra("printer", printer.modelName);
            setResult(RESULT_OK, result);
            finish();
        });

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        new SearchTask().execute();
    }

    private class SearchTask extends AsyncTask<Void, Void, NetPrinter[]> {
        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.pleaseWait));
        }

        @Override
        protected NetPrinter[] doInBackground(Void... voids) {
            return new Printer().getNetPrinters(PRINTER_MODEL);
        }

        @Override
        protected void onPostExecute(NetPrinter[] found) {
            dismissProgressDialog();
            printers = found;
            names.clear();
            for (NetPrinter printer : found) {
                names.add(printer.modelName + " " + printer.ipAddress);
            }
            adapter.notifyDataSetChanged();
            if (found.length == 0) {
                Tools.makeToast(ActivityFindPrinter.this, getString(R.string.noData));
            }
        }
    }
}
