package pl.com.jaldetra.pdfprint;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.maptools.SurveyToolFixture;
import pl.com.norveno.android.mapview.MapComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A PDF of the map as a person prints it: map tools, print, the extent picker's accept button.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintFromStartTest {
    private Application app;
    private ActivityController<MLasProMainActivity> main;

    @Before
    public void setUp() throws Exception {
        app = AppStart.freshStart();
        main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Lets time pass, drawing the screen as the host would, until the check holds. */
    private void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View decor = main.get().getWindow().getDecorView();
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            Thread.sleep(10);
        }
    }

    @Test
    public void printItemOfTheMapToolsPrintsThePickedExtentToAPdf() throws Exception {
        waitFor(() -> MapComponent.getInstance().isInitialized()
                && MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem() != null);
        final List<Intent> finished = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent);
            }
        }, new IntentFilter("actionFinished"));

        View mapView = main.get().findViewById(R.id.geo_main_mapView);
        main.get().findViewById(R.id.toolbar_open_close_map_tools).performClick();
        GridView grid = (GridView) mapView.findViewById(R.id.toolbar_grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ToolbarItem) grid.getAdapter().getItem(i)).imageResId == R.drawable.baseline_print_black_48) {
                grid.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        View accept = SurveyToolFixture.withTag(mapView, R.drawable.ic_accept_light);
        assertNotNull(accept);
        accept.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent print = shadowOf(app).getNextStartedService();
        assertEquals(PdfPrintService.class.getName(), print.getComponent().getClassName());
        Robolectric.buildService(PdfPrintService.class, print).create().startCommand(0, 1);
        waitFor(() -> !finished.isEmpty());

        assertTrue(finished.get(0).getBooleanExtra("actionFinishedResult", false));
        File pdf = new File(finished.get(0).getStringExtra("actionFinishedFile"));
        byte[] head = new byte[5];
        System.arraycopy(Files.readAllBytes(pdf.toPath()), 0, head, 0, 5);
        assertEquals("%PDF-", new String(head, StandardCharsets.US_ASCII));
    }
}
