/*
 * Drives the Settings screen under Robolectric as a user would: it seeds the default shared
 * preferences, opens the activity, taps rows in its preference list, answers dialogs and presses
 * back or up. It then checks stored values, row summaries and the result the activity sets. open
 * and tap idle the main looper after acting, so work the activity posts has run before any check,
 * but back does not idle. One test instead checks that Utils.execCMD finishes within a time limit.
 */
package com.garsalor.torrent2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Seeded before open() so the screen starts from those values, and read back after taps.
     */
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static Settings open() {
        Settings activity = Robolectric.buildActivity(Settings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Preference pref(Settings activity, String key) {
        // The screen is a framework PreferenceFragment in the content view, so it is found through
        // getFragmentManager; an unknown key gives null.
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(key);
    }

    /**
     * Clicks the row whose item is this very preference, so the activity's own click handling
     * runs; if no row matches, nothing is clicked and the preference is still returned.
     */
    private static <P extends Preference> P tap(Settings activity, String key) {
        Preference preference = pref(activity, key);
        ListView list = activity.findViewById(android.R.id.list);
        for (int row = 0; row < list.getCount(); row++) {
            if (list.getItemAtPosition(row) == preference) {
                list.performItemClick(null, row, row);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked")
        P tapped = (P) preference;
        return tapped;
    }

    private static void back(Settings activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void userSetsFoldersAndNotificationsThenBackReportsTheChange() {
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "films").mkdirs();
        // With storage at /x the expected stored value is /x/films/, trailing slash included.
        String films = storage + "/films/";
        sp.edit().putString("TORRENTS_SAVE_PATH", storage + "/torrents/").commit();
        Settings activity = open();
        assertEquals("v." + activity.getString(R.string.app_version_short) + " ~ "
                + activity.getString(R.string.app_rel_string), pref(activity, "CURRENT_VERSION").getSummary());
        assertEquals(storage + "/torrents/", pref(activity, "CURRENT_FOLDER").getSummary());

        // The tap opens a folder dialog; chooseFolder picks films, and both the stored path and
        // the summary must follow.
        tap(activity, "TORRENTS_SAVE_PATH");
        MakeTorrentTest.chooseFolder("films");
        assertEquals(films, sp.getString("TORRENTS_SAVE_PATH", null));
        assertEquals(films, pref(activity, "CURRENT_FOLDER").getSummary());

        // Switching external on disables the save-path row at once; cancelling its dialog must
        // undo both.
        SwitchPreference external = tap(activity, "OUTPUT_EXTERNAL_FOLDER");
        assertFalse(pref(activity, "TORRENTS_SAVE_PATH").isEnabled());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(external.isChecked());
        assertTrue(pref(activity, "TORRENTS_SAVE_PATH").isEnabled());

        tap(activity, "OUTPUT_EXTERNAL_FOLDER");
        // Picking the first volume stores it as the save path and keeps films under
        // PREV_OUTPUT_FOLDER, which lets switching external off restore films.
        ListView cards = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String card = (String) cards.getItemAtPosition(0);
        cards.performItemClick(null, 0, 0);
        assertTrue(external.isChecked());
        assertEquals(card, sp.getString("TORRENTS_SAVE_PATH", null));
        assertEquals(films, sp.getString("PREV_OUTPUT_FOLDER", null));
        assertEquals(card, pref(activity, "CURRENT_FOLDER").getSummary());
        tap(activity, "OUTPUT_EXTERNAL_FOLDER");
        assertFalse(external.isChecked());
        assertEquals(films, sp.getString("TORRENTS_SAVE_PATH", null));
        assertEquals(films, pref(activity, "CURRENT_FOLDER").getSummary());

        // With notifications switched off, each dependent switch must be both disabled and
        // unchecked.
        tap(activity, "ENABLE_NOTIFICATIONS");
        for (String key : new String[] {"ENABLE_NETWORK_NOTIFICATIONS", "VIBRATE", "PLAY_SOUNDS", "SHOW_LIGHTS"}) {
            SwitchPreference dependent = (SwitchPreference) pref(activity, key);
            assertFalse(key, dependent.isEnabled());
            assertFalse(key, dependent.isChecked());
        }

        // Real changes were made, so back must set RESULT_OK with settingsModified true and
        // finish.
        back(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("settingsModified", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void externalStorageDialogLeavesOutAnUnavailableVolume() {
        // With MEDIA_UNKNOWN as the storage state, the volume dialog must list no rows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        Settings activity = open();
        tap(activity, "OUTPUT_EXTERNAL_FOLDER");
        assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void commandWithMuchErrorOutputEnds() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "kept.txt").createNewFile();
        // One real folder plus 2000 missing paths makes ls print the listing to standard output
        // and an error line per missing path; both streams must reach execCMD's result.
        StringBuilder command = new StringBuilder("ls " + storage);
        for (int i = 0; i < 2000; i++) {
            command.append(" ").append(storage).append("/missing").append(i);
        }
        // On its own thread, a blocked execCMD makes get throw TimeoutException after 30 seconds
        // instead of hanging the test.
        String out = Executors.newSingleThreadExecutor().submit(() -> Utils.execCMD(command.toString())).get(30, TimeUnit.SECONDS);
        assertTrue(out.contains("kept.txt"));
        assertTrue(out.contains("missing1999"));
    }

    @Test
    public void backWithNoNetChangeAndUpReportNothing() {
        sp.edit().putString("TORRENTS_SAVE_PATH", "/sdcard/torrents/").commit();
        Settings firstRun = open();
        back(firstRun);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(firstRun).getResultCode());
        assertNull(shadowOf(firstRun).getResultIntent());

        Settings toggledTwice = open();
        tap(toggledTwice, "KEEP_ON");
        tap(toggledTwice, "KEEP_ON");
        back(toggledTwice);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(toggledTwice).getResultCode());
        assertNull(shadowOf(toggledTwice).getResultIntent());

        Settings up = open();
        assertTrue((up.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        tap(up, "USE_DHT");
        up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
        assertNull(shadowOf(up).getResultIntent());
        assertTrue(up.isFinishing());
    }
}
