/*
 * Sets up log4j once per process, sending DEBUG and higher to logcat; the file appender stays off
 * because logToFile is false, so no log file path on external storage is set.
 */
package pl.bravilor.phonetracker.log4j;

import android.os.Environment;

import java.io.File;

import org.apache.log4j.Level;

import de.mindpipe.android.logging.log4j.LogConfigurator;

public class ConfigureLog4J {
    private static final boolean logToFile=false;
    private static boolean configured=false;

        public static void configure() {
            // Later calls return here. The flag is set only after configure() returns, so a call
            // that throws is tried again next time.
            if (configured) return;
            LogConfigurator logConfigurator = new LogConfigurator();
            logConfigurator.setRootLevel(Level.DEBUG);
            logConfigurator.setUseLogCatAppender(true);
            logConfigurator.setUseFileAppender(logToFile);
            if (logToFile) {
                logConfigurator.setFileName(Environment.getExternalStorageDirectory() + File.separator + "log4j.log");
            }
            logConfigurator.configure();
            configured=true;
            }
}
