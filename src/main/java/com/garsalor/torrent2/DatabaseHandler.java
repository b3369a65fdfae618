package com.garsalor.torrent2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Peers banned for good, one IPv4 address a row, kept so that the ban holds after a restart.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "torrent2.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_BANNED_PEERS = "banned_peers";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_BANNED_PEERS + " (id INTEGER PRIMARY KEY, one INTEGER, two INTEGER, three INTEGER, four INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addBannedPeer(int one, int two, int three, int four) {
        ContentValues values = new ContentValues();
        values.put("one", one);
        values.put("two", two);
        values.put("three", three);
        values.put("four", four);
        getWritableDatabase().insert(TABLE_BANNED_PEERS, null, values);
    }

    public List<IP_entry> getAllBannedPeers() {
        List<IP_entry> peers = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE_BANNED_PEERS, new String[]{"one", "two", "three", "four"}, null, null, null, null, "id");
        while (c.moveToNext()) {
            peers.add(new IP_entry(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3)));
        }
        c.close();
        return peers;
    }
}
