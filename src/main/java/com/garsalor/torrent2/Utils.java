/*
 * Static helpers for an Android torrent client: they format byte counts, speeds and durations as
 * text, turn libtorrent status into app state codes and labels, save resume data, read and write
 * files, and wrap clipboard, link, vibration and shell-command calls. No mutable state is shared;
 * the only fields are two constants. makeTorrentSnapshot produces the TorrentSTATE codes that
 * convertTorrentState and convertState later turn into labels, so the three must agree on the
 * codes. The size formatters round through roundFloat or roundDouble. serializeResumeData writes
 * through writeByteArrayToFile and openOutputStream, and readFromClipboard falls back on
 * coerceToText.
 */
package com.garsalor.torrent2;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.libtorrent4j.TorrentFlags;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.TorrentStatus;
import org.libtorrent4j.Vectors;
import org.libtorrent4j.alerts.SaveResumeDataAlert;
import org.libtorrent4j.swig.byte_vector;
import org.libtorrent4j.swig.libtorrent;

public class Utils {

    /**
     * Log tag used by every Log call in this class.
     */
    public static final String TAG = "STELLINA";
    /**
     * Absolute path under /data/data for this package, kept as a fixed string rather than obtained
     * from a Context.
     */
    public static final String DATA_PACKAGE_STRING = "/data/data/com.garsalor.torrent2/";

    /**
     * Returns a percentage, so 250 done of 1000 gives 25.0. Double division means a file_size of 0
     * yields Infinity or NaN instead of throwing.
     */
    public static double calculateProgress(double file_size, double chunk_size) {
        return chunk_size * 100 / file_size;
    }


    //STRING RAND GENERATOR
    public static String randomStringGEN(int char_number){
        // A fresh unseeded Random is created on each call, so successive results are independent
        // but not reproducible.
        Random rng = new Random();

        StringBuilder result = new StringBuilder();
        // The length is drawn from 0 to char_number - 1, so the result may be empty. A char_number
        // of 0 or less makes nextInt throw IllegalArgumentException.
        int max = rng.nextInt(char_number);
        int x = 0;
        while(x < max){
            // printable ASCII range 32..127
            result.append((char) (rng.nextInt(96) + 32));
            x++;
        }
        return result.toString();
    }


    /**
     * Anything Double.parseDouble accepts counts as numeric, including "1e3", "NaN", "Infinity"
     * and text with surrounding whitespace. A null argument throws NullPointerException, which is
     * not caught here.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    public static boolean validIP(String ip) {
        try {
            if ( ip == null || ip.isEmpty() ) {
                return false;
            }

            // split drops trailing empty strings, so "1.2.3.4." still yields four parts; the
            // endsWith check further down exists to reject that case.
            String[] parts = ip.split( "\\." );
            if ( parts.length != 4 ) {
                return false;
            }

            for ( String s : parts ) {
                // An empty part, as in "1..2.3", or a non-digit part throws NumberFormatException,
                // which the catch turns into false.
                int i = Integer.parseInt( s );
                if ( (i < 0) || (i > 255) ) {
                    return false;
                }
            }
            if ( ip.endsWith(".") ) {
                return false;
            }

            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Works in binary steps of 1024 and never rounds. A count of 0 or less gives "0.0 kB", 512
     * gives "0.5 kB", and 3145728 gives "3.0 MB". Values under 1 MB stay in kB.
     */
    public static String getMeasuredUnity(int bytes_AMOUNT){
        String measure_unit = "kB";
        Double result = 0.0;
        if (bytes_AMOUNT > 0){
            result = (double)bytes_AMOUNT/1024;
            if( (result/1024) >= 1){
                result = result/1024;
                if((result/1024) >= 1){
                    result = result/1024;
                    measure_unit = "GB";
                } else {
                    measure_unit = "MB";
                }
            }
        }
        return result.toString() + " " + measure_unit;
    }

    /**
     * Java's % takes the sign of the dividend, so -7 % 3 is -1; adding y gives 2, a result in
     * 0..y-1 for positive y. A y of 0 throws ArithmeticException.
     */
    public static int mod(int x, int y) {
        int result = x % y;
        return result < 0? result + y : result;
    }

