package com.dalmeria.i.a;

import static com.dalmeria.i.a.Installer.installApk;
import static com.dalmeria.i.a.Installer.large;
import static com.dalmeria.i.a.Installer.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Environment;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CopyObbHelperTest {

    private final int sdk = Build.VERSION.SDK_INT;
    private File storage;
    private Context context;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        // the obb and data folders as a device lays them out
        context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getObbDir() {
                return new File(storage, "Android/obb/" + getPackageName());
            }

            @Override
            public File getExternalFilesDir(String type) {
                return new File(storage, "Android/data/" + getPackageName() + "/files/" + type);
            }
        };
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void repackagedInstallerUnpacksInfoplayObbDataAndOtherFiles() throws Exception {
        String obb = large("obb-");
        installApk(context,
                "assets/infoplay", "game apk",
                "assets/infoplay.idsig", "signature",
                "assets/sdcard/Android/obb/com.old.game/main.5.com.old.game.obb", obb,
                "assets/sdcard/Android/data/com.example.app/files/x.dat", "data",
                "assets/sdcard/other/readme.txt", "other");

        Installer.Recorder recorder = new Installer.Recorder();
        CopyObbHelper.getInstance().setOnCopyProgressListener(recorder).startCopy(context, false);
        recorder.await();

        assertFalse(recorder.failed);
        File infoplay = new File(context.getExternalCacheDir(), "APK/infoplay.apk");
        assertEquals(infoplay.getAbsolutePath(), recorder.end);
        assertEquals("game apk", read(infoplay));
        assertEquals(obb, read(new File(storage, "Android/obb/com.example.app/main.5.com.example.app.obb")));
        assertEquals("data", read(new File(storage, "Android/data/com.example.app/files/x.dat")));
        assertEquals("other", read(new File(storage, "other/readme.txt")));
        long copied = "game apk".length() + obb.length() + "data".length() + "other".length();
        assertEquals(copied, recorder.total);
        assertEquals(copied, recorder.progress);
    }

    @Test
    public void originalInstallerBelowAndroid11WritesPlainFilesAtEntryPaths() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        installApk(context,
                "assets/sdcard/Android/obb/com.example.game/main.1.com.example.game.obb", "obb",
                "assets/sdcard/Android/data/com.example.game/files/x.dat", "data");

        Installer.Recorder recorder = new Installer.Recorder();
        CopyObbHelper.getInstance().setOnCopyProgressListener(recorder).startCopy(context, true);
        recorder.await();

        assertEquals("", recorder.end);
        assertEquals("obb", read(new File(storage, "Android/obb/com.example.game/main.1.com.example.game.obb")));
        assertEquals("data", read(new File(storage, "Android/data/com.example.game/files/x.dat")));
    }

    @Test
    public void stopCopyEndsWithEmptyPath() throws Exception {
        installApk(context, "assets/infoplay", "game apk", "assets/sdcard/other/readme.txt", "other");

        Installer.Recorder recorder = new Installer.Recorder() {
            @Override
            public void onCopyStart(long total) {
                super.onCopyStart(total);
                CopyObbHelper.getInstance().stopCopy();
            }
        };
        CopyObbHelper.getInstance().setOnCopyProgressListener(recorder).startCopy(context, false);
        recorder.await();

        assertEquals("", recorder.end);
        assertFalse(new File(storage, "other/readme.txt").exists());
    }

    @Test
    public void failedCopyReportsFailAndCanStartAgain() throws Exception {
        installApk(context, "assets/infoplay", "game apk");
        File blocker = new File(context.getExternalCacheDir(), "APK");
        Files.write(blocker.toPath(), new byte[]{1});

        Installer.Recorder first = new Installer.Recorder();
        CopyObbHelper.getInstance().setOnCopyProgressListener(first).startCopy(context, false);
        assertTrue(first.await().failed);

        assertTrue(blocker.delete());
        Installer.Recorder second = new Installer.Recorder();
        CopyObbHelper.getInstance().setOnCopyProgressListener(second).startCopy(context, false);
        assertEquals(new File(blocker, "infoplay.apk").getAbsolutePath(), second.await().end);
    }

    @Test
    public void checkAndroid11FileTellsObbAndDataFolders() throws Exception {
        installApk(context, "assets/sdcard/Android/obb/com.example.game/main.obb", "obb");
        assertArrayEquals(new boolean[]{true, false}, CopyObbHelper.checkAndroid11File(context));

        installApk(context, "assets/sdcard/Android/data/com.example.game/x.dat", "data");
        assertArrayEquals(new boolean[]{false, true}, CopyObbHelper.checkAndroid11File(context));

        Files.write(new File(context.getApplicationInfo().sourceDir).toPath(), "not a zip".getBytes());
        assertArrayEquals(new boolean[]{false, false}, CopyObbHelper.checkAndroid11File(context));
    }

    @Test
    public void getOBBFilesKeysPayloadEntriesByBareName() throws Exception {
        installApk(context,
                "assets/infoplay", "game apk",
                "assets/sdcard/Android/obb/com.example.game/main.obb", "obb",
                "assets/sdcard/Android/data/com.example.game/files/x.dat", "data");
        Map<String, FileHeader> files = CopyObbHelper.getOBBFiles(context);
        assertEquals(2, files.size());
        assertEquals("assets/sdcard/Android/obb/com.example.game/main.obb", files.get("main.obb").getFileName());
        assertEquals("assets/sdcard/Android/data/com.example.game/files/x.dat", files.get("x.dat").getFileName());

        Files.write(new File(context.getApplicationInfo().sourceDir).toPath(), "not a zip".getBytes());
        try {
            CopyObbHelper.getOBBFiles(context);
            fail("an unreadable APK must throw");
        } catch (ZipException expected) {
        }
    }

    @Test
    public void c2dMessagePermissionIsDeclaredInTheManifest() throws Exception {
        assertEquals(net.ixsafen.Manifest.permission.C2D_MESSAGE,
                net.ixsafen.plugins.playgameservices.Manifest.permission.C2D_MESSAGE);
        assertNotNull(context.getPackageManager().getPermissionInfo(net.ixsafen.Manifest.permission.C2D_MESSAGE, 0));
    }
}
