/*
 * Extracts files bundled under assets/ in the app's own APK, which it reads as a zip with zip4j,
 * and reports progress to a listener on the main thread. startCopy scans the archive on a
 * background thread. It first writes any assets/infoplay entry to a cached APK file, then copies
 * each assets/sdcard/ entry to external storage, the app's obb folder or its Android/data folder,
 * or hands obb and data entries to a document-based copy on Android 11 and up. The worker thread
 * writes mCurrentSize, mTotalSize and mIsRunning, and the main-thread handler reads them. Clearing
 * mIsRunning with stopCopy makes each copy loop stop at its next check. The listener must be set
 * before startCopy for onCopyStart to be delivered.
 */
package com.dalmeria.i.a;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.dalmeria.core.utils.FileUtils;
import com.dalmeria.core.utils.Logger;
import com.dalmeria.core.utils.SdLogHelper;
import com.dalmeria.i.p.DocumentFile;
import com.dalmeria.i.p.DocumentFileBean;
import com.dalmeria.i.p.DocumentFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * Reached as a process-wide singleton through getInstance, so the listener, the counters and the
 * running flag are shared by every caller.
 */
public class CopyObbHelper {

    /**
     * Message codes for mMainHandler. A progress message has no payload, because the handler reads
     * the shared size fields when it runs. An end message carries the infoplay APK path as obj,
     * and a fail message carries nothing.
     */
    private static final int WHAT_ID_COPY_PROGRESS = 100;
    private static final int WHAT_ID_COPY_END = 101;
    private static final int WHAT_ID_COPY_FAIL = 102;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile CopyObbHelper sInstance = null;
    private onCopyProgressListener mOnCopyProgressListener;
    /**
     * Bytes written so far in this run, counting the infoplay APK and every extracted entry. Only
     * the worker thread adds to it, and the handler reads it when a progress message arrives, so
     * the value shown can be newer than the write that posted the message.
     */
    private long mCurrentSize = 0;
    /**
     * Expected byte total, taken from InstallerHelper once per startCopy. It is passed to the
     * listener and compared against in the fallback copy's progress throttle.
     */
    private long mTotalSize = 0;
    /**
     * volatile so a stopCopy call from another thread is seen by the worker loops without locking.
     */
    private volatile boolean mIsRunning = false;

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whatever thread posts.
     * The listener is read when each message is handled, so a listener set during a copy gets the
     * remaining callbacks, and with no listener the messages are dropped.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_ID_COPY_PROGRESS) {
                if (mOnCopyProgressListener != null) {
                    mOnCopyProgressListener.onCopyProgress(mCurrentSize, mTotalSize);
                }
            } else if (msg.what == WHAT_ID_COPY_END) {
                if (mOnCopyProgressListener != null) {
                    // Defaults to an empty path when obj is not a String.
                    String infoplayPath = "";
                    if (msg.obj instanceof String) {
                        infoplayPath = ((String) msg.obj);
                    }
                    mOnCopyProgressListener.onCopyEnd(infoplayPath);
                }
            } else if (msg.what == WHAT_ID_COPY_FAIL) {
                if (mOnCopyProgressListener != null) {
                    mOnCopyProgressListener.onCopyFail();
                }
            }
        }
    };

    /**
     * The outer null check avoids locking once the instance exists, and the inner one stops two
     * threads that both saw null from creating two instances.
     */
    public static CopyObbHelper getInstance() {
        if (sInstance == null) {
            synchronized (CopyObbHelper.class) {
                if (sInstance == null) {
                    sInstance = new CopyObbHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns this so the call can be chained with startCopy.
     */
    public CopyObbHelper setOnCopyProgressListener(onCopyProgressListener listener) {
        this.mOnCopyProgressListener = listener;
        return this;
    }

    /**
     * Only clears the flag. The worker notices at its next loop check, and the run ends with
     * onCopyEnd and an empty path, not with onCopyFail.
     */
    public void stopCopy() {
        this.mIsRunning = false;
    }

    /**
     * Reads entry names without extracting anything. Index 0 becomes true when any entry starts
     * with assets/sdcard/Android/obb, and index 1 when any entry starts with
     * assets/sdcard/Android/data. The test is a prefix match on the full name, so a folder such as
     * assets/sdcard/Android/obbx also counts.
     */
    public static boolean[] checkAndroid11File(Context context) {
        boolean[] isContainAndroidObbData={false,false};
        ZipFile file=new ZipFile(context.getApplicationInfo().sourceDir);
        try {
            List<FileHeader> headers=file.getFileHeaders();
            for(FileHeader h:headers){
                String name=h.getFileName();
                if(name.startsWith("assets/sdcard/Android/obb")){
                    isContainAndroidObbData[0]=true;
                }else if(name.startsWith("assets/sdcard/Android/data")){
                    isContainAndroidObbData[1]=true;
                }
            }
        }catch (Exception e){
            // an unreadable archive is reported as containing neither obb nor data
        }

        return isContainAndroidObbData;
    }

    /**
     * Keys each assets/sdcard/ entry by its base name. For example,
     * assets/sdcard/Android/obb/p/main.obb is stored under main.obb. HashMap.put keeps only the
     * last header for a base name, so same-named files in different folders leave one header in
     * the map. A failure to read the archive propagates as ZipException.
     */
    public static Map<String,FileHeader> getOBBFiles(Context context) throws ZipException {
        Map<String,FileHeader> fileHeaderMap=new HashMap<String,FileHeader>();
        ZipFile file=new ZipFile(context.getApplicationInfo().sourceDir);
        List<FileHeader> headers= file.getFileHeaders();
        for(FileHeader h:headers){
            String name=h.getFileName();
            if(name.startsWith("assets/sdcard/")){
                fileHeaderMap.put(new File(name).getName(),h);
            }
        }
        return fileHeaderMap;
    }

    /**
     * Resets the byte count, reports the total through onCopyStart on the calling thread, then
     * does all archive reading and writing on a new thread. isOrgGameInstaller chooses whether obb
     * and data entries keep their archive paths, or go to the document copy, or are redirected
     * into this app's own obb and data folders.
     */
    public void startCopy(final Context context, final boolean isOrgGameInstaller) {
        // Guarded only by mIsRunning, and the check is not synchronized. A call while the flag is
        // set returns without any callback. The flag is cleared by stopCopy, by the end of a copy
        // or by a failure.
        if (mIsRunning) {
            return;
        }
        mIsRunning = true;
        this.mCurrentSize = 0;
        this.mTotalSize = InstallerHelper.getTotalSize(context);
        if (mOnCopyProgressListener != null) {
            mOnCopyProgressListener.onCopyStart(this.mTotalSize);
        }
        new Thread() {
            @Override
            public void run() {

                // Background priority keeps the long copy from competing with the UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    File targetFile = null;
                    // 16 KiB buffer shared by every copy in this run, including the document copy,
                    // which wraps it in a ByteBuffer.
                    byte[] buffer = new byte[1 << 14];
                    FileHeader infoPlayApkFileHeader = null;
                    List<FileHeader> obbFileHeaders = new ArrayList<>();
                    ZipFile zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
                    try {
                        Iterator<FileHeader> fileHeaderItr = zipFile.getFileHeaders().iterator();
                        while (fileHeaderItr.hasNext()) {
                            FileHeader fileHeader = fileHeaderItr.next();
                            String fileName = fileHeader.getFileName();
                            Logger.i("ZipFile","fileName:", fileName);
                            // If several infoplay entries exist, the last one in archive order is
                            // used, and .idsig signature entries are excluded. All other
                            // assets/sdcard/ entries are kept in archive order for the second
                            // stage.
                            if (fileName.startsWith("assets/infoplay") && !fileName.endsWith("idsig")) {
                                infoPlayApkFileHeader = fileHeader;
                            } else if (fileName.startsWith("assets/sdcard/")) {
                                obbFileHeaders.add(fileHeader);
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        // Rethrown so the outer catch reports onCopyFail.
                        throw exception;
                    }
                    InputStream inputStream;
                    RandomAccessFile randomAccessFile;
                    String filePath = "";
                    int len;
                    Logger.d("CopyObbHelper", "copy infoplay " + infoPlayApkFileHeader);
                    // Without an infoplay entry, filePath stays empty and onCopyEnd receives an
                    // empty path.
                    if (infoPlayApkFileHeader != null) {
                        SdLogHelper.getInstance().writeLog("CopyObbHelper","copy infoplay");
                        String cacheDirPath = getDiskCacheDir(context);
                        File infoPlayApkFile = new File(cacheDirPath +"/APK", "infoplay.apk");
                        // Deleted first because "rw" mode does not truncate, so a longer old file
                        // would keep stale bytes past the new end.
                        if (infoPlayApkFile.exists()) {
                            infoPlayApkFile.delete();
                        }
                        infoPlayApkFile.getParentFile().mkdirs();
                        filePath = infoPlayApkFile.getAbsolutePath();
                        inputStream = zipFile.getInputStream(infoPlayApkFileHeader);
                        randomAccessFile = new RandomAccessFile(infoPlayApkFile, "rw");
                        // The flag is checked before each read and again after it, so a stop that
                        // lands between the read and the write discards that chunk. One progress
                        // message is posted for each chunk read.
                        while (mIsRunning && (len = inputStream.read(buffer)) > -1) {
                            if (!mIsRunning) {
                                break;
                            }
                            randomAccessFile.write(buffer, 0, len);
                            mCurrentSize += len;
                            SdLogHelper.getInstance().writeLog("CopyObbHelper","infoplay read size:"+len);
                            mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget();
                        }
                        inputStream.close();
                        randomAccessFile.close();
                    }

                    Logger.d("CopyObbHelper", "copy obb data");
                    SdLogHelper.getInstance().writeLog("CopyObbHelper",  "copy obb data");
                    // A stop during the infoplay copy skips this whole stage.
                    if (mIsRunning && !obbFileHeaders.isEmpty()) {
                        String packageName = context.getPackageName();
                        // folderObb matches any package's obb folder, while folderData matches
                        // only this app's data folder.
                        String folderObb = "Android/obb/";
                        String folderData = "Android/data/"+packageName;
                        Iterator<FileHeader> obbFileHeaderItr = obbFileHeaders.iterator();
                        while (obbFileHeaderItr.hasNext()) {

                            FileHeader obbFileHeader = obbFileHeaderItr.next();
                            if (!mIsRunning) {
                                break;
                            }
                            targetFile = null;
                            Logger.d("CopyObbHelper","open filePath:" + obbFileHeader.getFileName());
                            SdLogHelper.getInstance().writeLog("CopyObbHelper","open filePath:" + obbFileHeader.getFileName());
                            inputStream = zipFile.getInputStream(obbFileHeader);

                            // Path relative to the external storage root. For example,
                            // assets/sdcard/Android/obb/x/main.obb becomes Android/obb/x/main.obb.
                            String fileName = obbFileHeader.getFileName().substring("assets/sdcard/".length());
                            // With the original installer on Android 11 and up, obb entries and
                            // Android/data entries of any package go through the document copy for
                            // I.APK_PACKAGE_NAME and leave targetFile null. Other entries, and
                            // every entry on older versions, are written at their archive path
                            // under external storage.
                            if(isOrgGameInstaller){
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                                    if(fileName.contains(folderObb)||fileName.contains("Android/data/")){
                                        copyObbOrDataByAndroidR(context,zipFile,I.APK_PACKAGE_NAME,fileName.contains(folderObb),obbFileHeaders,buffer);
                                    }else{
                                        targetFile=new File(Environment.getExternalStorageDirectory(),fileName);
                                    }
                                }else{
                                    targetFile=new File(Environment.getExternalStorageDirectory(),fileName);
                                }
                            }else{
                                // Otherwise each entry starts at its archive path under external
                                // storage. Obb files and this app's data files are then redirected
                                // into the app's own folders.
                                targetFile=new File(Environment.getExternalStorageDirectory(),fileName);
                                if(fileName.contains(folderObb)){
                                    // swap the original package name inside the obb file name for this app's one
                                    String targetFileName=targetFile.getName();
                                    // A name that already contains this package name is kept. A
                                    // name with fewer than two dots, or without .obb, also stays
                                    // unchanged.
                                    if(!targetFileName.contains(packageName)){
                                        int firstIndex=targetFileName.indexOf(".");
                                        if(firstIndex>-1){
                                            int secondIndex=targetFileName.indexOf(".",firstIndex+1);
                                            if(secondIndex>-1){
                                                int obbIndex=targetFileName.lastIndexOf(".obb");
                                                if(obbIndex>-1) {
                                                    // For "main.5.com.old.game.obb" the first dot is at
                                                    // 4 and the second at 6, so oldPackageName is
                                                    // "com.old.game". With package "com.new.app" the
                                                    // name becomes "main.5.com.new.app.obb". replace
                                                    // swaps every occurrence of oldPackageName in the name.
                                                    String oldPackageName = targetFileName.substring(secondIndex+1, obbIndex);
                                                    if(!TextUtils.isEmpty(oldPackageName)){
                                                        targetFileName=targetFileName.replace(oldPackageName,packageName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Only the file name is kept, so subfolders under an obb
                                    // package folder are flattened into getObbDir.
                                    targetFile=new File(context.getObbDir(),targetFileName);
                                }else if(fileName.contains(folderData)){
                                    int index=fileName.indexOf(folderData);
                                    if(index>-1){
                                        String pathInDataFolder=fileName.substring(index+folderData.length());
                                        if(!TextUtils.isEmpty(pathInDataFolder)) {
                                            // getExternalFilesDir("files") is
                                            // <external>/Android/data/<pkg>/files/files, and two
                                            // parents up is this app's Android/data/<pkg>. With
                                            // pathInDataFolder "/files/x.dat" the target becomes
                                            // Android/data/<pkg>/files/x.dat.
                                            File dataFile=context.getExternalFilesDir("files").getParentFile().getParentFile();
                                            Logger.d("CopyObbHelper","dataFile: "+dataFile.getAbsolutePath());
                                            Logger.d("CopyObbHelper","pathInDataFolder: "+pathInDataFolder);
                                            targetFile = new File(dataFile, pathInDataFolder);
                                        }
                                    }

                                }
                            }

                            // targetFile is reset per entry, so this skips the obb and data
                            // entries that the document copy has handled.
                            if(targetFile==null){
                                inputStream.close();
                                continue;
                            }
                            // Deleted for the same reason as the infoplay file: "rw" mode would
                            // otherwise keep old trailing bytes.
                            if(targetFile.exists()){
                                targetFile.delete();
                            }

                            File targetFolder=targetFile.getParentFile();
                            // A regular file that sits where the parent folder should be is
                            // replaced by a directory. If the folder still cannot be created,
                            // opening the RandomAccessFile throws and the run ends in onCopyFail.
                            if(targetFolder.exists()){
                                if(targetFolder.isFile()){
                                    targetFolder.delete();
                                    targetFolder.mkdirs();
                                }
                            }else{
                                targetFolder.mkdirs();
                            }


                            randomAccessFile = new RandomAccessFile(targetFile, "rw");
                            // Same stop handling and per-chunk progress as the infoplay loop.
                            while (mIsRunning && (len = inputStream.read(buffer)) > -1) {
                                if (!mIsRunning) {
                                    break;
                                }
                                randomAccessFile.write(buffer, 0, len);
                                mCurrentSize += len;
                                Logger.d("CopyObbHelper","read size:"+len);
                                Logger.d("CopyObbHelper","mCurrentSize:"+mCurrentSize);
                                Logger.d("CopyObbHelper","copy obb:"+targetFile.getAbsolutePath());
                                mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget();
                            }
                            inputStream.close();
                            randomAccessFile.close();
                        }
                    }
                    // Any stop, even during the last entry, ends with an empty path. A completed
                    // run passes the infoplay APK path, which is also empty when there was none.
                    if (!mIsRunning) {
                        filePath = "";
                    }
                    // Cleared before posting, so a listener that calls startCopy again from
                    // onCopyEnd is not turned away by the running flag.
                    mIsRunning = false;
                    mMainHandler.obtainMessage(WHAT_ID_COPY_END, filePath).sendToTarget();
                } catch (Exception e) {
                    Log.i("CopyObbHelper", "startCopy", e);
                    e.printStackTrace();
                    if (!TextUtils.isEmpty(e.toString())){
                        Logger.d("CopyObbHelper","startCopy Exception:"+e.toString());
                        SdLogHelper.getInstance().writeLog("CopyObbHelper", "startCopy Exception:"+e.toString());
                    }
                    mMainHandler.obtainMessage(WHAT_ID_COPY_FAIL).sendToTarget();
                    mIsRunning = false;
                }
            }
        }.start();
    }

    /**
     * Uses the external cache when storage is mounted or built in, and the internal cache when
     * removable storage is not mounted or the external cache dir is missing.
     */
    private static String getDiskCacheDir(Context context) {
        String cachePath = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File cacheFile = context.getExternalCacheDir();
            if (cacheFile != null && cacheFile.exists())
            {
                cachePath = cacheFile.getPath();
            } else {
                cachePath = context.getCacheDir().getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }

    /**
     * Copies every header in obbFileHeaders through document-file streams into the obb or data
     * folder of packageName on Android 11 and up. It first collects DocumentFileBean entries into
     * documentPathMap, using the TIRAMISU variant on Android 13 and up. For each entry it removes
     * an existing file of the same name, then writes chunks through a FileChannel from
     * DocumentFileUtils.getFos. If one chunk fails three times in a row, the finally block copies
     * the whole list again with copyObbOrDataByAndroidN. A stop returns without that fallback.
     */
    public void copyObbOrDataByAndroidR(Context context,ZipFile zipFile,String packageName,boolean isObb,List<FileHeader> obbFileHeaders,byte[] buffer)throws Exception{
        InputStream inputStream=null;
        boolean isDocumentCopyFailed=false;
        try {
            int len;
            // Wraps the shared array without copying, so each read into buffer is seen through
            // byteBuffer.
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
            Map<String,DocumentFileBean> documentPathMap=new HashMap<>();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                DocumentFileUtils.checkAndCollectAndroidTF(context,documentPathMap,isObb,packageName);
            }else{
                DocumentFileUtils.checkAndCollectAndroidRF(context,documentPathMap,isObb,packageName);
            }
            if (mIsRunning && !obbFileHeaders.isEmpty()) {
                Iterator<FileHeader> obbFileHeaderItr = obbFileHeaders.iterator();
                while (obbFileHeaderItr.hasNext()) {
                    FileHeader obbFileHeader = obbFileHeaderItr.next();
                    if (!mIsRunning) {
                        return;
                    }
                    // Write offset within the current destination. Because it survives a reopen, a
                    // retried chunk is written back at the same place.
                    int cur = 0;
                    inputStream = zipFile.getInputStream(obbFileHeader);
                    String filePath = "";
                    // Entries under assets/Android/ drop "assets/" and entries under
                    // assets/sdcard/ drop that prefix, so both give a path such as
                    // Android/obb/<pkg>/main.obb.
                    if (obbFileHeader.getFileName().startsWith("assets/Android/")) {
                        filePath = obbFileHeader.getFileName().substring("assets/".length());
                    } else {
                        filePath = obbFileHeader.getFileName().substring("assets/sdcard/".length());
                    }
                    // destFile gives the absolute path that getFos looks up in documentPathMap and
                    // the name matched for deletion. The parent folders are created with direct
                    // file calls.
                    final File destFile = new File(Environment.getExternalStorageDirectory(), "/" + filePath);
                    if (!destFile.getParentFile().exists()) {
                        destFile.getParentFile().mkdirs();
                    }

                    // On Android 13 and up, an old file is removed through the document tree. Any
                    // document whose name equals destFile's is deleted, whether it is a collected
                    // file or a child of a collected folder, matching by name alone across every
                    // collected folder.
                    if (InstallerHelper.isAndroidT()) {
                        for (DocumentFileBean d : documentPathMap.values()) {
                            if (d.documentFile.isDirectory()) {
                                DocumentFile[] files = d.documentFile.listFiles();
                                for (DocumentFile f : files) {
                                    if (f.getName().contentEquals(destFile.getName())) {
                                        f.delete();
                                    }
                                }
                            } else {
                                if (d.documentFile.getName().contentEquals(destFile.getName())) {
                                    d.documentFile.delete();
                                }
                            }
                        }
                    } else {
                        if (destFile.exists()) {
                            destFile.delete();
                        }

                    }
                    FileOutputStream fileOutputStream = null;
                    FileChannel fileChannel = null;
                    // The read happens before the flag test, so a stop discards the chunk just
                    // read. The next entry then returns at its own flag check.
                    while ((len = inputStream.read(buffer)) != -1 && mIsRunning) {
                        int tryCount=0;
                        // on failure reopen the stream and retry; after three failures fall back to plain file copy
                        while(true) {
                            try {
                                // The stream is opened on the first chunk of each entry and opened
                                // again after any failure.
                                if (fileOutputStream == null) {
                                    fileOutputStream = DocumentFileUtils.getFos(context, documentPathMap, destFile.getAbsolutePath(), true, false, true);
                                    fileChannel = fileOutputStream.getChannel();
                                }
                                // byteBuffer wraps the shared buffer, so position and limit are reset to
                                // expose exactly the len bytes just read. For a full read of 16384
                                // bytes the limit is 16384.
                                byteBuffer.position(0);
                                byteBuffer.limit(len);
                                fileChannel.position(cur);
                                fileChannel.write(byteBuffer);
                                cur += len;
                                mCurrentSize += len;
                                mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget();
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                FileUtils.close(fileOutputStream);
                                FileUtils.close(fileChannel);
                                fileOutputStream = null;
                                tryCount+=1;
                                // tryCount starts at 0 for each chunk, so three failures in a row
                                // on one chunk end the document copy and trigger the fallback.
                                if(tryCount==3){
                                    isDocumentCopyFailed=true;
                                    return;
                                }
                            }
                        }
                    }
                    FileUtils.close(fileChannel);
                    FileUtils.close(fileOutputStream);
                    FileUtils.close(inputStream);
                }
            }
        } finally {
            // Closes the stream still open when the loop leaves early through a stop or the retry
            // limit.
            FileUtils.close(inputStream);
            if(isDocumentCopyFailed){
                copyObbOrDataByAndroidN(zipFile,obbFileHeaders,buffer);
            }
        }
    }


    /**
     * Writes every header in the list straight to external storage with java.io, the path
     * copyObbOrDataByAndroidR falls back to. Each destination is deleted first, because "rw" mode
     * does not truncate. Progress is posted at a limited rate.
     */
    public void copyObbOrDataByAndroidN(ZipFile zipFile,List<FileHeader> obbFileHeaders,byte[] buffer)throws Exception{
        RandomAccessFile randomAccessFile=null;
        InputStream inputStream=null;
        try{
            int len;
            if (mIsRunning && !obbFileHeaders.isEmpty()) {
                Iterator<FileHeader> obbFileHeaderItr = obbFileHeaders.iterator();
                while (obbFileHeaderItr.hasNext()) {
                    FileHeader obbFileHeader = obbFileHeaderItr.next();
                    if (!mIsRunning) {
                        return;
                    }
                    Logger.i("open filePath:" + obbFileHeader.getFileName());
                    inputStream = zipFile.getInputStream(obbFileHeader);
                    String filePath = "";
                    if (obbFileHeader.getFileName().startsWith("assets/Android/")) {
                        filePath = obbFileHeader.getFileName().substring("assets/".length());
                    } else {
                        filePath = obbFileHeader.getFileName().substring("assets/sdcard/".length());
                    }
                    File destFile=new File(Environment.getExternalStorageDirectory(),"/" + filePath);
                    if (!destFile.getParentFile().exists()) {
                        destFile.getParentFile().mkdirs();
                    }
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    randomAccessFile = new RandomAccessFile(destFile, "rw");
                    // The timer restarts for each entry, so an entry's first progress message
                    // comes after 750 ms or once the total is reached.
                    long curTime = System.currentTimeMillis();
                    while (mIsRunning && (len = inputStream.read(buffer)) > -1) {
                        if (!mIsRunning) {
                            break;
                        }
                        randomAccessFile.write(buffer, 0, len);
                        mCurrentSize += len;
                        long endTime = System.currentTimeMillis();
                        // report progress at most every 750 ms, and once the total is reached
                        if (endTime - curTime >= 750) {
                            curTime = endTime;
                            mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget();
                        } else {
                            // With mTotalSize 1000, a chunk that brings mCurrentSize to 1000
                            // within 750 ms of the last message still posts one, so the listener
                            // sees the final value. From then on, every chunk posts.
                            if (mCurrentSize >= mTotalSize) {
                                curTime = endTime;
                                mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget();
                            }
                        }
                    }
                    Logger.i("check obb exits ="+destFile.exists()+",size = "+destFile.length());
                    inputStream.close();
                    randomAccessFile.close();
                }
            }
        }finally {
            // Closes the destination and the stream when a stop returns early or an exception
            // leaves the loop.
            FileUtils.close(randomAccessFile);
            FileUtils.close(inputStream);
        }
    }

    /**
     * Callbacks for one copy run. onCopyStart runs on the thread that calls startCopy, and the
     * other three run on the main thread.
     */
    public interface onCopyProgressListener {
        void onCopyStart(long total);

        void onCopyProgress(long progress, long total);

        /**
         * infoPlayApkPath is the absolute path of the extracted infoplay APK, or empty when there
         * was no such entry or the copy was stopped.
         */
        void onCopyEnd(String infoPlayApkPath);

        void onCopyFail();
    }
}
