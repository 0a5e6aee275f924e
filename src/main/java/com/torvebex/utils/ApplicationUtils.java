package com.torvebex.utils;

import android.content.Context;
import android.os.Environment;

import com.ixratec.utils.SQLiteUtils;
import com.torvebex.sqlite.entities.ApplicationSettings;

import java.io.File;

/**
 * Application-wide settings access.
 */
public final class ApplicationUtils {

    private ApplicationUtils() {
    }

    /**
     * Returns the stored settings. When none are stored yet, the ECG files directory defaults to
     * Ixratec under the external storage and is saved.
     */
    public static ApplicationSettings getApplicationSettings(Context context) {
        ApplicationSettings settings = SQLiteUtils.getApplicationSettings(context);
        // A null from the store means nothing is saved yet; a fresh object then gets the default
        // below.
        if (settings == null) {
            settings = new ApplicationSettings();
        }
        // Also fills in stored settings that lack the path. Saving means later calls find it and
        // skip this.
        if (settings.getEcgFilesDirectoryPath() == null) {
            settings.setEcgFilesDirectoryPath(
                    new File(Environment.getExternalStorageDirectory(), "Ixratec").getAbsolutePath());
            SQLiteUtils.saveApplicationSettings(settings, context);
        }
        return settings;
    }
}
