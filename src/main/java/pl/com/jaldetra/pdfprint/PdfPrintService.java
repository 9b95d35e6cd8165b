/*
 * Runs one PDF map print per incoming intent on the IntentService worker thread. onHandleIntent
 * goes through fixed steps: it shows a foreground notification, unpacks the print layout files
 * from assets, reads the map extent, CRS and title from the intent extras, and recreates the
 * output directory. createPDF then loads the A4 layout, finds the map item, draws online tiles,
 * vectors, the title and a border onto a PdfContainer canvas, and saves it. Success and the caught
 * failures are reported by a local "actionFinished" broadcast. The ORMLite helper used by the
 * drawers is opened lazily through getHelper and released in onDestroy.
 */
package pl.com.jaldetra.pdfprint;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.com.jaldetra.pdfprint.drawers.OnlineDrawer;
import pl.com.jaldetra.pdfprint.drawers.VectorDrawer;
import pl.com.jaldetra.pdfprint.drawingcontainers.BasicDrawingContainer;
import pl.com.jaldetra.pdfprint.drawingcontainers.PdfContainer;
import pl.com.jaldetra.pdfprint.model.PrintRequestParams;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.commons.util.NotificationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.utils.DecompressHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.model.Item_;
import pl.com.norveno.android.mapview.maptools.model.Item__;
import pl.com.norveno.android.mapview.maptools.model.PrintParams;

public class PdfPrintService extends IntentService {

    /**
     * Binder returned by onBind, so a client in the same process can reach this service instance
     * directly.
     */
    public class PdfLocalBinder extends Binder {
        public PdfPrintService getService() {
            return PdfPrintService.this;
        }
    }

    /**
     * Extras key for the document title, read in retrievePrintRequestParams.
     */
    private static final String PDF_DOCUMENT_TITLE = "pdf_document_tilte";
    /**
     * Fallback file-name pattern of the form year-month-day_hour-minute-second. IntentService
     * handles intents one at a time on a single worker thread, which is the only place this
     * formatter is used.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    private static final String PDF_DIRECTORY = "pdf";
    private static final String TAG = PdfPrintService.class.getSimpleName();

    /**
     * Created once per service instance and returned on every bind.
     */
    private final IBinder mBinder = new PdfLocalBinder();

    /**
     * Null until the first getHelper call, and reset to null after release in onDestroy.
     */
    private MetaDatabaseHelper metaDatabaseHelper;

    /**
     * IntentService uses this name for its worker thread.
     */
    public PdfPrintService() {
        super(TAG);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Releases only when getHelper actually obtained a helper, so OpenHelperManager's
        // reference count stays balanced.
        if (metaDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            metaDatabaseHelper = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Called before any work so the job runs in the foreground, with the notification on the
        // channel that createNotification registers first. The channel id doubles as the
        // notification id.
        createNotification();
        startForeground(NotificationChannels.PDF_PRINT.getChannelID(), new NotificationCompat.Builder(this, NotificationChannels.PDF_PRINT.toString())
                .setContentTitle(getString(R.string.pdf_print_in_progress)).setContentText(getString(R.string.pdf_print_in_progress)).setSmallIcon(R.drawable.ic_launcher).setOnlyAlertOnce(true).build());

        PrintRequestParams printParams = null;

        // The layout files must be unpacked before loadPrintParams reads A4.json from the same
        // folder. An unzip error ends the job with a failure broadcast.
        try {
            preparePrintConfigFiles();
        } catch (IOException e) {
            e.printStackTrace();
            publishFailure();
            return;

        }
        // Only a WKT ParseException becomes a failure broadcast. The IllegalStateException for a
        // missing geometryWkt key propagates out of onHandleIntent.
        try {
            printParams = retrievePrintRequestParams(intent.getExtras());

        } catch (ParseException e) {
            e.printStackTrace();
            publishFailure();
            return;
        }

        // Removes the previous job's output before drawing. Null means the directory could not be
        // recreated.
        File pdfDir = preparePdfDir();

        if (pdfDir == null) {
            publishFailure();
            return;
        }

        // PdfContainer and createPDF require API 19 (KITKAT). Older devices get a failure
        // broadcast and nothing is drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            createPDF(printParams, pdfDir, MapComponent.getInstance().getMapViewSettings());
        } else {
            publishFailure();
        }
    }

