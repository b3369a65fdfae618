// Stand-in for a directory chooser dialog library (stubs/): an AlertDialog titled with the current
// folder, listing ".." and its sub-folders; tapping one enters it, OK hands the folder's path to
// the listener, and "New folder" (when enabled) makes a folder inside the current one.
package com.garsalor.directorychooserdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class DirectoryChooserDialog {

    public interface ChosenDirectoryListener {
        void onChosenDir(String chosenDir);
    }

    private final Context context;
    private final ChosenDirectoryListener listener;
    private boolean newFolderEnabled;
    private File dir;
    private AlertDialog dialog;
    private ArrayAdapter<String> adapter;

    public DirectoryChooserDialog(Context context, ChosenDirectoryListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setNewFolderEnabled(boolean enabled) {
        newFolderEnabled = enabled;
    }

    public void chooseDirectory(String path) {
        File start = new File(path).getAbsoluteFile();
        if (path.isEmpty() || !start.isDirectory()) {
            start = Environment.getExternalStorageDirectory();
        }
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(start.getAbsolutePath())
                .setAdapter(adapter, null)
                .setPositiveButton("OK", (d, which) -> listener.onChosenDir(dir.getAbsolutePath()))
                .setNegativeButton("Cancel", null);
        if (newFolderEnabled) {
            builder.setNeutralButton("New folder", null);
        }
        dialog = builder.show();
        // Set after show() so that taps on items and on "New folder" keep the dialog open.
        dialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
            File next = position == 0 ? dir.getParentFile() : new File(dir, adapter.getItem(position));
            if (next != null) {
                enter(next);
            }
        });
        if (newFolderEnabled) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> askNewFolder());
        }
        enter(start);
    }

    private void enter(File folder) {
        dir = folder;
        dialog.setTitle(folder.getAbsolutePath());
        adapter.clear();
        adapter.add("..");
        File[] subs = folder.listFiles(File::isDirectory);
        if (subs != null) {
            String[] names = new String[subs.length];
            for (int i = 0; i < subs.length; i++) {
                names[i] = subs[i].getName();
            }
            Arrays.sort(names);
            adapter.addAll(names);
        }
    }

    private void askNewFolder() {
        EditText input = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle("New folder")
                .setView(input)
                .setPositiveButton("OK", (d, which) -> {
                    File folder = new File(dir, input.getText().toString());
                    if (folder.mkdir()) {
                        enter(folder);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
