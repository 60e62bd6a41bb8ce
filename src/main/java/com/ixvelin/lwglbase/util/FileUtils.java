package com.ixvelin.lwglbase.util;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * The app's cache folder, on external storage when there is one, ending in a separator.
     */
    public static String getCachePath(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
