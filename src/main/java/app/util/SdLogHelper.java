/*
 * Appends timestamped text lines to a log file on external storage through one process-wide
 * instance. The file is opened lazily on the first write and named from the package and the moment
 * initFileName ran. Once the running byte count passes 200 MB, the file is replaced by an empty
 * one. initFileName must run before the first write, and nothing is written while enabled is
 * false. Each written line is also echoed to Logcat through LogUtil.info.
 */
package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SdLogHelper {

    private FileOutputStream stream;
    private String fileName;
    private File logFile;
    private boolean enabled = false;

    // 双重校验锁单例
    private static volatile SdLogHelper instance;
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes, which fits in int arithmetic before widening to long.
     */
    private static final long FILE_MAX_SIZE = 200 * 1024 * 1024; //200M
    private long currentSize = 0L;

    private SdLogHelper() {}

    public static SdLogHelper getInstance() {
        if (instance == null) {
            synchronized (SdLogHelper.class) {
                if (instance == null) {
                    instance = new SdLogHelper();
                }
            }
        }
        return instance;
    }

    private void openLogFile() {
        try {
            logFile = new File(Environment.getExternalStorageDirectory() + "/lionMarket/log", fileName);
            if (!logFile.getParentFile().exists()) {
                logFile.getParentFile().mkdirs();

            }
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            // An existing file over the limit is deleted; the append stream opened below then
            // recreates it empty, and currentSize starts at its length, which is 0 in that case.
            if (logFile.length() > FILE_MAX_SIZE) {
                logFile.delete();
            }

            logFile = new File(Environment.getExternalStorageDirectory() + "/lionMarket/log", fileName);
            currentSize = logFile.length();
            stream = new FileOutputStream(logFile, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void initFileName(Context context) {
        Date now = new Date();
        SimpleDateFormat sdfLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdfLog.format(now);
        // The pattern adds 19 characters, spaces and colons included. Each call builds a new name
        // from the current second, but a logFile that is already open keeps its old name.
        fileName = context.getPackageName() + "_" + date + ".log";
    }

    public void write(String text) {

        if (!enabled)
            return;
        if (logFile == null) {
            openLogFile();
        }
        // The size check uses the count from earlier writes, so a file can pass the limit by one
        // entry before it is replaced.
        if (currentSize > FILE_MAX_SIZE) {
            LogUtil.debug("dev", "SdLogHelper delete sdLogFile, because length more than FILE_MAX_SIZE");
            logFile.delete();
            logFile = new File(Environment.getExternalStorageDirectory() + "/lionMarket/log", fileName);
            try {
                logFile.createNewFile();
                currentSize = logFile.length();
                stream = new FileOutputStream(logFile, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Date now = new Date();
        SimpleDateFormat sdfLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Each entry starts with CRLF; for example "hi" becomes CRLF, a 19-character timestamp and
        // ": hi", which adds 25 UTF-8 bytes to currentSize.
        text = "\r\n" + sdfLog.format(now) + ": " + text;
        try {
            byte[] byteText = text.getBytes("utf-8");
            stream.write(byteText);
            stream.flush();
            currentSize += byteText.length;
            LogUtil.info(text);
        } catch (IOException e) {
            LogUtil.info(e.toString());
        }
    }

    /**
     * Arguments are joined with " , " and keep a trailing separator, so log("a", 1) writes "a , 1
     * , ". No arguments write an empty entry.
     */
    public void log(Object... msg) {
        if (enabled) {
            StringBuffer result = new StringBuffer();
            for (Object s :
                    msg) {
                result.append(String.valueOf(s)).append(" , ");
            }
            write(String.valueOf(result));
        }
    }
}
