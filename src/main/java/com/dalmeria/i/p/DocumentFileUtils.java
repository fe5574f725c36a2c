package com.dalmeria.i.p;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Map;

public class DocumentFileUtils {

    private static final String AUTHORITY = "com.android.externalstorage.documents";

    /**
     * Android 11 and 12: with a grant on the tree Android/obb (or Android/data), collects the
     * folder packageName in it and everything below, keyed by absolute path on external storage.
     */
    public static void checkAndCollectAndroidRF(Context context, Map<String, DocumentFileBean> map, boolean isObb, String packageName) {
        String folder = isObb ? "Android/obb" : "Android/data";
        Uri treeUri = getGrantedTree(context, "primary:" + folder);
        if (treeUri == null) {
            return;
        }
        DocumentFile root = new DocumentFile(context, treeUri, "primary:" + folder, new File(folder).getName(), Document.MIME_TYPE_DIR);
        for (DocumentFile f : root.listFiles()) {
            if (f.isDirectory() && packageName.equals(f.getName())) {
                collect(map, f, new File(Environment.getExternalStorageDirectory(), folder + "/" + packageName).getAbsolutePath());
            }
        }
    }

    /**
     * Android 13 and later: the same for a grant on the tree Android/obb/packageName (or data),
     * the folder that Android 13 lets a user grant.
     */
    public static void checkAndCollectAndroidTF(Context context, Map<String, DocumentFileBean> map, boolean isObb, String packageName) {
        String folder = (isObb ? "Android/obb/" : "Android/data/") + packageName;
        Uri treeUri = getGrantedTree(context, "primary:" + folder);
        if (treeUri == null) {
            return;
        }
        DocumentFile root = new DocumentFile(context, treeUri, "primary:" + folder, packageName, Document.MIME_TYPE_DIR);
        collect(map, root, new File(Environment.getExternalStorageDirectory(), folder).getAbsolutePath());
    }

    private static Uri getGrantedTree(Context context, String documentId) {
        Uri treeUri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, documentId);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(treeUri) && permission.isReadPermission() && permission.isWritePermission()) {
                return treeUri;
            }
        }
        return null;
    }

    private static void collect(Map<String, DocumentFileBean> map, DocumentFile file, String path) {
        map.put(path, new DocumentFileBean(file));
        if (file.isDirectory()) {
            for (DocumentFile child : file.listFiles()) {
                collect(map, child, path + "/" + child.getName());
            }
        }
    }

    /**
     * Opens the document at path (an absolute path, as the collectors key it) for writing, in
     * append mode or else from its start without truncating. A document missing from the map, or
     * deleted since it was collected, is created when createIfMissing is set, and its missing
     * folders too when createFolders is set. Throws where no collected folder holds the path.
     */
    public static FileOutputStream getFos(Context context, Map<String, DocumentFileBean> map, String path,
                                          boolean createIfMissing, boolean append, boolean createFolders) throws FileNotFoundException {
        DocumentFileBean bean = map.get(path);
        if (bean != null) {
            try {
                return open(context, bean.documentFile, append);
            } catch (FileNotFoundException e) {
                if (!createIfMissing) {
                    throw e;
                }
            }
        } else if (!createIfMissing) {
            throw new FileNotFoundException("not collected: " + path);
        }
        File file = new File(path);
        DocumentFile created = getFolder(map, file.getParent(), createFolders).create("application/octet-stream", file.getName());
        map.put(path, new DocumentFileBean(created));
        return open(context, created, append);
    }

    private static DocumentFile getFolder(Map<String, DocumentFileBean> map, String path, boolean createFolders) throws FileNotFoundException {
        DocumentFileBean bean = map.get(path);
        if (bean != null) {
            return bean.documentFile;
        }
        String parent = new File(path).getParent();
        if (!createFolders || parent == null) {
            throw new FileNotFoundException("no granted folder holds " + path);
        }
        DocumentFile folder = getFolder(map, parent, true).create(Document.MIME_TYPE_DIR, new File(path).getName());
        map.put(path, new DocumentFileBean(folder));
        return folder;
    }

    private static FileOutputStream open(Context context, DocumentFile file, boolean append) throws FileNotFoundException {
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(file.getUri(), append ? "wa" : "rw");
        if (pfd == null) {
            throw new FileNotFoundException("cannot open " + file.getName());
        }
        return new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
    }
}
