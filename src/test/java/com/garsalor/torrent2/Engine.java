package com.garsalor.torrent2;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.libtorrent4j.swig.libtorrent;

/**
 * Test support for the tests that run the engine: the one check that libtorrent4j's native
 * library exists on this machine (it is built for x86_64 Linux only), the network rule (no DHT,
 * UPnP, NAT-PMP or LSD, a free port), and waiting on the main looper for the engine's threads.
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
     * Checks the native library, then sets the network rule in the default preferences.
     */
    public static void offline(Context context) throws IOException {
        assumeNative();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("USE_DHT", false).putBoolean("USE_UPNP", false)
                .putBoolean("USE_NATPMP", false).putBoolean("USE_LSD", false)
                .putString("PORT_N1", Integer.toString(freePort())).commit();
    }

    /**
     * Runs the main looper until the condition holds, for at most the given seconds.
     */
    public static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
