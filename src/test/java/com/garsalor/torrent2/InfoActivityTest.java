/*
 * Robolectric tests that drive InfoActivity against a running libtorrent4j engine, started the way
 * MainActivity and TorrentService start it, with local seeder sessions, an in-process HTTP tracker
 * and a stub Picasso as its only outside parties. Setup builds MainActivity, runs the service it
 * requests, reserves a tracker port and writes a torrent announcing to it. A test then calls add()
 * to put the torrent into TorrentGod and open() to launch the screen for its hash. Where it needs
 * peers, it calls seeder() and connect() to feed it the first 8 of 16 pieces. Tests switch
 * ViewPager pages, tap rows, pick dialog options through choose(), and poll the engine and the
 * views with Engine.waitFor. Teardown closes InfoActivity first, then the seeders, the tracker and
 * MainActivity with the engine.
 */
package com.garsalor.torrent2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libtorrent4j.AnnounceEntry;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.TorrentFlags;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.swig.address;
import org.libtorrent4j.swig.error_code;
import org.libtorrent4j.swig.settings_pack;
import org.libtorrent4j.swig.tcp_endpoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The torrent details screen opened as MainActivity opens it, on a torrent of the running engine
 * that gets the first half of its 16 pieces from sessions on 127.0.0.1 (no one has the rest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoActivityTest {

    /**
     * 16 x 16384 = 262144 bytes, which the details tab is expected to show as 16 pieces of 16384
     * bytes and as 256.0 kB.
     */
    private static final int SIZE = 16 * 16384;
    /**
     * Static because the Picasso handler that fills it is installed only once per JVM and outlives
     * each test. A copy-on-write list because Picasso's threads add URLs while the test thread
     * reads them.
     */
    private static final List<String> flagRequests = new CopyOnWriteArrayList<>();
    /**
     * Picasso accepts a singleton instance only once per process, so the one built in peersTab()
     * is kept and reused by later tests.
     */
    private static Picasso picasso;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds every session made by seeder() so teardown stops each one. The peers test removes the
     * first one to make that peer leave.
     */
    private final List<SessionManager> seeders = new ArrayList<>();
    private Application app;
    private ActivityController<MainActivity> main;
    private ActivityController<InfoActivity> info;
    private HttpServer tracker;
    private int trackerPort;
    private String trackerUrl;
    private File torrent;
    private TorrentInfo ti;
    private File saveDir;
    private TorrentHandle handle;

    @Before
    public void startEngineAndMakeTorrent() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Engine.offline(app);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric only records the service MainActivity starts, so the service is built from
        // that intent and its start command is run by hand.
        Robolectric.buildService(TorrentService.class, shadowOf(main.get()).getNextStartedService()).create().startCommand(0, 1);
        trackerPort = Engine.freePort();
        // The URL goes into the torrent now. Only trackerWithOnePeer() binds a server to this
        // port; in the other tests nothing answers it.
        trackerUrl = "http://127.0.0.1:" + trackerPort + "/announce";
        torrent = Engine.torrentOf(Engine.dataFile(tmp.newFolder(), "payload.bin", SIZE), tmp.newFile("payload.torrent"), trackerUrl);
        ti = new TorrentInfo(torrent);
    }

    @After
    public void stopAll() {
        // info is null when a test never opened the screen or has already destroyed it itself.
        if (info != null) {
            info.pause().stop().destroy();
        }
        for (SessionManager seeder : seeders) {
            seeder.stop();
        }
        if (tracker != null) {
            tracker.stop(0);
        }
        if (main != null) {
            main.pause().stop().destroy();
            // Runs after the activities and seeders are down, so no view or peer is still using
            // the engine when it stops.
            TorrentGod.getInstance().stop();
        }
    }

    @Test
    public void detailsTabShowsTheLiveTorrentAndDrawsItsPieces() throws Exception {
        int port = seeder();
        add();
        connect(port);
        // The seeders hold only pieces 0-7, so 8 pieces is all this session can ever reach.
        assertTrue(Engine.waitFor(20, () -> handle.status().numPieces() == 8));
        InfoActivity activity = open();
        View root = activity.getWindow().getDecorView();
        ImageView downloaded = activity.findViewById(R.id.imageDWN);
        ImageView available = activity.findViewById(R.id.imageAVL);
        // The bars are drawn some time after the screen opens, so the test waits for the
        // availability image before reading either one.
        assertTrue(Engine.waitFor(15, () -> available.getDrawable() != null));

        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        assertEquals("payload.bin", activity.getSupportActionBar().getTitle());
        // 8 of 16 pieces gives 50.00%.
        assertEquals("50.00%", text(root, R.id.tProgress));
        assertEquals("Downloading", text(root, R.id.tStatus));
        assertEquals("payload.bin", text(root, R.id.labelInfo));
        assertEquals(handle.infoHash().toHex(), text(root, R.id.hashInfo));
        assertEquals(saveDir.getPath(), text(root, R.id.savePathInfo));
        // 8 pieces x 16384 bytes = 131072 bytes, shown as 128.0 kB of the 256.0 kB total.
        assertEquals("256.0 kB (128.0 kB downloaded )", text(root, R.id.dimensionInfo));
        assertEquals("Not finished", text(root, R.id.finishedTimeInfo));
        assertTrue(text(root, R.id.creationDateInfo).startsWith(today));
        assertTrue(text(root, R.id.addedDateInfo).startsWith(today));
        assertEquals("16 x 16384 bytes (has 8)", text(root, R.id.piecesInfo));
        assertEquals("0.0b", text(root, R.id.wastedInfo));
        assertEquals(0.0, Double.parseDouble(text(root, R.id.shareRatioInfo)), 0.05);
        // The single seeder connected through connect() is the only connection.
        assertEquals("1", text(root, R.id.connectionsInfo));
        assertEquals(new TorrentInfo(torrent).creator(), text(root, R.id.creatorInfo));

        Bitmap dwn = ((BitmapDrawable) downloaded.getDrawable()).getBitmap();
        Bitmap avl = ((BitmapDrawable) available.getDrawable()).getBitmap();
        // The bars are split into 16 equal slices. x = width/16 is the left edge of piece 1's
        // slice (first half, held), and x = 12*width/16 is piece 12's (second half, missing). With
        // a width of 320, these are x = 20 and x = 240.
        int piece1 = dwn.getWidth() / 16;
        int piece12 = 12 * dwn.getWidth() / 16;
        int y = dwn.getHeight() / 2;
        // In the downloaded bar a held piece is blue and a missing one light blue. In the
        // availability bar blue marks a piece some peer has and red one that no peer has.
        assertEquals(Color.BLUE, dwn.getPixel(piece1, y));
        assertEquals(Color.rgb(17, 183, 255), dwn.getPixel(piece12, y));
        assertEquals(Color.BLUE, avl.getPixel(piece1, y));
        assertEquals(Color.RED, avl.getPixel(piece12, y));
    }

    @Test
    public void filesTabRenamesTheFileOnDiskAndSetsItsPriority() throws Exception {
        int port = seeder();
        add();
        connect(port);
        assertTrue(Engine.waitFor(20, () -> handle.status().numPieces() == 8));
        InfoActivity activity = open();
        TableLayout table = activity.findViewById(R.id.tabFiles);
        // A single-file torrent gives exactly one row.
        assertEquals(1, table.getChildCount());
        View row = table.getChildAt(0);
        assertEquals("payload.bin", text(row, R.id.tFileName));
        assertEquals("128.0kB / 256.0kB", text(row, R.id.tDimension));
        assertEquals("Normal priority", text(row, R.id.tPriority));
        View bar = row.findViewById(R.id.circProgressFile);
        assertEquals(bar.getWidth(), bar.getHeight());
        Bitmap ring = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(ring));
        // At 50% the filled arc covers the right half of the ring, so a point near the right edge
        // at mid height is coloured and one at the left edge is still grey.
        assertEquals(Color.rgb(74, 178, 216), ring.getPixel(bar.getWidth() - 2, bar.getHeight() / 2));
        assertEquals(Color.LTGRAY, ring.getPixel(1, bar.getHeight() / 2));

        // Tapping a row opens its options dialog, and choose() taps the entry with that label.
        row.performClick();
        choose("Rename");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("payload.bin", field(rename).getText().toString());
        field(rename).setText("renamed.bin");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The engine renames the file asynchronously, so the test polls until the new name exists
        // and the old one is gone.
        assertTrue(Engine.waitFor(10, () -> new File(saveDir, "renamed.bin").exists() && !new File(saveDir, "payload.bin").exists()));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        String[] labels = {"High", "Normal", "Low", "Don't download"};
        // libtorrent's file priority values matching each label in order: top 7, default 4, low 1,
        // don't download 0.
        int[] priorities = {7, 4, 1, 0};
        for (int i = 0; i < labels.length; i++) {
            // The row is looked up again each round instead of reusing row from before the rename.
            table.getChildAt(0).performClick();
            choose("Set priority");
            choose(labels[i]);
            String shown = labels[i] + " priority";
            int priority = priorities[i];
            // priority and shown are per-round effectively final copies so the lambda can read
            // them. The wait passes only once the engine and the row's label agree.
            assertTrue(Engine.waitFor(10, () -> handle.filePriority(0).swig() == priority
                    && text(table.getChildAt(0), R.id.tPriority).equals(shown)));
        }
        assertEquals("renamed.bin", text(table.getChildAt(0), R.id.tFileName));
    }

    @Test
    public void peersTabListsPeersAndAddsCopiesAndBansOne() throws Exception {
        // All the test's peers share 127.0.0.1, where on a network each has its own address.
        SettingsPack pack = new SettingsPack();
        pack.setBoolean(settings_pack.bool_types.allow_multiple_connections_per_ip.swigValue(), true);
        // Applied to the running session before any seeder connects, so both loopback peers can be
        // held at once.
        TorrentGod.getInstance().applySettings(pack);
        int first = seeder();
        int second = seeder();
        add();
        connect(first);
        TableLayout table = peersTab();
        View row = table.getChildAt(0);
        assertEquals("127.0.0.1:" + first, text(row, R.id.tIPport));
        // A loopback address has no country, so the row shows "--" and asks Picasso for the
        // matching flag URL checked below.
        assertEquals("--", text(row, R.id.tCountry));
        // Each seeder holds 8 of 16 pieces.
        assertEquals("50.0%", text(row, R.id.tProgress));
        // The row's client text is passed as the failure message so a mismatch shows what was
        // rendered.
        assertTrue(text(row, R.id.tClient), text(row, R.id.tClient).contains(" --- "));
        assertTrue(Engine.waitFor(5, () -> flagRequests.stream().anyMatch(url -> url.endsWith("/country_--.png"))));

        // Back from the background, the table refreshes again.
        info.pause().stop();
        info.start().resume();
        // row is the view from before the stop and start and still opens the options dialog.
        row.performClick();
        choose("Add peer");
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.tIP)).setText("127.0.0.1");
        ((EditText) add.findViewById(R.id.tPort)).setText(Integer.toString(second));
        add.findViewById(R.id.bAdd).performClick();
        // Valid input closes the dialog, unlike the refused cases in peerDialogsRefuseBadInput.
        assertFalse(add.isShowing());
        assertTrue(Engine.waitFor(15, () -> table.getChildCount() == 2));
        assertEquals("127.0.0.1:" + second, text(table.getChildAt(1), R.id.tIPport));

        table.getChildAt(1).performClick();
        choose("Copy IP");
        assertEquals("127.0.0.1", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("IP address copied", ShadowToast.getTextOfLatestToast());

        // A peer that leaves loses its row, whichever row it is.
        seeders.remove(0).stop();
        assertTrue(Engine.waitFor(15, () -> table.getChildCount() == 1));
        assertEquals("127.0.0.1:" + second, text(table.getChildAt(0), R.id.tIPport));

        table.getChildAt(0).performClick();
        choose("Ban permanently");
        // The ban is stored through DatabaseHandler, and the first stored entry is the loopback
        // address.
        assertEquals("127.0.0.1", new DatabaseHandler(app).getAllBannedPeers().get(0).getStringNotation());
        assertTrue(Engine.waitFor(10, () -> handle.peerInfo().isEmpty() && table.getChildCount() == 0));
    }

    @Test
    public void peerDialogsRefuseBadInput() throws Exception {
        int port = seeder();
        add();
        connect(port);
        View row = peersTab().getChildAt(0);

        // Both fields empty gets its own message before any range or format check.
        addPeer(row, "", "");
        assertEquals("IP and port are needed", ShadowToast.getTextOfLatestToast());
        // After these messages the dialog adds nothing and stays open.
        String[][] refused = {{"127.0.0.1", "1024", "Port must be a number from 1025 to 65535"},
            {"127.0.0.1", "port", "Port must be a number from 1025 to 65535"},
            {"127.0.0.300", Integer.toString(port), "Not a valid IP address"}};
        for (String[] input : refused) {
            addPeer(row, input[0], input[1]);
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }

        // Both rate dialogs check their input the same way.
        for (String dialog : Arrays.asList("Download rate", "Upload rate")) {
            rate(row, dialog, "fast");
            assertEquals("Numbers only", ShadowToast.getTextOfLatestToast());
            rate(row, dialog, "-5");
            assertEquals("Positive numbers only", ShadowToast.getTextOfLatestToast());
            rate(row, dialog, "1e3");
            // The toast carries the text of a NumberFormatException, the format Java uses for an
            // unparsable string, so exponent notation is not accepted.
            assertEquals("For input string: \"1e3\"", ShadowToast.getTextOfLatestToast());
            // A valid value shows no toast at all, so success is checked by an unchanged toast
            // count.
            int toasts = ShadowToast.shownToastCount();
            rate(row, dialog, "100");
            assertEquals(toasts, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void trackersTabListsAndEditsTheTrackers() throws Exception {
        List<String> announces = trackerWithOnePeer();
        add();
        InfoActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager is moved through page 2 to page 3, one page at a time as a swipe would.
        pager.setCurrentItem(2);
        pager.setCurrentItem(3);
        TableLayout table = activity.findViewById(R.id.tabTrackers);
        // Back from the background, the table refreshes again.
        info.pause().stop();
        info.start().resume();
        // Waits for three fixed rows plus the real tracker and for that tracker's first announce
        // to have succeeded.
        assertTrue(Engine.waitFor(15, () -> table.getChildCount() == 4 && text(table.getChildAt(3), R.id.tStatus).equals("Working")));
        assertEquals(Arrays.asList("DHT", "LSD", "PEX", trackerUrl), column(table, R.id.tTrackerName));
        assertEquals(Arrays.asList("Not working", "Not working", "Working", "Working"), column(table, R.id.tStatus));
        // The tracker's reply lists exactly one peer, hence "1 peers" on its row.
        assertEquals(Arrays.asList("0 peers", "0 peers", "0 peers", "1 peers"), column(table, R.id.tPeers));
        assertEquals(View.GONE, table.getChildAt(0).findViewById(R.id.tReannTime).getVisibility());
        // The reply sets a min interval of 0, so a reannounce is allowed at once.
        assertEquals("Can reannounce", text(table.getChildAt(3), R.id.tReannTime));

        // Counted before forcing, so only announces made after the forced one raise the size.
        int before = announces.size();
        table.getChildAt(3).performClick();
        choose("Force reannounce");
        assertTrue(Engine.waitFor(10, () -> announces.size() > before));

        String second = "http://127.0.0.1:1/second";
        table.getChildAt(3).performClick();
        choose("Add tracker");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        field(dialog).setText(second);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // urls() reads the engine's own tracker list, so this checks that the URL was added to the
        // torrent and not only to the table.
        assertTrue(Engine.waitFor(5, () -> urls().equals(Arrays.asList(trackerUrl, second))));

        String modified = "http://127.0.0.1:1/modified";
        table.getChildAt(3).performClick();
        choose("Modify");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(trackerUrl, field(dialog).getText().toString());
        field(dialog).setText(modified);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Modify replaces the entry in place and keeps its position before the added one.
        assertTrue(Engine.waitFor(5, () -> urls().equals(Arrays.asList(modified, second))));
        assertTrue(Engine.waitFor(10, () -> column(table, R.id.tTrackerName).equals(Arrays.asList("DHT", "LSD", "PEX", modified, second))));

        // Row 4 is the added second tracker, after the three fixed rows and the modified one.
        table.getChildAt(4).performClick();
        choose("Delete");
        assertTrue(Engine.waitFor(5, () -> urls().equals(Arrays.asList(modified))));
        assertTrue(Engine.waitFor(10, () -> column(table, R.id.tTrackerName).equals(Arrays.asList("DHT", "LSD", "PEX", modified))));

        table.getChildAt(3).performClick();
        choose("Copy URL");
        assertEquals(modified, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Tracker URL copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filesTabActsOnTheTappedFileWhereTwoShareAName() throws Exception {
        File folder = tmp.newFolder("twins");
        // Two files named same.bin in sibling folders, of 20000 and 30000 bytes, so only their
        // index tells them apart.
        Engine.dataFile(new File(folder, "a"), "same.bin", 20000);
        Engine.dataFile(new File(folder, "b"), "same.bin", 30000);
        // Built with no tracker, since this test needs no peers.
        ti = new TorrentInfo(Engine.torrentOf(folder, tmp.newFile("twins.torrent")));
        add();
        InfoActivity activity = open();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        TableLayout table = activity.findViewById(R.id.tabFiles);
        int last = table.getChildCount() - 1;
        assertEquals("same.bin", text(table.getChildAt(0), R.id.tFileName));
        assertEquals("same.bin", text(table.getChildAt(last), R.id.tFileName));
        table.getChildAt(0).performClick();
        choose("Set priority");
        choose("Don't download");
        // Only file 0 drops to 0 while the other keeps the default 4, which shows the action used
        // the tapped row's file and not the first file with that name.
        assertTrue(Engine.waitFor(5, () -> handle.filePriority(0).swig() == 0));
        assertEquals(4, handle.filePriority(last).swig());
    }

    @Test
    public void tabsOfAMagnetWithoutMetadataOpen() throws Exception {
        saveDir = tmp.newFolder("app");
        // A magnet made from the info hash alone. With no peer to supply metadata, the torrent
        // never learns its name or files.
        TorrentGod.getInstance().download("magnet:?xt=urn:btih:" + ti.infoHash().toHex(), saveDir, TorrentFlags.AUTO_MANAGED);
        handle = TorrentGod.getInstance().find(ti.infoHash());
        InfoActivity activity = open();
        View root = activity.getWindow().getDecorView();
        assertEquals(ti.infoHash().toHex(), text(root, R.id.hashInfo));
        // Without metadata there is no name to show.
        assertEquals("", text(root, R.id.labelInfo));
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int tab = 1; tab < 4; tab++) {
            pager.setCurrentItem(tab);
            // Idles a second on each tab so their refresh timers fire against the metadata-less
            // torrent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(0, ((TableLayout) activity.findViewById(R.id.tabPeers)).getChildCount());
        // Only the DHT, LSD and PEX rows remain, since a bare magnet has no tracker URL.
        assertEquals(3, ((TableLayout) activity.findViewById(R.id.tabTrackers)).getChildCount());
    }

    /**
     * The tabs are walked with the torrent there and after it is gone, and once the screen is
     * closed no refresh clock of theirs is left running.
     */
    @Test
    public void tabsOfARemovedTorrentStayOpenAndStopTheirClocks() throws Exception {
        add();
        // Counted before opening, so the final wait compares against the threads the screen itself
        // starts.
        long clocks = timerThreads();
        InfoActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The tabs are first visited while the torrent still exists, so their refreshers are
        // running when it goes.
        for (int tab : new int[]{1, 2, 1, 0}) {
            pager.setCurrentItem(tab);
        }
        TorrentGod.getInstance().removeTorrent(handle, false);
        // Every tab is shown again with a second of idling, so each refresher runs at least once
        // against the missing torrent.
        for (int tab : new int[]{0, 1, 2, 3, 2, 1, 0}) {
            pager.setCurrentItem(tab);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(0, ((TableLayout) activity.findViewById(R.id.tabFiles)).getChildCount());
        info.pause().stop().destroy();
        // Cleared so teardown does not destroy the activity a second time.
        info = null;
        assertTrue(Engine.waitFor(5, () -> timerThreads() == clocks));
    }

    private static long timerThreads() {
        // Counts live threads carrying java.util.Timer's default thread name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private void add() throws Exception {
        // The folder is named "app", so add() can run only once per test, and the magnet test
        // creates the same folder itself instead.
        saveDir = tmp.newFolder("app");
        TorrentGod.getInstance().addTorrent(ti, saveDir);
        handle = TorrentGod.getInstance().find(ti.infoHash());
    }

    private InfoActivity open() {
        // The screen picks its torrent from the hex info hash in the torrentHash extra.
        Intent intent = new Intent(app, InfoActivity.class).putExtra("torrentHash", handle.infoHash().toHex());
        info = Robolectric.buildActivity(InfoActivity.class, intent).setup();
        // setup() runs the lifecycle up to resume. The short idle lets work posted during it run
        // before the test reads views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return info.get();
    }

    /**
     * Installs a Picasso that answers the flag requests here, then swipes to the peers tab as a
     * user does and waits for its first row.
     */
    private TableLayout peersTab() throws Exception {
        // The static picasso guard keeps setSingletonInstance from being called a second time in
        // the same JVM.
        if (picasso == null) {
            // Registers Picasso's provider so it gets the application context, as it would in the
            // app.
            Robolectric.setupContentProvider(PicassoProvider.class);
            picasso = new Picasso.Builder(app).addRequestHandler(new RequestHandler() {
                @Override
                public boolean canHandleRequest(Request data) {
                    // Claims every request so no flag image is ever fetched from the network.
                    return true;
                }

                @Override
                public Result load(Request request, int networkPolicy) {
                    flagRequests.add(request.uri.toString());
                    // Each flag is served as a blank 24x16 bitmap after its URL is recorded.
                    return new Result(Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.DISK);
                }
            }).build();
            Picasso.setSingletonInstance(picasso);
        }
        // Confirms the screen's Picasso.get() call will reach this stub.
        assertSame(picasso, Picasso.get());
        // Waits for the first 8 pieces before opening the screen.
        assertTrue(Engine.waitFor(20, () -> handle.status().numPieces() == 8));
        InfoActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        TableLayout table = activity.findViewById(R.id.tabPeers);
        // The first row is the seeder passed to connect() before this call.
        assertTrue(Engine.waitFor(10, () -> table.getChildCount() == 1));
        return table;
    }

    /**
     * A session on 127.0.0.1 that has only the first half of the data (8 of the 16 pieces);
     * returns its port.
     */
    private int seeder() throws Exception {
        File dir = tmp.newFolder();
        File data = Engine.dataFile(dir, "payload.bin", SIZE);
        // Zeroes the bytes from offset 131072 on, so pieces 8-15 no longer match the torrent's
        // hashes. The wait below confirms that the session ends up with exactly 8 pieces.
        try (RandomAccessFile file = new RandomAccessFile(data, "rw")) {
            file.seek(SIZE / 2);
            file.write(new byte[SIZE / 2]);
        }
        int port = Engine.freePort();
        SessionManager seeder = Engine.seeder(torrent, dir, port);
        seeders.add(seeder);
        // find returns null until the session has added the torrent, hence the null check before
        // reading its status.
        assertTrue(Engine.waitFor(10, () -> seeder.find(ti.infoHash()) != null
                && seeder.find(ti.infoHash()).status().numPieces() == 8));
        return port;
    }

    private void connect(int port) {
        // Connects straight to the seeder's port, because in these tests no tracker answers to
        // hand out peers.
        handle.swig().connect_peer(new tcp_endpoint(address.from_string("127.0.0.1", new error_code()), port));
    }

    /**
     * Answers the torrent's tracker URL with one peer (on a port where no one listens) and no
     * minimum interval, so that a forced reannounce reaches it at once.
     */
    private List<String> trackerWithOnePeer() throws Exception {
        List<String> announces = new CopyOnWriteArrayList<>();
        byte[] reply = ("d8:intervali1800e12:min intervali0e5:peersld2:ip9:127.0.0.14:porti" + Engine.freePort() + "eeee").getBytes();
        // Binds the port already written into the torrent's announce URL.
        tracker = HttpServer.create(new InetSocketAddress("127.0.0.1", trackerPort), 0);
        tracker.createContext("/announce", exchange -> {
            // Every announce's URI is recorded, so the count shows when a forced reannounce
            // arrived.
            announces.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            // Closing the exchange completes the response so the engine can read the reply.
            exchange.close();
        });
        tracker.start();
        return announces;
    }

    private void addPeer(View row, String ip, String port) {
        row.performClick();
        choose("Add peer");
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.tIP)).setText(ip);
        ((EditText) add.findViewById(R.id.tPort)).setText(port);
        // The dialog may stay open after this tap, so callers check the toast and whether the
        // dialog is showing.
        add.findViewById(R.id.bAdd).performClick();
    }

    private void rate(View row, String dialog, String value) {
        row.performClick();
        choose(dialog);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        field(rate).setText(value);
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so any toast from the positive button is shown before the caller
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the option of the latest options dialog that shows this text.
     */
    private static void choose(String option) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        for (int i = 0; i < list.getCount(); i++) {
            // Each item's view is built through the adapter, not read from the list's children, so
            // options are found even before the list is laid out.
            View item = list.getAdapter().getView(i, null, list);
            if (text(item, R.id.tlabel).equals(option)) {
                // performItemClick calls the list's item listener with the matched position, as a
                // tap would.
                list.performItemClick(item, i, i);
                return;
            }
        }
        // An option missing from the dialog fails the test at once instead of leaving the next
        // step to act on the wrong dialog.
        fail("no option " + option);
    }

    private static EditText field(AlertDialog dialog) {
        // The dialog's custom view goes in appcompat's custom container, and its edit text is that
        // container's first child.
        return (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads the given text view from each row in table order.
     */
    private static List<String> column(TableLayout table, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            texts.add(text(table.getChildAt(i), id));
        }
        return texts;
    }

    private List<String> urls() {
        List<String> urls = new ArrayList<>();
        // Holds only the URLs stored in the engine, in its order, with no DHT, LSD or PEX entries.
        for (AnnounceEntry entry : handle.trackers()) {
            urls.add(entry.url());
        }
        return urls;
    }
}
