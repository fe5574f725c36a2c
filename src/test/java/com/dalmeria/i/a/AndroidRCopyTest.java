package com.dalmeria.i.a;

import static com.dalmeria.i.a.Installer.installApk;
import static com.dalmeria.i.a.Installer.large;
import static com.dalmeria.i.a.Installer.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;
import com.dalmeria.i.p.DocumentFileBean;
import com.dalmeria.i.p.DocumentFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 2: the original installer at Android 11 and later, through the folder the user granted. */
@RunWith(RobolectricTestRunner.class)
public class AndroidRCopyTest {

    private static final String OBB_ENTRY = "assets/sdcard/Android/obb/com.example.game/main.1.com.example.game.obb";
    private static final String OBB_ID = "primary:Android/obb/com.example.game/main.1.com.example.game.obb";

    private final int sdk = Build.VERSION.SDK_INT;
    private final List<String> opened = new ArrayList<>();
    private Context context;
    private File gameObb;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        ExternalStorageProvider provider = new ExternalStorageProvider() {
            @Override
            public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
                ParcelFileDescriptor pfd = super.openDocument(documentId, mode, signal);
                opened.add(documentId);
                return pfd;
            }
        };
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(ExternalStorageProvider.AUTHORITY, provider);

        // an older, longer copy of the obb is already on the device
        gameObb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.example.game/main.1.com.example.game.obb");
        assertTrue(gameObb.getParentFile().mkdirs());
        Files.write(gameObb.toPath(), large("an older obb, longer than the new one ").getBytes());
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private void grant(String documentId) {
        context.getContentResolver().takePersistableUriPermission(
                DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, documentId),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    private void copyAndCheck(String obb) throws Exception {
        installApk(context, OBB_ENTRY, obb);
        Installer.Recorder recorder = new Installer.Recorder();
        CopyObbHelper.getInstance().setOnCopyProgressListener(recorder).startCopy(context, true);
        recorder.await();
        assertEquals("", recorder.end);
        assertEquals(obb, read(gameObb));
    }

    @Test
    public void android13WritesThroughTheGrantedPackageFolder() throws Exception {
        grant("primary:Android/obb/" + I.APK_PACKAGE_NAME);
        copyAndCheck(large("new obb "));
        assertTrue(opened.contains(OBB_ID));
    }

    @Test
    public void android11WritesThroughTheGrantedObbFolder() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        grant("primary:Android/obb");
        copyAndCheck(large("new obb "));
        assertTrue(opened.contains(OBB_ID));
    }

    @Test
    public void withoutGrantFallsBackToPlainFiles() throws Exception {
        copyAndCheck("new obb");
        assertTrue(opened.isEmpty());

        // a plain file ahead of the obb entry keeps its own contents
        installApk(context, "assets/sdcard/other/readme.txt", "other", OBB_ENTRY, "obb");
        Installer.Recorder recorder = new Installer.Recorder();
        CopyObbHelper.getInstance().setOnCopyProgressListener(recorder).startCopy(context, true);
        assertEquals("", recorder.await().end);
        assertEquals("other", read(new File(Environment.getExternalStorageDirectory(), "other/readme.txt")));
        assertEquals("obb", read(gameObb));
    }

    @Test
    public void collectorsKeyByAbsolutePathAndGetFosStaysInsideTheGrant() throws Exception {
        String folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.example.game").getAbsolutePath();
        Map<String, DocumentFileBean> map = new HashMap<>();
        DocumentFileUtils.checkAndCollectAndroidTF(context, map, true, "com.example.game");
        assertTrue(map.isEmpty());

        grant("primary:Android/obb/com.example.game");
        DocumentFileUtils.checkAndCollectAndroidTF(context, map, true, "com.example.game");
        assertEquals(2, map.size());
        assertTrue(map.get(folder).documentFile.isDirectory());
        assertEquals(gameObb.getName(), map.get(gameObb.getAbsolutePath()).documentFile.getName());

        String created = folder + "/sub/patch.obb";
        try (FileOutputStream fos = DocumentFileUtils.getFos(context, map, created, true, false, true)) {
            fos.write("patch".getBytes());
        }
        assertEquals("patch", read(new File(created)));
        assertTrue(map.containsKey(created));

        String outside = new File(Environment.getExternalStorageDirectory(), "Android/obb/other.game/x.obb").getAbsolutePath();
        try {
            DocumentFileUtils.getFos(context, map, outside, true, false, true);
            fail("a path outside the granted folder must throw");
        } catch (FileNotFoundException expected) {
        }
        assertFalse(new File(outside).exists());
    }
}
