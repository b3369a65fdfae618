package com.garsalor.torrent2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.swig.address;
import org.libtorrent4j.swig.error_code;
import org.libtorrent4j.swig.ip_filter;
import org.libtorrent4j.swig.settings_pack;
import org.libtorrent4j.swig.tcp_endpoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The engine and its foreground service, started as MainActivity starts them: settings, state,
 * banned peers, notification, pause/resume, stop, tracker replies.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final List<Integer> events = new ArrayList<>();
    final List<Object> subscribers = new ArrayList<>();
    final File torrents = new File(Environment.getDataDirectory(), "data/com.garsalor.torrent2/torrents");
    MainActivity activity;
    SessionManager seeder;
    HttpServer tracker;

    @Subscribe
    public void onEvent(TorrentInterChannel event) {
        if (event.source == 0) {
            events.add(event.action);
        }
    }

    @Before
    public void setUp() throws Exception {
        Engine.offline(app);
        EventBus.getDefault().register(this);
        subscribers.add(this);
    }

    @After
    public void tearDown() {
        TorrentGod.getInstance().stop();
        if (seeder != null) {
            seeder.stop();
        }
        if (tracker != null) {
            tracker.stop(0);
        }
        for (Object o : subscribers) {
            if (EventBus.getDefault().isRegistered(o)) {
                EventBus.getDefault().unregister(o);
            }
        }
    }

    private ServiceController<TorrentService> startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(activity).getNextStartedService();
        ServiceController<TorrentService> service = Robolectric.buildService(TorrentService.class, intent).create().startCommand(0, 1);
        subscribers.add(activity);
        subscribers.add(service.get());
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private Notification notification(ServiceController<TorrentService> service) {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private String button(ServiceController<TorrentService> service, int i) {
        return notification(service).actions[i].title.toString();
    }

    private List<CharSequence> lines(ServiceController<TorrentService> service) {
        CharSequence[] lines = NotificationCompat.getExtras(notification(service)).getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES);
        return lines == null ? new ArrayList<CharSequence>() : Arrays.asList(lines);
    }

    private void tap(ServiceController<TorrentService> service, int button) {
        Intent intent = shadowOf(notification(service).actions[button].actionIntent).getSavedIntent();
        service.withIntent(intent).startCommand(0, 2);
    }

    private static boolean blocked(String ip) {
        return TorrentGod.getInstance().swig().get_ip_filter().access(address.from_string(ip, new error_code())) != 0;
    }

    /**
     * A finished torrent in the session: its data is already in the save folder.
     */
    private TorrentInfo seeding(String name, String... trackers) throws Exception {
        File dir = tmp.newFolder();
        TorrentInfo ti = new TorrentInfo(Engine.torrentOf(Engine.dataFile(dir, name, 100000), tmp.newFile(), trackers));
        TorrentGod.getInstance().addTorrent(ti, dir);
        return ti;
    }

    @Test
    public void engineStartsWithTheUserSettings() throws Exception {
        prefs.edit().putString("MAX_ACTIVE_TORRENTS", "2").putString("MAX_GLOBAL_COLLECTION_NUMB", "0")
                .putString("MAX_DOWNLOAD_BAD", "1").putString("MAX_UPLOAD_BAD", "3")
                .putString("ENCRYPTION_OPTS", "1").commit();
        startApp();

        TorrentGod god = TorrentGod.getInstance();
        SettingsPack live = god.settings();
        assertTrue(events.contains(99));
        assertEquals(5, live.activeDownloads());
        assertEquals(5, live.activeLimit());
        assertEquals(50, live.connectionsLimit());
        assertEquals(100 * 1024, live.downloadRateLimit());
        assertEquals(500 * 1024, live.uploadRateLimit());
        assertEquals(settings_pack.enc_policy.pe_forced.swigValue(), live.getInteger(settings_pack.int_types.out_enc_policy.swigValue()));
        assertEquals(Integer.parseInt(prefs.getString("PORT_N1", null)), god.getPort());
        assertFalse(live.isEnableDht());
        assertFalse(live.isEnableLsd());
        assertFalse(live.getBoolean(settings_pack.bool_types.enable_upnp.swigValue()));
        assertFalse(live.getBoolean(settings_pack.bool_types.enable_natpmp.swigValue()));
        assertEquals("jTorrent 5.0a", live.getString(settings_pack.string_types.user_agent.swigValue()));
    }

    private SettingsPack with(String key, String value) {
        prefs.edit().putString(key, value).commit();
        return TorrentGod.getInstance().loadCustomSettings();
    }

    @Test
    public void indexTablesPortFallbackAndEncryption() {
        TorrentGod.getInstance().setContext(app);
        int enc = settings_pack.int_types.in_enc_policy.swigValue();
        int listen = settings_pack.string_types.listen_interfaces.swigValue();

        assertEquals(2, with("MAX_ACTIVE_TORRENTS", "0").activeDownloads());
        assertEquals(-1, with("MAX_ACTIVE_TORRENTS", "7").activeSeeds());
        assertEquals(42, with("MAX_ACTIVE_TORRENTS", "42").activeDownloads());
        assertEquals(1500, with("MAX_GLOBAL_COLLECTION_NUMB", "5").connectionsLimit());
        assertEquals(0, with("MAX_DOWNLOAD_BAD", "6").downloadRateLimit());
        assertEquals(2048 * 1024, with("MAX_DOWNLOAD_BAD", "5").downloadRateLimit());
        assertEquals(50 * 1024, with("MAX_UPLOAD_BAD", "0").uploadRateLimit());

        assertEquals("0.0.0.0:6881", with("PORT_N1", "1024").getString(listen));
        assertEquals("0.0.0.0:1025", with("PORT_N1", "1025").getString(listen));

        assertEquals(settings_pack.enc_policy.pe_enabled.swigValue(), with("ENCRYPTION_OPTS", "0").getInteger(enc));
        assertEquals(settings_pack.enc_policy.pe_disabled.swigValue(), with("ENCRYPTION_OPTS", "2").getInteger(enc));

        prefs.edit().putBoolean("USE_LSD", true).commit();
        assertTrue(TorrentGod.getInstance().loadCustomSettings().isEnableLsd());
        assertTrue(TorrentGod.isLSDEnabled);
        prefs.edit().putBoolean("USE_LSD", false).commit();
        assertFalse(TorrentGod.getInstance().loadCustomSettings().isEnableLsd());
        assertFalse(TorrentGod.isLSDEnabled);

        prefs.edit().putString("MAX_UPLOAD_BAD", "fast").commit();
        assertThrows(NumberFormatException.class, () -> TorrentGod.getInstance().loadCustomSettings());
    }

    @Test
    public void stateFileBringsTheSessionBackUnderTheUserSettings() throws Exception {
        prefs.edit().putString("MAX_ACTIVE_TORRENTS", "0").commit();
        ServiceController<TorrentService> service = startApp();
        ip_filter filter = TorrentGod.getInstance().swig().get_ip_filter();
        address a = address.from_string("127.0.0.5", new error_code());
        filter.add_rule(a, a, ip_filter.access_flags.blocked.swigValue());
        TorrentGod.getInstance().swig().set_ip_filter(filter);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        assertFalse(TorrentGod.getInstance().isRunning());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(new File(torrents, ".state").exists());
        assertFalse(events.contains(12));

        prefs.edit().putString("MAX_ACTIVE_TORRENTS", "5").commit();
        startApp();
        assertTrue(blocked("127.0.0.5"));
        assertEquals(50, TorrentGod.getInstance().settings().activeDownloads());
    }

    @Test
    public void bannedPeersAreBlockedAtStart() throws Exception {
        DatabaseHandler db = new DatabaseHandler(app);
        db.addBannedPeer(127, 0, 0, 9);
        db.close();
        startApp();
        assertTrue(blocked("127.0.0.9"));
        assertFalse(blocked("127.0.0.8"));
    }

    @Test
    public void notificationShowsEngineAndTorrentCounts() throws Exception {
        ServiceController<TorrentService> service = startApp();
        assertEquals(app.getString(R.string.service_background), NotificationCompat.getContentTitle(notification(service)).toString());
        assertEquals("Pause", button(service, 0));
        assertEquals("Stop", button(service, 1));

        seeding("idle.bin");
        File source = tmp.newFolder();
        File torrent = Engine.torrentOf(Engine.dataFile(source, "moving.bin", 4 << 20), tmp.newFile());
        int port = Engine.freePort();
        seeder = Engine.seeder(torrent, source, port);
        TorrentInfo ti = new TorrentInfo(torrent);
        assertTrue(Engine.waitFor(20, () -> seeder.find(ti.infoHash()).status().isSeeding()));
        seeder.find(ti.infoHash()).setUploadLimit(64 * 1024);
        TorrentGod.getInstance().addTorrent(ti, tmp.newFolder());
        assertTrue(Engine.waitFor(10, () -> TorrentGod.getInstance().find(ti.infoHash()) != null));
        TorrentGod.getInstance().find(ti.infoHash()).swig().connect_peer(new tcp_endpoint(address.from_string("127.0.0.1", new error_code()), port));

        assertTrue(Engine.waitFor(30, () -> lines(service).contains("1 active torrents") && lines(service).contains("1 inactive torrents")));
        String first = lines(service).get(0).toString();
        assertTrue(first, first.matches("\\d+ DHT nodes, ↓ .+/s, ↑ .+/s"));
    }

    @Test
    public void notificationButtonsPauseAndResumeTheEngine() throws Exception {
        ServiceController<TorrentService> service = startApp();

        tap(service, 0);
        assertTrue(TorrentGod.getInstance().isPaused());
        assertEquals(Arrays.asList(99, 10), events);
        assertEquals("Resume", button(service, 0));
        assertTrue(Engine.waitFor(3, () -> lines(service).indexOf("PAUSED") == 0));

        tap(service, 0);
        assertFalse(TorrentGod.getInstance().isPaused());
        assertEquals(Arrays.asList(99, 10, 11), events);
        assertEquals("Pause", button(service, 0));
        assertTrue(Engine.waitFor(3, () -> !lines(service).contains("PAUSED")));
    }

    @Test
    public void activityEventsSwapTheButtonAndPauseResumeToggles() throws Exception {
        ServiceController<TorrentService> service = startApp();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_pause_all));
        assertEquals("Resume", button(service, 0));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_resume_all));
        assertEquals("Pause", button(service, 0));

        Intent toggle = new Intent(app, TorrentService.class).setAction(TorrentService.ACTION_PAUSE_RESUME);
        service.withIntent(toggle).startCommand(0, 2);
        assertTrue(TorrentGod.getInstance().isPaused());
        service.withIntent(toggle).startCommand(0, 3);
        assertFalse(TorrentGod.getInstance().isPaused());
    }

    @Test
    public void stickyRestartGoesBackToTheForegroundAndStopEndsTheRefresh() throws Exception {
        ServiceController<TorrentService> service = Robolectric.buildService(TorrentService.class).create();
        subscribers.add(service.get());
        service.get().onStartCommand(null, 0, 1);
        assertTrue(Engine.waitFor(5, () -> !lines(service).isEmpty()));

        tap(service, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void stopButtonSavesResumeDataAndStateThenStops() throws Exception {
        ServiceController<TorrentService> service = startApp();
        TorrentInfo ti = seeding("kept.bin");
        assertTrue(Engine.waitFor(20, () -> {
            TorrentHandle th = TorrentGod.getInstance().find(ti.infoHash());
            return th != null && th.status().isSeeding() && th.needSaveResumeData();
        }));

        tap(service, 1);
        assertTrue(events.contains(12));
        assertTrue(Engine.waitFor(20, () -> shadowOf(service.get()).isStoppedBySelf()));
        assertFalse(TorrentGod.getInstance().isRunning());
        assertTrue(new File(torrents, ".state").exists());
        File resume = new File(torrents.getParentFile(), "resumes/" + ti.infoHash().toHex() + ".resume");
        assertTrue(resume.length() > 0);
    }

    @Test
    public void trackerRepliesAreCountedPerUrl() throws Exception {
        tracker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] reply = ("d8:intervali1800e5:peersld2:ip9:127.0.0.14:porti" + Engine.freePort()
                + "eed2:ip9:127.0.0.14:porti" + Engine.freePort() + "eeee").getBytes(StandardCharsets.US_ASCII);
        tracker.createContext("/announce", exchange -> {
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        tracker.start();
        String url = "http://127.0.0.1:" + tracker.getAddress().getPort() + "/announce";
        startApp();

        seeding("tracked.bin", url);
        assertTrue(Engine.waitFor(20, () -> {
            for (TorrentGod.TrackerReference t : new ArrayList<>(TorrentGod.trackers)) {
                if (t.getUrl().equals(url) && t.numPeers() == 2) {
                    return true;
                }
            }
            return false;
        }));
    }
}
