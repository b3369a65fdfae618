/*
 * Drives the main screen under Robolectric, starting the real TorrentService from the intent the
 * screen itself sends. Torrents are added the way a user adds them: through the file chooser
 * result or through the magnet dialog, which reads the clipboard. Each test then checks three
 * things: the TorrentGod session, the .torrent copies kept in the app's internal torrents folder,
 * and the rows of the torrent list. offline() runs before each test: it calls Engine.offline and
 * points TORRENTS_SAVE_PATH at a fresh temporary folder. stop() runs after each test and tears
 * down bus registrations, the screen, the engine and any seeding peer. open() only builds the
 * screen, while start() also builds the service, so tests that need the engine call start().
 */
package com.garsalor.torrent2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.TorrentFlags;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's jobs as a user drives them, with the engine started as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Gives each test its own save, data and .torrent folders, which are removed after the test,
     * so no file from one test is seen by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder where the app keeps a copy of each added .torrent, named by the hex info hash; tests
     * read it to see what was kept or removed, and one test drops a file in it by hand.
     */
    final File internal = new File(Environment.getDataDirectory(), "data/com.garsalor.torrent2/torrents");
    /**
     * Filled by onEvent only after a test registers itself on the default EventBus; only the
     * pause-all test does so.
     */
    final List<Integer> activityEvents = new ArrayList<>();
    File saveDir;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<TorrentService> service;
    /**
     * A second session that acts as the remote peer in the magnet test; it stays null elsewhere,
     * which is why stop() checks it.
     */
    SessionManager seeder;

    @Subscribe
    public void onEvent(TorrentInterChannel event) {
        // Only events whose source is 1 are recorded; other sources on the same bus are ignored.
        if (event.source == 1) {
            activityEvents.add(event.action);
        }
    }

    @Before
    public void offline() throws Exception {
        Engine.offline(app);
        saveDir = tmp.newFolder("save");
        // The path is stored with a trailing slash, while the handles' savePath() is compared with
        // the absolute path without one. commit() writes at once, so the screen and service read
        // the value when they are created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TORRENTS_SAVE_PATH", saveDir + "/").commit();
    }

    @After
    public void stop() {
        // The default EventBus is shared by the whole process, so both the test and the service
        // are unregistered; otherwise a later test's events would reach subscribers left over from
        // this one.
        EventBus.getDefault().unregister(this);
        if (service != null && EventBus.getDefault().isRegistered(service.get())) {
            EventBus.getDefault().unregister(service.get());
        }
        // The screen is torn down before the TorrentGod singleton is stopped, so the next test
        // begins with no running session.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        TorrentGod.getInstance().stop();
        if (seeder != null) {
            seeder.stop();
        }
    }

    private void open() {
        // setup() takes the screen through create, start and resume, so its menu and list are live
        // when the helper returns.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        activity = controller.get();
    }

    private void start() throws Exception {
        open();
        // Robolectric does not run a started service by itself, so the intent the screen asked to
        // start is used to build TorrentService. Its first command gets startId 1, and later
        // commands in the tests count up from 2.
        service = Robolectric.buildService(TorrentService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.torrentList);
        // A RecyclerView has no children until it is measured and laid out, so every call lays it
        // out again at 1000 by 2000. That way rows reflect the adapter's latest data each time a
        // test polls.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private TextView rowText(int row, int id) {
        // The row index is the position among the laid-out children, which matches the torrent
        // order only while all rows fit in the 2000-pixel height.
        return list().getChildAt(row).findViewById(id);
    }

    private void waitForRows(int n) throws Exception {
        // Each poll re-lays out the list through list(), so the count catches rows the adapter
        // added since the last check.
        assertTrue(Engine.waitFor(15, () -> list().getChildCount() == n));
    }

    private TorrentHandle handle(File torrent) {
        // Looks the torrent up by the v1 info hash read from the .torrent file; a null result
        // means the session does not hold it.
        return TorrentGod.getInstance().find(new TorrentInfo(torrent).infoHashes().getV1());
    }

    private File torrent(String name, File dataDir) throws Exception {
        // The data size depends on the name so that torrents differ: "own.bin" has 7 characters
        // and gives 40007 bytes. The .torrent goes to the temp root under the name plus
        // ".torrent".
        return Engine.torrentOf(Engine.dataFile(dataDir, name, 40000 + name.length()), new File(tmp.getRoot(), name + ".torrent"));
    }

    private void addFile(Uri uri) {
        // The menu item starts a chooser whose wrapped EXTRA_INTENT must be ACTION_GET_CONTENT.
        // Answering it with RESULT_OK and the uri as data stands in for the user's pick.
        shadowOf(activity).clickMenuItem(R.id.action_add_file);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void addMagnet(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
        shadowOf(activity).clickMenuItem(R.id.action_add_magnet);
        press((AlertDialog) ShadowDialog.getLatestDialog());
    }

    private void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Work posted by the button click runs only when the main looper is idled, so assertions
        // after press() see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void longTapOption(int row, int option) {
        // A long click opens a dialog whose listView1 holds the row's options: the tests use
        // option 0 to pause or resume and option 1 to remove.
        list().getChildAt(row).performLongClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        // The item click is given a view freshly built by the adapter for that position, since the
        // dialog's list may not have laid out its own children.
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
    }

    private void assertShownPaused(boolean paused) {
        // The menu is built into a fresh RoboMenu and prepared, so item visibility reflects the
        // engine state at this moment rather than a cached menu.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(!paused, menu.findItem(R.id.action_pause_all).isVisible());
        assertEquals(paused, menu.findItem(R.id.action_resume_all).isVisible());
        ImageView icon = list().getChildAt(0).findViewById(R.id.imgState);
        // The first row's state icon must be ic_pause exactly when paused, so the row and the menu
        // are checked against the same expectation.
        assertEquals(paused, shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause);
    }

    @Test
    public void torrentsComeBackAfterExitWithTheirResumeData() throws Exception {
        // The data for own.bin lies in the save folder, so it can seed at once. The data for
        // unsaved.bin lies elsewhere, and only its .torrent is used.
        File seeded = torrent("own.bin", saveDir);
        File unsaved = torrent("unsaved.bin", tmp.newFolder("elsewhere"));
        start();
        addFile(Uri.fromFile(seeded));
        assertTrue(Engine.waitFor(15, () -> handle(seeded) != null && handle(seeded).status().isSeeding()));

        // Exit asks the service to stop. Delivering that intent as command 2 is what actually
        // shuts the engine down, after which the screen is destroyed.
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        assertTrue(Engine.waitFor(15, () -> !TorrentGod.getInstance().isRunning()));
        controller.pause().stop().destroy();
        File newSaveDir = tmp.newFolder("newsave");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TORRENTS_SAVE_PATH", newSaveDir + "/").commit();
        // The copy is placed in the internal folder while the engine is down, so it is loaded on
        // the next start like a kept torrent with no resume data of its own.
        Files.copy(unsaved.toPath(), new File(internal, "unsaved.torrent").toPath());
        start();

        assertTrue(Engine.waitFor(15, () -> handle(seeded) != null && handle(seeded).status().isSeeding() && handle(unsaved) != null));
        // The seeded torrent keeps the folder from its resume data, while the hand-placed one
        // takes the save path set before the restart.
        assertEquals(saveDir.getAbsolutePath(), handle(seeded).savePath());
        assertEquals(newSaveDir.getAbsolutePath(), handle(unsaved).savePath());
    }

    @Test
    public void listShowsARowPerTorrentAndSamplesTheSessionRates() throws Exception {
        File folder = new File(saveDir, "listed");
        // Three files of 40000, 50000 and 60000 bytes make one multi-file torrent named after the
        // folder, 150000 bytes in all. It seeds at once because the folder is inside the save
        // path.
        for (int size : new int[]{40000, 50000, 60000}) {
            Engine.dataFile(folder, size + ".bin", size);
        }
        File torrent = Engine.torrentOf(folder, new File(tmp.getRoot(), "listed.torrent"));
        start();
        // Recorded before adding, so the check at the end proves the screen kept sampling rates
        // while the torrent was listed.
        int samples = MainActivity.netDWNact.size();
        addFile(Uri.fromFile(torrent));

        waitForRows(1);
        assertTrue(Engine.waitFor(15, () -> rowText(0, R.id.tTorrentStatus).getText().toString().equals(activity.getString(R.string.state_seeding))));
        assertEquals("listed", rowText(0, R.id.tTorrentName).getText().toString());
        assertEquals("100.0%", rowText(0, R.id.tProgress).getText().toString());
        // The sizes leave out the pad files that libtorrent 2.0 puts between the files.
        String size = Utils.getDimensionedUnitDouble(150000);
        assertEquals(size + " / " + size, rowText(0, R.id.tBytes).getText().toString());
        list().getChildAt(0).performClick();
        // The tap only starts InfoActivity; it is built from that intent, and the looper is
        // advanced 100 ms so its first refresh fills the size line.
        ActivityController<InfoActivity> details = Robolectric.buildActivity(InfoActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(size + " (" + size + " downloaded )", ((TextView) details.get().findViewById(R.id.dimensionInfo)).getText().toString());
        details.pause().stop().destroy();
        assertTrue(MainActivity.netDWNact.size() > samples);
        // Download and upload samples are expected to be taken together, so the two lists always
        // have the same length.
        assertEquals(MainActivity.netDWNact.size(), MainActivity.netUPLact.size());
    }

    @Test
    public void torrentFileFromTheChooserDownloadsIntoTheSaveFolderAndIsKept() throws Exception {
        File torrent = torrent("picked.bin", tmp.newFolder("data"));
        start();
        addFile(Uri.fromFile(torrent));

        assertTrue(Engine.waitFor(15, () -> handle(torrent) != null));
        assertEquals(saveDir.getAbsolutePath(), handle(torrent).savePath());
        // The kept copy is named by the hex of infoHash() with ".torrent" appended.
        assertTrue(new File(internal, new TorrentInfo(torrent).infoHash().toHex() + ".torrent").exists());
    }

    @Test
    public void magnetLinkFromTheClipboardFetchesMetadataAndDataFromThePeer() throws Exception {
        File seedDir = tmp.newFolder("seed");
        File torrent = torrent("shared.bin", seedDir);
        // The seeder listens on a free local port, so the magnet can name it directly with x.pe
        // and no tracker or DHT is needed.
        int port = Engine.freePort();
        seeder = Engine.seeder(torrent, seedDir, port);
        TorrentInfo ti = new TorrentInfo(torrent);
        start();
        // The seeder must have checked its data and be seeding before the magnet is added, or the
        // first connection finds nothing to serve.
        assertTrue(Engine.waitFor(15, () -> seeder.find(ti.infoHash()).status().isSeeding()));
        // The seeder's queue may hold its torrent paused a while after checking, and a peer it
        // refuses then is tried again only much later.
        seeder.find(ti.infoHash()).unsetFlags(TorrentFlags.AUTO_MANAGED);
        seeder.find(ti.infoHash()).resume();

        // The magnet carries only the v1 hash and the peer address, so the metadata itself must
        // come from the seeder.
        addMagnet("magnet:?xt=urn:btih:" + ti.infoHashes().getV1().toHex() + "&x.pe=127.0.0.1:" + port);

        File got = new File(saveDir, "shared.bin");
        // The limit is 30 here rather than 15 because metadata and data both travel over the peer
        // connection.
        assertTrue(Engine.waitFor(30, () -> handle(torrent) != null && handle(torrent).status().isFinished()));
        assertArrayEquals(Files.readAllBytes(new File(seedDir, "shared.bin").toPath()), Files.readAllBytes(got.toPath()));
        // The kept .torrent is built from the fetched metadata and must carry the same info hash
        // as the seeder's file.
        assertEquals(ti.infoHash(), new TorrentInfo(new File(internal, ti.infoHash().toHex() + ".torrent")).infoHash());
        waitForRows(1);
        assertEquals("shared.bin", rowText(0, R.id.tTorrentName).getText().toString());
    }

    @Test
    public void badFileOrLinkGivesAMessageAndAddsNothing() throws Exception {
        // A 100-byte text file is not a torrent; the second pick is a content uri that names
        // nothing this test created.
        File notTorrent = Engine.dataFile(tmp.getRoot(), "notes.txt", 100);
        start();

        addFile(Uri.fromFile(notTorrent));
        assertEquals(activity.getString(R.string.error_not_torrent), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        addFile(Uri.parse("content://somewhere/else"));
        assertEquals(activity.getString(R.string.error_not_torrent), ShadowToast.getTextOfLatestToast());

        // Both plain text and a magnet whose hash is not hex must be turned down; the text is
        // passed as the assertion message to show which case failed.
        for (String text : new String[]{"just some text", "magnet:?xt=urn:btih:nothex"}) {
            ShadowToast.reset();
            addMagnet(text);
            assertEquals(text, activity.getString(R.string.error_not_magnet), ShadowToast.getTextOfLatestToast());
        }
        // The condition never holds, so the wait runs out its time and gives any late add a chance
        // to appear before the session, the list and the folder are checked.
        Engine.waitFor(2, () -> false);
        assertEquals(0, TorrentGod.getInstance().swig().get_torrents().size());
        assertEquals(0, list().getChildCount());
        String[] kept = internal.list();
        // list() returns null when the folder was never made, which counts the same as an empty
        // folder.
        assertTrue(kept == null || kept.length == 0);
    }

    @Test
    public void tapOpensDetailsAndLongTapPausesAndResumes() throws Exception {
        File torrent = torrent("tapped.bin", tmp.newFolder("data"));
        start();
        addFile(Uri.fromFile(torrent));
        waitForRows(1);

        list().getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), details.getComponent().getClassName());
        // The details screen gets the torrent as the v1 hex hash in the "torrentHash" extra.
        assertEquals(new TorrentInfo(torrent).infoHashes().getV1().toHex(), details.getStringExtra("torrentHash"));

        longTapOption(0, 0);
        // After the first toggle the wait runs out with a condition that never holds, giving the
        // pause time to reach the handle and the row.
        Engine.waitFor(3, () -> false);
        assertTrue(handle(torrent).status().flags().and_(TorrentFlags.PAUSED).non_zero());
        assertEquals(activity.getString(R.string.state_paused), rowText(0, R.id.tTorrentStatus).getText().toString());

        longTapOption(0, 0);
        // The data lies outside the save folder and there is no peer, so after resuming the
        // torrent shows as downloading, not seeding.
        assertTrue(Engine.waitFor(5, () -> !handle(torrent).status().flags().and_(TorrentFlags.PAUSED).non_zero()
                && rowText(0, R.id.tTorrentStatus).getText().toString().equals(activity.getString(R.string.state_downloading))));
    }

    @Test
    public void longTapRemoveDeletesTheDataOnlyWhenTheSettingSaysSo() throws Exception {
        File torrent = torrent("removed.bin", saveDir);
        File data = new File(saveDir, "removed.bin");
        File kept = new File(internal, new TorrentInfo(torrent).infoHash().toHex() + ".torrent");
        start();

        // The same torrent is added, seeded and removed once with file deletion off and once with
        // it on; the first round must leave nothing that blocks re-adding it.
        for (boolean deleteFiles : new boolean[]{false, true}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("REMOVE_TORRENT_FILES", deleteFiles).commit();
            addFile(Uri.fromFile(torrent));
            assertTrue(Engine.waitFor(15, () -> list().getChildCount() == 1 && handle(torrent).status().isSeeding()));
            longTapOption(0, 1);
            waitForRows(0);
            assertNull(handle(torrent));
            // The kept .torrent copy goes in both rounds; only the data file depends on the
            // setting.
            assertFalse(kept.exists());
            // With deletion off the wait times out and returns false, since the data stays; with
            // it on it returns true. Either way it must match deleteFiles.
            assertEquals(deleteFiles, Engine.waitFor(3, () -> !data.exists()));
        }
    }

    @Test
    public void pauseAllAndResumeAllFollowTheEngineAndTheService() throws Exception {
        File torrent = torrent("queued.bin", tmp.newFolder("data"));
        start();
        // Registered after start(), so only events from the clicks below are collected.
        EventBus.getDefault().register(this);
        addFile(Uri.fromFile(torrent));
        waitForRows(1);
        assertShownPaused(false);

        shadowOf(activity).clickMenuItem(R.id.action_pause_all);
        assertTrue(TorrentGod.getInstance().isPaused());
        assertShownPaused(true);
        shadowOf(activity).clickMenuItem(R.id.action_resume_all);
        assertFalse(TorrentGod.getInstance().isPaused());
        assertShownPaused(false);
        // Exactly two source-1 events are expected from the pause-all and resume-all clicks, with
        // actions 10 and then 11.
        assertEquals(List.of(10, 11), activityEvents);

        // The service's own pause and resume intents, as a notification would send them, must be
        // reflected on the open screen without reopening it.
        service.withIntent(new Intent(app, TorrentService.class).setAction(TorrentService.ACTION_PAUSE)).startCommand(0, 2);
        assertShownPaused(true);
        // Back leaves the engine paused; the screen opened again shows it paused.
        controller.pause().stop().destroy();
        open();
        waitForRows(1);
        assertShownPaused(true);
        service.withIntent(new Intent(app, TorrentService.class).setAction(TorrentService.ACTION_RESUME)).startCommand(0, 3);
        assertShownPaused(false);

        service.withIntent(new Intent(app, TorrentService.class).setAction(TorrentService.ACTION_STOP)).startCommand(0, 4);
        // The stop command must both finish the screen and bring the engine down.
        assertTrue(activity.isFinishing());
        assertTrue(Engine.waitFor(15, () -> !TorrentGod.getInstance().isRunning()));
    }

    @Test
    public void searchHighlightsTheMatchingRow() throws Exception {
        File alpha = torrent("alpha.bin", saveDir);
        File beta = torrent("beta.bin", saveDir);
        start();
        addFile(Uri.fromFile(alpha));
        addFile(Uri.fromFile(beta));
        waitForRows(2);

        shadowOf(activity).clickMenuItem(R.id.action_search);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("BET");
        // The query is upper case while the names are lower case, so the single highlight expected
        // on beta.bin requires matching that ignores case.
        press(dialog);

        for (int i = 0; i < 2; i++) {
            CharSequence name = rowText(i, R.id.tTorrentName).getText();
            // A name with no highlight may be a plain String, not a Spanned, and then counts as
            // zero spans.
            int spans = name instanceof Spanned ? ((Spanned) name).getSpans(0, name.length(), BackgroundColorSpan.class).length : 0;
            assertEquals(name.toString(), name.toString().equals("beta.bin") ? 1 : 0, spans);
        }
    }

    @Test
    public void settingsResultIsAppliedToTheSession() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.class.getName(), settings.intent.getComponent().getClassName());

        // The preference is written before the result comes back, since the screen applies
        // settings only when the result carries settingsModified.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("MAX_DOWNLOAD_BAD", "2").commit();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, new Intent().putExtra("settingsModified", true));
        // The test expects the value "2" to reach the session as a download limit of 200 * 1024 =
        // 204800.
        assertTrue(Engine.waitFor(5, () -> TorrentGod.getInstance().getDownloadRateLimit() == 200 * 1024));
    }

    @Test
    public void madeTorrentIsSeededFromItsFolder() throws Exception {
        File folder = tmp.newFolder("made");
        File torrent = torrent("made.bin", folder);
        start();
        shadowOf(activity).clickMenuItem(R.id.action_make_torrent);
        ShadowActivity.IntentForResult make = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MakeTorrent.class.getName(), make.intent.getComponent().getClassName());

        // The extras match what MakeTorrent returns: seed at once, keep limits, the parent folder
        // with a trailing slash, and the new .torrent's path.
        shadowOf(activity).receiveResult(make.intent, Activity.RESULT_OK, new Intent().putExtra("initialSeed", true)
                .putExtra("ignoreLimits", false).putExtra("newTorrentParentPath", folder + "/").putExtra("newTorrentPath", torrent.toString()));
        assertTrue(Engine.waitFor(15, () -> handle(torrent) != null && handle(torrent).status().isSeeding()));
        // The torrent seeds from the folder named in newTorrentParentPath, not from the save
        // folder.
        assertEquals(folder.getAbsolutePath(), handle(torrent).savePath());
    }

    @Test
    public void networkGraphOpensAndExitStopsTheServiceAndCloses() throws Exception {
        // Opened while the engine is not up, the graph has the sample the screen took at its start.
        MainActivity.netDWNact.clear();
        MainActivity.netUPLact.clear();
        open();
        // Opening the screen asks for the foreground service, but no service is built here, so the
        // engine stays down for the rest of the test.
        assertEquals(TorrentService.ACTION_START_FOREGROUND_SERVICE, shadowOf(activity).getNextStartedService().getAction());
        shadowOf(activity).clickMenuItem(R.id.action_network_graph);
        Intent graph = shadowOf(activity).getNextStartedActivity();
        assertEquals(Network_graph.class.getName(), graph.getComponent().getClassName());
        ActivityController<Network_graph> shown = Robolectric.buildActivity(Network_graph.class, graph).setup();
        // The condition never holds, so the wait only lets the graph run for a while before it is
        // destroyed.
        Engine.waitFor(3, () -> false);
        shown.destroy();

        shadowOf(activity).clickMenuItem(R.id.action_exit);
        // Exit sends the stop-foreground action and finishes the screen, whether or not the engine
        // ran.
        assertEquals(TorrentService.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(activity).getNextStartedService().getAction());
        assertTrue(activity.isFinishing());
    }
}
