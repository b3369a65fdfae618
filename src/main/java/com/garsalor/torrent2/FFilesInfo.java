/*
 * Lists the files of one torrent in a table, one row each with the file name, downloaded and total
 * size, a circular progress ring and a priority label, and lets the user tap a row to rename that
 * file or change its download priority. The torrent is named by a hex hash taken from the hosting
 * activity's intent, and every action looks its handle up again through the TorrentGod singleton.
 * The table is built once when the activity is created and rebuilt from a fresh snapshot on a
 * Timer every DELAY_TIME milliseconds. The timer starts in onStart or when the page becomes
 * visible, and stops when the page is hidden or destroyed. A row's position in the table serves as
 * the file index that the rename and priority actions receive.
 */
package com.garsalor.torrent2;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

import org.libtorrent4j.FileStorage;
import org.libtorrent4j.Priority;
import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.TorrentHandle;

public class FFilesInfo extends Fragment {
    /**
     * Holds one row per file, added in file index order, so a child's index equals its file's
     * index.
     */
    TableLayout tableFiles;
    /**
     * Latest snapshot from getTorrentFiles; null when the torrent or its metadata cannot be found.
     */
    File_snapshot[] files;
    /**
     * Hex form of the torrent's info hash, read from the intent extra "torrentHash"; findTorrent
     * parses it on every lookup.
     */
    String torrentHash;
    /**
     * Kept in a field so the Cancel button's listener, created before the dialog exists, can
     * dismiss it.
     */
    AlertDialog fileRename;
    /**
     * Refresh timer; replaced by a new Timer each time refreshing starts, since a cancelled Timer
     * cannot be rescheduled.
     */
    Timer globalClock;

    /**
     * Refresh period of 5000 ms, i.e. one table rebuild every 5 seconds; the first run has no
     * delay.
     */
    private static final int DELAY_TIME = 5000; // millisegundos

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this one
     * must stay.
     */
    public FFilesInfo() {

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_filesinfo, container, false);
        // The hash is read here so that it is set before onActivityCreated and the timer call
        // findTorrent.
        torrentHash = getActivity().getIntent().getExtras().getString("torrentHash");

        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The table is looked up through the activity, which works here because the fragment's
        // view is already attached.
        this.tableFiles = getActivity().findViewById(R.id.tabFiles);

        // A null result leaves the loop below with no rows, so the table stays empty until a
        // refresh finds the torrent.
        this.files = getTorrentFiles();

