/*
 * Appends one line per call to a log file per device name and day under external storage, and
 * echoes each entry to logcat. init() must run before writeLogEntry so that logDir points at the
 * created directory. The file name is rebuilt from the current date on every write, so entries
 * roll over into a new file each day.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DeviceLogger {

    private static final String TAG = Util.class.getSimpleName();

    private static String getLogFn(String name) {
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        // Date prefix in year_month_day_ form, so name "lamp" gives a file named like
        // <date>_lamp.log; the pattern uses the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_");
        String curDate =formatter.format(now);
        return curDate + name + ".log";
    }

    private static String logDir = "";

    public static void init() {
        logDir = Environment.getExternalStorageDirectory() + File.separator + "ralrirex" + File.separator + "log" + File.separator + "devices";

        File dir = new File(logDir);
        if(!dir.exists())
            dir.mkdirs();
    }

    public static void writeLogEntry(int time, String name, String data) {
        Log.d(TAG, "log to " + logDir + File.separator + getLogFn(name) + ", data " + data);

        // Opens in append mode; try-with-resources closes the writer even on failure, and an
        // IOException is only printed.
        try (BufferedWriter fw = new BufferedWriter(new FileWriter(logDir + File.separator + getLogFn(name), true))) {
            // The time value is written in octal: 8 becomes "10", 64 becomes "100".
            fw.write("time:" + Integer.toOctalString(time) + "   " + data);
            fw.newLine();
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String refFormatNowDate() {
        Date nowTime = new Date(System.currentTimeMillis());
        SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH);
        return sdFormatter.format(nowTime);
    }
}
