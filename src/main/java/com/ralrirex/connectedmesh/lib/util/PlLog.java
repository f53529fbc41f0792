/*
 * Sends debug, warning and error messages to logcat and to a rolling log4j file, each sink gated
 * by its own level from Util. A message passes a gate when the configured level is at or below the
 * message's level. The file sink is configured lazily by the first message that passes the file
 * gate.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import de.mindpipe.android.logging.log4j.LogConfigurator;

/**
 * Uses Log4j Logger to write diagnostic / debug Log to a file.
 */
public class PlLog {

    /**
     * configure() sets up the root logger, so this logger receives the configured appenders.
     */
    private final static Logger logger = Logger.getRootLogger();
    /**
     * Set after the first configuration; later calls to initConfig return at once.
     */
    private static boolean initialized = false;

    //Cannot instantiate utility class
    private PlLog() {
    }


    /**
     * Hour resolution, such as a name ending "_14.log" for a message at 14:xx; since configuration
     * runs once, the whole process keeps writing to the file chosen first.
     */
    private static String getLogFn() {
        final Date date = Calendar.getInstance().getTime();
        final SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH");
        final String fmtDate = format.format(date);
        return "pl_" + fmtDate + ".log";
    }

    private static void initConfig() {
        if (initialized)
            return;
        LogConfigurator config = new LogConfigurator();
        final String LOG_DIR = Environment.getExternalStorageDirectory()
                + File.separator + "ralrirex" + File.separator
                + "log" + File.separator+ "connected";
        File logDirectory = new File(LOG_DIR);
        if (!logDirectory.exists()) {
            logDirectory.mkdirs();// create folder
        }

        config.setFileName(LOG_DIR + File.separator + getLogFn());
        config.setRootLevel(Level.DEBUG);
        config.setUseFileAppender(true);
        config.setFilePattern("[%d] %m%n");
        config.setImmediateFlush(true);
        config.setInternalDebugging(false);
        // The file rolls over at 1 MiB and up to 20 backups are kept.
        config.setMaxBackupSize(20);
        config.setMaxFileSize(1024 * 1024);
        // File-logged messages also reach logcat through log4j, in addition to the direct Log call
        // in each method.
        config.setUseLogCatAppender(true);
        config.setLogCatPattern("%m%n");
        config.configure();

        initialized = true;

    }

    /**
     * Debug messages go to logcat at warning priority under the tag "PlLog_d " plus tag.
     */
    public static void d(final String tag, final String msg) {
        if (Util.get_logcat_level () <= Util.DBG_LEVEL_DBG) {
            Log.w ("PlLog_d " + tag, msg);
        }
        // A file level above DEBUG drops the message from the file without configuring log4j.
        if (Util.get_filelog_level () > Util.DBG_LEVEL_DBG) {
            return;
        }
        initConfig();
        logger.debug(tag + " " + msg);
    }

    public static void w(final String tag, final String msg) {
        if (Util.get_logcat_level () <= Util.DBG_LEVEL_WARN) {
            Log.w ("PlLog_w " + tag, msg);
        }
        if (Util.get_filelog_level () > Util.DBG_LEVEL_WARN) {
            return;
        }
        initConfig();
        logger.warn(tag + " " + msg);
    }

    public static void e(final String tag, final String msg) {
        if (Util.get_logcat_level () <= Util.DBG_LEVEL_ERR) {
            Log.e ("PlLog_e " + tag, msg);
        }
        if (Util.get_filelog_level () > Util.DBG_LEVEL_ERR) {
            return;
        }
        initConfig();
        logger.error(tag + " " + msg);
    }
}
