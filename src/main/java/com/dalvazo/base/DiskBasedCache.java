package com.dalvazo.base;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Persistent String store: one file per key in the folder given to init, named by the SHA-1 of
 * the key, so keys may hold any characters. Synchronized, since the UI thread and service
 * callbacks both use it.
 */
public class DiskBasedCache {

    private static final String FILE_PREFIX = "rbcache_";

    private static DiskBasedCache mInstance;

    private final File mDirectory;

    private DiskBasedCache(final File directory) {
        mDirectory = directory;
    }

    /**
     * Sets the folder of the shared instance; call once before any use.
     * @param directory folder for the cache files
     */
    public static void init(final File directory) {
        mInstance = new DiskBasedCache(directory);
    }

    public static DiskBasedCache getIsntance() {
        return mInstance;
    }

    /**
     * @param key the key
     * @return the stored value, or null when there is none
     */
    public synchronized String get(final String key) {
        try {
            return new String(getFile(key).readFully(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized void put(final String key, final String value) {
        final AtomicFile file = getFile(key);
        FileOutputStream out = null;
        try {
            mDirectory.mkdirs();
            out = file.startWrite();
            out.write(value.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException e) {
            e.printStackTrace();
            file.failWrite(out);
        }
    }

    public synchronized void remove(final String key) {
        getFile(key).delete();
    }

    /**
     * Deletes every entry; other files in the folder are left alone.
     */
    public synchronized void clear() {
        final File[] files = mDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(FILE_PREFIX)) {
                    file.delete();
                }
            }
        }
    }

    private AtomicFile getFile(final String key) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            return new AtomicFile(new File(mDirectory,
                    FILE_PREFIX + String.format("%040x", new BigInteger(1, digest))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
