/*
 * Runs the app's start under Robolectric from the launcher intent. The splash must record
 * MainActivity and finish, and MainActivity must record a service intent with the foreground-start
 * action. Creating and starting that service must leave TorrentGod running, with an engine-start
 * action seen. Robolectric records started intents instead of launching them, so each activity and
 * the service are built by hand from the intent the previous step recorded.
 */
package com.garsalor.torrent2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start job as a user runs it: the launcher activity, the ad that does not come, the main
 * screen, the engine service and its "engine started" event.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    final List<Integer> events = new ArrayList<>();

    @Subscribe
    public void onEvent(TorrentInterChannel event) {
        if (event.source == 0) {
            events.add(event.action);
        }
    }

    @Test
    public void launcherOpensMainScreenWhichStartsTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Engine.offline(app);
        // Registered before anything starts, so the engine-start event cannot be posted before the
        // listener exists.
        TorrentReceiver.getInstance().register(this);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Runs work posted during setup, such as the ad load failure that InterstitialAd posts to
        // the main looper, before the next activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(TorrentService.ACTION_START_FOREGROUND_SERVICE, service.getAction());
        Robolectric.buildService(TorrentService.class, service).create().startCommand(0, 1);

        assertTrue(TorrentGod.getInstance().isRunning());
        assertTrue(events.contains(TorrentInterChannelEnum.ACTION_ENGINE_START));
        TorrentGod.getInstance().stop();
    }
}
