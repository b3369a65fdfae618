/*
 * Plain message holding a text with integer source and action codes; only message is final, so
 * source and action can change later.
 */
package com.garsalor.torrent2;

public class TorrentInterChannel {

    public final String message;
    public int source;
    public int action;

    public TorrentInterChannel(String message, int source, int action){

        this.message = message;
        this.source = source;
        this.action = action;

    }

}
