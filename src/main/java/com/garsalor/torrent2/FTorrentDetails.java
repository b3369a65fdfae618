/*
 * Shows live details for one torrent, found by a hash taken from the host activity's intent, and
 * paints two bars of per-piece state: pieces already downloaded and piece availability.
 * onActivityCreated fills every text field once from a snapshot and starts a Timer whose
 * MainTimerTask posts a refresh onto the UI thread every DELAY_TIME milliseconds, and
 * setUserVisibleHint and onDestroy stop or restart that timer. Most getters look the torrent up
 * again through findTorrent and fall back to zero or an empty string when it is gone. The bars are
 * drawn into off-screen bitmaps, created on a tick once the image has a height, and are then
 * updated piece by piece against the delta arrays.
 */
package com.garsalor.torrent2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentStatus;

public class FTorrentDetails extends Fragment implements SurfaceHolder.Callback {

    /**
     * Size threshold in MiB, compared against total bytes divided by 1024*1024; a 600 MiB torrent
     * (629,145,600 bytes) gives 600 > 512 and counts as large.
     */
    private final static double MIN_LARGE_DIM = 512d;
    /**
     * Number of timer ticks per bar redraw for a large torrent; with 3, the bars are redrawn on
     * one tick out of every three.
     */
    private final static int LARGE_MAX_COUNT = 3;
    /**
     * Replaced by a new Timer whenever refreshing restarts, because a cancelled Timer cannot
     * schedule tasks again.
     */
    Timer globalClock;
    SurfaceView vDownloaded;
    Canvas canvasDWN;
    Bitmap canvasBitmapDWN;
    /**
     * One entry per piece, 1 when the piece is held and 0 otherwise; re-read on every tick.
     */
    int[] downloadedPieces;
    SurfaceView vAvailable;
    Canvas canvasAVL;
    Bitmap canvasBitmapAVL;
    /**
     * Per-piece counts from pieceAvailability; a 0 is drawn red in the availability bar, anything
     * else blue.
     */
    int[] availablePieces;
    ProgressBar torrentProgress;
    TextView tProgress;
    TextView tStatus;
    TextView dwnRate;
    TextView upRate;
    TextView tInfo;
    ImageView imgDWN;
    ImageView imgAVL;
    TextView labelInfo;
    TextView hashInfo;
    TextView savePathInfo;
    TextView dimensionInfo;
    TextView remTimeInfo;
    TextView activeTimeInfo;
    TextView finishedTimeInfo;
    TextView creationDateInfo;
    TextView addedDateInfo;
    TextView piecesInfo;
    TextView wastedInfo;
    TextView shareRatioInfo;
    TextView connectionsInfo;
    TextView creatorInfo;
    TextView commentInfo;
    Paint pLineBlue;
    Paint pLineRed;
    /**
     * Latest snapshot of the torrent; each tick reads it before touching the views and stops early
     * when it is null.
     */
    Torrent_snapshot mainSN;
    /**
     * Hex text of the info hash; an empty value makes findTorrent return null, so every lookup
     * falls back to its default.
     */
    String torrentHash;
    Bitmap bmpDWN = null;
    Bitmap bmpAVL = null;
    int imgsWidth;
    /**
     * Set once the seeding torrent's availability bar has been painted fully blue, so later
     * seeding ticks skip drawing.
     */
    boolean drawnSeeding = false;
    /**
     * Pieces already painted on each bar; null until the first update, which allocates them with
     * the length of the piece array at that time.
     */
    int[] deltaDWN = null;
    int[] deltaAVL = null;
    /**
     * Width in pixels given to one piece on both bars, also used as the stroke width of the
     * paints.
     */
    float dimension;
    boolean isLargeTorrent = false;
    /**
     * Counts ticks for a large torrent and wraps to 0 on reaching LARGE_MAX_COUNT; only a tick
     * that finds it at 0 redraws the bars.
     */
    int largeCount = 0;
    /**
     * Refresh period in milliseconds; raised to 10000 for a large torrent before the timer is
     * first scheduled.
     */
    private int DELAY_TIME = 3000;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View vf = inflater.inflate(R.layout.fragment_torrentdetails, container, false);

        // The host activity's intent must carry a torrentHash extra, or this line throws; the
        // value is read once and used by every later lookup.
        torrentHash = getActivity().getIntent().getExtras().getString("torrentHash");


