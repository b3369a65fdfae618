/*
 * Keeps the torrent engine (TorrentGod) running as a sticky foreground service whose notification
 * shows live session stats and pause, resume and stop buttons. onStartCommand initializes once
 * through init, which starts the engine and registers on EventBus, then dispatches each intent
 * action; the notification's buttons send intents back into onStartCommand. A Handler runnable
 * rebuilds the notification every second from engine stats until stopForegroundService sets
 * requestedExit. Stopping counts the torrents that need resume data and asks each to save it;
 * InternalListener decrements exitSaveCounter per result and stops the engine and service at zero,
 * or the stop happens at once when nothing needs saving.
 */
package com.garsalor.torrent2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.libtorrent4j.AlertListener;
import org.libtorrent4j.SessionStats;
import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.alerts.Alert;
import org.libtorrent4j.alerts.AlertType;
import org.libtorrent4j.alerts.SaveResumeDataAlert;
import org.libtorrent4j.alerts.SaveResumeDataFailedAlert;
import org.libtorrent4j.swig.torrent_handle;
import org.libtorrent4j.swig.torrent_handle_vector;

/**
 * TorrentGod reports engine events through the TorrentCallback methods below, and only
 * onEngineStarted has a body; the preference-change method is empty.
 */
public class TorrentService extends Service implements TorrentCallback, SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * onStartCommand switches on these actions; the notification buttons send ACTION_PAUSE,
     * ACTION_RESUME and ACTION_STOP back to this service.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "com.garsalor.torrent2.TorrentService.ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "com.garsalor.torrent2.TorrentService.ACTION_STOP_FOREGROUND_SERVICE";
    public static final String ACTION_ADD_TORRENT = "com.garsalor.torrent2.TorrentService.ACTION_ADD_TORRENT";
    public static final String ACTION_PAUSE_RESUME = "com.garsalor.torrent2.TorrentService.ACTION_PAUSE_RESUME";
    public static final String ACTION_RESUME = "com.garsalor.torrent2.TorrentService.ACTION_RESUME";
    public static final String ACTION_STOP = "com.garsalor.torrent2.TorrentService.ACTION_STOP";
    public static final String ACTION_PAUSE = "com.garsalor.torrent2.TorrentService.ACTION_PAUSE";
    private static final String TAG_FOREGROUND_SERVICE = "TORRENT2_SRVC";
    public static List<TorrentGod.TrackerReference> trackers = new ArrayList<TorrentGod.TrackerReference>();

    private static final String WAKELOCK_UNIQUE_ID = "com.garsalor.torrent2.TorrentService:TORRENT_ENGINE";

    /**
     * Every startForeground call uses this same id, so each rebuild replaces the one ongoing
     * notification instead of adding another.
     */
    private static final int FOREGROUND_ID = 1;
    private Context context;

    private static final String NOTIFICATION_CHANNEL_ID = "com.garsalor.torrent2";
    private NotificationManager notifyManager;
    /**
     * Created in startForegroundService, then changed by updateButtonsNotify (actions) and the
     * stats runnable (style, time); both depend on it already being built.
     */
    NotificationCompat.Builder notificationBuilder;
    private PowerManager.WakeLock wakeLock;
    /**
     * Only the ACTION_PAUSE_RESUME toggle reads and writes this flag; ACTION_PAUSE and
     * ACTION_RESUME call the engine directly and leave it as it is.
     */
    private boolean paused = false;

    /**
     * onStartCommand runs for every intent, so this flag limits engine start and EventBus
     * registration to the first one.
     */
    private boolean isAlreadyRunning = false;

    /**
     * Only events from the activity are handled. Events this service posts come from the service,
     * so it never reacts to its own posts.
     */
    @Subscribe
    public void onMessageEvent(TorrentInterChannel event) {
        if (event.source == TorrentInterChannelEnum.SOURCE_ACTIVITY) {
            Log.e("TORRENT_ENGINE", "Message: " + event.message + " SOURCE: " + event.source + " ACTION:" + event.action);
        }

        // A global pause means the engine was paused, so the notification shows a resume button. A
        // global resume shows a pause button.
        if (event.source == TorrentInterChannelEnum.SOURCE_ACTIVITY) {

            // Any other action from the activity is ignored.
            switch (event.action) {
                case TorrentInterChannelEnum.ACTION_GLOBAL_RESUME:
                    updateButtonsNotify(false);
                    break;

                case TorrentInterChannelEnum.ACTION_GLOBAL_PAUSE:
                    updateButtonsNotify(true);
                    break;
            }
        }
    }


    /**
     * The no-argument Handler binds to the Looper of the thread that builds the service, the main
     * thread, so the stats runnable runs there.
     */
    private Handler updateForegroundNotifyHandler = new Handler();
    /**
     * Context and callback are handed to TorrentGod before start so they are in place once the
     * engine runs and reports events such as onEngineStarted.
     */
    public void init() {
        Log.w("TORRENT_ENGINE", "Torrent INIT!");

        shutdownThread = new Thread() {
            @Override
            public void run() {
                stopService();
            }
        };

        context = this.getApplicationContext();
        TorrentGod.getInstance().setContext(context);
        TorrentGod.getInstance().setCallback(this);

        //Now start the service engine
        TorrentGod.getInstance().start();

        // Kept for updateButtonsNotify, which clears all notifications before reposting.
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Lets onMessageEvent receive activity posts; stopForegroundService unregisters it.
        EventBus.getDefault().register(this);
    }

    private Thread shutdownThread;
    private void stopService() {
        setKeepCpuAwake(false);
    }

    /**
     * The partial wake lock is created lazily on the first enable and acquired only when not held,
     * so repeated enables don't stack; disabling before any lock exists returns without creating
     * one.
     */
    private void setKeepCpuAwake(boolean enabled) {
        if (enabled) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_UNIQUE_ID);
            }

            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }

        } else {

            if (wakeLock == null) {
                return;
            }

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // Clears every notification of this app on each start command; startForeground calls
            // later repost the foreground one.
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nMgr != null) {
                nMgr.cancelAll();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        //init
        if (!isAlreadyRunning) {
            // Set before init so the guard holds for every later command to this instance.
            isAlreadyRunning = true;
            init();
        }

        // A null intent, as on a sticky restart, carries no action: the service goes back to the
        // foreground as on ACTION_START_FOREGROUND_SERVICE, then schedules stats updates.
        if (intent == null) startForegroundService();
        // A null action or an unknown one falls through the switch with no effect.
        if (intent != null && intent.getAction() != null) {

            switch (intent.getAction()) {

                case ACTION_ADD_TORRENT:
                    break;

                // Chooses by the local paused flag rather than by asking the engine, and changes
                // neither the notification buttons nor any listener.
                case ACTION_PAUSE_RESUME:
                    if (paused) {
                        TorrentGod.getInstance().resume();
                        paused = false;
                    } else {
                        TorrentGod.getInstance().pause();
                        paused = true;
                    }
                    break;

                case ACTION_STOP:
                    Log.w("TORRENT_ENGINE", "ACTION stop!");
                    // Passing false makes stopForegroundService post ACTION_GLOBAL_EXIT to
                    // listeners.
                    stopForegroundService(false);
                    break;
                // Pauses the engine, swaps the button to resume and tells listeners with
                // ACTION_GLOBAL_PAUSE. ACTION_RESUME mirrors this with ACTION_GLOBAL_RESUME.
                case ACTION_PAUSE:
                    Log.w("TORRENT_ENGINE", "ACTION pause!");
                    TorrentGod.getInstance().pause();
                    updateButtonsNotify(true);
                    EventBus.getDefault().post(new TorrentInterChannel("OK", TorrentInterChannelEnum.SOURCE_SERVICE, TorrentInterChannelEnum.ACTION_GLOBAL_PAUSE) );
                    break;
                case ACTION_RESUME:
                    Log.w("TORRENT_ENGINE", "ACTION resume!");
                    TorrentGod.getInstance().resume();
                    updateButtonsNotify(false);
                    EventBus.getDefault().post(new TorrentInterChannel("OK", TorrentInterChannelEnum.SOURCE_SERVICE, TorrentInterChannelEnum.ACTION_GLOBAL_RESUME) );
                    break;

                case ACTION_START_FOREGROUND_SERVICE:
                    startForegroundService();
                    break;

                case ACTION_STOP_FOREGROUND_SERVICE:
                    // Passing true skips the ACTION_GLOBAL_EXIT post.
                    stopForegroundService(true);
                    break;
            }

        }
        // After a stop, requestedExit stays true, so later commands don't start the stats loop
        // again.
        if (!requestedExit) startUpdateForegroundNotify();
        // START_STICKY lets the system recreate the service and call this with a null intent, the
        // case handled above.
        return START_STICKY;
    }

    /**
     * Needs notificationBuilder from startForegroundService. resume=true yields a play button
     * sending ACTION_RESUME, false a pause button sending ACTION_PAUSE; a stop button is always
     * added second, then the notification is reposted.
     */
    private void updateButtonsNotify(boolean resume) {
        NotificationCompat.Action action;
        Intent actionIntent = null;
        PendingIntent actionPendingIntent;
        notifyManager.cancelAll();
        // Without clearing, each call would append two more buttons to those already on the
        // builder.
        notificationBuilder.mActions.clear();

        if (resume) {
            actionIntent = new Intent(this, TorrentService.class);
            actionIntent.setAction(TorrentService.ACTION_RESUME);
            // Every service PendingIntent uses request code 0; they stay distinct because their
            // intents differ in action, which Intent.filterEquals compares.
            actionPendingIntent = PendingIntent.getService(this, 0,
                    actionIntent, 0);
            action = new NotificationCompat.Action(
                    android.R.drawable.ic_media_play,
                    context.getString(R.string.service_resume),
                    actionPendingIntent);
            notificationBuilder.addAction(action);
        } else {
            actionIntent = new Intent(this, TorrentService.class);
            actionIntent.setAction(TorrentService.ACTION_PAUSE);
            actionPendingIntent = PendingIntent.getService(this, 0,
                    actionIntent, 0);
            action = new NotificationCompat.Action(
                    android.R.drawable.ic_media_pause,
                    context.getString(R.string.service_pause),
                    actionPendingIntent);
            notificationBuilder.addAction(action);
        }

        actionIntent = new Intent(this, TorrentService.class);
        actionIntent.setAction(TorrentService.ACTION_STOP);
        actionPendingIntent = PendingIntent.getService(this, 0,
                actionIntent, 0);
        action = new NotificationCompat.Action(
                android.R.drawable.ic_delete,
                context.getString(R.string.service_stop),
                actionPendingIntent);
        notificationBuilder.addAction(action);

        startForeground(FOREGROUND_ID, notificationBuilder.build());
    }

    /**
     * Refreshes the notification every 1000 ms. The runnable posts itself again after each
     * rebuild, until a stop is requested.
     */
    private void startUpdateForegroundNotify() {
        // One pass builds a stats line, counts torrents and reposts the notification, then posts
        // itself again for one second later.
        Runnable notificationsRunnable = new Runnable() {
            @Override
            public void run() {

                SessionStats stats = TorrentGod.getInstance().stats();
                String content = "";
                String active_stats = "";
                String inactive_stats = "";
                // Content reads as DHT node count, then download and upload rates, each cast to
                // int and scaled by Utils.getDimensionedUnitInteger.
                content += Long.toString(stats.dhtNodes());
                content += " "+getString(R.string.dht_nodes);
                content += ", ↓ " + Utils.getDimensionedUnitInteger((int) stats.downloadRate()) + "/s";
                content += ", ↑ " + Utils.getDimensionedUnitInteger((int) stats.uploadRate()) + "/s";

                int active_torrents = 0;
                int inactive_torrents = 0;
                torrent_handle th;

                // Without a native session, counting is skipped and both torrent lines stay empty.
                if (TorrentGod.getInstance().swig() != null) {
                    torrent_handle_vector hv = TorrentGod.getInstance().swig().get_torrents();
                    for (int i = 0; i < hv.size(); i++) {
                        th = hv.get(i);
                        Sha1Hash sh = new Sha1Hash(th.info_hash());
                        Torrent_snapshot snapshot = Utils.makeTorrentSnapshot(TorrentGod.getInstance().find(sh), -1, context);
                        // A torrent counts as inactive only when both rates are zero; with three
                        // torrents of which one is downloading, this gives 1 active and 2
                        // inactive.
                        if (snapshot.getDownloadRate() == 0 && snapshot.getUploadRate() == 0) {
                            inactive_torrents++;
                        } else {
                            active_torrents++;
                        }
                    }

                    // Each line is built only for a non-zero count, and the empty-string checks
                    // below keep the other one out.
                    if (active_torrents != 0 || inactive_torrents != 0) {

                        if (active_torrents > 0) {
                            active_stats = String.format(getString(R.string.notify_active_torrents), Integer.toString(active_torrents));
                        }

                        if (inactive_torrents > 0) {
                            inactive_stats = String.format(getString(R.string.notify_inactive_torrents), Integer.toString(inactive_torrents));
                        }
                    }
                }

                NotificationCompat.InboxStyle inboxStyle =
                        new NotificationCompat.InboxStyle();


                // The paused marker, when present, is the first line of the expanded view.
                if (TorrentGod.getInstance().isPaused()) {
                    inboxStyle.addLine(getString(R.string.state_paused).toUpperCase());
                }
                inboxStyle.addLine(content);

                if (!active_stats.equals("")) {
                    inboxStyle.addLine(active_stats);
                }
                if (!inactive_stats.equals("")) {
                    inboxStyle.addLine(inactive_stats);
                }

                notificationBuilder.setStyle(inboxStyle);
                notificationBuilder.setWhen(System.currentTimeMillis());

                //Build the notification
                startForeground(FOREGROUND_ID, notificationBuilder.build());
                //Schedule the next update
                updateForegroundNotifyHandler.postDelayed(this, 1000);
            }
        };
        //First update after one second
        updateForegroundNotifyHandler.postDelayed(notificationsRunnable, 1000);
    }


    private void startForegroundService() {
        // From Android O, a notification needs a registered channel; this one uses the same id the
        // builder names below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The builder refers to the channel by the same NOTIFICATION_CHANNEL_ID.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "TORRENT ENGINE SERVICE",
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }

        // A fresh builder starts with no actions, so the first notification gets exactly a pause
        // and a stop button.
        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

        // Tapping the notification opens the main activity with its parent stack
        Intent resultIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // FLAG_UPDATE_CURRENT lets an existing PendingIntent for the same intent take the new
        // extras instead of keeping stale ones.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        Intent actionIntent = new Intent(this, TorrentService.class);
        actionIntent.setAction(ACTION_PAUSE);
        PendingIntent actionPendingIntent = PendingIntent.getService(this, 0,
                actionIntent, 0);
        NotificationCompat.Action action = new NotificationCompat.Action(
                android.R.drawable.ic_media_pause,
                context.getString(R.string.service_pause),
                actionPendingIntent);
        notificationBuilder.addAction(action);

        actionIntent = new Intent(this, TorrentService.class);
        actionIntent.setAction(ACTION_STOP);
        actionPendingIntent = PendingIntent.getService(this, 0,
                actionIntent, 0);
        action = new NotificationCompat.Action(
                android.R.drawable.ic_delete,
                context.getString(R.string.service_stop),
                actionPendingIntent);
        notificationBuilder.addAction(action);

        notificationBuilder.setOngoing(true);
        // The chained calls below set HIGH priority and CATEGORY_SERVICE; the builder keeps the
        // last value, so these replace the LOW priority and STATUS category set earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notificationBuilder.setCategory(Notification.CATEGORY_STATUS);


        Notification engineServiceNotification = notificationBuilder
                .setOngoing(true)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_download_notification))
                .setContentTitle(context.getString(R.string.service_background))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        startForeground(FOREGROUND_ID, engineServiceNotification);
    }

    private int getNotificationIcon() {
        // From Lollipop on, the 24dp download drawable is used as the small icon; older versions
        // use the notification drawable.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_file_download_24dp : R.drawable.ic_download_notification;
    }


    /**
     * -1 until a stop begins; then it holds how many torrents still owe a resume-data result, and
     * reaching zero triggers the shutdown.
     */
    private int exitSaveCounter = -1;
    private boolean requestedExit = false;
    /**
     * Saves settings, halts the stats loop and sends resume-data requests; the service stops here
     * only when nothing needs saving, otherwise InternalListener finishes the stop.
     */
    private void stopForegroundService(boolean showNotification) {
        TorrentGod.getInstance().saveSettings();
        requestedExit = true;
        // Removes pending stats runs so no later run reposts the notification after
        // stopForeground.
        updateForegroundNotifyHandler.removeCallbacksAndMessages(null);
        exitSaveCounter = 0;

        torrent_handle th;
        // The full count is taken before any save is requested, so an early alert can't bring the
        // counter to zero while requests remain.
        if (TorrentGod.getInstance().swig() != null) {
            torrent_handle_vector hv = TorrentGod.getInstance().swig().get_torrents();
            for (int i = 0; i < hv.size(); i++) {
                th = hv.get(i);
                if (th.need_save_resume_data()) {
                    exitSaveCounter++;
                }
            }
        }

        if (exitSaveCounter != 0) {
            // The listener is added before the save requests so no result alert can arrive
            // unheard.
            InternalListener t = new InternalListener();
            TorrentGod.getInstance().addListener(t);
            torrent_handle_vector hv = TorrentGod.getInstance().swig().get_torrents();
            for (int i = 0; i < hv.size(); i++) {
                th = hv.get(i);
                if (th.need_save_resume_data()) {
                    th.save_resume_data();
                }
            }
        }


        // ACTION_GLOBAL_EXIT is posted only for ACTION_STOP, the notification button path.
        if (!showNotification) {
            EventBus.getDefault().post(new TorrentInterChannel("OK", TorrentInterChannelEnum.SOURCE_SERVICE, TorrentInterChannelEnum.ACTION_GLOBAL_EXIT) );
        }
        EventBus.getDefault().unregister(this);


        // With zero torrents to save, no alert will come, so the engine and service are stopped
        // here directly.
        if (exitSaveCounter == 0) {
            Log.v(TAG_FOREGROUND_SERVICE, "Stop foreground service.");
            TorrentGod.getInstance().stop();
            stopForeground(true);
            stopSelf();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started through intents; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /*
     * TorrentCallback listeners
     */
    @Override
    public void onTorrentMoved(String hash, boolean success) {
    }

    @Override
    public void onTorrentError(String hash, String error) {
    }

    @Override
    public void onTorrentFinished(String hash) {
    }

    @Override
    public void onTorrentPaused(String hash) {
    }

    @Override
    public void onTorrentStateChanged(final String hash) {
    }

    @Override
    public void onMagnetLoaded(String bencoded_dict, byte[] hash) {
    }

    @Override
    public void onNatError(String msg) {
    }

    /**
     * Tells listeners on EventBus the engine is ready with ACTION_ENGINE_START.
     */
    @Override
    public void onEngineStarted() {
        Log.e("TORRENT_ENGINE", "ENGINE STARTED!");
        EventBus.getDefault().post(new TorrentInterChannel("OK", TorrentInterChannelEnum.SOURCE_SERVICE, TorrentInterChannelEnum.ACTION_ENGINE_START) );
    }

    @Override
    public void onTorrentMetadataLoaded(String error, Exception e) {
    }

    @Override
    public void onTorrentAdded(String hash) {
    }

    @Override
    public void onTorrentRemoved(String hash) {
    }

    @Override
    public void onTorrentResumed(String hash) {
    }

    @Override
    public void onRestoreSessionError(String message) {
    }

    @Override
    public void onIpFilterParsed(boolean success) {
    }

    @Override
    public void onSessionError(String error) {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Collects the resume-data results requested by stopForegroundService and ends the service
     * once the last one arrives.
     */
    private final class InternalListener implements AlertListener {
        /**
         * With the usual /data data directory this resolves to
         * /data/data/com.garsalor.torrent2/resumes. Each file is named <infohash>.resume.
         */
        private File internalResumesFolder = new File(Environment.getDataDirectory() + "/data/com.garsalor.torrent2/resumes");
        @Override
        public int[] types() {
            // Limits the alerts delivered here to successful and failed resume-data saves.
            return new int[]{AlertType.SAVE_RESUME_DATA.swig(),
                    AlertType.SAVE_RESUME_DATA_FAILED.swig()};
        }

        @Override
        public void alert(Alert<?> alert) {
            switch (alert.type()) {
                case SAVE_RESUME_DATA:
                    SaveResumeDataAlert ra = (SaveResumeDataAlert) alert;
                    // Writes one file per torrent, named by its info-hash, inside the resumes
                    // folder.
                    Utils.serializeResumeData(ra, new File(internalResumesFolder + File.separator + ra.handle().infoHash().toString() + ".resume"));
                    exitSaveCounter--;

                    if (exitSaveCounter == 0) {
                        // The final stop runs on a new thread rather than inside the alert
                        // callback.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.v(TAG_FOREGROUND_SERVICE, "Stop foreground service.");
                                TorrentGod.getInstance().stop();
                                stopForeground(true);
                                stopSelf();
                            }
                        }).start();
                    }
                    break;

                case SAVE_RESUME_DATA_FAILED:
                    SaveResumeDataFailedAlert afa = (SaveResumeDataFailedAlert) alert;
                    Log.e("TORRENT_ENGINE", "Error saving resume data! Torrent: " + afa.handle().infoHash().toString());
                    // Failures also decrement the counter, so one failed save still lets the
                    // service stop; that torrent just gets no resume file.
                    exitSaveCounter--;

                    if (exitSaveCounter == 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.v(TAG_FOREGROUND_SERVICE, "Stop foreground service.");
                                TorrentGod.getInstance().stop();
                                stopForeground(true);
                                stopSelf();
                            }
                        }).start();
                    }
                    break;
            }
        }
    }

}
