/*
 * onCreate sets up the list and the buttons, then starts SearchTask, which reads the ARP table off
 * the UI thread. When the task finishes it refills the parallel clients and names lists and
 * notifies the adapter. A tap returns the tapped entry's IP, hardware address and label and closes
 * the screen; Cancel closes it with RESULT_CANCELED and no data.
 */
package pl.ralririo.pgo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.adapters.FindPrinterAdapter;
import pl.ralririo.pgo.utils.Tools;
import pl.ralririo.pgo.utils.WifiClient;

/**
 * Lists the devices this one reaches on its Wi-Fi network (the kernel's ARP table) and hands the
 * chosen printer back to PrinterActivity as the extras ipAddress, macAddress and printer. The
 * printer last used (pfref "mac", which holds its address) is highlighted.
 */
public class ActivityFindPrinter extends BaseActivity {
    /** The ARP table: a header line, then "IP type flags MAC mask device" per neighbour. */
    static String arpTable = "/proc/net/arp";
    private static final String INCOMPLETE_MAC = "00:00:00:00:00:00";

    /**
     * clients and names stay index-aligned: entry i of names is the label for entry i of clients.
     */
    final ArrayList<WifiClient> clients = new ArrayList<>();
    final ArrayList<String> names = new ArrayList<>();
    FindPrinterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_printer);

        adapter = new FindPrinterAdapter(names, this);
        // The value stored under key "mac" in the "pfref" preferences goes to the adapter as the
        // last printer.
        adapter.setLastPrinter(getSharedPreferences("pfref", Context.MODE_PRIVATE).getString("mac", ""));
        ListView listView = findViewById(R.id.find_printer_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes both lists, which onPostExecute fills in the same order.
            WifiClient client = clients.get(position);
            Intent result = new Intent();
            result.putExtra("ipAddress", client.getIpAddr());
            result.putExtra("macAddress", client.getMACAddr());
            result.putExtra("printer", names.get(position));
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

    static ArrayList<WifiClient> readClients() {
        ArrayList<WifiClient> found = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(arpTable))) {
            // Drops the header line before the rows are parsed.
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                String[] cols = line.trim().split("\\s+");
                // A row splits on whitespace into IP, type, flags, hardware address, mask and
                // device. It is kept only if column 3 is 17 characters in the xx:xx:xx:xx:xx:xx
                // shape, where each x may be any character, and is not INCOMPLETE_MAC.
                if (cols.length >= 4 && cols[3].matches("..:..:..:..:..:..") && !cols[3].equals(INCOMPLETE_MAC)) {
                    found.add(new WifiClient(cols[0], cols[3]));
                }
            }
        } catch (IOException e) {
            // no table readable: nothing found
        }
        // Empty if the file cannot be read or no row qualifies; the reader is closed in either
        // case.
        return found;
    }

    private class SearchTask extends AsyncTask<Void, Void, ArrayList<WifiClient>> {
        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.pleaseWait));
        }

        @Override
        protected ArrayList<WifiClient> doInBackground(Void... voids) {
            return readClients();
        }

        @Override
        protected void onPostExecute(ArrayList<WifiClient> found) {
            dismissProgressDialog();
            clients.clear();
            clients.addAll(found);
            // names is refilled in place rather than replaced before notifyDataSetChanged.
            names.clear();
            for (WifiClient client : found) {
                names.add(client.getIpAddr() + " (" + client.getMACAddr() + ")");
            }
            adapter.notifyDataSetChanged();
            // An empty result still clears any earlier list, then shows a toast.
            if (found.isEmpty()) {
                Tools.makeToast(ActivityFindPrinter.this, getString(R.string.noData));
            }
        }
    }
}