    private File preparePdfDir() {

        File pdfDir = new File(getExternalCacheDir(), PDF_DIRECTORY);

        if (pdfDir.exists()) {
            FileHelper.deleteDirectoryWithContent(pdfDir);
        }

        // If the old directory could not be deleted it still exists, so mkdirs returns false and
        // the job fails.
        if (!pdfDir.mkdirs()) {
            return null;
        }

        return pdfDir;
    }

    /**
     * Steps run in order: the map layers are drawn, then the title and border, then progress 9 of
     * 10 is published, and then the file is saved. IO, interruption and SQL errors show a toast
     * and send the failure broadcast. The IllegalStateException from findMapContainer is not among
     * the caught types.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void createPDF(PrintRequestParams params, File pdfDir, MapViewSettings mapViewSettings) {
        try {
            File pdfFile = preparePdfFile(params, pdfDir);

            if (pdfFile == null) {
                publishFailure();
                return;
            }

            PrintParams printParams = loadPrintParams();

            Item_ mapContainer = findMapContainer(printParams);

            BasicDrawingContainer drawingContainer = prepareDrawingContainer(printParams, mapContainer);

            drawContent(drawingContainer.getCanvas(), mapViewSettings, params, mapContainer);

            // sendBroadcastSync runs the receivers before saving starts. The value 9 of 10 marks
            // the save step.
            publishProgress(PdfPrintAction.ACTION.DOCUMENT_SAVING, 9, 10);

            drawingContainer.saveToFile(pdfFile);

            publishSuccess(pdfFile);

            Toast.makeText(this, "Done", Toast.LENGTH_LONG).show();

        } catch (IOException | InterruptedException | SQLException e) {
            e.printStackTrace();

            Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();

            publishFailure();

        }
    }

    /**
     * Frees the target name: an existing file is deleted, and an existing directory is removed
     * with its contents. Null means the path could not be freed.
     */
    private File preparePdfFile(PrintRequestParams params, File pdfDir) {

        File pdfFile = new File(pdfDir, preparePdfFileName(params));

        if (pdfFile.exists()) {
            if (pdfFile.isFile()) {
                if (!pdfFile.delete()) {
                    return null;
                }
            } else {
                if (!FileHelper.deleteDirectoryWithContent(pdfFile)) {
                    return null;
                }
            }
        }

        return pdfFile;
    }

    /**
     * The title is sanitised with "_" as the replacement. No title, or an empty result, falls back
     * to a timestamp name, and ".pdf" is always appended.
     */
    private String preparePdfFileName(PrintRequestParams params) {

        String result = "";

        String title = params.title == null ? null : FileHelper.replaceIllegalCharsFromFileName(params.title,"_");

        if (StringUtils.isNullOrEmpty(title)) {
            // A title that is null or empty after sanitising gets the local-time timestamp name
            // instead.
            result = dateFormat.format(new Date());
        } else {
            result = title;
        }

        result += ".pdf";

        return result;
    }

    /**
     * The PDF container is sized from the layout's mapwidth and mapheight. The map frame's
     * positionx and positiony are passed to PdfContainer as well.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private BasicDrawingContainer prepareDrawingContainer(PrintParams params, Item_ mapContainer) {
        return new PdfContainer(params.getLayout().getMapwidth(), params.getLayout().getMapheight(),
                mapContainer.getFrame().getPositionx(), mapContainer.getFrame().getPositiony());
    }

    /**
     * The order matters because later drawing paints over earlier drawing. The title and border
     * therefore end up on top of the map layers.
     */
    private void drawContent(Canvas canvas, MapViewSettings mapViewSettings,
                             PrintRequestParams params, Item_ mapContainer) throws SQLException,
            InterruptedException {

        drawMap(canvas, mapViewSettings, params, mapContainer);

        drawAdditionalElements(canvas, params, mapContainer);
    }

    /**
     * Tiles are painted before vectors, so vector features overlay the online base map. Both
     * drawers use the same helper instance.
     */
    private void drawMap(Canvas canvas, MapViewSettings mapViewSettings,
                         PrintRequestParams params, Item_ mapContainer) throws SQLException,
            InterruptedException {
        // Rysowanie map online
        new OnlineDrawer(getHelper())
                .putOnlineTilesOnCanvas(mapContainer, canvas, params, mapViewSettings);
        // Rysowanie wektorów
        new VectorDrawer(getHelper())
                .putVectorsOnCanvas(mapContainer, canvas, mapViewSettings, params);
    }

