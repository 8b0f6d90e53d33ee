/*
 * Extracts content bundled inside the app's own APK. getObbState and getObbFileMap inspect its zip
 * entries. startCopy runs a background thread that first copies an assets/infoplay entry into the
 * cache directory, then writes each assets/sdcard/ entry to external storage, the app's OBB
 * directory or its external data directory. On Android 11 and later, copies into another package's
 * obb or data folders go through copyObbFile, which writes via FileAccessUtil output streams and
 * falls back to copyFiles after repeated write failures. The worker and the helpers share the
 * volatile copying flag, which stop() clears to end their loops, and the running byte count
 * currentSize; progress, completion and error reach the Listener through a main-looper Handler as
 * message codes 100, 101 and 102.
 */
package com.dalmeria.install.welcome;

import app.util.CloseUtil;
import app.util.LogUtil;
import app.util.SdLogHelper;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.dalmeria.storage.DocumentAccess;
import com.dalmeria.storage.FileAccessUtil;
import com.dalmeria.storage.ObbEntry;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取assets目录下obb文件加压到指定目录
 */
public class ObbCopier {

    /**
     * One listener is shared by all users of the singleton, and setListener replaces it. The
     * handler reads this field when a message is delivered, so with a null listener the events are
     * dropped.
     */
    private Listener listener;

    /**
     * onTotalSize is called synchronously on the thread that calls startCopy. The other three
     * callbacks arrive on the main thread through the handler.
     */
    public interface Listener {
        void onTotalSize(long totalSize);

        void onProgress(long copySize, long totalSize);

        /**
         * Receives the cached infoplay APK path, or an empty string when no such entry existed or
         * the copy was stopped.
         */
        void onComplete(String filePath);

        void onError();
    }

    /**
     * copying serves both as the guard against a second run and as the cancel signal. currentSize
     * is written by the worker thread and read on the main thread when progress messages are
     * handled.
     */
    private volatile boolean copying;
    private volatile long currentSize = 0, totalSize = 0;

    private static volatile ObbCopier obbCopier;

    /**
     * Double-checked lazy creation; the volatile field makes the fully built instance visible to
     * other threads.
     */
    public static ObbCopier getInstance() {
        if (obbCopier == null) {
            synchronized (ObbCopier.class) {
                if (obbCopier == null) {
                    obbCopier = new ObbCopier();
                }
            }
        }
        return obbCopier;
    }

    /**
     * Scans the APK's own zip headers and returns {hasObb, hasData}; for example, an entry named
     * assets/sdcard/Android/obb/x.obb sets index 0. If reading the headers throws, the flags found
     * so far are returned and the exception is dropped.
     */
    public static boolean[] getObbState(Context context) {
        //返回obb和data目录是否存在
        boolean hasObb = false;
        boolean hasData = false;
        String path = context.getApplicationInfo().sourceDir;
        ZipFile zipFile = new ZipFile(path);
        try {
            List<FileHeader> filePathList = zipFile.getFileHeaders();
            for (FileHeader zipEntry : filePathList) {
                String name = zipEntry.getFileName();
                if (name.startsWith("assets/sdcard/Android/obb")) {
                    hasObb = true;
                } else if (name.startsWith("assets/sdcard/Android/data")) {
                    hasData = true;
                }
            }
        } catch (Exception e) {
        }

        return new boolean[]{hasObb, hasData};
    }

    /**
     * Prefers the external cache when storage is mounted or not removable, and returns an empty
     * string if that directory is null or missing. Otherwise it returns the internal cache path.
     */
    private static String getCacheDirPath(Context context) {
        File cacheDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            //SD卡挂载并且SD卡存在或者SD卡不可被移除，
            //使用 getExternalCacheDir() 方法获取缓存路径
            cacheDir = context.getExternalCacheDir();
            if (cacheDir == null || !cacheDir.exists()) {
                return "";
            }
        } else {
            //SD卡不存在或者可被移除，
            //使用 getCacheDir() 方法获取缓存路径
            cacheDir = context.getCacheDir();
        }

