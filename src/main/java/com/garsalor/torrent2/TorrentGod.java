/*
 * Runs one shared libtorrent4j session for the app and keeps its torrents across restarts.
 * setContext and setCallback must be called before start. start reads user preferences through the
 * context, merges them over any session state that saveSettings wrote to the .state file, starts
 * the session, blocks banned peers read from the database, and then calls the callback. Torrents
 * live as <infohash>.torrent files in an internal folder: addTorrent or a metadata alert writes
 * them and removeTorrent deletes them, so restoreTorrents can add them back, with resume data when
 * present. An internal alert listener resumes each added torrent and keeps per-URL tracker peer
 * counts in the static trackers list.
 */
package com.garsalor.torrent2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.libtorrent4j.AlertListener;
import org.libtorrent4j.SessionHandle;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.SessionParams;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.Vectors;
import org.libtorrent4j.alerts.AddTorrentAlert;
import org.libtorrent4j.alerts.Alert;
import org.libtorrent4j.alerts.BlockFinishedAlert;
import org.libtorrent4j.alerts.MetadataReceivedAlert;
import org.libtorrent4j.alerts.TrackerAnnounceAlert;
import org.libtorrent4j.alerts.TrackerErrorAlert;
import org.libtorrent4j.alerts.TrackerReplyAlert;
import org.libtorrent4j.alerts.TrackerWarningAlert;
import org.libtorrent4j.alerts.TrackeridAlert;
import org.libtorrent4j.swig.address;
import org.libtorrent4j.swig.bdecode_node;
import org.libtorrent4j.swig.byte_vector;
import org.libtorrent4j.swig.error_code;
import org.libtorrent4j.swig.ip_filter;
import org.libtorrent4j.swig.libtorrent;
import org.libtorrent4j.swig.session_params;
import org.libtorrent4j.swig.settings_pack;
import org.libtorrent4j.swig.torrent_flags_t;

/**
 * Extends SessionManager, so download, remove, stats, settings and swig all act on this one
 * session; the private Loader class holds the only instance that getInstance hands out.
 */
public class TorrentGod extends SessionManager {

    /**
     * Major, minor and patch numbers that start puts into the peer fingerprint; the user agent
     * text is set separately there.
     */
    private static final int[] version = {5, 0, 0};
    private static final String USER_AGENT = "jTorrent %s";
    private static final String PEER_FINGERPRINT = "jT";
    private static final String INTERNAL_DATA_FOLDER = "/data/data/com.garsalor.torrent2/";
    private static final String INTERNAL_TORRENTS_FOLDER = INTERNAL_DATA_FOLDER + "torrents/";
    private static final String INTERNAL_RESUMES_FOLDER = INTERNAL_DATA_FOLDER + "resumes/";
    private static final String INTERNAL_LOG_FILE = INTERNAL_DATA_FOLDER + "barby.log";
    /**
     * Filled only by the TRACKER_REPLY alert case, with one entry per tracker URL across all
     * torrents holding the latest reported peer count.
     */
    public static List<TrackerReference> trackers = new ArrayList<>();

    /**
     * Mirrors the LSD preference and is rewritten each time settingsToSettingsPack builds a pack
     * from preferences.
     */
    public static boolean isLSDEnabled = true;
    /**
     * Resolved under the device data directory; each kept torrent is stored here as <hex
     * infohash>.torrent, and the session state file sits in the same folder.
     */
    private File internalTorrentsFolder = new File(Environment.getDataDirectory() + "/data/com.garsalor.torrent2/torrents");
    /**
     * Holds <hex infohash>.resume files, which restoreTorrents passes to download in place of a
     * save folder.
     */
    private File internalResumesFolder = new File(Environment.getDataDirectory() + "/data/com.garsalor.torrent2/resumes");
    /**
     * Written by saveSettings and read by loadSettings at the next start.
     */
    private File stateFile = new File(internalTorrentsFolder.toString() + "/.state");

    /**
     * Field initializers run before this body, so intListener already exists when it is registered
     * here.
     */
    public TorrentGod() {
        addListener(intListener);
    }

    /**
     * The instance is built through the Loader holder class on the first call, and class
     * initialization guarantees there is only one.
     */
    public static TorrentGod getInstance() {

        return Loader.INSTANCE;
    }

