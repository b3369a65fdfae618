package com.garsalor.torrent2;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Rows of the option dialogs: each item's text goes into the row's TextView whose id is given.
 */
public class CustomDialogAdapter extends ArrayAdapter<String> {

    public CustomDialogAdapter(Context context, int textViewResourceId, String[] items) {
        super(context, R.layout.customdialog_row, textViewResourceId, items);
    }
}