    /**
     * The right and bottom edges are the frame position plus its size, truncated by intValue. For
     * example, positionx 20.7 and width 500.9 give a right edge of 20 + 500 = 520.
     */
    private void drawAdditionalElements(Canvas canvas, PrintRequestParams params,
                                        Item_ mapContainer) {
        // tytuł dokumentu bezpośrednio na canvas
        VectorDrawer.putDocumentTitle(canvas, params, mapContainer);
        // Rysowanie ramki
        VectorDrawer.putBorder(mapContainer, canvas, mapContainer.getFrame().getPositionx(),
                mapContainer.getFrame().getPositionx().intValue() + mapContainer.getFrame().getWidth().intValue(),
                mapContainer.getFrame().getPositiony().intValue() + mapContainer.getFrame().getHeight().intValue());
    }

    /**
     * Always reads A4.json from the unpacked print_format folder, with unquoted JSON field names
     * accepted. A missing or malformed file raises an IOException, which createPDF handles.
     */
    private PrintParams loadPrintParams() throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        return mapper.readValue(new File(getPrintFormatPath(), "A4.json"), PrintParams.class);
    }

    /**
     * Runs on every job before anything reads the layout. The zip asset is opened through the
     * MapComponent app context.
     */
    private void preparePrintConfigFiles() throws IOException {
        getPrintFormatPath().mkdirs();
        DecompressHelper.unzip(MapComponent.getInstance().getAppContext().getAssets()
                .open("print_format/print_format.zip"), getPrintFormatPath().getAbsolutePath());
    }

    // TODO Narazie zakładamy, że jest tylko jedna mapa na pdf.
    private Item_ findMapContainer(PrintParams printParams) {
        // Scans top-level items in layout order and returns the first one that has a child of type
        // "map". Later map items are ignored, and if none is found an IllegalStateException is
        // thrown.
        for (Item_ firstLevel : printParams.getLayout().getItem().getItem()) {
            for (Item__ secondLevel : firstLevel.getItem()) {
                if (secondLevel.getType().equals("map")) {
                    return firstLevel;
                }
            }
        }
        throw new IllegalStateException("Brak konfiguracji wydruku mapy");
    }

    private File getPrintFormatPath() {
        return new File(AppProperties.getInstance().getAppPath(), "print_format");
    }

    private void createNotification() {
        // Create default notification with "in progress" text
        NotificationHelper.createNotification(
                this,
                NotificationChannels.PDF_PRINT,
                R.string.pdf_print_in_progress,
                R.string.pdf_print_in_progress,
                R.string.pdf_print_in_progress,
                R.drawable.ic_launcher);
    }

    /**
     * The first call obtains the ORMLite helper, and later calls return the same instance. It is
     * matched by a single releaseHelper in onDestroy.
     */
    private MetaDatabaseHelper getHelper() {
        if (metaDatabaseHelper == null) {
            metaDatabaseHelper =
                    OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
        }
        return metaDatabaseHelper;
    }

    /**
     * The WKT geometry is reduced to its map extent. srid falls back to the selected map CRS when
     * the extra is absent. title may be null, which leads to a timestamp file name.
     */
    private PrintRequestParams retrievePrintRequestParams(Bundle extras) throws ParseException {
        if(!extras.containsKey("geometryWkt")) throw new IllegalStateException();
        MapExtent mapExtent = JtsGeometryHelper.getMapExtent(new WKTReader().read(extras.getString("geometryWkt")));
        int srid = extras.getInt("srid", AppProperties.getInstance().getSelectedMapCrs());
        String title = extras.getString(PDF_DOCUMENT_TITLE);
        return new PrintRequestParams(mapExtent, srid, title);
    }

    private void publishFailure() {
        publishFinish(false, null);
    }

    private void publishSuccess(File pdfFile) {
        publishFinish(true, pdfFile);
    }

    /**
     * The result goes through LocalBroadcastManager, so only receivers in this process that are
     * registered for "actionFinished" get it. The file path extra is added only on success.
     */
    private void publishFinish(boolean success, File pdfFile) {
        Intent i = new Intent("actionFinished");
        i.putExtra("actionFinishedResult", success);
        if (pdfFile != null) {
            i.putExtra("actionFinishedFile", pdfFile.getAbsolutePath());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * sendBroadcastSync runs the matching receivers on this worker thread before the call returns.
     * The extras carry the step name and the current and total counts.
     */
    private void publishProgress(PdfPrintAction.ACTION actionType,long current, long total) {
        Intent i = new Intent(this,PdfPrintService.class);
        i.setAction("actionProgress");
        i.putExtra("actionType",actionType.toString());
        i.putExtra("currentTile",current);
        i.putExtra("totalTiles", total);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(i);
    }
}
