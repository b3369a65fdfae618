/*
 * Holds one tracker's values: its URL, a status code, a peer count and the next reannounce value,
 * all set once in the constructor and exposed only through getters, with no setters to change
 * them.
 */
package com.garsalor.torrent2;

public class Tracker_snapshot {
    private String URL;
    private int status, peers;
    private long next_reannounce;

    public Tracker_snapshot(String URL, int status, int peers, long next_reannounce) {
        this.URL = URL;
        this.status = status;
        this.peers = peers;
        this.next_reannounce = next_reannounce;
    }

    public String getURL() {
        return URL;
    }

    public int getStatus() {
        return status;
    }

    public int getPeers() {
        return peers;
    }

    public long getNextReannounce() {
        return next_reannounce;
    }
}
