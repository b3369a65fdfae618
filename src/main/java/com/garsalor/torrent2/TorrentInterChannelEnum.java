/*
 * Plain int constants for a message's sending side and requested action; because they are ints,
 * nothing checks that a value is one of them.
 */
package com.garsalor.torrent2;

public class TorrentInterChannelEnum {

    public static final int SOURCE_SERVICE = 0;
    public static final int SOURCE_ACTIVITY = 1;

    public static final int ACTION_ENGINE_START = 99;
    public static final int ACTION_GLOBAL_PAUSE = 10;
    public static final int ACTION_GLOBAL_RESUME = 11;
    public static final int ACTION_GLOBAL_EXIT = 12;

}
