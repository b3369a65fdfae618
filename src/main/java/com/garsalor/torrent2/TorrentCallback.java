package com.garsalor.torrent2;

/**
 * What TorrentGod reports back to the service that runs it.
 */
public interface TorrentCallback {

    void onTorrentMoved(String hash, boolean success);

    void onTorrentError(String hash, String error);

    void onTorrentFinished(String hash);

    void onTorrentPaused(String hash);

    void onTorrentStateChanged(String hash);

    void onMagnetLoaded(String bencoded_dict, byte[] hash);

    void onNatError(String msg);

    void onEngineStarted();

    void onTorrentMetadataLoaded(String error, Exception e);

    void onTorrentAdded(String hash);

    void onTorrentRemoved(String hash);

    void onTorrentResumed(String hash);

    void onRestoreSessionError(String message);

    void onIpFilterParsed(boolean success);

    void onSessionError(String error);
}
