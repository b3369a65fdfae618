/*
 * Holds one torrent's state at a moment, filled once through the constructor and read through
 * getters; only the paused and stopped flags can be set afterwards. TorrentService builds these
 * through Utils.makeTorrentSnapshot and reads the two rates to sort torrents into active and
 * inactive.
 */
package com.garsalor.torrent2;

public class Torrent_snapshot {
    private float progress;
    private int download_rate;
    private int upload_rate;
    private int num_peers;
    public String getHash() {
        return hash;
    }

    private String hash;
    private String label;
    private int status;
    private int num_seeds;
    private boolean isPaused = false;
    private boolean isStopped = false;
    private long totalSize;
    private long totalDownloaded;
    private long totalUploaded;

    /**
     * Values are stored exactly as given, with no checks on range or null.
     */
    public Torrent_snapshot(String hash, String label, int status, float progress, int download_rate, int upload_rate, int num_seeds, int num_peers, long totalSize, long totalDownloaded, long totalUploaded) {
        this.hash = hash;
        this.label = label;
        this.status = status;
        this.progress = progress;
        this.download_rate = download_rate;
        this.upload_rate = upload_rate;
        this.num_seeds = num_seeds;
        this.num_peers = num_peers;
        this.totalSize = totalSize;
        this.totalDownloaded = totalDownloaded;
        this.totalUploaded = totalUploaded;
    }

    public String getLabel() {
        return label;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Stored as a fraction and returned as a percentage: 0.25 comes back as 25.0.
     */
    public float getProgress() {
        return progress * 100;
    }

    public int getDownloadRate() {
        return download_rate;
    }

    public int getUploadRate() {
        return upload_rate;
    }

    public int getNumSeeds() {
        return num_seeds;
    }

    public int getNumPeers() { return num_peers; }

    /**
     * Both flags start false and change only through their setters.
     */
    public void setPaused(boolean paused) {
        isPaused = paused;
    }

    public boolean isPaused() { return isPaused; }

    public void setStopped(boolean stopped) {
        isStopped = stopped;
    }

    public boolean isStopped() { return isStopped; }

    public long getTotalSize() {
        return totalSize;
    }

    public long getTotalDownloaded() {
        return totalDownloaded;
    }

    public long getTotalUploaded() {
        return totalUploaded;
    }
}
