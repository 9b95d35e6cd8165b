/*
 * Crash handler that saves a text report of each uncaught exception and then passes the exception
 * on. The constructor gathers the app name and the app and device descriptions once.
 * uncaughtException calls writeLog, which needs the current project from AppProperties to find the
 * logs folder, and then calls the handler given to the constructor.
 */
package pl.com.norveno.android.libs.mlas.commons;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.android.AppRelease;
import pl.com.norveno.android.libs.commons.content.DeviceInfoHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Default handler for uncaught exceptions. Each crash is written as a "*.mlasLog" file into the
 * "logs" folder of the current project, where the main screen looks for unsent reports, and is
 * then handed to the previous handler. The descriptions are public for the bug report e-mail.
 */
public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = AppUncaughtExceptionHandler.class.getSimpleName();
    public static final String LOG_EXTENSION = ".mlasLog";

    private final Thread.UncaughtExceptionHandler previousHandler;

    public String appDescription;
    public String deviceDescription;
    public String appFullName;

    public AppUncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
        // Falls back to the given context when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appDescription = DeviceInfoHelper.prepareAppInfo(appContext);
        this.deviceDescription = DeviceInfoHelper.prepareDeviceInfo(appContext);
        try {
            this.appFullName = AppRelease.getVersion().name;
        } catch (IllegalStateException e) {
            this.appFullName = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            writeLog(thread, throwable);
        } catch (Throwable t) {
            Log.e(TAG, "Cannot write the crash log", t);
        }
        if (previousHandler != null) {
            // Without a previous handler the exception goes no further than the log.
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * The folder is <projects>/<current project>/logs; null while no project is known.
     */
    public static File getLogsDir() {
        AppProperties properties = AppProperties.getInstance();
        if (properties == null || properties.getProjectsPath() == null) {
            // With no projects path there is no folder, and writeLog then writes nothing and
            // returns null.
            return null;
        }
        return new File(new File(properties.getProjectsPath(), properties.getCurrentProjectName()), "logs");
    }

    protected File writeLog(Thread thread, Throwable throwable) throws IOException {
        File logsDir = getLogsDir();
        if (logsDir == null) {
            return null;
        }
        // An existing folder is reused; mkdirs also creates a missing project folder above it.
        if (!logsDir.isDirectory() && !logsDir.mkdirs()) {
            throw new IOException("Cannot create " + logsDir);
        }
        Date now = new Date();
        // The name is the local time to the millisecond; Locale.ENGLISH keeps the digits ASCII in
        // any device language.
        String name = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS", Locale.ENGLISH).format(now) + LOG_EXTENSION;
        File logFile = new File(logsDir, name);

        StringWriter stack = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stack));

        // Written as UTF-8; the finally closes the file even when a write fails, and the
        // IOException then goes up to uncaughtException.
        Writer writer = new OutputStreamWriter(new FileOutputStream(logFile), "UTF-8");
        try {
            // Report layout: app name, time, thread, app description, device description, a blank
            // line, then the stack trace.
            writer.write(appFullName + "\n");
            writer.write("Time: " + now + "\n");
            writer.write("Thread: " + thread.getName() + "\n");
            writer.write("Application:\n" + appDescription + "\n");
            writer.write("Device:\n" + deviceDescription + "\n\n");
            writer.write(stack.toString());
        } finally {
            writer.close();
        }
        return logFile;
    }
}
