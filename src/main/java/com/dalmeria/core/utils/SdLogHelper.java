package com.dalmeria.core.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

public class SdLogHelper {

    private static volatile SdLogHelper sInstance = null;

    public static SdLogHelper getInstance() {
        if (sInstance == null) {
            synchronized (SdLogHelper.class) {
                if (sInstance == null) {
                    sInstance = new SdLogHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Appends "tag: msg" as a line to sdlog.txt at the root of external storage. A failed write is
     * ignored, so logging never breaks the caller.
     */
    public synchronized void writeLog(String tag, String msg) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "sdlog.txt"), true);
            writer.write(tag + ": " + msg + "\n");
        } catch (Exception e) {
            // logging must not break a copy
        } finally {
            FileUtils.close(writer);
        }
    }
}
