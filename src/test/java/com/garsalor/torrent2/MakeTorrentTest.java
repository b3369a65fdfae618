/*
 * Drives the MakeTorrent screen. Tests pick a file through the chooser result or pick folders in
 * its list dialogs, type trackers and web seeds into text dialogs, set the other fields and press
 * make. The result is read back with TorrentInfo, and where the screen finishes, its result intent
 * is checked as well. open() stores the save path before building the screen, so it must be called
 * before any other step. The two tests that build real torrents first call Engine.assumeNative.
 * The last test calls the private autoSelectPieceSize through reflection.
 */
package com.garsalor.torrent2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libtorrent4j.TorrentInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MakeTorrentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The path gets a trailing slash and is committed before the screen is built, so the screen
     * reads it at creation.
     */
    private MakeTorrent open(File saveDir) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("TORRENTS_SAVE_PATH", saveDir + "/").commit();
        return Robolectric.buildActivity(MakeTorrent.class).setup().get();
    }

    private static void typeInDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text dialogs put their EditText as the first child of the custom frame; positive is
        // pressed and the looper idled so the entry is added before the next step.
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static void chooseFolder(String name) {
        // The folder chooser is a framework AlertDialog, not the androidx one, so it is found
        // through ShadowAlertDialog; its list adapter holds entry names as strings.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        int row = ((ArrayAdapter<String>) list.getAdapter()).getPosition(name);
        // The row for the name is found with getPosition and clicked, then positive confirms the
        // choice.
        list.performItemClick(null, row, row);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileWithTrackerWebSeedAndChosenPieceSizeIsMadeAndReturnedForSeeding() throws Exception {
        Engine.assumeNative();
        File saveDir = tmp.newFolder("torrents");
        // An empty newTorrent.torrent already exists in the save folder, so the made file is
        // expected under the next free name, newTorrent1.torrent.
        new File(saveDir, "newTorrent.torrent").createNewFile();
        File data = Engine.dataFile(tmp.newFolder("data"), "movie.bin", 300_000);
        MakeTorrent activity = open(saveDir);

        activity.findViewById(R.id.bAddFile).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(data)));
        activity.findViewById(R.id.bAddTracker).performClick();
        typeInDialog("http://127.0.0.1:6969/announce");
        activity.findViewById(R.id.bAddURL).performClick();
        typeInDialog("http://127.0.0.1:8080/movie.bin");
        ((EditText) activity.findViewById(R.id.tTorrentCreator)).setText("tester");
        ((EditText) activity.findViewById(R.id.tTorrentComment)).setText("made here");
        ((Spinner) activity.findViewById(R.id.sPiecesDimension)).setSelection(3);
        // Each click flips a check box: private, initial seed and ignore limits all end up on
        // before make is pressed.
        activity.findViewById(R.id.cPrivateTorrent).performClick();
        activity.findViewById(R.id.cInitialSeed).performClick();
        activity.findViewById(R.id.cIgnoreLimits).performClick();
        activity.findViewById(R.id.cMakeTorrent).performClick();

        // With initial seed on, the screen is expected to finish with RESULT_OK and hand the new
        // torrent back. The folder test leaves it off and expects the screen to stay open.
        assertTrue(Engine.waitFor(30, activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        File made = new File(saveDir, "newTorrent1.torrent");
        assertTrue(result.getBooleanExtra("initialSeed", false));
        assertTrue(result.getBooleanExtra("ignoreLimits", false));
        // The parent path of the data file ends with a slash, matching how the main screen builds
        // the seeding folder from it.
        assertEquals(data.getParent() + "/", result.getStringExtra("newTorrentParentPath"));
        assertEquals(made.getPath(), result.getStringExtra("newTorrentPath"));
        TorrentInfo info = new TorrentInfo(made);
        assertEquals("movie.bin", info.name());
        assertEquals("tester", info.creator());
        assertEquals("made here", info.comment());
        assertTrue(info.isPrivate());
        assertEquals(128 * 1024, info.pieceLength());
        assertEquals("http://127.0.0.1:6969/announce", info.trackers().get(0).url());
        assertEquals("http://127.0.0.1:8080/movie.bin", info.webSeeds().get(0).url());
    }

    @Test
    public void folderIntoChosenOutputFolderGetsAutoPieceSizeAndScreenStaysOpen() throws Exception {
        Engine.assumeNative();
        // The folders are made under external storage, where the chooser dialogs are expected to
        // list "share" and "out" by name.
        File storage = Environment.getExternalStorageDirectory();
        Engine.dataFile(new File(storage, "share"), "a.bin", 40_000);
        Engine.dataFile(new File(storage, "share"), "b.bin", 50_000);
        new File(storage, "out").mkdirs();
        MakeTorrent activity = open(tmp.newFolder("torrents"));

        activity.findViewById(R.id.bAddFolder).performClick();
        chooseFolder("share");
        // Once a folder is chosen, adding single files is switched off.
        assertFalse(activity.findViewById(R.id.bAddFile).isEnabled());
        EditText output = activity.findViewById(R.id.tTorrentOutput);
        ((ViewGroup) output.getParent()).getChildAt(1).performClick();
        chooseFolder("out");
        output.append("shared.torrent");
        activity.findViewById(R.id.cMakeTorrent).performClick();

        File made = new File(storage, "out/shared.torrent");
        assertTrue(Engine.waitFor(30, made::exists));
        TorrentInfo info = new TorrentInfo(made);
        assertEquals("share", info.name());
        // The two files hold 90000 bytes, and with the piece size left on automatic that gives 32
        // KiB pieces.
        assertEquals(32 * 1024, info.pieceLength());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pickedUriThatIsNoFileAddsNothingAndMakeThenMakesNothing() throws Exception {
        MakeTorrent activity = open(tmp.newFolder("torrents"));
        activity.findViewById(R.id.bAddFile).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A content uri that maps to no file must not become a list entry, and the add-file button
        // must stay enabled.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/file/7")));
        assertEquals(0, ((ListView) activity.findViewById(R.id.lTorrentFiles)).getCount());
        assertTrue(activity.findViewById(R.id.bAddFile).isEnabled());
        activity.findViewById(R.id.cMakeTorrent).performClick();
        // With no files chosen, make shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void autoPieceSizeStaysInTheTableWhoseRowsMatchTheSpinner() throws Exception {
        MakeTorrent activity = open(tmp.newFolder("torrents"));
        Method auto = MakeTorrent.class.getDeclaredMethod("autoSelectPieceSize");
        auto.setAccessible(true);
        // Pairs of total bytes and the expected spinner row: 0 gives 0, 1e6 gives 1, 104857600
        // gives 2, and 2800 × 32768 gives 1. Both 2000 × 4194304 and 3000 × 4194304 give 8, so
        // sizes past that range stay on row 8.
        double[][] sizeToRow = {{0, 0}, {1e6, 1}, {104857600, 2}, {2800 * 32768.0, 1}, {2000 * 4194304.0, 8},
            {3000 * 4194304.0, 8}};
        for (double[] c : sizeToRow) {
            // The private method reads selFilesSize, so setting the field drives it without
            // choosing files.
            activity.selFilesSize = c[0];
            assertEquals((int) c[1], auto.invoke(activity));
        }
        Spinner spinner = activity.findViewById(R.id.sPiecesDimension);
        // The spinner and pieces_dimensions must have the same length for a row index to pick the
        // right size.
        assertEquals(spinner.getCount(), activity.pieces_dimensions.size());
        for (int row = 1; row < spinner.getCount(); row++) {
            String[] label = ((String) spinner.getItemAtPosition(row)).split(" ");
            // Row 0 is skipped and its label is not parsed. Other labels are a number and a unit,
            // and any unit other than "MB" counts as KiB, so "32 KB" gives 32 × 1024 = 32768.
            double bytes = Double.parseDouble(label[0]) * (label[1].equals("MB") ? 1 << 20 : 1 << 10);
            assertEquals(bytes, activity.pieces_dimensions.get(row), 0);
        }
    }
}
