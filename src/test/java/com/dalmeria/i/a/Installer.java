package com.dalmeria.i.a;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The installer's part in the tests: its APK, and a listener that records the callbacks. */
class Installer {

    /** Writes an APK of (entry name, content) pairs and makes it the app's installed APK. */
    static void installApk(Context context, String... namesAndContents) throws IOException {
        File apk = new File(context.getCacheDir(), "installer.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        context.getApplicationInfo().sourceDir = apk.getAbsolutePath();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A content larger than the copy buffer, so that it is copied in several chunks. */
    static String large(String part) {
        return new String(new char[20000 / part.length()]).replace("\0", part);
    }

    static class Recorder implements CopyObbHelper.onCopyProgressListener {
        long total = -1;
        long progress = -1;
        String end;
        boolean failed;

        @Override
        public void onCopyStart(long total) {
            this.total = total;
        }

        @Override
        public void onCopyProgress(long progress, long total) {
            this.progress = progress;
        }

        @Override
        public void onCopyEnd(String infoPlayApkPath) {
            end = infoPlayApkPath;
        }

        @Override
        public void onCopyFail() {
            failed = true;
        }

        /** Runs the main looper until the copy has ended or failed. */
        Recorder await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 20000;
            while (end == null && !failed) {
                assertTrue("copy did not finish", System.currentTimeMillis() < deadline);
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }
    }
}
