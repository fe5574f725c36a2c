package com.dalmeria.i.a;

import android.content.Context;
import android.os.Build;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class InstallerHelper {

    /**
     * The bytes startCopy copies: the uncompressed size of the infoplay entry it picks (the last
     * one in archive order not ending in "idsig") and of every entry under assets/sdcard/. An
     * unreadable archive counts as 0.
     */
    public static long getTotalSize(Context context) {
        long infoPlaySize = 0;
        long sdcardSize = 0;
        try {
            for (FileHeader h : new ZipFile(context.getApplicationInfo().sourceDir).getFileHeaders()) {
                String name = h.getFileName();
                if (name.startsWith("assets/infoplay") && !name.endsWith("idsig")) {
                    infoPlaySize = h.getUncompressedSize();
                } else if (name.startsWith("assets/sdcard/")) {
                    sdcardSize += h.getUncompressedSize();
                }
            }
        } catch (Exception e) {
            return 0;
        }
        return infoPlaySize + sdcardSize;
    }

    public static boolean isAndroidT() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
