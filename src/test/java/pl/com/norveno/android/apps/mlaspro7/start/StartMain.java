package pl.com.norveno.android.apps.mlaspro7.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs {@link StartSession} (the app under Robolectric, driven by commands read from
 * standard input) and exits, because Robolectric leaves a non-daemon thread behind.
 */
public final class StartMain {

    private StartMain() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println("[host] session failed: " + failure.getMessage());
            System.err.println(failure.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
