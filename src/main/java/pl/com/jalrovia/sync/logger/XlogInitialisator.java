package pl.com.jalrovia.sync.logger;

import android.util.Log;

/**
 * Detailed log of the notes synchronization. Throwables are logged with their stack trace.
 */
public class XlogInitialisator {
    private static final XlogInitialisator INSTANCE = new XlogInitialisator();

    private XlogInitialisator() {
    }

    public static XlogInitialisator getInstance() {
        return INSTANCE;
    }

    public void log(String tag, Object msg) {
        if (msg instanceof Throwable) {
            Log.d(tag, "", (Throwable) msg);
        } else {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