    /**
     * Same adjustment as the int overload, for long values.
     */
    public static long mod(long x, long y) {
        long result = x % y;
        return result < 0? result + y : result;
    }

    /**
     * Breaks the count into calendar-like units, where a month is 4 weeks and a year is 12 months,
     * then prints only the two or three largest units. Zero or negative input returns an empty
     * string. Labels come from string resources, so the Context must be able to resolve them.
     */
    public static String secondToTime(long seconds, Context c) {
        String measure_unit = "";

        if(seconds > 0) {
            if (seconds >= 60) {
                // Each unit is split off only when the one below overflows. For example, 90000 s
                // gives 1500 minutes, then 25 hours with 0 minutes left, then 1 day and 1 hour.
                long second = mod(seconds, 60), minute = 0, hour = 0, day = 0, week = 0, month = 0, year = 0;
                minute = (int)(seconds / 60);
                if (minute >= 60) {
                    hour   = (int)(minute / 60);
                    minute = mod(minute, 60);
                    if (hour >= 24) {
                        day  = (int)(hour / 24);
                        hour = mod(hour, 24);
                        if (day >= 7){
                            week = (int)(day / 7);
                            day  = mod(day, 7);
                            if(week >= 4){
                                month = (int)(week / 4);
                                week  = mod(week, 4);
                                if(month >= 12){
                                    year  = (int)(month / 12);
                                    month = mod(month, 12);
                                }
                            }
                        }
                    }
                }
                // Under a week: with at least one day, only days and hours are printed, so 90000 s
                // gives "1 days 1 hours " with the resource labels. Otherwise hours, minutes and
                // seconds are printed, so 3725 s gives "1" + hours label, "2" + minutes label, "5"
                // + seconds label. In this branch each number is joined to its label without a
                // space.
                if(year <= 0 && month <= 0 && week <= 0){
                    if(day > 0){
                        measure_unit = Long.toString(day) + " " + c.getString(R.string.days) + " ";
                        if(hour > 0) measure_unit = measure_unit + Long.toString(hour) + " " + c.getString(R.string.hours) + " ";
                    }else{
                        if(hour > 0) measure_unit = Long.toString(hour) + c.getString(R.string.hours) + " ";
                        if(minute > 0){
                            measure_unit = measure_unit + Long.toString(minute) + c.getString(R.string.minutes) + " ";
                        }
                        if(second > 0){
                            measure_unit = measure_unit + Long.toString(second) + c.getString(R.string.seconds);
                        }
                    }
                }else if(year <= 0 && month <= 0){
                    if(week > 0) measure_unit = Long.toString(week) + " " + c.getString(R.string.weeks) + " ";
                    if(day > 0){
                        measure_unit = measure_unit + " " + Long.toString(day) + " " + c.getString(R.string.days);
                    }
                }else{
                    if(year > 0) measure_unit =  Long.toString(year) + " " +  c.getString(R.string.years) + " ";
                    if(month> 0){
                        measure_unit = measure_unit + Long.toString(month) + " " + c.getString(R.string.months) + " ";
                    }
                    if(week > 0) measure_unit = measure_unit + Long.toString(week) + " " + c.getString(R.string.weeks) + " ";
                }
            } else {
                // Under a minute, the bare number is joined to the seconds label without a space.
                measure_unit = Long.toString(seconds) + c.getString(R.string.seconds);
            }
        }
        return measure_unit;
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so HALF_UP works on that value. For
     * example, 2.675 is stored just below 2.675 and rounds to 2.67. A negative precision throws
     * IllegalArgumentException.
     */
    public static double roundDouble(double value, int precision_digits){
        if (precision_digits < 0) throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(precision_digits, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Same rounding as roundDouble. The float is widened exactly into the BigDecimal, and the
     * rounded value is narrowed back to float.
     */
    public static float roundFloat(float value, int precision_digits){
        if (precision_digits < 0) throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(precision_digits, RoundingMode.HALF_UP);
        return bd.floatValue();
    }

    public static int remainingTimeFloat(float todo, float speed) {
        // The quotient is truncated to int, so the result is in whole units. A speed of exactly
        // 0 returns 0.
        if (speed == 0) return 0;
        else return (int) (todo / speed);
    }
    /**
     * Same truncating division and zero-speed rule as remainingTimeFloat, with a double amount to
     * do.
     */
    public static int remainingTimeDouble(double todo, float speed) {
        if (speed == 0) return 0;
        else return (int) (todo / speed);
    }

    /**
     * The codes here must match those assigned in makeTorrentSnapshot; anything unknown gets the
     * unknown label.
     */
    public static String convertTorrentState(int state, Context c) {
        String result;
        switch (state) {
            case TorrentSTATE.UNKNOWN: result = c.getResources().getString(R.string.state_unknown);
                break;
            case TorrentSTATE.DOWNLOADING: result = c.getResources().getString(R.string.state_downloading);
                break;
            case TorrentSTATE.METADATA_DOWNLOADING: result = c.getResources().getString(R.string.state_downloading_metadata);
                break;
            case TorrentSTATE.SEEDING: result = c.getResources().getString(R.string.state_seeding);
                break;
            case TorrentSTATE.CHECKING_FILES: result = c.getResources().getString(R.string.state_checking_files);
                break;
            case TorrentSTATE.ALLOCATING: result = c.getResources().getString(R.string.state_allocating);
                break;
            case TorrentSTATE.PAUSED: result = c.getResources().getString(R.string.state_paused);
                break;
            case TorrentSTATE.CHECKING_RESUME_DATA: result = c.getResources().getString(R.string.state_checking_resume_data);
                break;
            case TorrentSTATE.QUEUED_FOR_CHECKING: result = c.getResources().getString(R.string.state_queued_for_checking);
                break;
            case TorrentSTATE.FINISHED: result = c.getResources().getString(R.string.state_finished);
                break;
            default: result = c.getResources().getString(R.string.state_unknown);
                break;
        }
        return result;
    }

    /**
     * Returns the same label that convertTorrentState gives for FINISHED.
     */
    public static String getCompletedString(Context c){
        return c.getResources().getString(R.string.state_finished);
    }

    /**
     * Codes 0 to 3 map to tracker labels. Any other code leaves result null, so callers get null
     * rather than a fallback label.
     */
    public static String convertTrackerState(int state, Context c) {
        String result = null;
        switch (state) {
            case 0: result = c.getResources().getString(R.string.tracker_working);
                break;
            case 1: result = c.getResources().getString(R.string.tracker_updating);
                break;
            case 2: result = c.getResources().getString(R.string.tracker_not_working);
                break;
            case 3: result = c.getResources().getString(R.string.tracker_not_contacted);
                break;
        }
        return result;
    }

    /**
     * Divides by 1024 while the value still reaches 1024, up to GB, then rounds to two decimals.
     * 1536 gives "1.5kB" and 1000 stays "1000.0b". There is no space between number and unit,
     * unlike the float and double versions.
     */
    public static String getDimensionedUnitInteger(int bytes) {
        String measure_unit = "b";
        float sizeTX = (float)bytes;

        if ((sizeTX / 1024.f) >= 1) {
            sizeTX /= 1024.f;
            measure_unit = "kB";
            if ((sizeTX / 1024.f) >= 1) {
                sizeTX /= 1024.f;
                measure_unit = "MB";
                if ((sizeTX / 1024.f) >= 1) {
                    sizeTX /= 1024.f;
                    measure_unit = "GB";
                }
            }
        }

        return Float.toString(roundFloat(sizeTX, 2)) + measure_unit;
    }
    /**
     * Same steps as the int version. The long is converted to float first, so very large counts
     * keep only float precision before they are divided.
     */
    public static String getDimensionedUnitLong(long bytes) {
        String measure_unit = "b";
        float sizeTX = (float)bytes;

        if ((sizeTX / 1024.f) >= 1) {
            sizeTX /= 1024.f;
            measure_unit = "kB";
            if ((sizeTX / 1024.f) >= 1) {
                sizeTX /= 1024.f;
                measure_unit = "MB";
                if ((sizeTX / 1024.f) >= 1) {
                    sizeTX /= 1024.f;
                    measure_unit = "GB";
                }
            }
        }

        return Float.toString(roundFloat(sizeTX, 2)) + measure_unit;
    }
    /**
     * Same scaling as the int version, but a space separates the number and the unit, as in "1.5
     * kB".
     */
    public static String getDimensionedUnitFloat(float bytes) {
        String measure_unit = "b";
        float sizeTX = bytes;

        if ((sizeTX / 1024.f) >= 1) {
            sizeTX /= 1024.f;
            measure_unit = "kB";
            if ((sizeTX / 1024.f) >= 1) {
                sizeTX /= 1024.f;
                measure_unit = "MB";
                if ((sizeTX / 1024.f) >= 1) {
                    sizeTX /= 1024.f;
                    measure_unit = "GB";
                }
            }
        }

        return Float.toString(roundFloat(sizeTX, 2)) + " " + measure_unit;
    }

    /**
     * Double version of the scaling, rounded to two decimals with a space before the unit. 5242880
     * gives "5.0 MB".
     */
    public static String getDimensionedUnitDouble(double bytes) {
        String measure_unit = "b";
        double sizeTX = bytes;

        if ((sizeTX / 1024.d) >= 1) {
            sizeTX /= 1024.d;
            measure_unit = "kB";
            if ((sizeTX / 1024.d) >= 1) {
                sizeTX /= 1024.d;
                measure_unit = "MB";
                if ((sizeTX / 1024.d) >= 1) {
                    sizeTX /= 1024.d;
                    measure_unit = "GB";
                }
            }
        }

        return Double.toString(roundDouble(sizeTX, 2)) + " " + measure_unit;
    }

    /**
     * Same scaling with caller-chosen rounding. precision must not be negative, or roundDouble
     * throws.
     */
    public static String getDimensionedUnitDouble(double bytes, int precision) {
        String measure_unit = "b";
        double sizeTX = bytes;

        if ((sizeTX / 1024.d) >= 1) {
            sizeTX /= 1024.d;
            measure_unit = "kB";
            if ((sizeTX / 1024.d) >= 1) {
                sizeTX /= 1024.d;
                measure_unit = "MB";
                if ((sizeTX / 1024.d) >= 1) {
                    sizeTX /= 1024.d;
                    measure_unit = "GB";
                }
            }
        }

        String res = Double.toString(roundDouble(sizeTX, precision)) + " " + measure_unit;
        // At precision 0, Double.toString still prints a trailing ".0", as in "2.0 MB". Removing
        // it gives "2 MB". The replace affects every ".0" in the string, but at this precision the
        // number has only that one.
        if (precision == 0) {
            res = res.replace(".0", "");
        }
        return res;
    }

    public static double dirSize(File dir) {
        double size = 0.0;
        // A missing or unreadable directory counts as 0 bytes. Subdirectories are summed
        // recursively.
        if(dir.exists()) {
            // listFiles returns null for an unreadable directory, and the loop condition treats
            // that case as empty.
            File[] files = dir.listFiles();
            for(int i = 0; files != null && i < files.length; i++) {
                if(files[i].isDirectory()) {
                    size += dirSize(files[i]);
                }
                else {
                    size += files[i].length();
                }
            }
        }
        return size;
    }

    /**
     * On API 11 and later the label is stored with the ClipData. The older text ClipboardManager
     * keeps only the text, so the label is ignored there.
     */
    public static void copyToClipboard(String content, String label, Context c){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, content);
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(content);
        }
    }

    public static String execCMD(String command){
        String out = "";
        try {
            // The command is split on whitespace with no shell, so quotes are not honoured and
            // pipes or redirects are passed as plain arguments. For example, "ls -l /data" runs ls
            // with two arguments.
            Process p = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
            BufferedReader read_inpStream = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String s;
            // The result starts with this header, and the first output line follows it with no
            // newline in between. If the process fails to start, the IOException leaves out as the
            // empty string.
            out = "--- CMD OUTPUT ---";
            Log.v(TAG, out);
            // the error stream is merged into standard output, so a full error pipe never blocks
            // the command
            while ((s = read_inpStream.readLine()) != null) {
                out += s + "\n";
                Log.v(TAG, s);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Tries uri first. If no activity handles it, or the uri is null so that Uri.parse throws
     * NullPointerException, fallbackUri is opened instead. A failure on the fallback is not caught
     * and propagates to the caller.
     */
    public static void openLinkCustom(String uri, String fallbackUri, Context c){
        try {
            Intent in = new Intent(Intent.ACTION_VIEW,
                               Uri.parse(uri));
            c.startActivity(in);
        } catch (ActivityNotFoundException | NullPointerException anfe) {
            Intent in = new Intent(Intent.ACTION_VIEW,
                               Uri.parse(fallbackUri));
            c.startActivity(in);
        }
    }

    /**
     * duration is in milliseconds and is passed to the single-argument vibrate call. The app needs
     * the VIBRATE permission for it to take effect.
     */
    public static void vibrate(Context c, int duration){
        Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(duration);
    }

    /**
     * Same BigDecimal HALF_UP rounding and negative-precision rule as roundDouble.
     */
    public static double round(double value, int precision) {
        if (precision < 0) throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(precision, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Tests the PAUSED bit by ANDing it with the status flags, so other flag bits do not affect
     * the result.
     */
    private static boolean isPaused(TorrentStatus tstatus){
        if( (tstatus.flags().and_(TorrentFlags.PAUSED).non_zero()) ){
            return true;
        }
        return false;
    }

    /**
     * Takes one status reading from the handle and copies its values into a Torrent_snapshot. It
     * returns null when the handle is not valid, so callers must check for null. A forcedState of
     * -1 means the libtorrent state is used; any other value is taken as the state code.
     */
    public static Torrent_snapshot makeTorrentSnapshot(TorrentHandle t, int forcedState, Context c){
        Torrent_snapshot t2 = null;
        TorrentStatus tstatus = null;
        int localstate = -1, torrentstate = -1;
        String name, hashtorrent;
        long size;
        long total_piece_downloaded_byte = 0, total_piece_uploaded_byte = 0;

        TorrentInfo metadata;

        if (t.isValid()) {
            tstatus = t.status();

            if(forcedState != -1){
                localstate = forcedState;
            } else {
                // Maps libtorrent states onto the integer codes that convertTorrentState and
                // convertState turn into labels. ALLOCATING and QUEUED_FOR_CHECKING are never
                // produced here (libtorrent 2.0 has no allocating state), and any state not listed
                // becomes UNKNOWN.
                switch (tstatus.state()) {
                    default:
                        localstate = TorrentSTATE.UNKNOWN;
                        break;
                    case DOWNLOADING:
                        localstate = TorrentSTATE.DOWNLOADING;
                        break;
                    case SEEDING:
                        localstate = TorrentSTATE.SEEDING;
                        break;
                    case CHECKING_FILES:
                        localstate = TorrentSTATE.CHECKING_FILES;
                        break;
                    case CHECKING_RESUME_DATA:
                        localstate = TorrentSTATE.CHECKING_RESUME_DATA;
                        break;
                    case FINISHED:
                        localstate = TorrentSTATE.FINISHED;
                        break;
                    case DOWNLOADING_METADATA:
                        localstate = TorrentSTATE.METADATA_DOWNLOADING;
                        break;
                }
            }

            // Paused overrides both the forced state and the mapped state, so a paused torrent
            // always reports PAUSED even when forcedState was given.
            if (isPaused(tstatus)) {
                localstate = TorrentSTATE.PAUSED;
            }

            // totalDone and totalUpload are cumulative byte counts from the same status reading,
            // kept apart from the per-second rates passed below.
            total_piece_downloaded_byte = tstatus.totalDone();
            total_piece_uploaded_byte = tstatus.totalUpload();
            metadata = t.torrentFile();
            // While metadata is still downloading, the name is always the unknown label,
            // even if torrentFile() already returns something.
            if(localstate != TorrentSTATE.METADATA_DOWNLOADING) {
                if(metadata != null) name = metadata.name();
                else name = c.getString(R.string.state_unknown);
            }
            else name = c.getString(R.string.state_unknown);

            // Without metadata the size is reported as -1, which stands apart from a real 0-byte
            // size on disk.
            size = metadata != null ? metadata.files().sizeOnDisk(): -1;
            // The snapshot is keyed by the hex form of the v1 info hash.
            hashtorrent = tstatus.getInfoHashes().getV1().toHex();
            torrentstate = localstate;
            float progress = tstatus.progress();
            // Checked after the paused override: a paused torrent whose progress is exactly 1 is
            // reported as FINISHED instead of PAUSED.
            if(progress == 1 && torrentstate == TorrentSTATE.PAUSED)
                torrentstate = TorrentSTATE.FINISHED;
            t2 =
                    new Torrent_snapshot(
                            hashtorrent,
                            name,
                            torrentstate,
                            progress,
                            tstatus.downloadRate(),
                            tstatus.uploadRate(),
                            tstatus.numSeeds(),
                            tstatus.numPeers(),
                            size,
                            total_piece_downloaded_byte,
                            total_piece_uploaded_byte
                            );
        }
        return t2;
    }

    /**
     * The buffer is sized from file.length(), which is cast to int, and is filled by a single read
     * call. An empty file gives an empty array. Errors are printed and then rethrown to the
     * caller.
     */
    public static byte[] readFileToByteArray(File file) throws IOException {
        //init array with file length
        byte[] bytesArray = new byte[(int) file.length()];

        try{
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        bis.read(bytesArray, 0, bytesArray.length);
        bis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return bytesArray;
    }

    /**
     * The stream is read until read returns -1 but is not closed here, so the caller keeps
     * ownership of it.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    /**
     * An existing path must be a writable regular file. For a missing file, its parent directories
     * are created first. mkdirs returns false when the directory already exists, so the
     * isDirectory check keeps that case from being reported as an error.
     */
    public static FileOutputStream openOutputStream(File file, boolean append) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }
            if (file.canWrite() == false) {
                throw new IOException("File '" + file + "' cannot be written to");
            }
        } else {
            File parent = file.getParentFile();
            if (parent != null) {
                if (!parent.mkdirs() && !parent.isDirectory()) {
                    throw new IOException("Directory '" + parent + "' could not be created");
                }
            }
        }
        // With append false, an existing file is truncated. With append true, new bytes go after
        // its current content.
        return new FileOutputStream(file, append);
    }

    /**
     * Opens through openOutputStream, so the same directory and permission checks apply, then
     * writes the whole array in one call.
     */
    public static void writeByteArrayToFile(File file, byte[] data, boolean append) throws IOException {
        OutputStream out = null;
        out = openOutputStream(file, append);
        out.write(data);
        out.close();
    }

    /**
     * The resume parameters carried by the alert are bencoded and written to f, replacing any
     * earlier file. Errors are logged and not thrown, so the caller cannot tell whether the save
     * succeeded.
     */
    public static void serializeResumeData(SaveResumeDataAlert alert, File f){
        if(f.exists()){
            f.delete();
        }
        // write_resume_data converts the alert's add_torrent_params into an entry, and bencode
        // turns that entry into the bytes stored on disk.
        byte_vector resume_vect = libtorrent.write_resume_data(alert.params().swig()).bencode();
        try {
            writeByteArrayToFile(f, Vectors.byte_vector2bytes(resume_vect), false);
            Log.e(TAG, "SAVED resume data of: " + alert.handle().infoHash().toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "ERROR saving resume of: " + alert.handle().infoHash().toString() + " R: " + e.getMessage());
        }
    }

    public static String readFromClipboard(Context c) {

        // Before API 11 only the plain-text clipboard exists, and its text is returned directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard;
            clipboard = (android.text.ClipboardManager)c.getSystemService(Context.CLIPBOARD_SERVICE);
            return clipboard.getText().toString();
        } else {
            ClipboardManager clipboard;
            clipboard = (ClipboardManager)c.getSystemService(Context.CLIPBOARD_SERVICE);

            // With no primary clip the method returns an empty string. Otherwise only the first
            // item is read, and it is turned into text by coerceToText.
            ClipData cdata = clipboard.getPrimaryClip();
            if (cdata!=null) {
                ClipData.Item item = cdata.getItemAt(0);

                // Gets the text data from the item.
                return coerceToText(c, item).toString();
            }
            return "";
        }
    }

    /**
     * Tries three sources in order: explicit text, then a URI read as text, then an Intent
     * converted to a URI string. It returns an empty string only when the item has none of these.
     */
    public static CharSequence coerceToText(Context context, ClipData.Item item) {
        // If this Item has an explicit textual value, simply return that.
        CharSequence text = item.getText();
        if (text != null) {
            return text;
        }

        // If this Item has a URI value, try using that.
        Uri uri = item.getUri();
        if (uri != null) {
            // First see if the URI can be opened as a plain text stream
            // (of any sub-type).  If so, this is the best textual
            // representation for it.
            FileInputStream stream = null;
            try {
                // Ask for a stream of the desired type.
                AssetFileDescriptor descr = context.getContentResolver()
                        .openTypedAssetFileDescriptor(uri, "text/*", null);
                stream = descr.createInputStream();
                InputStreamReader reader = new InputStreamReader(stream,
                        "UTF-8");

                // Got it...  copy the stream into a local string and return it.
                StringBuilder builder = new StringBuilder(128);
                char[] buffer = new char[8192];
                int len;
                while ((len=reader.read(buffer)) > 0) {
                    builder.append(buffer, 0, len);
                }
                return builder.toString();

            } catch (FileNotFoundException e) {
                // Unable to open content URI as text...  not really an
                // error, just something to ignore.

            } catch (IOException e) {
                // Something bad has happened.
                Log.w("ClippedData", "Failure loading text", e);
                // On a read failure the exception's text becomes the return value, so callers
                // receive it as if it were clipboard content.
                return e.toString();

            } finally {
                // Closing in finally releases the descriptor's stream on every path, including the
                // early returns above.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }

            // If we couldn't open the URI as a stream, then the URI itself
            // probably serves fairly well as a textual representation.
            return uri.toString();
        }

        // Finally, if all we have is an Intent, then we can just turn that
        // into text.  Not the most user-friendly thing, but it's something.
        Intent intent = item.getIntent();
        if (intent != null) {
            // URI_INTENT_SCHEME encodes the whole Intent as an "intent:" URI string.
            return intent.toUri(Intent.URI_INTENT_SCHEME);
        }

        // Shouldn't get here, but just in case...
        return "";
    }

    /**
     * timeint is milliseconds since the epoch and is formatted in the device's default time zone.
     * "hh" is the 12-hour clock with no AM/PM marker, so morning and evening times look the same.
     */
    public static String parseDate(long timeint){
        return DateFormat.format("yyyy/MM/dd hh:mm:ss", new Date(timeint)).toString();
    }

    /**
     * Gives the same labels as convertTorrentState for every code, but fetches them through
     * Context.getString.
     */
    public static String convertState(Context c, int state) {
        String result;
        switch (state) {
            case TorrentSTATE.UNKNOWN: result = c.getString(R.string.state_unknown);
                break;
            case TorrentSTATE.DOWNLOADING: result = c.getString(R.string.state_downloading);
                break;
            case TorrentSTATE.METADATA_DOWNLOADING: result = c.getString(R.string.state_downloading_metadata);
                break;
            case TorrentSTATE.SEEDING: result = c.getString(R.string.state_seeding);
                break;
            case TorrentSTATE.CHECKING_FILES: result = c.getString(R.string.state_checking_files);
                break;
            case TorrentSTATE.ALLOCATING: result = c.getString(R.string.state_allocating);
                break;
            case TorrentSTATE.PAUSED: result = c.getString(R.string.state_paused);
                break;
            case TorrentSTATE.CHECKING_RESUME_DATA: result = c.getString(R.string.state_checking_resume_data);
                break;
            case TorrentSTATE.QUEUED_FOR_CHECKING: result = c.getString(R.string.state_queued_for_checking);
                break;
            case TorrentSTATE.FINISHED: result = c.getString(R.string.state_finished);
                break;
            default: result = c.getString(R.string.state_unknown);
                break;
        }
        return result;
    }


    /**
     * Scans only the top level of path, with no recursion. Matches are appended to the caller's
     * list, so calling it twice on the same folder adds duplicates.
     */
    public static void listTorrents(String path, ArrayList<File> torrentFiles) {
        File rootDir = new File(path);
        File[] files = rootDir.listFiles();
        // A folder that is missing or cannot be read adds nothing.
        if (files == null) return;
        for(File f: files){
            // The suffix test is case-sensitive, so a file ending in ".TORRENT" is skipped.
            // Directories are skipped even if their names end in ".torrent".
            if(f.isFile() && f.toString().endsWith(".torrent")){
                torrentFiles.add(f);
            }
        }
    }
}