    /**
     * Comma-separated host:port list that start writes into dht_bootstrap_nodes, giving the DHT
     * known nodes to join through.
     */
    private static String dhtBootstrapNodes() {

        String nodes = "dht.libtorrent.org:25401" + "," +
                "router.bittorrent.com:6881" + "," +
                "dht.transmissionbt.com:6881" + "," +
                "router.utorrent.com:6881" + "," +
                "dht.aelitis.com:6881" + "," +
                "outer.silotis.us:6881";

        return nodes;
    }

    /**
     * Must be set before start, loadSettings or isConnected, because they read preferences or
     * system services through it.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * start calls onEngineStarted on this callback as its last step, so the callback must be set
     * first.
     */
    public void setCallback(TorrentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start() {

        // Reads the preferences through context, so setContext must already have run.
        SessionParams params = loadSettings();

        settings_pack pack = params.getSettings().swig();
        // Written onto the same pack that super.start receives, so it replaces any bootstrap list
        // the pack already held.
        pack.set_str(settings_pack.string_types.dht_bootstrap_nodes.swigValue(), dhtBootstrapNodes());

        // Built from the "jT" prefix and version 5, 0, 0, with a zero fourth number.
        String fingerPrint = libtorrent.generate_fingerprint(PEER_FINGERPRINT, version[0], version[1], version[2], 0);
        pack.set_str(settings_pack.string_types.peer_fingerprint.swigValue(), fingerPrint);

        // Gives "jTorrent 5.0a"; this version text is fixed here and is not taken from the version
        // array.
        String userAgent = String.format(USER_AGENT, "5.0a");
        pack.set_str(settings_pack.string_types.user_agent.swigValue(), userAgent);

        Log.i("STELLINA", "Peer fingerprint: " + pack.get_str(settings_pack.string_types.peer_fingerprint.swigValue()));
        Log.i("STELLINA", "User agent: " + pack.get_str(settings_pack.string_types.user_agent.swigValue()));

        // The native session exists only after this call, so the ip filter and the callback come
        // after it.
        super.start(params);
        applyBannedPeers();
        Log.w("STELLINA", "Engine started!");
        callback.onEngineStarted();
    }

    /**
     * Blocks in the session's ip filter every peer banned for good in the database.
     */
    private void applyBannedPeers() {
        DatabaseHandler db = new DatabaseHandler(context);
        // Rules are added to the filter read from the session, and the result is set back after
        // the loop.
        ip_filter filter = swig().get_ip_filter();
        error_code ec = new error_code();
        for (IP_entry ip : db.getAllBannedPeers()) {
            address a = address.from_string(ip.getStringNotation(), ec);
            // A range from a to a blocks exactly that one address.
            filter.add_rule(a, a, ip_filter.access_flags.blocked.swigValue());
        }
        db.close();
        swig().set_ip_filter(filter);
    }

    /**
     * Adds a torrent that downloads into saveDir and keeps its .torrent in the internal torrents
     * folder, so that restoreTorrents adds it again at the next start.
     */
    public void addTorrent(TorrentInfo ti, File saveDir) throws IOException {
        // The file is written before download, so an IOException here means the torrent is not
        // added. The name uses the hex infohash that restoreTorrents and removeTorrent also
        // rebuild.
        Utils.writeByteArrayToFile(new File(internalTorrentsFolder, ti.infoHash().toHex() + ".torrent"), ti.bencode(), false);
        download(ti, saveDir, null, null, null, new torrent_flags_t());
    }

    /**
     * Adds back, off the main thread, every torrent kept in the internal torrents folder, with its
     * <infohash>.resume data when there is one (which holds its own save path).
     */
    public void restoreTorrents(final File saveDir) {
        // Runs on the cached pool so that reading and parsing the files does not block the caller.
        loadTorrentsExec.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<File> torrentFiles = new ArrayList<>();
                // Creates the folder on the first run, so the listing step finds an empty folder
                // rather than none.
                internalTorrentsFolder.mkdirs();
                Utils.listTorrents(internalTorrentsFolder.toString(), torrentFiles);
                for (File f : torrentFiles) {
                    // Each file has its own try, so one unreadable .torrent is logged and the rest
                    // still load.
                    try {
                        TorrentInfo ti = new TorrentInfo(f);
                        File resume = new File(internalResumesFolder, ti.infoHash().toHex() + ".resume");
                        // When resume data exists the save folder is null and the save path comes
                        // from the resume file; otherwise saveDir is used.
                        download(ti, resume.exists() ? null : saveDir, resume.exists() ? resume : null, null, null, new torrent_flags_t());
                    } catch (Exception e) {
                        Log.e("STELLINA", "Error restoring " + f + ": " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Removes a torrent from the session and from the internal folders, and its data when asked.
     */
    public void removeTorrent(TorrentHandle th, boolean deleteFiles) {
        // The kept files are deleted before the session removal, so restoreTorrents will not add
        // this torrent back; a missing file only makes delete return false.
        String hash = th.infoHash().toHex();
        new File(internalTorrentsFolder, hash + ".torrent").delete();
        new File(internalResumesFolder, hash + ".resume").delete();
        if (deleteFiles) {
            // DELETE_FILES also removes the downloaded data from disk.
            remove(th, SessionHandle.DELETE_FILES);
        } else {
            remove(th);
        }
    }

    @Override
    protected void onBeforeStart() {

    }

    /**
     * Reads each choice from the default SharedPreferences as a string index and maps it to a real
     * value. Integer.parseInt throws NumberFormatException if a stored string is not a number. An
     * index outside a switch's cases passes through unchanged; for example, an active-downloads
     * index of 9 stays 9.
     */
    private Settings applyUserSettings() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean use_dht = preferences.getBoolean("USE_DHT", true);
        boolean use_upnp = preferences.getBoolean("USE_UPNP", true);
        boolean use_nat = preferences.getBoolean("USE_NATPMP", true);
        boolean use_lsd = preferences.getBoolean("USE_LSD", true);
        boolean global_pause = preferences.getBoolean("GLOBAL_PAUSE_STATE", false);

        int port_n1 = Integer.parseInt(preferences.getString("PORT_N1", "6881"));
        int port_n2 = Integer.parseInt(preferences.getString("PORT_N2", "6889"));
        int active_downloads = Integer.parseInt(preferences.getString("MAX_ACTIVE_TORRENTS", "1"));
        int max_connections_number = Integer.parseInt(preferences.getString("MAX_GLOBAL_COLLECTION_NUMB", "3"));
        int max_connections_per_torrent_numb = Integer.parseInt(preferences.getString("MAX_TORRENT_CONNECTIONS_NUMB", "4"));

        int download_limit = Integer.parseInt(preferences.getString("MAX_DOWNLOAD_BAD", "6"));
        int upload_limit = Integer.parseInt(preferences.getString("MAX_UPLOAD_BAD", "6"));
        int encrypt_mode = Integer.parseInt(preferences.getString("ENCRYPTION_OPTS", "0"));

        // Ports up to 1024 fall back to 6881, so a stored 80 becomes 6881.
        if (port_n1 <= 1024) {
            port_n1 = 6881;
        }

        // limit number of active torrents
        switch (active_downloads) {

            case 0:
                active_downloads = 2;
                break;

            case 1:
                active_downloads = 3;
                break;

            case 2:
                active_downloads = 5;
                break;

            case 3:
                active_downloads = 10;
                break;

            case 4:
                active_downloads = 20;
                break;

            case 5:
                active_downloads = 50;
                break;

            case 6:
                active_downloads = 100;
                break;

            case 7:
                active_downloads = -1;
                break;
        }

        // set max connections limit number
        switch (max_connections_number) {

            case 0:
                max_connections_number = 50;
                break;

            case 1:
                max_connections_number = 100;
                break;

            case 2:
                max_connections_number = 200;
                break;

            case 3:
                max_connections_number = 500;
                break;

            case 4:
                max_connections_number = 1000;
                break;

            case 5:
                max_connections_number = 1500;
                break;
        }
        // set max connections per torrent limit number
        switch (max_connections_per_torrent_numb) {

            case 0:
                max_connections_per_torrent_numb = 10;
                break;

            case 1:
                max_connections_per_torrent_numb = 20;
                break;

            case 2:
                max_connections_per_torrent_numb = 50;
                break;

            case 3:
                max_connections_per_torrent_numb = 100;
                break;

            case 4:
                max_connections_per_torrent_numb = 250;
                break;

            case 5:
                max_connections_per_torrent_numb = 500;
                break;
        }
        // Set global download rate
        switch (download_limit) {

            case 0:
                download_limit = 50 * 1024;
                break;

            case 1:
                download_limit = 100 * 1024;
                break;

            case 2:
                download_limit = 200 * 1024;
                break;

            case 3:
                download_limit = 500 * 1024;
                break;

            case 4:
                download_limit = 1024 * 1024;
                break;

            case 5:
                download_limit = 2048 * 1024;
                break;

            case 6:
                download_limit = 0;
                break;
        }
        // Set global upload limit
        switch (upload_limit) {

            case 0:
                upload_limit = 50 * 1024;
                break;

            case 1:
                upload_limit = 100 * 1024;
                break;

            case 2:
                upload_limit = 200 * 1024;
                break;

            case 3:
                upload_limit = 500 * 1024;
                break;

            case 4:
                upload_limit = 1024 * 1024;
                break;

            case 5:
                upload_limit = 2048 * 1024;
                break;

            case 6:
                upload_limit = 0;
                break;
        }

        Settings settings = new Settings();
        settings.activeDownloads = active_downloads;
        // Seeding slots and the limit on all active torrents always mirror the download slots.
        settings.activeSeeds = active_downloads;
        settings.activeLimit = active_downloads;
        settings.connectionsLimit = max_connections_number;
        settings.connectionsLimitPerTorrent = max_connections_per_torrent_numb;
        settings.port = port_n1;
        settings.lsdEnabled = use_lsd;
        settings.dhtEnabled = use_dht;
        settings.upnpEnabled = use_upnp;
        settings.natPmpEnabled = use_nat;
        settings.downloadRateLimit = download_limit;
        settings.uploadRateLimit = upload_limit;
        // Index 0 allows encryption, 1 forces it, and any other value disables it; the in and out
        // flags follow the same choice.
        if (encrypt_mode == 0 || encrypt_mode == 1) {
            settings.encryptInConnections = true;
            settings.encryptOutConnections = true;
            if (encrypt_mode == 0) {
                settings.encryptMode = settings_pack.enc_policy.pe_enabled.swigValue();
            } else {
                settings.encryptMode = settings_pack.enc_policy.pe_forced.swigValue();
            }
        } else {
            settings.encryptInConnections = false;
            settings.encryptOutConnections = false;
            settings.encryptMode = settings_pack.enc_policy.pe_disabled.swigValue();
        }

        return settings;
    }

    /**
     * The last Settings built from preferences, replaced on every defaultSettingsPack call.
     */
    private Settings settings = new Settings();
    /**
     * Used by restoreTorrents; a cached pool starts a new thread for a task when no idle thread is
     * free.
     */
    private ExecutorService loadTorrentsExec = Executors.newCachedThreadPool();

    InternalListener intListener = new InternalListener();

    TorrentCallback callback;
    Context context;

    /**
     * Serializes the session state into stateFile for loadSettings to read at the next start. It
     * does nothing while swig() is null, before the session exists, and any failure is only
     * logged.
     */
    public void saveSettings() {

        if (swig() == null) {
            return;
        }

        try {

            Log.i("STELLINA", "WANNA save state to: " + stateFile.toString());
            byte[] buffer = saveState();
            Utils.writeByteArrayToFile(stateFile, buffer, false);
            Log.e("STELLINA", "Save state OK!");


        } catch (Exception e) {
            e.printStackTrace();
            Log.e("STELLINA", "Error saving session state: ");
            Log.e("STELLINA", Log.getStackTraceString(e));
        }

    }

    /**
     * Every path returns params built from the current user preferences. A readable state file also
     * gives the saved session state (read_session_params), under those settings.
     */
    private SessionParams loadSettings() {

        try {

            String sessionState = stateFile.toString();

            if (sessionState == null) {
                Log.e("STELLINA", "NULL session FILE!");
                return new SessionParams(defaultSettingsPack());
            }

            File stateFile = new File(sessionState);
            if (stateFile.exists()) {

                byte[] buffer = Utils.readFileToByteArray(stateFile);

                byte_vector v = Vectors.bytes2byte_vector(buffer);
                bdecode_node n = new bdecode_node();
                error_code ec = new error_code();

                // bdecode returns 0 on success; any other value falls back to params built from
                // preferences alone.
                int ret = bdecode_node.bdecode(v, n, ec);
                if (ret == 0) {
                    SessionParams params = new SessionParams(session_params.read_session_params(n));
                    v.clear();
                    Log.d("STELLINA", "STATE LOADED!");
                    // Replaces the saved settings with ones built from the current preferences, so
                    // preference changes win while the rest of the saved state is kept.
                    params.setSettings(defaultSettingsPack());
                    return params;
                } else {
                    return new SessionParams(defaultSettingsPack());
                }
            } else {
                return new SessionParams(defaultSettingsPack());
            }
        } catch (Exception e) {
            Log.e("STELLINA", "Error loading session state: ");
            Log.e("STELLINA", Log.getStackTraceString(e));
        }
        return new SessionParams(defaultSettingsPack());
    }

    /**
     * Rebuilds the pack from the current preferences on every call, which also replaces the
     * settings field.
     */
    public SettingsPack loadCustomSettings() {

        return defaultSettingsPack();
    }

    /**
     * Starts from the libtorrent4j defaults, halves the disk queue and the send buffer watermark,
     * and stops outgoing connections for seeding torrents. The preference-derived values are then
     * layered on top.
     */
    private SettingsPack defaultSettingsPack() {

        Log.w("STELLINA", "Loading default settings...");
        SettingsPack sp = new SettingsPack();

        sp.maxQueuedDiskBytes(sp.maxQueuedDiskBytes() / 2);
        sp.sendBufferWatermark(sp.sendBufferWatermark() / 2);
        sp.seedingOutgoingConnections(false);

        // Side effect: replaces the settings field, and settingsToSettingsPack also rewrites
        // isLSDEnabled.
        settings = applyUserSettings();

        settingsToSettingsPack(settings, sp);

        return sp;
    }

    /**
     * maxPeerListSize, tickInterval and inactivityTimeout are never set by applyUserSettings, so
     * the pack always receives their Settings defaults.
     */
    private void settingsToSettingsPack(Settings s, SettingsPack p) {
        p.activeDownloads(s.activeDownloads);
        p.activeSeeds(s.activeSeeds);
        p.activeLimit(s.activeLimit);
        p.maxPeerlistSize(s.maxPeerListSize);
        p.tickInterval(s.tickInterval);
        p.inactivityTimeout(s.inactivityTimeout);

        p.connectionsLimit(s.connectionsLimit);

        p.setString(settings_pack.string_types.listen_interfaces.swigValue(), "0.0.0.0:" + s.port);

        p.setEnableDht(s.dhtEnabled);
        p.setEnableLsd(s.lsdEnabled);
        isLSDEnabled = s.lsdEnabled;
        // One flag controls uTP in both directions.
        p.setBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue(), s.utpEnabled);
        p.setBoolean(settings_pack.bool_types.enable_outgoing_utp.swigValue(), s.utpEnabled);
        p.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), s.upnpEnabled);
        p.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), s.natPmpEnabled);

