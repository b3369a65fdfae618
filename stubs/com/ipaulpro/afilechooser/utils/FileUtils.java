// Stand-in for the file-chooser helper library (stubs/): builds the "pick any file" intent and
// turns a file: URI into a File (any other URI gives null).
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class FileUtils {

    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    public static File getFile(Context context, Uri uri) {
        if (uri != null && "file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        return null;
    }
}
