/*
 * Stores strings, serialized objects and raw bytes on disk, one file per key under a fixed folder
 * of the app's cache dir. Both typed put methods turn their value into bytes and hand it to the
 * byte[] put, and all reads go through read, so every path shares the same files. An instance
 * holds nothing but the folder, so any two instances see the same data.
 */
package com.obroro.miya.pref;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * A file per key under the app's cache dir; what the screens share (user, ride, booking state).
 */
public class ACache {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        // Runs on every get; mkdirs does nothing when the folder already exists.
        dir.mkdirs();
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"));
    }

    public void put(String key, String value) {
        // Strings are stored as UTF-8 bytes and getAsString decodes them the same way.
        put(key, value.getBytes(UTF8));
    }

    public void put(String key, Serializable value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Standard Java serialization: the value and everything it refers to must be
            // Serializable, or writeObject throws and the put fails with IllegalStateException.
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(value);
            oos.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        put(key, out.toByteArray());
    }

    public void put(String key, byte[] value) {
        try {
            // Overwrites any earlier value under this key, whatever type it was written as.
            FileOutputStream out = new FileOutputStream(file(key));
            out.write(value);
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAsString(String key) {
        byte[] bytes = read(key);
        // Decodes as UTF-8 even when an object was stored, in which case the text is meaningless.
        return bytes == null ? null : new String(bytes, UTF8);
    }

    /**
     * Null when the key is absent or does not hold a serialized object.
     */
    public Object getAsObject(String key) {
        byte[] bytes = read(key);
        if (bytes == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public boolean remove(String key) {
        // False when nothing was stored under the key.
        return file(key).delete();
    }

    private byte[] read(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            // The buffer is sized from the file length, and the loop keeps reading until it is
            // full.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            in.close();
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    private File file(String key) {
        // The file name is the decimal hashCode of the key, so the key itself never appears on
        // disk.
        return new File(dir, String.valueOf(key.hashCode()));
    }
}
