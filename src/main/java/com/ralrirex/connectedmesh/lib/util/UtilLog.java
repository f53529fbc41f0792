package com.ralrirex.connectedmesh.lib.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The library's own log: one "time#message" entry a line in MeshLibLog.txt under the external
 * storage root, which LogDialog reads back and clears.
 */
public final class UtilLog {

    private static String getLogPath() {
        return Environment.getExternalStorageDirectory() + "/MeshLibLog.txt";
    }

    /**
     * Appends one line and reopens the file each time. I/O failures are only printed.
     */
    public static synchronized void writeData(String log) {
        try {
            BufferedWriter output = new BufferedWriter(new FileWriter(getLogPath(), true));
            output.write(log);
            output.newLine();
            output.flush();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every line of the file; a missing file gives an empty list.
     */
    public static synchronized List<String> readData() {
        List<String> logs = new ArrayList<String>();
        try {
            BufferedReader input = new BufferedReader(new FileReader(getLogPath()));
            String line;
            while ((line = input.readLine()) != null) {
                logs.add(line);
            }
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logs;
    }

    public static String refFormatNowDate() {
        Date currentTime = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS",
                Locale.ENGLISH);
        return dateFormat.format(currentTime);
    }
}
