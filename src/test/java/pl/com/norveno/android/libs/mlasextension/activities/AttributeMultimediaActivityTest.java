/*
 * Robolectric tests drive AttributeMultimediaActivity for a photo attribute through capturing,
 * picking, removing and refusing attachments, then check the result intent it sets when back is
 * pressed. Before each test, setUp opens the project fixture and makes AsyncTasks run inline. Each
 * test then opens the activity through open() with the starting items joined by semicolons. After
 * each UI step, idle() drains the main looper so dialogs, toasts and background work settle before
 * the assertions. tearDown resets the AsyncTask executor and closes the database singleton so no
 * state carries into the next test.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddMultimediaDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

/**
 * Photo attachments of one attribute: a photo taken by the camera app lands in the multimedia
 * directory with a thumbnail in the storage's cache, and the list goes back to the form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AttributeMultimediaActivityTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SurveyLayerFixture.openProject(context);
        // Running AsyncTask work directly on the calling thread means file copies and thumbnail
        // writes are finished by the time the next idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        // The database is a shared singleton, so it has to be closed here or the next test's
        // fixture would find it already open.
        AMLDatabase.getInstance().closeDb();
    }

    /**
     * Without a resolvable ACTION_IMAGE_CAPTURE handler the activity shows
     * NoActivityForIntentDialog instead of starting a capture, so tests that take photos call this
     * first.
     */
    private static void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "CameraActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * items is the starting list as one semicolon-separated string, and "" gives an empty list;
     * the extras identify a photo attribute of one object.
     */
    private AttributeMultimediaActivity open(String items) {
        Intent intent = new Intent(context, AttributeMultimediaActivity.class)
                .putExtra(AttributeMultimediaActivity.MULTIMEDIA_TYPE, SaveSurveyActivity.MultimediaType.PHOTO)
                .putExtra(AttributeMultimediaActivity.MULTIMEDIA_OBJECT_UUID, "ab12cd34")
                .putExtra(AttributeMultimediaActivity.MULTIMEDIA_ITEMS_KEY, items)
                .putExtra(AttributeMultimediaActivity.MULTIMEDIA_ATTR_NAME, "zdjecia")
                .putExtra(AttributeMultimediaActivity.MULTIMEDIA_ATTR_DESCRIPTION, "Zdjęcia");
        AttributeMultimediaActivity activity = Robolectric.buildActivity(AttributeMultimediaActivity.class, intent)
                .setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a row of the add dialog found by its tag; row 0 starts a camera capture and row 1
     * opens a document picker, as the tests below rely on.
     */
    private static void pickInDialog(Activity activity, int position) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(AddMultimediaDialog.TAG);
        assertNotNull(dialog);
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // A real row view from the adapter is passed so the click listener gets the same arguments
        // a user tap would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /**
     * Writes a 640x480 green JPEG at quality 90 to the given file and closes the stream even if
     * compress throws.
     */
    private static File photo(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }

    @Test
    public void takenPhotoIsStoredWithAThumbnailAndReturnedToTheForm() throws Exception {
        installCamera();
        AttributeMultimediaActivity activity = open("");

        // The add action opens the dialog asynchronously, so the looper is drained before looking
        // up the fragment.
        shadowOf(activity).clickMenuItem(R.id.action_add_multimedia);
        idle();
        pickInDialog(activity, 0);

        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(MultimediaHelper.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, capture.requestCode);
        // The last path segment of the EXTRA_OUTPUT Uri is the file name the activity expects the
        // camera to create in the multimedia directory.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("pl.com.norveno.android.apps.mlaspro7.provider", output.getAuthority());
        String name = output.getLastPathSegment();
        assertTrue(name, name.matches(".*ab\\.jpg"));

        // the camera app writes the photo where it was told to
        File stored = photo(new File(MultimediaStorage.getInstance().getMultimediaDir(), name));
        // The returned data intent is empty, so the activity has to find the photo by the name it
        // chose itself, not by anything in the result.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        idle();

        GridView grid = activity.findViewById(R.id.attribute_multimedia_grid);
        assertEquals(1, grid.getAdapter().getCount());
        // Asking the adapter for the view starts the thumbnail load, and idle() lets that load
        // finish before the drawable is checked.
        ImageView thumbnail = (ImageView) grid.getAdapter().getView(0, null, grid);
        idle();
        assertTrue(thumbnail.getDrawable() instanceof TransitionDrawable);
        // Thumbnails sit in ".thumbnails" beside the photo, named with dots replaced by dashes
        // plus ".png", so "x-ab.jpg" would be cached as "x-ab-jpg.png".
        File cached = new File(new File(stored.getParentFile(), ".thumbnails"), name.replace('.', '-') + ".png");
        assertTrue(cached.getPath(), cached.exists());

        activity.onBackPressed();
        // Back press finishes with the full item list, the names added in this session and a flag
        // marking the attributes as modified.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Arrays.asList(name), result.getStringArrayListExtra(AttributeMultimediaActivity.MULTIMEDIA_ITEMS_KEY));
        assertEquals(Arrays.asList(name), result.getStringArrayListExtra("surveyAddedMultimedia"));
        assertTrue(result.getBooleanExtra("saveSurveyAttributesModifiedKey", false));
    }

    @Test
    public void pickedPhotoIsCopiedIntoTheMultimediaDirectory() throws Exception {
        // Read permission is granted first because the picked file is read from outside the
        // multimedia directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picked = photo(new File(context.getCacheDir(), "IMG_2041.jpg"));
        AttributeMultimediaActivity activity = open("");
        activity.showMultimediaDialog();
        idle();
        pickInDialog(activity, 1);

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(MultimediaHelper.PICK_IMAGE_ACTIVITY_REQUEST_CODE, pick.requestCode);
        // The picker result carries the chosen file as a file Uri in its data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();

        activity.onBackPressed();
        ArrayList<String> items = shadowOf(activity).getResultIntent()
                .getStringArrayListExtra(AttributeMultimediaActivity.MULTIMEDIA_ITEMS_KEY);
        assertEquals(1, items.size());
        assertTrue(items.get(0), items.get(0).endsWith("ab.jpg"));
        File copy = new File(MultimediaStorage.getInstance().getMultimediaDir(), items.get(0));
        // Equal lengths show the bytes were copied under a new name, and the next check shows the
        // source is left in place.
        assertEquals(picked.length(), copy.length());
        assertTrue(picked.exists());
    }

    @Test
    public void longPressRemovesAnItemAfterConfirmation() throws Exception {
        AttributeMultimediaActivity activity = open("a.jpg;b.jpg");
        GridView grid = activity.findViewById(R.id.attribute_multimedia_grid);

        // Long press on position 0 opens an action list; its first action asks for confirmation,
        // and only the positive button removes the item.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        idle();
        ListView actions = ShadowAlertDialog.getLatestAlertDialog().getListView();
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, grid.getAdapter().getCount());
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Arrays.asList("b.jpg"), result.getStringArrayListExtra(AttributeMultimediaActivity.MULTIMEDIA_ITEMS_KEY));
        // The removed name is reported separately so the caller can handle the dropped file, while
        // the items list keeps only "b.jpg".
        assertEquals(Arrays.asList("a.jpg"), result.getStringArrayListExtra("surveyRemovedMultimedia"));
    }

    @Test
    public void limitNoCameraAndCancelledCaptureAddNothing() {
        // Nine starting items reach the limit, so asking for the dialog shows only a toast and
        // adds no fragment.
        AttributeMultimediaActivity full = open("1.jpg;2.jpg;3.jpg;4.jpg;5.jpg;6.jpg;7.jpg;8.jpg;9.jpg");
        full.showMultimediaDialog();
        idle();
        assertNull(full.getFragmentManager().findFragmentByTag(AddMultimediaDialog.TAG));
        assertEquals("Osiągnięto limit 9 plików", ShadowToast.getTextOfLatestToast());

        // no camera app: the warning lists what is missing and nothing is started
        AttributeMultimediaActivity activity = open("");
        activity.showMultimediaDialog();
        idle();
        pickInDialog(activity, 0);
        // With no camera installed nothing is started for a result, and the warning dialog is
        // shown instead.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNotNull(activity.getFragmentManager().findFragmentByTag(NoActivityForIntentDialog.TAG));

        installCamera();
        activity.showMultimediaDialog();
        idle();
        pickInDialog(activity, 0);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled capture returns a null data intent; the activity reports the capture error
        // in a toast and adds nothing.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(context.getString(R.string.gps_measurment_save_layer_multimedia_tab_take_picture_error),
                ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        // An empty list, not a missing extra, is returned when no item was added.
        assertEquals(new ArrayList<String>(),
                shadowOf(activity).getResultIntent().getStringArrayListExtra(AttributeMultimediaActivity.MULTIMEDIA_ITEMS_KEY));
    }
}
