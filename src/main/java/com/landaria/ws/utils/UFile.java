package com.landaria.ws.utils;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class UFile {

    /**
     * The app's storage folder (its private files dir). App.getCacheDir builds on this, so it
     * must not ask the context for its cache dir.
     */
    public static File getStorage(Context context) {
        return context.getFilesDir();
    }

    /** A file name no other image gets, e.g. "IMG_2b1f...e9.jpg". */
    public static String getUniqueImageFilename() {
        // The random UUID makes a clash practically impossible; the name carries no folder part.
        return "IMG_" + UUID.randomUUID() + ".jpg";
    }
}
