package com.garsalor.torrent2;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Comparator;
import java.util.Random;
import java.util.concurrent.Callable;

import org.libtorrent4j.SessionManager;
import org.libtorrent4j.SessionParams;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.TorrentBuilder;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.swig.libtorrent;
import org.libtorrent4j.swig.settings_pack;

/**
 * Test support for the tests that run the engine: the one check that libtorrent4j's native
 * library exists on this machine (it is built for x86_64 Linux only), the network rule (no DHT,
 * UPnP, NAT-PMP or LSD, a free port), waiting on the main looper for the engine's threads, and
 * the real torrents the tests use: a data file, its .torrent, a second session seeding it.
 */
public final class Engine {

    private Engine() {
    }

    /**
     * Skips the calling test where libtorrent4j has no native library (Linux on Arm).
     */
    public static void assumeNative() {
        boolean loaded;
        try {
            libtorrent.version();
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            loaded = false;
        }
        assumeTrue("libtorrent4j has no native library for " + System.getProperty("os.arch"), loaded);
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Checks the native library, empties the engine's data folder (Environment.getDataDirectory(),
     * under target/), then sets the network rule in the default preferences.
     */
    public static void offline(Context context) throws IOException {
        assumeNative();
        File data = new File(System.getenv("ANDROID_DATA"), "data");
        if (data.exists()) {
            Files.walk(data.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("USE_DHT", false).putBoolean("USE_UPNP", false)
                .putBoolean("USE_NATPMP", false).putBoolean("USE_LSD", false)
                .putString("PORT_N1", Integer.toString(freePort())).commit();
    }

    /**
     * Runs the main looper, its clock going with the real one, until the condition holds, for at
     * most the given seconds.
     */
    public static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * A file of random bytes.
     */
    public static File dataFile(File dir, String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), bytes).toFile();
    }

    /**
     * The .torrent of a file or folder, with the given trackers, written to out.
     */
    public static File torrentOf(File data, File out, String... trackers) throws IOException {
        TorrentBuilder builder = new TorrentBuilder().path(data);
        for (String tracker : trackers) {
            builder.addTracker(tracker);
        }
        return Files.write(out.toPath(), builder.generate().entry().bencode()).toFile();
    }

    /**
     * A second libtorrent session listening on 127.0.0.1:port that seeds the torrent from
     * saveDir. The caller stops it.
     */
    public static SessionManager seeder(File torrent, File saveDir, int port) {
        SettingsPack pack = new SettingsPack();
        pack.setEnableDht(false);
        pack.setEnableLsd(false);
        pack.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false);
        pack.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false);
        pack.listenInterfaces("127.0.0.1:" + port);
        SessionManager seeder = new SessionManager(false);
        seeder.start(new SessionParams(pack));
        seeder.download(new TorrentInfo(torrent), saveDir);
        return seeder;
    }
}