        return cacheDir.getPath();
    }

    /**
     * Keys each assets/sdcard/ entry by base name only, so assets/sdcard/a/x.obb becomes key
     * x.obb. Entries with the same base name in different folders overwrite each other, and the
     * last header wins. Zip errors propagate as ZipException.
     */
    public static Map<String, FileHeader> getObbFileMap(Context context) throws ZipException {
        Map<String, FileHeader> entryMap = new HashMap<>();
        String path = context.getApplicationInfo().sourceDir;
        ZipFile zipFile = new ZipFile(path);

        List<FileHeader> filePathList = zipFile.getFileHeaders();
        for (FileHeader zipEntry : filePathList) {
            String name = zipEntry.getFileName();
            if (name.startsWith("assets/sdcard/")) {
                entryMap.put(new File(name).getName(), zipEntry);
            }
        }
        return entryMap;
    }

    public ObbCopier setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Only clears the flag. The worker notices it at its next loop check and still posts a
     * completion message, carrying an empty path.
     */
    public void stop() {
        copying = false;
    }

    /**
     * Returns at once if a copy is already running. Resets currentSize and fetches totalSize
     * before the thread starts, so the listener sees the total before any progress. otherPackage
     * selects the branch that, on Android 11 and later, writes another package's obb or data files
     * through copyObbFile.
     */
    public void startCopy(Context context, boolean otherPackage) {
        if (copying) {
            return;
        }
        copying = true;
        currentSize = 0;
        totalSize = StorageHelper.getTotalSize(context);
        if (listener != null) {
            listener.onTotalSize(totalSize);
        }
        new Thread() {
            @Override
            public void run() {
                // Background priority keeps the extraction from competing with the UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                RandomAccessFile raf = null;
                ZipInputStream inputStream = null;
                try {
                    // One 16 KB buffer is reused for every entry, including inside copyObbFile and
                    // copyFiles.
                    byte[] buffer = new byte[16 * 1024];
                    FileHeader infoPlayEntry = null;
                    List<FileHeader> filePathList = new ArrayList<>();
                    String path = context.getApplicationInfo().sourceDir;
                    ZipFile zipFile = new ZipFile(path);
                    // A failure while listing headers is only printed, and the copy proceeds with
                    // whatever entries were collected.
                    try {
                        List<FileHeader> allFilePathList = zipFile.getFileHeaders();
                        for (FileHeader zipEntry : allFilePathList) {
                            String name = zipEntry.getFileName();
                            LogUtil.info("ZipFile","fileName:", name);
                            // Each matching entry replaces the previous one, so the last entry
                            // under assets/infoplay whose name does not end in idsig is copied.
                            if (name.startsWith("assets/infoplay") && !name.endsWith("idsig")) {
                                infoPlayEntry = zipEntry;
                            } else if (name.startsWith("assets/sdcard/")) {
                                filePathList.add(zipEntry);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LogUtil.info("CopyObbHelper","copy infoplay " + infoPlayEntry);
                    String infoPlayApkPath = "";
                    //copy infoplay.apk文件
                    if (infoPlayEntry != null) {
                        SdLogHelper.getInstance().log("CopyObbHelper","copy infoplay");
                        String cachePath = getCacheDirPath(context);
                        // Any existing file is deleted and recreated. With an empty cache path the
                        // target resolves to /APK/infoplay.apk.
                        File to = new File(cachePath + "/APK", "infoplay.apk");
                        if (to.exists()) {
                            to.delete();
                        }
                        to.getParentFile().mkdirs();
                        infoPlayApkPath = to.getAbsolutePath();
                        inputStream = zipFile.getInputStream(infoPlayEntry);
                        raf = new RandomAccessFile(to, "rw");
                        // Each chunk adds to currentSize and posts a progress message. stop() ends
                        // the loop at the next check, leaving a partial file.
                        while (copying) {
                            int len = inputStream.read(buffer);
                            if (len <= -1 || !copying) {
                                break;
                            }
                            raf.write(buffer, 0, len);
                            currentSize += len;
                            SdLogHelper.getInstance().log("CopyObbHelper","infoplay read size:" + len);
                            handler.obtainMessage(100).sendToTarget();
                        }
                        inputStream.close();

                        raf.close();
                    }
                    LogUtil.info("CopyObbHelper","copy obb data");
                    SdLogHelper.getInstance().log("CopyObbHelper","copy obb data");
                    //再复制sdcard 目录内obb文件
                    if (copying && !filePathList.isEmpty()) {
                        String pkgName = context.getPackageName();
                        String dataPkgName = "Android/data/" + pkgName;

                        for (FileHeader zipEntry : filePathList) {
                            if (!copying) {
                                break;
                            }
                            LogUtil.info("CopyObbHelper","open filePath:" + zipEntry.getFileName());
                            SdLogHelper.getInstance().log("CopyObbHelper","open filePath:" + zipEntry.getFileName());
                            inputStream = zipFile.getInputStream(zipEntry);
                            File to = null;
                            // Strips the assets/sdcard/ prefix, so
                            // assets/sdcard/Android/obb/p/main.obb becomes Android/obb/p/main.obb,
                            // a path relative to external storage.
                            String tempPath = zipEntry.getFileName().substring("assets/sdcard/".length());
                            if (otherPackage) {
                                // From Android 11 on, another package's Android/obb and
                                // Android/data entries are written one at a time via copyObbFile.
                                // to stays null, so the generic copy below skips the entry.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    if (tempPath.contains("Android/obb/") || tempPath.contains("Android/data/")) {
                                        boolean isObb = tempPath.contains("Android/obb/");
                                        copyObbFile(context, zipFile, GameInfo.APK_PACKAGE_NAME, isObb, Collections.singletonList(zipEntry), buffer);
                                        to = null;
                                    } else {
                                        to = new File(Environment.getExternalStorageDirectory(), tempPath);
                                    }
                                } else {
                                    to = new File(Environment.getExternalStorageDirectory(), tempPath);
                                }
                            } else {
                                to = new File(Environment.getExternalStorageDirectory(), tempPath);
                                // For the app itself, OBB files are renamed to carry its own
                                // package and placed in getObbDir().
                                if (tempPath.contains("Android/obb/")) {
                                    String obbName = to.getName();
                                    if (!obbName.contains(pkgName)) {
                                        //替换package name
                                        int s = obbName.indexOf(".");
                                        if (s > -1) {
                                            int e = obbName.indexOf(".", s + 1);
                                            if (e > -1) {
                                                int end = obbName.lastIndexOf(".obb");
                                                if (end > -1) {
                                                    String oldPkgName = obbName.substring(e + 1, end);
                                                    if (!TextUtils.isEmpty(oldPkgName)) {
                                                        obbName = obbName.replace(oldPkgName, pkgName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    to = new File(context.getObbDir(), obbName);
                                } else if (tempPath.contains(dataPkgName)) {
                                    int index = tempPath.indexOf(dataPkgName);
                                    if (index > -1) {
                                        tempPath = tempPath.substring(index + dataPkgName.length());
                                        if (!TextUtils.isEmpty(tempPath)) {
                                            File file = context.getExternalFilesDir("files").getParentFile().getParentFile();
                                            LogUtil.info("CopyObbHelper","dataFile: " + file.getAbsolutePath());
                                            LogUtil.info("CopyObbHelper","tempPath: " + tempPath);
                                            to = new File(file, tempPath);
                                        }
                                    }
                                }
                            }
                            // Entries already written by copyObbFile only need their input stream
                            // closed.
                            if (to == null) {
                                inputStream.close();
                                continue;
                            }

                            // An existing target is removed first, and a plain file sitting where
                            // the parent directory belongs is replaced by a directory.
                            if (to.exists()) {
                                to.delete();
                            }
                            File parentFile = to.getParentFile();
                            if (!parentFile.exists()) {
                                parentFile.mkdirs();
                            } else if (parentFile.isFile()) {
                                parentFile.delete();
                                parentFile.mkdirs();
                            }
                            raf = new RandomAccessFile(to, "rw");
                            while (copying) {
                                int len = inputStream.read(buffer);
                                if (len <= -1 || !copying) {
                                    break;
                                }
                                raf.write(buffer, 0, len);
                                currentSize += len;
                                LogUtil.info("CopyObbHelper","read size:" + len);
                                LogUtil.info("CopyObbHelper","mCurrentSize:" + currentSize);
                                LogUtil.info("CopyObbHelper","copy obb:" + to.getAbsolutePath());
                                handler.obtainMessage(100).sendToTarget();
                            }
                            inputStream.close();
                            raf.close();
                        }
                    }
                    // A stopped run reports an empty path, the same as a run without an infoplay
                    // entry.
                    handler.obtainMessage(101, (copying ? infoPlayApkPath : "")).sendToTarget();
                    copying = false;
                } catch (Exception e) {
                    Log.i("CopyObbHelper","startCopy",e);
                    e.printStackTrace();
                    if (!TextUtils.isEmpty(e.toString())) {
                        LogUtil.info("CopyObbHelper","startCopy Exception:" + e.toString());
                        SdLogHelper.getInstance().log("CopyObbHelper","startCopy Exception:" + e.toString());
                    }
                    CloseUtil.closeQuietly(raf);
                    CloseUtil.closeQuietly(inputStream);
                    handler.obtainMessage(102).sendToTarget();
                    copying = false;
                }
            }
        }.start();
    }

    /**
     * Resolves document handles for pkgName's obb or data folder through FileAccessUtil, with a
     * package-level lookup on Android 13 and later. It then deletes any target with the same name
     * and writes each entry through a FileChannel at an explicit position. A failed write closes
     * and reopens the output and retries the same chunk. A third failure on one chunk leaves the
     * loop, and copyFiles then redoes the full list with direct file writes. Other exceptions
     * propagate after the input stream is closed.
     */
    public void copyObbFile(Context context, ZipFile zipFile, String pkgName, boolean isObb, List<FileHeader> filePaths, byte[] buffer) throws IOException {
        ZipInputStream inputStream = null;
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        boolean retryFailed = false;
        try {
            HashMap<String, ObbEntry> obbEntryMap = new HashMap<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                FileAccessUtil.resolvePackageDocument(context, obbEntryMap, isObb, pkgName);
            } else {
                FileAccessUtil.resolveDocument(context, obbEntryMap, isObb, pkgName);
            }
            if (copying && !filePaths.isEmpty()) {
                copyLoop:
                for (FileHeader fileZip : filePaths) {
                    if (!copying) {
                        break;
                    }
                    inputStream = zipFile.getInputStream(fileZip);
                    String name;
                    // Entries may sit under assets/Android/ or assets/sdcard/, and both map to a
                    // path relative to external storage. For example, assets/Android/obb/p/x.obb
                    // becomes Android/obb/p/x.obb.
                    if (fileZip.getFileName().startsWith("assets/Android/")) {
                        name = fileZip.getFileName().substring("assets/".length());
                    } else {
                        name = fileZip.getFileName().substring("assets/sdcard/".length());
                    }
                    File file = new File(Environment.getExternalStorageDirectory(), "/" + name);

                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    //如果文件已存在则先删除
                    if (StorageHelper.isAndroid13OrLater()) {
                        for (ObbEntry entry : obbEntryMap.values()) {
                            if (entry.document.isDirectory()) {
                                for (DocumentAccess documentAccess : entry.document.listFiles()) {
                                    if (documentAccess.getName().contentEquals(file.getName())) {
                                        documentAccess.delete();
                                    }
                                }
                            } else if (entry.document.getName().contentEquals(file.getName())) {
                                entry.document.delete();
                            }
                        }
                    } else if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream outputStream = null;
                    FileChannel fileChannel = null;
                    // position is the byte offset of the next chunk; after chunks of 16384 and
                    // 5000 bytes it is 21384. A reopened stream writes at this offset, so a
                    // retried chunk lands at its own place.
                    int position = 0;
                    while (true) {
                        int length = inputStream.read(buffer);
                        if (length == -1 || !copying) {
                            break;
                        }
                        int retryTimes = 0;
                        // 写入失败时重新打开输出流并重写当前数据块
                        while (true) {
                            try {
                                if (outputStream == null) {
                                    outputStream = FileAccessUtil.openOutputStreamAt(context, obbEntryMap, file.getAbsolutePath(), true, false, true);
                                    fileChannel = outputStream.getChannel();
                                }
                                // The ByteBuffer wraps the shared buffer, so resetting position
                                // and limit exposes exactly the length bytes just read.
                                byteBuffer.position(0);
                                byteBuffer.limit(length);
                                fileChannel.position(position);
                                fileChannel.write(byteBuffer);
                                position += length;
                                currentSize += length;
                                handler.obtainMessage(100).sendToTarget();
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                CloseUtil.closeQuietly(outputStream);
                                CloseUtil.closeQuietly(fileChannel);
                                retryTimes++;
                                if (retryTimes == 3) {
                                    retryFailed = true;
                                    break copyLoop;
                                }
                                outputStream = null;
                            }
                        }
                    }
                    CloseUtil.closeQuietly(outputStream);
                    CloseUtil.closeQuietly(inputStream);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            CloseUtil.closeQuietly(inputStream);
        }
        // 多次写入失败后改用普通文件复制
        if (retryFailed) {
            copyFiles(zipFile, filePaths, buffer);
        }
    }

    /**
     * Copies each entry to external storage with a RandomAccessFile, using the same path mapping
     * as copyObbFile; it serves as the fallback after repeated write failures. Progress is posted
     * at most about every 750 ms, or whenever currentSize has reached totalSize, rather than on
     * every chunk.
     */
    public void copyFiles(ZipFile zipFile, List<FileHeader> filePaths, byte[] buffer) throws IOException {
        ZipInputStream inputStream = null;
        RandomAccessFile outputStream = null;
        try {
            if (copying && !filePaths.isEmpty()) {
                for (FileHeader fileZip : filePaths) {
                    if (!copying) {
                        break;
                    }
                    LogUtil.info("open filePath:" + fileZip.getFileName());
                    inputStream = zipFile.getInputStream(fileZip);
                    String name;
                    if (fileZip.getFileName().startsWith("assets/Android/")) {
                        name = fileZip.getFileName().substring("assets/".length());
                    } else {
                        name = fileZip.getFileName().substring("assets/sdcard/".length());
                    }
                    File file = new File(Environment.getExternalStorageDirectory(), "/" + name);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    //如果文件已存在则先删除
                    if (file.exists()) {
                        file.delete();
                    }
                    outputStream = new RandomAccessFile(file, "rw");

                    long startTime = System.currentTimeMillis();
                    //从assets目录文件流里复制到到内存卡指定目录文件
                    while (copying) {
                        int length = inputStream.read(buffer);
                        if (length > -1 && copying) {
                            outputStream.write(buffer, 0, length);
                            currentSize += length;
                            long endTime = System.currentTimeMillis();
                            // For example, a read that completes 800 ms after the last post sends
                            // a message and restarts the timer from that moment.
                            if (endTime - startTime >= 750 || currentSize >= totalSize) {
                                startTime = endTime;
                                handler.obtainMessage(100).sendToTarget();
                            }
                        } else {
                            break;
                        }
                    }
                    LogUtil.info(("check obb exits =" + file.exists() + ",size = " + file.length()));
                    inputStream.close();
                    outputStream.close();
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            CloseUtil.closeQuietly(outputStream);
            CloseUtil.closeQuietly(inputStream);
        }
    }

    /**
     * Bound to the main looper, so every listener callback except onTotalSize runs on the UI
     * thread. Code 100 reads currentSize at handling time, so queued messages may report the same
     * value. Code 101 passes its string payload, or an empty string when the payload is missing or
     * not a String.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                if (listener != null) {
                    listener.onProgress(currentSize, totalSize);
                }
            } else if (msg.what == 101) {
                if (listener != null) {
                    String result = msg.obj != null && msg.obj instanceof String ? (String) msg.obj : "";
                    listener.onComplete(result);
                }
            } else if (msg.what == 102) {
                if (listener != null) {
                    listener.onError();
                }
            }
        }
    };

}
