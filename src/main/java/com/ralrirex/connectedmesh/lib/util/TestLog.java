/*
 * Appends timestamped lines to one file per name per day in a test folder on external storage,
 * only while MeshService's test_logging flag is on. init must run first to set the folder that
 * writeData uses.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.os.Environment;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TestLog {
    private final static String TAG = Util.class.getSimpleName();
    /**
     * Set by init and used to build every file path.
     */
    private static String logDir = "";

    /**
     * One file per name per day; fn = "ping" gives <yyyy_MM_dd_>ping.log.
     */
    private static String getLogFn(String fn) {
        Date date = Calendar.getInstance().getTime();
        final SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_");
        final String fmtDate = format.format(date);
        return fmtDate + fn + ".log";
    }

    /**
     * Creates the folder, including any missing parents, if it does not exist.
     */
    public static void init() {
        logDir = Environment.getExternalStorageDirectory() + File.separator +
                "ralrirex" + File.separator + "log" + File.separator + "test";

        File dir = new File(logDir);
        if (!dir.exists()) {
            dir.mkdirs();//create folder
        }
    }
    /**
     * Each call opens the file in append mode and closes it through try-with-resources; an
     * IOException is printed, never thrown.
     */
    public static void writeData(String name, String log) {
        if (MeshService.getInstance().test_logging == false) {
            return;
        }
        Log.d(TAG, (MeshService.getInstance().test_logging == true ? "" : "@") 
                + "log to " + logDir + File.separator + getLogFn(name) + ", data " + log);

        // The file name is recomputed on every call, so writes after midnight go to the next day's
        // file.
        try (BufferedWriter output = new BufferedWriter(new FileWriter(logDir + File.separator + getLogFn(name), true))) {
            output.write(refFormatNowDate() + "   " + log);
            output.newLine();
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Millisecond precision with a fixed English locale, so the text does not depend on the device
     * locale.
     */
    public static String refFormatNowDate() {
        Date currentTime = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS",
                Locale.ENGLISH);
        return dateFormat.format(currentTime);
    }
}