        return vf;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Piece arrays are read before any view lookup, so both stay null when the torrent cannot
        // be found.
        downloadedPieces = getDownloadedPieces();
        availablePieces = getAvailablePieces();

        torrentProgress = (ProgressBar) getView().findViewById(R.id.progressBar);
        tProgress = (TextView) getView().findViewById(R.id.tProgress);
        tStatus = (TextView) getView().findViewById(R.id.tStatus);
        dwnRate = (TextView) getView().findViewById(R.id.dwnRate);
        upRate = (TextView) getView().findViewById(R.id.upRate);
        tInfo = (TextView) getView().findViewById(R.id.tInfo);
        imgDWN = (ImageView) getView().findViewById(R.id.imageDWN);
        imgAVL = (ImageView) getView().findViewById(R.id.imageAVL);
        labelInfo = (TextView) getView().findViewById(R.id.labelInfo);
        hashInfo = (TextView) getView().findViewById(R.id.hashInfo);
        savePathInfo = (TextView) getView().findViewById(R.id.savePathInfo);
        dimensionInfo = (TextView) getView().findViewById(R.id.dimensionInfo);
        remTimeInfo = (TextView) getView().findViewById(R.id.remTimeInfo);
        activeTimeInfo = (TextView) getView().findViewById(R.id.activeTimeInfo);
        finishedTimeInfo = (TextView) getView().findViewById(R.id.finishedTimeInfo);
        creationDateInfo = (TextView) getView().findViewById(R.id.creationDateInfo);
        addedDateInfo = (TextView) getView().findViewById(R.id.addedDateInfo);
        piecesInfo = (TextView) getView().findViewById(R.id.piecesInfo);
        wastedInfo = (TextView) getView().findViewById(R.id.wastedInfo);
        shareRatioInfo = (TextView) getView().findViewById(R.id.shareRatioInfo);
        connectionsInfo = (TextView) getView().findViewById(R.id.connectionsInfo);
        creatorInfo = (TextView) getView().findViewById(R.id.creatorInfo);
        commentInfo = (TextView) getView().findViewById(R.id.commentInfo);

        Button bDown = (Button) getView().findViewById(R.id.bDown);
        Button bUp = (Button) getView().findViewById(R.id.bUp);


        // Both buttons are only shown here; clicks on them are turned off.
        bDown.setClickable(false);
        bUp.setClickable(false);


        //Set labels and data
        float percentage = getTorrentProgress();
        // The bar takes an int, so the fraction is cut off: 45.678 shows as 45.
        torrentProgress.setProgress((int) percentage);


