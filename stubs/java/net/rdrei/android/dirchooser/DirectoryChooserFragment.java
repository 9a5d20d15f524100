/*
 * Keeps the shown folder in current and its sorted subfolder names in entries, which open()
 * refills for the adapter. open() needs both the adapter and the dialog, so it first runs at the
 * end of onCreateDialog. Row 0 is ".." whenever a parent exists and climbs up, other rows descend,
 * and the new-folder button creates or reuses the named folder and opens it.
 */
package net.rdrei.android.dirchooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the dirchooser library's folder chooser in the 2.x form the app calls (only 3.x,
 * with another API, is served): a dialog on the support fragment manager that lists the folders
 * of the current one (".." goes up), creates the folder named in newInstance inside it, and hands
 * the chosen path, or the cancel, to the host activity, which implements
 * OnFragmentInteractionListener.
 */
public class DirectoryChooserFragment extends DialogFragment {
    private static final String ARG_NEW_DIRECTORY_NAME = "new_directory_name";
    private static final String ARG_INITIAL_DIRECTORY = "initial_directory";

    public interface OnFragmentInteractionListener {
        void onSelectDirectory(@NonNull String path);

        void onCancelChooser();
    }

    private File current;
    private final ArrayList<String> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private AlertDialog dialog;

    public static DirectoryChooserFragment newInstance(String newDirectoryName, String initialDirectory) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NEW_DIRECTORY_NAME, newDirectoryName);
        args.putString(ARG_INITIAL_DIRECTORY, initialDirectory);
        fragment.setArguments(args);
        return fragment;
    }

    private OnFragmentInteractionListener listener() {
        return getActivity() instanceof OnFragmentInteractionListener ? (OnFragmentInteractionListener) getActivity() : null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String initial = requireArguments().getString(ARG_INITIAL_DIRECTORY);
        current = initial != null && new File(initial).isDirectory() ? new File(initial) : Environment.getExternalStorageDirectory();
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, entries);
        dialog = new AlertDialog.Builder(requireContext())
                .setTitle(current.getAbsolutePath())
                .setAdapter(adapter, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener() != null) listener().onSelectDirectory(current.getAbsolutePath());
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    if (listener() != null) listener().onCancelChooser();
                })
                .setNeutralButton("+ " + requireArguments().getString(ARG_NEW_DIRECTORY_NAME), null)
                .create();
        dialog.setOnShowListener(d -> {
            // Set here so that the list and the new-folder button keep the dialog open.
            dialog.getListView().setOnItemClickListener((parent, view, position, id) ->
                    open(position == 0 && current.getParentFile() != null ? current.getParentFile() : new File(current, entries.get(position))));
            Button create = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            create.setOnClickListener(v -> {
                File folder = new File(current, requireArguments().getString(ARG_NEW_DIRECTORY_NAME));
                if (folder.isDirectory() || folder.mkdirs()) open(folder);
            });
        });
        open(current);
        return dialog;
    }

    private void open(File folder) {
        current = folder;
        entries.clear();
        if (folder.getParentFile() != null) entries.add("..");
        File[] children = folder.listFiles(File::isDirectory);
        if (children != null) {
            String[] names = new String[children.length];
            for (int i = 0; i < children.length; i++) names[i] = children[i].getName();
            Arrays.sort(names);
            entries.addAll(Arrays.asList(names));
        }
        adapter.notifyDataSetChanged();
        dialog.setTitle(folder.getAbsolutePath());
    }
}
