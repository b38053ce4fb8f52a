package com.plugin;

import android.content.Context;

import java.io.File;

public class FileUtil {
    /**
     * The one file in the app's files dir that the camera writes and every recognizer reads.
     */
    public static File getSaveFile(Context context) {
        return new File(context.getFilesDir(), "pic.jpg");
    }
}