        // The format gives two decimals, so 45.678 is shown as 45.68%.
        tProgress.setText(String.format("%2.02f", percentage) + "%");
        torrentProgress.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);

        ((InfoActivity) getActivity()).getSupportActionBar().setTitle(getTorrentLabel());

        // The rest of this method reads mainSN directly. A torrent that is gone leaves the page
        // as it is, without a refresh clock.
        mainSN = getStatus();
        if (mainSN == null)
            return;

        // Start from the converted state text; the completed text below may replace it.
        tStatus.setText(Utils.convertTorrentState(mainSN.getStatus(), getContext()));

        // The completed text replaces the state text only when progress is exactly 100 and the
        // status is PAUSED. Otherwise the converted state stays.
        if (mainSN.getProgress() == 100f) {
            if (mainSN.getStatus() == TorrentSTATE.PAUSED) {

                tStatus.setText(Utils.getCompletedString(getContext()));
            }
        }


        dwnRate.setText(Utils.getDimensionedUnitFloat(mainSN.getDownloadRate()) + "/s");
        upRate.setText(Utils.getDimensionedUnitFloat(mainSN.getUploadRate()) + "/s");
        labelInfo.setText(getTorrentLabel());
        hashInfo.setText(getTorrentHash());
        savePathInfo.setText(getTorrentSavePath());


        // Sizes here pass through Math.abs before formatting; the downloaded amount is placed in
        // brackets after the total.
        dimensionInfo.setText(Utils.getDimensionedUnitDouble(Math.abs(mainSN.getTotalSize())) +
                " (" +
                Utils.getDimensionedUnitDouble(Math.abs(mainSN.getTotalDownloaded())) +
                " " + getString(R.string.torrent_downloaded) + " )");


        // Remaining bytes are total minus downloaded, turned into seconds at the current download
        // rate and then into text by secondToTime.
        String rem = Utils.secondToTime(Utils.remainingTimeDouble(Math.abs(mainSN.getTotalSize()) - Math.abs(mainSN.getTotalDownloaded()), mainSN.getDownloadRate()), getContext());

        // An empty result from secondToTime is replaced by a fixed placeholder so the field is
        // never blank.
        if ("".equals(rem))
            rem = "oo";

        remTimeInfo.setText(rem);


        // getActiveTime already returns seconds, which secondToTime formats.
        activeTimeInfo.setText(Utils.secondToTime(getActiveTime(), getActivity()));

        // A completed time of 0 means the torrent has not finished yet, so the not-finished string
        // is shown in place of a date.
        if (getCompletedTime() == 0L)
            finishedTimeInfo.setText(getString(R.string.torrent_not_finished));
        else
            finishedTimeInfo.setText(Utils.parseDate(getCompletedTime()));


        // The creation date is already scaled by getTorrentCreationDate before parseDate formats
        // it.
        creationDateInfo.setText(Utils.parseDate(getTorrentCreationDate()));
        addedDateInfo.setText(Utils.parseDate(getTorrentAddTime()));
        // Shows total pieces times piece size, then the count of pieces held; e.g. 532 x 262144
        // bytes with 120 held.
        piecesInfo.setText(Integer.toString(getTorrentNumPieces())
                + " x " + Integer.toString(getTorrentPieceSize())
                + " bytes (" + getString(R.string.torrent_pieces_has) + " " + Integer.toString(getTorrentDownloadedPieces())
                + ")");
        wastedInfo.setText(Utils.getDimensionedUnitLong(getTorrentWastedBytes()));

        // Ratio is uploaded over downloaded rounded to two places, e.g. 150 uploaded over 100
        // downloaded gives 1.5; with nothing downloaded it shows 0.0 instead of dividing by zero.
        if (mainSN.getTotalDownloaded() > 0) {
            shareRatioInfo.setText(Double.toString(Utils.roundDouble((double) mainSN.getTotalUploaded()
                    / (double) mainSN.getTotalDownloaded(), 2)));
        } else {
            shareRatioInfo.setText("0.0");
        }
        connectionsInfo.setText(Integer.toString(getTorrentActiveConnections()));
        creatorInfo.setText(getTorrentCreator());
        commentInfo.setText(getTorrentComment());

        // A large torrent slows the refresh to 10 s, and the timer task also redraws its bars on
        // only one tick in three.
        if (mainSN.getTotalSize() / (1024d * 1024d) > MIN_LARGE_DIM) {
            isLargeTorrent = true;
            DELAY_TIME = 10000;
            Log.e("Seldon","Scheduling details refresh to " + Integer.toString(DELAY_TIME) + " due to a large torrent.");
        }

        globalClock = new Timer();

        MainTimerTask timertask = new MainTimerTask();
        // First run is immediate (delay 0) and later runs follow every DELAY_TIME milliseconds.
        globalClock.scheduleAtFixedRate(timertask, 0, DELAY_TIME);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // globalClock is still null when onActivityCreated returned early for a missing torrent;
        // the catch absorbs the resulting exception.
        try {
            globalClock.cancel();
            globalClock.purge();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//onDestroy()

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void tryDrawingDownloaded(SurfaceHolder holder) {
        // lockCanvas may give null when the surface is not ready; then nothing is drawn and no
        // unlock is needed, otherwise the locked canvas must be posted back.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            drawMyStuffDownloaded(canvas);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint only acts while the fragment is showing; when it is not, any running clock is
        // cancelled.
        if (isVisible()) {
            if (!isVisibleToUser) {
                //Fragment is NOT visible.
                try {
                    globalClock.cancel();
                    globalClock.purge();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //Fragment is visible. The clock started in onActivityCreated, when the page was
                // made off-screen, is stopped first.
                if (globalClock != null)
                    globalClock.cancel();
                // A new Timer is made each time because the cancelled one cannot be scheduled
                // again; the first tick runs at once.
                globalClock = new Timer();

                MainTimerTask timertask = new MainTimerTask();
                globalClock.scheduleAtFixedRate(timertask, 0, DELAY_TIME);

            }
        } else {
            //Fragment is not shown at all.

            if (globalClock != null) {
                globalClock.cancel(); //canceling timer results in canceling its task, too.
            }
        }
    }

    private void drawMyStuffDownloaded(Canvas canvas) {
        //Set background and color for the rectangle to be filled with
        canvas.drawRGB(17, 183, 255);
        canvas.setBitmap(canvasBitmapDWN);

        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(100);
        canvas.drawLine(100, 0, 100, 300, paint);
    }


    //****************AVAILABLE**********

    private void tryDrawingAvailable(SurfaceHolder holder) {
        // Same lock, draw, post sequence as the downloaded bar.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            drawMyStuffAvailable(canvas);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    private void drawMyStuffAvailable(Canvas canvas) {
        //Set background and color for the rectangle to be filled with
        canvas.drawRGB(17, 183, 255);

        // One piece per slice of the view width, e.g. 600 px and 300 pieces give 2 px per piece.
        float w = (float) vAvailable.getWidth() / (float) availablePieces.length;

        //Paint for available pieces
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(w);

        //Paint for missing pieces
        Paint paint2 = new Paint();
        paint2.setColor(Color.RED);
        paint2.setStrokeWidth(w);


        // Each piece gets a vertical line at x = i * w; a seeding torrent is drawn all blue
        // regardless of its counts, and the seeding state is queried again for every piece.
        for (int i = 0; i < availablePieces.length; i++) {

            if (!isTorrentSeeding()) {
                if (availablePieces[i] == 0) {
                    //draw missing pieces
                    canvas.drawLine(i * w, 0, i * w, vAvailable.getHeight(), paint2);
                } else {
                    canvas.drawLine(i * w, 0, i * w, vAvailable.getHeight(), paint);
                }
            } else {
                canvas.drawLine(i * w, 0, i * w, vAvailable.getHeight(), paint);
            }
        }//for
    }

    private TorrentHandle findTorrent() {
        // An empty hash skips the lookup; a handle that is found but not valid is also reported as
        // null.
        if (!torrentHash.equals("")) {
            Sha1Hash temphash = Sha1Hash.parseHex(torrentHash);
            TorrentHandle p = TorrentGod.getInstance().find(temphash);
            if (p != null && p.isValid())
                return p;
        }
        return null;
    }

    private Torrent_snapshot getStatus() {
        TorrentHandle p = findTorrent();
        if (p != null) {
            return Utils.makeTorrentSnapshot(p, -1, getActivity());
        }
        return null;
    }

    private int[] getDownloadedPieces() {
        TorrentHandle p = findTorrent();
        if (p != null) {
            // QUERY_PIECES asks the status to include the piece bitfield that the loop below
            // reads.
            TorrentStatus status = p.status(TorrentHandle.QUERY_PIECES);
            int[] pieceTable = new int[status.pieces().size()];
            for (int i = 0; i < pieceTable.length; i++) {
                // Converts each bit into 1 or 0 so the drawing code can compare plain ints.
                if (status.pieces().getBit(i))
                    pieceTable[i] = 1;
                else
                    pieceTable[i] = 0;
            }

            return pieceTable;
        } else
            return null;
    }

    private int[] getAvailablePieces() {
        TorrentHandle p = findTorrent();
        if (p != null) {
            // Returned as is; a null handle yields null, which the drawing code does not expect.
            return p.pieceAvailability();
        } else {
            return null;
        }
    }

    private boolean isTorrentSeeding() {
        TorrentHandle p = findTorrent();
        if (p != null) {
            return p.status().isSeeding();
        } else {
            return false;
        }
    }

    private float getTorrentProgress() {
        TorrentHandle p = findTorrent();
        if (p != null) {
            // The library's progress is a 0 to 1 fraction, so 0.4567 becomes 45.67.
            return p.status().progress() * 100;
        } else {
            return 0.0f;
        }
    }

    private String getTorrentLabel() {
        TorrentHandle p = findTorrent();
        if (p != null && p.torrentFile() != null)
            return p.torrentFile().name();
        else
            return "";
    }

    private int getTorrentNumPieces() {
        TorrentHandle p = findTorrent();
        if (p != null && p.torrentFile() != null)
            return p.torrentFile().numPieces();
        else
            return 0;
    }

    private int getTorrentDownloadedPieces() {
        TorrentHandle p = findTorrent();
        if (p != null)
            return p.status().numPieces();
        else
            return 0;
    }


    private int getTorrentPieceSize() {
        TorrentHandle p = findTorrent();
        if (p != null && p.torrentFile() != null)
            return p.torrentFile().pieceLength();
        else
            return 0;
    }


    private long getTorrentTotalSize(int position) {
        TorrentHandle p = findTorrent();
        if (p != null && p.torrentFile() != null) {
            return p.torrentFile().files().sizeOnDisk();
        } else {
            return 0L;
        }
    }

    private long getTorrentTotalDownload(int position) {
        TorrentHandle p = findTorrent();
        if (p != null) {
            return p.status().totalPayloadDownload();
        } else {
            return 0L;
        }
    }

    private long getTorrentTotalUpload(int position) {
        TorrentHandle p = findTorrent();
        if (p != null) {
            return p.status().totalPayloadUpload();
        } else {
            return 0L;
        }
    }

    private String getTorrentHash() {
        return torrentHash;
    }

    private String getTorrentCreator() {
        TorrentHandle p = findTorrent();
        if (p != null && p.torrentFile() != null)
            return p.torrentFile().creator();
        else
            return "";
    }

    private long getTorrentCreationDate() {
        // The creation date is multiplied by 1000, so 1,500,000,000 becomes 1,500,000,000,000
        // before parseDate sees it.
        TorrentHandle p = findTorrent();
        if (p != null && p.torrentFile() != null)
            return p.torrentFile().creationDate() * 1000;
        else
            return 0L;
    }

    private String getTorrentComment() {
        TorrentHandle p = findTorrent();
        if (p != null && p.torrentFile() != null)
            return p.torrentFile().comment();
        else
            return "";
    }

    private long getTorrentAddTime() {
        TorrentHandle p = findTorrent();
        if (p != null)
            return p.status().addedTime();
        else
            return 0L;
    }

    private long getTorrentActiveTime() {
        TorrentHandle p = findTorrent();
        if (p != null)
            return p.status().activeDuration();
        else
            return 0L;
    }

    private long getTorrentWastedBytes() {
        TorrentHandle p = findTorrent();
        if (p != null) {
            TorrentStatus status = p.status();
            // Wasted bytes sum the failed and the redundant totals, e.g. 2 MiB failed plus 1 MiB
            // redundant shows 3 MiB.
            return status.totalFailedBytes() + status.totalRedundantBytes();
        } else
            return 0L;
    }

    private int getTorrentActiveConnections() {
        TorrentHandle p = findTorrent();
        if (p != null)
            return p.status().numConnections();
        else
            return 0;
    }

    private String getTorrentSavePath() {
        TorrentHandle p = findTorrent();
        if (p != null)
            return p.savePath();
        else
            return "";
    }

    private long getActiveTime() {
        // The active duration is divided by 1000, so 125000 becomes 125 for secondToTime.
        TorrentHandle p = findTorrent();
        if (p != null)
            return p.status().activeDuration() / 1000;
        else
            return 0;
    }

    private long getCompletedTime() {
        TorrentHandle p = findTorrent();
        if (p != null)
            return p.status().completedTime();
        else
            return 0;
    }

    private void updateDWN() {
        // First call: paint every piece already held and record it, then hand the bitmap to the
        // view.
        if (deltaDWN == null) {
            deltaDWN = new int[downloadedPieces.length];
            for (int i = 0; i < downloadedPieces.length; i++) {
                if (downloadedPieces[i] == 1) {
                    canvasDWN.drawLine((float) i * dimension, 0, (float) i * dimension, imgDWN.getHeight(),
                            pLineBlue);
                    deltaDWN[i] = downloadedPieces[i];
                }
            }

            imgDWN.setImageBitmap(bmpDWN);

        } else {
            //already initialized

            for (int i = 0; i < downloadedPieces.length; i++) {

                // Later calls paint only pieces that turned to 1 since the last call; a piece once
                // painted blue stays painted, as deltaDWN keeps its 1.
                if (downloadedPieces[i] == 1) {
                    if (deltaDWN[i] != downloadedPieces[i]) {
                        canvasDWN.drawLine((float) i * dimension, 0, (float) i * dimension, imgDWN.getHeight(),
                                pLineBlue);
                        deltaDWN[i] = downloadedPieces[i];
                    }
                }
            }
            imgDWN.setImageBitmap(bmpDWN);
        }

    }

    private void updateAVL() {
        // First call: paint every piece red or blue by its count, or all blue while seeding, and
        // record the counts.
        if (deltaAVL == null) {
            deltaAVL = new int[availablePieces.length];
            //fa cum trebuie initial AVL

            if (!isTorrentSeeding()) {
                for (int i = 0; i < availablePieces.length; i++) {
                    if (availablePieces[i] == 0) {
                        canvasAVL.drawLine((float) i * dimension, 0, (float) i * dimension, imgAVL.getHeight(), pLineRed);
                    } else {
                        canvasAVL.drawLine((float) i * dimension, 0, (float) i * dimension, imgAVL.getHeight(), pLineBlue);
                    }
                    deltaAVL[i] = availablePieces[i];
                }
            } else {
                //seeding torrent

                for (int i = 0; i < availablePieces.length; i++) {
                    canvasAVL.drawLine((float) i * dimension, 0, (float) i * dimension, imgAVL.getHeight(), pLineBlue);
                    deltaAVL[i] = availablePieces[i];
                }
            }
            imgAVL.setImageBitmap(bmpAVL);

        } else {

            // Later calls while not seeding redraw only pieces whose count changed, e.g. a count
            // going from 2 to 0 turns that line red.
            if (!isTorrentSeeding()) {

                for (int i = 0; i < availablePieces.length; i++) {
                    if (deltaAVL[i] != availablePieces[i]) {

                        deltaAVL[i] = availablePieces[i];

                        if (availablePieces[i] == 0) {
                            canvasAVL.drawLine((float) i * dimension, 0, (float) i * dimension, imgAVL.getHeight(), pLineRed);
                        } else {
                            canvasAVL.drawLine((float) i * dimension, 0, (float) i * dimension, imgAVL.getHeight(), pLineBlue);
                        }
                    }
                }


                imgAVL.setImageBitmap(bmpAVL);
            } else {
                // While seeding, the whole bar is painted blue once, across
                // downloadedPieces.length lines, and drawnSeeding stops repeats.
                if (!drawnSeeding) {
                    for (int i = 0; i < downloadedPieces.length; i++) {
                        canvasAVL.drawLine((float) i * dimension, 0, (float) i * dimension, imgAVL.getHeight(), pLineBlue);
                    }
                    imgAVL.setImageBitmap(bmpAVL);
                    drawnSeeding = true;
                }
            }
        }
    }

    /**
     * Runs on the Timer's background thread and does all of its work by posting to the UI thread;
     * once the fragment is detached, getActivity() returns null and the outer catch absorbs the
     * failure.
     */
    private class MainTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // A tick that was posted before the fragment left, or that finds the
                        // torrent gone, is skipped.
                        if (!isAdded())
                            return;
                        mainSN = getStatus();
                        if (mainSN == null)
                            return;

                        tStatus.setText(Utils.convertTorrentState(mainSN.getStatus(), getContext()));

                        if (mainSN.getProgress() == 100f) {
                            if (mainSN.getStatus() == TorrentSTATE.PAUSED) {
                                tStatus.setText(Utils.getCompletedString(getContext()));
                            }
                        }


                        dwnRate.setText(Utils.getDimensionedUnitFloat(mainSN.getDownloadRate()) + "/s");
                        upRate.setText(Utils.getDimensionedUnitFloat(mainSN.getUploadRate()) + "/s");

                        // Both piece arrays are refreshed before any drawing so the bars reflect
                        // this tick.
                        downloadedPieces = getDownloadedPieces();
                        availablePieces = getAvailablePieces();
                        // Until both bitmaps exist, a tick only tries to create them; the bars are
                        // first painted on the following tick.
                        if ((bmpDWN != null) && (bmpAVL != null)) {
                            if (isLargeTorrent) {
                                // Trace with LARGE_MAX_COUNT 3: counts 0, 1, 2 run, 3 wraps to 0,
                                // so one tick in three redraws, about every 30 s at a 10000 ms
                                // period.
                                if (largeCount >= LARGE_MAX_COUNT) {
                                    largeCount = 0;
                                }

                                if (largeCount == 0) {
                                    updateDWN();
                                    updateAVL();
                                    largeCount++;
                                } else {
                                    largeCount++;
                                }


                            } else {
                                //handle usual
                                updateDWN();
                                updateAVL();
                            }
                        } else {
                            // Height stays 0 until the image view has been laid out, so bitmap
                            // creation waits for a later tick.
                            if (imgDWN.getHeight() > 0) {
                                try {
                                    DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

                                    int mWidth = metrics.widthPixels;
                                    int mHeight = metrics.heightPixels;

                                    float margin = getResources().getDimension(R.dimen.activity_horizontal_margin);

                                    // Bar width is the screen width less one horizontal margin,
                                    // both in pixels, e.g. 1080 - 16 = 1064.
                                    imgsWidth = mWidth - (int) margin;
                                    // Piece width is bar width over piece count, e.g. 1064 / 532 =
                                    // 2 px per piece.
                                    dimension = ((float) imgsWidth / (float) downloadedPieces.length);

                                    /**
                                     *
                                     * Create and edit downloaded imageview
                                     */

                                    bmpDWN = Bitmap.createBitmap(imgsWidth, imgDWN.getHeight(), Bitmap.Config.ARGB_8888);
                                    canvasDWN = new Canvas(bmpDWN);
                                    if (canvasAVL != null)
                                        imgDWN.draw(canvasAVL);

                                    /**
                                     *
                                     * Create and edit availability imageview
                                     */

                                    bmpAVL = Bitmap.createBitmap(imgsWidth, imgDWN.getHeight(), Bitmap.Config.ARGB_8888);
                                    canvasAVL = new Canvas(bmpAVL);
                                    // Renders the availability view's current look into the new
                                    // bitmap.
                                    if (canvasAVL != null)
                                        imgAVL.draw(canvasAVL);

                                    /**
                                     *
                                     * Details
                                     */
                                    canvasDWN.drawRGB(17, 183, 255);

                                    //Paint for available pieces
                                    pLineBlue = new Paint();
                                    pLineBlue.setColor(Color.BLUE);
                                    // Stroke width equals one piece width, so a line at x = i *
                                    // dimension is centred on that x and touches its neighbours.
                                    pLineBlue.setStrokeWidth(dimension);

                                    //Paint for missing pieces
                                    pLineRed = new Paint();
                                    pLineRed.setColor(Color.RED);
                                    pLineRed.setStrokeWidth(dimension);


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }//if getHeight > 0
                        }//if bmpDWN & bmpAVL != null

                        // Re-read from the torrent on each tick, formatted the same way as at
                        // start.
                        float percentage = getTorrentProgress();
                        torrentProgress.setProgress((int) percentage);
                        tProgress.setText(String.format("%2.02f", percentage) + "%");


                        dimensionInfo.setText(Utils.getDimensionedUnitDouble(mainSN.getTotalSize()) +
                                " (" +
                                Utils.getDimensionedUnitDouble(mainSN.getTotalDownloaded()) +
                                " " + getString(R.string.torrent_downloaded) + " )");


                        // Same remaining-time steps as at start, but without Math.abs on the
                        // sizes.
                        String rem = Utils.secondToTime(Utils.remainingTimeDouble(mainSN.getTotalSize() - mainSN.getTotalDownloaded(), mainSN.getDownloadRate()), getContext());

                        // An empty time is again replaced by a fixed marker, this one written as a
                        // Unicode escape.
                        if ("".equals(rem))
                            rem = "\u221e";

                        remTimeInfo.setText(rem);

                        piecesInfo.setText(Integer.toString(getTorrentNumPieces())
                                + " x " + Integer.toString(getTorrentPieceSize())
                                + " bytes (" + getString(R.string.torrent_pieces_has) + " " + Integer.toString(getTorrentDownloadedPieces())
                                + ")");
                        wastedInfo.setText(Utils.getDimensionedUnitLong(getTorrentWastedBytes()));

                        // Same zero guard as at start, so a torrent with nothing downloaded shows
                        // 0.0.
                        if (mainSN.getTotalDownloaded() > 0) {
                            shareRatioInfo.setText(Double.toString(Utils.roundDouble((double) mainSN.getTotalUploaded()
                                    / (double) mainSN.getTotalDownloaded(), 2)));
                        } else {
                            shareRatioInfo.setText("0.0");
                        }

                        connectionsInfo.setText(Integer.toString(getTorrentActiveConnections()));

                        activeTimeInfo.setText(Utils.secondToTime(getActiveTime(), getContext()));

                        if (getCompletedTime() == 0L)
                            finishedTimeInfo.setText(getString(R.string.torrent_not_finished));
                        else
                            finishedTimeInfo.setText(Utils.parseDate(getCompletedTime()));


                    }//run

                });//runOnUIThread
            } catch (Exception e) {
                e.printStackTrace();
            }
        }//run

    }
}
