/*
 * Returns greenrobot's process-wide default EventBus, so every caller shares one bus, and declares
 * a Bundle callback interface.
 */
package com.garsalor.torrent2;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

public class TorrentReceiver {

    public static EventBus getInstance(){

        return EventBus.getDefault();
    }

    public interface Callback{
        void onReceive(Bundle bundle);
    }

}