        // The same policy applies to incoming and outgoing connections.
        p.setInteger(settings_pack.int_types.in_enc_policy.swigValue(), s.encryptMode);
        p.setInteger(settings_pack.int_types.out_enc_policy.swigValue(), s.encryptMode);

        p.uploadRateLimit(s.uploadRateLimit);
        p.downloadRateLimit(s.downloadRateLimit);
    }

    public long getDownloadRate() {
        return stats().downloadRate();
    }

    public long getUploadRate() {
        return stats().uploadRate();
    }

    public long getTotalDownload() {
        return stats().totalDownload();
    }

    public long getTotalUpload() {
        return stats().totalUpload();
    }

    /**
     * Read from the running session's settings, not from the settings field.
     */
    public int getDownloadRateLimit() {
        return settings().downloadRateLimit();
    }

    public int getUploadRateLimit() {
        return settings().uploadRateLimit();
    }

    /**
     * Asks the native session, so start must have run first.
     */
    public int getPort() {
        return swig().listen_port();
    }

    @Override
    public boolean isPaused() {
        return super.isPaused();
    }

    /**
     * Returns false when the connectivity service is missing or there is no connected active
     * network.
     */
    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public boolean isDHTEnabled() {
        return settings().isEnableDht();
    }

    public boolean isPeXEnabled() {

        return true;
    }

    private final class InternalListener implements AlertListener {

        @Override
        public int[] types() {
            // Returning null asks the session for every alert type; the switch in alert picks the
            // ones handled here.
            return null;
        }

        @Override
        public void alert(Alert<?> alert) {

            switch (alert.type()) {

                case ADD_TORRENT:
                    AddTorrentAlert add_alert = (AddTorrentAlert) alert;
                    // Resumes each added torrent at once, including the ones restoreTorrents adds.
                    add_alert.handle().resume();
                    break;

                case BLOCK_FINISHED:
                    BlockFinishedAlert blockAlert = (BlockFinishedAlert) alert;
                    // progress() is a fraction from 0 to 1, so 0.427 is logged as 42 after the int
                    // cast.
                    Log.d("STELLINA", "Progress: " + (int) (blockAlert.handle().status().progress() * 100) +
                            " for torrent name: " + blockAlert.torrentName());

                    Log.d("STELLINA", "Total download: " + stats().totalDownload());
                    break;

                case METADATA_RECEIVED:
                    // A torrent added from a magnet link is kept like one added from a file.
                    TorrentInfo ti = ((MetadataReceivedAlert) alert).handle().torrentFile();
                    try {
                        Utils.writeByteArrayToFile(new File(internalTorrentsFolder, ti.infoHash().toHex() + ".torrent"), ti.bencode(), false);
                    } catch (IOException e) {
                        Log.e("STELLINA", "Error keeping metadata: " + e.getMessage());
                    }
                    break;

                case TORRENT_FINISHED:
                    Log.i("STELLINA", "Torrent finished!");
                    break;

                case TRACKER_REPLY:
                    TrackerReplyAlert trackerReplyAlert = (TrackerReplyAlert) alert;
                    boolean updated = false;
                    Log.w("STELLINA", "Tracker reply: " + alert.message());
                    TrackerReference trackerReference = new TrackerReference(trackerReplyAlert.trackerUrl(), trackerReplyAlert.numPeers());

                    // Matches on URL across all torrents, so two torrents that share a tracker
                    // share one entry holding the latest reply's count; an unseen URL is appended.
                    for (TrackerReference tr : trackers) {
                        if (tr.getUrl().equals(trackerReference.getUrl())) {
                            tr.setNumPeers(trackerReference.numPeers());
                            updated = true;
                        }
                    }
                    if (!updated) {
                        trackers.add(trackerReference);
                    }

                    break;

                case TRACKER_WARNING:
                    TrackerWarningAlert trackerWarningAlert = (TrackerWarningAlert) alert;
                    Log.e("STELLINA", "Tracker warning: " + trackerWarningAlert.message());
                    break;

                case TRACKER_ERROR:
                    TrackerErrorAlert trackerErrorAlert = (TrackerErrorAlert) alert;
                    Log.e("STELLINA", "Tracker error: " + trackerErrorAlert.message());
                    break;

                case TRACKERID:
                    TrackeridAlert trackeridAlert = (TrackeridAlert) alert;
                    Log.e("STELLINA", "Tracker ID: " + trackeridAlert.message());
                    break;

                case TRACKER_ANNOUNCE:
                    TrackerAnnounceAlert trackerAnnounceAlert = (TrackerAnnounceAlert) alert;
                    Log.e("STELLINA", "Tracker announce: " + trackerAnnounceAlert.message());
                    break;
            }
        }
    }

    /**
     * Holder class: INSTANCE is built when getInstance first touches Loader, and JVM class
     * initialization runs this only once.
     */
    private static class Loader {
        static final TorrentGod INSTANCE = new TorrentGod();
    }

    /**
     * Plain value holder: applyUserSettings fills the fields driven by preferences, and
     * settingsToSettingsPack copies them into a SettingsPack.
     */
    public static class Settings {
        public static final int DEFAULT_CACHE_SIZE = 64 * 4;
        public static final int DEFAULT_ACTIVE_DOWNLOADS = 3;
        public static final int DEFAULT_ACTIVE_SEEDS = 3;
        public static final int DEFAULT_MAX_PEER_LIST_SIZE = 200;
        public static final int DEFAULT_TICK_INTERVAL = 1000;
        public static final int DEFAULT_INACTIVITY_TIMEOUT = 60;
        public static final int DEFAULT_CONNECTIONS_LIMIT = 500;
        public static final int DEFAULT_CONNECTIONS_LIMIT_PER_TORRENT = 250;
        public static final int DEFAULT_UPLOADS_LIMIT_PER_TORRENT = 4;
        public static final int DEFAULT_ACTIVE_LIMIT = 3;
        public static final int MIN_PORT_NUMBER = 49160;
        public static final int MAX_PORT_NUMBER = 65535;
        public static final int DEFAULT_PORT = 6881;
        public static final int DEFAULT_DOWNLOAD_RATE_LIMIT = 0;
        public static final int DEFAULT_UPLOAD_RATE_LIMIT = 0;
        public static final int MIN_CONNECTIONS_LIMIT = 2;
        public static final boolean DEFAULT_DHT_ENABLED = true;
        public static final boolean DEFAULT_LSD_ENABLED = true;
        public static final boolean DEFAULT_UTP_ENABLED = true;
        public static final boolean DEFAULT_UPNP_ENABLED = true;
        public static final boolean DEFAULT_NATPMP_ENABLED = true;
        public static final boolean DEFAULT_ENCRYPT_IN_CONNECTIONS = true;
        public static final boolean DEFAULT_ENCRYPT_OUT_CONNECTIONS = true;
        public static final int DEFAULT_ENCRYPT_MODE = settings_pack.enc_policy.pe_enabled.swigValue();
        public static final boolean DEFAULT_AUTO_MANAGED = false;
        public int cacheSize = DEFAULT_CACHE_SIZE;
        public int activeDownloads = DEFAULT_ACTIVE_DOWNLOADS;
        public int activeSeeds = DEFAULT_ACTIVE_SEEDS;
        public int maxPeerListSize = DEFAULT_MAX_PEER_LIST_SIZE;
        public int tickInterval = DEFAULT_TICK_INTERVAL;
        public int inactivityTimeout = DEFAULT_INACTIVITY_TIMEOUT;
        public int connectionsLimit = DEFAULT_CONNECTIONS_LIMIT;
        public int connectionsLimitPerTorrent = DEFAULT_CONNECTIONS_LIMIT_PER_TORRENT;
        public int uploadsLimitPerTorrent = DEFAULT_UPLOADS_LIMIT_PER_TORRENT;
        public int activeLimit = DEFAULT_ACTIVE_LIMIT;
        public int port = DEFAULT_PORT;
        public int downloadRateLimit = DEFAULT_DOWNLOAD_RATE_LIMIT;
        public int uploadRateLimit = DEFAULT_UPLOAD_RATE_LIMIT;
        public boolean dhtEnabled = DEFAULT_DHT_ENABLED;
        public boolean lsdEnabled = DEFAULT_LSD_ENABLED;
        public boolean utpEnabled = DEFAULT_UTP_ENABLED;
        public boolean upnpEnabled = DEFAULT_UPNP_ENABLED;
        public boolean natPmpEnabled = DEFAULT_NATPMP_ENABLED;
        public boolean encryptInConnections = DEFAULT_ENCRYPT_IN_CONNECTIONS;
        public boolean encryptOutConnections = DEFAULT_ENCRYPT_OUT_CONNECTIONS;
        public int encryptMode = DEFAULT_ENCRYPT_MODE;
        public boolean autoManaged = DEFAULT_AUTO_MANAGED;

        public Settings() {

        }

    }

    /**
     * A non-static inner class, so each instance is tied to the TorrentGod that created it; after
     * creation only its peer count changes.
     */
    public class TrackerReference {

        private String url = "";
        private int num;

        public TrackerReference(String url, int num) {

            this.url = url;
            this.num = num;
        }

        public String getUrl() {

            return url;
        }

        public int numPeers() {

            return num;
        }

        public void setNumPeers(int num) {

            this.num = num;
        }

    }

}
