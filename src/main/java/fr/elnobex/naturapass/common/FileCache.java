package fr.elnobex.naturapass.common;

import android.content.Context;

import java.io.File;

/**
 * Files in the app's cache folder, one per key (AddressLoader keeps the addresses it looked up).
 */
public class FileCache {
    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "addresses");
        cacheDir.mkdirs();
    }

    public File getFile(String key) {
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }
}