        for (int i=0; files != null && i<files.length; i++) {

            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated without a parent; the row gets its layout parameters when addView puts it
            // into the table.
            final TableRow tr = (TableRow) inflater.inflate(R.layout.row_file, null);
            ((TextView)tr.findViewById(R.id.tFileName)).setText(files[i].getFilename());
            ((TextView)tr.findViewById(R.id.tDimension)).setText(Utils.getDimensionedUnitLong(files[i].getProgress()) +
                    " / " + Utils.getDimensionedUnitLong(files[i].getDimension()));

            CircularProgressBar circular_progress = (CircularProgressBar) tr.findViewById(R.id.circProgressFile);
            circular_progress.setShowText(true);
            circular_progress.setProgress(50);
            // With a maximum of 100 the ring's value reads as a percentage.
            circular_progress.setMax(100);
            circular_progress.setProgressColor(Color.rgb(74,178,216));
            circular_progress.setProgressStrokeWidth(3);
            // The progress value is rounded to two decimals and the int cast then drops the
            // fraction, so 33.456 becomes 33.46 and is shown as 33.
            circular_progress.setProgress((int) Utils.roundDouble(Utils.calculateProgress(files[i].getDimension(), files[i].getProgress()), 2));


            TextView tPriority = (TextView)tr.findViewById(R.id.tPriority);
            String priority = null;
            // Maps the priority ordinal to a label: 0 is don't download, 1 low, 2 to 6 normal and
            // 7 high; any other value leaves the label null.
            switch (files[i].getPriority()) {
                case 0: priority = getString(R.string.file_priority_dont_download); break;
                case 1: priority = getString(R.string.file_priority_low); break;
                case 2: priority = getString(R.string.file_priority_normal); break;
                case 3: priority = getString(R.string.file_priority_normal); break;
                case 4: priority = getString(R.string.file_priority_normal); break;
                case 5: priority = getString(R.string.file_priority_normal); break;
                case 6: priority = getString(R.string.file_priority_normal); break;
                case 7: priority = getString(R.string.file_priority_high); break;
            }

            // The model string receives the level label first and the word for priority second.
            tPriority.setText(String.format(getString(R.string.file_priority_model), priority, getString(R.string.file_priority)));

            tr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rows are added in file index order, so a row's place in the table is its
                    // file's index, also where two files in other folders share a name.
                    int filePosition = tableFiles.indexOfChild(tr);
                    showMenuInfo(filePosition);
                }
            });

            // setBackground exists only from Jelly Bean on, so older versions keep the row's
            // default background.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                tr.setBackground(getResources().getDrawable(android.R.drawable.list_selector_background));
            }

            tableFiles.addView(tr);
        }
    }

    /**
     * Shows a two-item dialog for file index fileNumb; choosing an item closes it and opens either
     * a rename dialog or a priority list that acts on the same index.
     */
    private void showMenuInfo(final int fileNumb) {
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        String[] mItems = new String[] {
                getString(R.string.file_rename),
                getString(R.string.file_set_priority)
        };

        final View v = inflater.inflate(R.layout.customdialog, null);
        ListView listView = v.findViewById(R.id.listView1);
        TextView title = (TextView) v.findViewById(R.id.tDialogTitle);
        title.setText(getString(R.string.file_options));
        listView.setAdapter(new CustomDialogAdapter(getActivity(), R.id.tlabel, mItems));
        builder.setView(v);

        // show() both builds and displays the dialog, and the returned instance is what the item
        // listener dismisses.
        final AlertDialog fileOptsDialog  = builder.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos,
                                    long arg3) {

                // Position 0 is the rename item and position 1 the priority item, following the
                // order of mItems.
                switch (pos) {
                    case 0:
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.file_rename2));

                        final EditText eNewFileName = new EditText(getActivity());
                        eNewFileName.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                        // Prefilled with the file's current name, or empty when the torrent is no
                        // longer found.
                        eNewFileName.setText(getFileName(fileNumb));

                        builder.setView(eNewFileName);

                        // Set up the buttons
                        builder.setPositiveButton(getString(R.string.file_rename), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The typed text goes to the handle as the new name for this file
                                // index.
                                renameFile(fileNumb, eNewFileName.getText().toString());
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fileRename.dismiss();

                            }
                        });

                        // Stored before any button can be pressed, so the Cancel listener always
                        // finds it set.
                        fileRename = builder.show();

                        // Recolours the title and its divider through the platform's internal view
                        // ids found by name; when a lookup finds no view, the setter call throws
                        // and the catch leaves the dialog with its default colours.
                        try {
                            Resources rFileRename = fileRename.getContext().getResources();
                            int color = ContextCompat.getColor(getContext(), R.color.colorPrimary);

                            int titleId = rFileRename.getIdentifier("alertTitle", "id", "android");
                            TextView tvTitle = (TextView) fileRename.getWindow().getDecorView().findViewById(titleId);
                            tvTitle.setTextColor(color);

                            // Get the alert dialog title divider and change it's color
                            int titleDividerId = rFileRename.getIdentifier("titleDivider", "id", "android");
                            View titleDivider = fileRename.getWindow().getDecorView().findViewById(titleDividerId);
                            titleDivider.setBackgroundColor(color);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;

                    case 1:
                        // The priority list runs from high to low; the inner switch turns each
                        // position into a priority value.
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        String[] mItems = new String[] {
                                getString(R.string.file_priority_high),
                                getString(R.string.file_priority_normal),
                                getString(R.string.file_priority_low),
                                getString(R.string.file_priority_dont_download)
                        };

                        final View v = inflater.inflate(R.layout.customdialog, null);
                        ListView listView = v.findViewById(R.id.listView1);
                        TextView title = (TextView) v.findViewById(R.id.tDialogTitle);
                        title.setText(getString(R.string.file_set_priority2));
                        listView.setAdapter(new CustomDialogAdapter(getActivity(), R.id.tlabel, mItems));
                        builder2.setView(v);

                        // This local dialog shadows the outer fileOptsDialog, so the inner
                        // listener closes the priority list and not the options menu.
                        final AlertDialog fileOptsDialog  = builder2.show();

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View arg1, int pos,
                                                    long arg3) {

                                switch (pos) {
                                    // High maps to 7, normal to 4, low to 1 and don't download to
                                    // 0; the table's mapping shows 4 as normal.
                                    case 0:
                                        setFilePriority(fileNumb, 7);
                                        break;

                                    case 1:
                                        setFilePriority(fileNumb, 4);
                                        break;

                                    case 2:
                                        setFilePriority(fileNumb, 1);
                                        break;

                                    case 3:
                                        setFilePriority(fileNumb, 0);
                                        break;
                                }
                                fileOptsDialog.dismiss();
                            }
                        });
                        break;

                }
                // Closes the options menu after either choice; the follow-up dialog already shown
                // stays open.
                fileOptsDialog.dismiss();
            }

        });

    }


    /**
     * The page that is shown when the screen starts gets its timer here, as its visible hint came
     * before it was shown. A running timer is stopped first.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getUserVisibleHint()) {
            if (globalClock != null)
                globalClock.cancel();
            globalClock = new Timer();
            // Period DELAY_TIME with no initial delay, so the table refreshes at once and then
            // every 5 seconds.
            globalClock.scheduleAtFixedRate(new MainTimerTask(), 0, DELAY_TIME);
        }
    }

    /**
     * Stops the refresh timer; when no timer was ever started the field is null and the resulting
     * exception is caught.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            this.globalClock.cancel();
            this.globalClock.purge();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts or stops refreshing as the page is switched to or away from while the fragment is on
     * screen.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // isVisible() is true only while the fragment is added, its view is attached and shown;
        // before that, onStart starts the timer.
        if (isVisible()) {
            if (!isVisibleToUser) {
                try {
                    this.globalClock.cancel();
                    this.globalClock.purge();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                globalClock = new Timer();
                MainTimerTask mainTask = new MainTimerTask();
                globalClock.scheduleAtFixedRate(mainTask, 0, DELAY_TIME);
            }
        }
        else {
            // A hint given while the fragment is not on screen only cancels an existing timer.
            if (globalClock != null)
                this.globalClock.cancel();
        }
    }

    /**
     * Returns the handle only when the hash is non-empty and the session finds a valid handle for
     * it, otherwise null; no handle is cached, so every caller gets a fresh lookup.
     */
    private TorrentHandle findTorrent() {

        if (!this.torrentHash.equals(""))
        {
            Sha1Hash hash = Sha1Hash.parseHex(torrentHash);
            final TorrentHandle handle = TorrentGod.getInstance().find(hash);
            if (handle != null && handle.isValid())
                return handle;
        }

        return null;
    }

    /**
     * Copies name, size, downloaded bytes and priority ordinal of each file into an array indexed
     * by file index; returns null when there is no handle or the handle has no torrent metadata.
     */
    private File_snapshot[] getTorrentFiles() {

        TorrentHandle torrent = findTorrent();

        if (torrent != null && torrent.torrentFile() != null)
        {
            File_snapshot[] files = new File_snapshot[torrent.torrentFile().numFiles()];

            // The progress array uses the same file indices as the file storage, so progress[i]
            // belongs to file i.
            long[] progress = torrent.fileProgress();
            int numFiles = torrent.torrentFile().numFiles();
            FileStorage tFiles = torrent.torrentFile().files();
            for (int i=0; i<numFiles; i++) {
                final String filename = tFiles.fileName(i);
                final long dimension = tFiles.fileSize(i);
                final long prog = progress[i];
                final Priority priority = torrent.filePriority(i);

                files[i] = new File_snapshot(filename, dimension, prog, priority.ordinal());
            }

            return files;
        }

        return null;
    }

    /**
     * Returns -1 when the torrent cannot be found and 0 once the rename request has been handed to
     * the handle.
     */
    private int renameFile(int numfile, String filename) {
        // Find torrent
        TorrentHandle torrent = findTorrent();
        if (torrent == null)
            return -1;

        torrent.renameFile(numfile, filename);

        return 0;
    }

    /**
     * The int is turned into a Priority through fromSwig; return codes match renameFile, -1 when
     * not found and 0 otherwise.
     */
    private int setFilePriority(int numfile, int priority) {
        // Find torrent
        TorrentHandle torrent = findTorrent();
        if (torrent == null)
            return -1;

        torrent.filePriority(numfile, Priority.fromSwig(priority));

        return 0;
    }

    /**
     * Returns the current name of file numfile, or an empty string when the torrent is not found.
     */
    private String getFileName(int numfile) {
        // Find torrent
        TorrentHandle torrent = findTorrent();
        if (torrent == null)
            return "";

        return torrent.torrentFile().files().fileName(numfile);
    }

    /**
     * Runs on the Timer's background thread, so all view work is posted to the UI thread.
     */
    private class MainTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                // Once the fragment is detached getActivity() returns null, and the resulting
                // exception is caught below, so that tick does nothing.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A tick posted before the fragment left is skipped.
                        if (!isAdded())
                            return;
                        // Rebuilding every row from a new snapshot keeps row positions equal to
                        // file indices, which the click handlers depend on.
                        tableFiles.removeAllViews();
                        files = getTorrentFiles();

                        for (int i=0; files != null && i<files.length; i++) {

                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            final TableRow tr = (TableRow) inflater.inflate(R.layout.row_file, null);
                            ((TextView)tr.findViewById(R.id.tFileName)).setText(files[i].getFilename());
                            ((TextView)tr.findViewById(R.id.tDimension)).setText(Utils.getDimensionedUnitLong(files[i].getProgress()) +
                                    " / " + Utils.getDimensionedUnitLong(files[i].getDimension()));

                            CircularProgressBar circular_progress = (CircularProgressBar) tr.findViewById(R.id.circProgressFile);
                            circular_progress.setShowText(true);
                            circular_progress.setProgress(50);
                            circular_progress.setMax(100);
                            circular_progress.setProgressColor(Color.rgb(74,178,216));
                            circular_progress.setProgressStrokeWidth(3);
                            circular_progress.setProgress((int) Utils.roundDouble(Utils.calculateProgress(files[i].getDimension(), files[i].getProgress()), 2));


                            TextView tPriority = (TextView)tr.findViewById(R.id.tPriority);
                            String priority = null;
                            switch (files[i].getPriority()) {
                                case 0: priority = getString(R.string.file_priority_dont_download); break;
                                case 1: priority = getString(R.string.file_priority_low); break;
                                case 2: priority = getString(R.string.file_priority_normal); break;
                                case 3: priority = getString(R.string.file_priority_normal); break;
                                case 4: priority = getString(R.string.file_priority_normal); break;
                                case 5: priority = getString(R.string.file_priority_normal); break;
                                case 6: priority = getString(R.string.file_priority_normal); break;
                                case 7: priority = getString(R.string.file_priority_high); break;
                            }
                            // Joins the level label and the word for priority with a space instead
                            // of using the model string.
                            tPriority.setText(priority + " " + getString(R.string.file_priority));

                            tr.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A tap during a later refresh still maps to the right file,
                                    // because rows are rebuilt in the same index order.
                                    int filePosition = tableFiles.indexOfChild(tr);
                                    showMenuInfo(filePosition);
                                }
                            });

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                tr.setBackground(getResources().getDrawable(android.R.drawable.list_selector_background));
                            }

                            tableFiles.addView(tr);
                        }

                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
