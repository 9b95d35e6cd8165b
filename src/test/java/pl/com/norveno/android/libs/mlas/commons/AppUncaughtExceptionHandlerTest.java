/*
 * Robolectric test that hands an exception straight to AppUncaughtExceptionHandler. It checks that
 * one .mlasLog report naming the exception appears in the project's logs folder, and that the same
 * exception reaches the previous handler given to the constructor.
 */
package pl.com.norveno.android.libs.mlas.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.properties.AppProperties;

/** A crash leaves a report where the main screen looks for unsent ones, then goes on as before. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUncaughtExceptionHandlerTest {

    @Test
    public void crashIsWrittenToTheProjectLogsAndPassedToThePreviousHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppProperties.initInstance(app, "mLas-android");
        AppProperties properties = AppProperties.getInstance();
        // Storage is pointed into the app's files dir before the project is chosen.
        properties.setExternalStoragePath(new File(app.getFilesDir(), "root").getAbsolutePath());
        properties.changeProject(app, "main", 2180);
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // The lambda takes the place of the handler installed before; it only records what it
        // receives.
        AppUncaughtExceptionHandler handler = new AppUncaughtExceptionHandler(app, (t, e) -> passedOn.set(e));
        IllegalStateException crash = new IllegalStateException("map failed");

        handler.uncaughtException(Thread.currentThread(), crash);

        // Reports go to <projects path>/main/logs, under the project chosen above.
        File logs = new File(new File(properties.getProjectsPath(), "main"), "logs");
        File[] reports = logs.listFiles((dir, name) -> name.endsWith(".mlasLog"));
        // One crash must give exactly one report.
        assertEquals(1, reports.length);
        String text = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("IllegalStateException: map failed"));
        assertSame(crash, passedOn.get());
    }
}
