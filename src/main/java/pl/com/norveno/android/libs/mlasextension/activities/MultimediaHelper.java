/*
 * Starts capture and pick flows for photos, videos and audio recordings, and opens stored items in
 * an external viewer. A capture builds a system capture intent and checks that some activity can
 * handle it. It then plans an output file in the shared multimedia directory and passes its
 * FileProvider URI as EXTRA_OUTPUT. Finally it starts the activity for result under a
 * type-specific request code and returns the URI so the caller can match the result. From KitKat
 * on, picks go through the file picker and still return a planned URI; older versions use a
 * GET_CONTENT intent. When no handler exists, a dialog names the missing kind of app, and
 * showToastOnResultFailed turns the same request codes back into error messages.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowNoActivityForIntentDialogCommand;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

public class MultimediaHelper {

    /**
     * Returned by MultimediaCopyTask when the target name already exists in the directory; it
     * differs from every request code below, so showToastOnResultFailed can tell it apart.
     */
    public static final int MULTIMEDIA_DUPLICATE_CODE = 999;
    /**
     * Request codes come in capture/pick pairs per type; results and error messages are dispatched
     * by these values, so they must stay distinct.
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 150;
    public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    public static final int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 250;
    public static final int CAPTURE_VOICE_ACTIVITY_REQUEST_CODE = 300;
    public static final int PICK_VOICE_ACTIVITY_REQUEST_CODE = 350;

    /**
     * Returns the URI of the planned output file, or null when no app can capture this type or the
     * storage directory cannot be created; a null type fails in the switch with a
     * NullPointerException.
     */
    @Nullable
    public static Uri createNewMultimedia(Context context, String randomId, SaveSurveyActivity.MultimediaType type) {
        switch (type) {
            case PHOTO:
                return takePhoto(context, randomId);

            case MOVIE:
                return recordVideo(context, randomId);

            case RECORD:
                return recordAudio(context, randomId);

            default:
                throw new IllegalArgumentException("No such multimedia type: " + type.toString());
        }
    }

    /**
     * Same contract as createNewMultimedia, but selects an existing item; from KitKat on, a URI is
     * returned without checking that any picker app exists.
     */
    @Nullable
    public static Uri addExistingMultimedia(Activity activity, String randomId, SaveSurveyActivity.MultimediaType type) {
        switch (type) {
            case PHOTO:
                return addPhoto(activity, randomId);

            case MOVIE:
                return addVideo(activity, randomId);

            case RECORD:
                return addAudio(activity, randomId);

            default:
                throw new IllegalArgumentException("No such multimedia type: " + type.toString());
        }
    }

    /**
     * Two separate chains: capture codes are checked first, then pick codes and the duplicate
     * code. For example, 350 shows the pick-voice error and 999 the add-multimedia error. Any
     * other code leaves errorMessage null, so no toast appears.
     */
    public static void showToastOnResultFailed(Context context, int requestCode) {
        String errorMessage = null;
        if (requestCode == CAPTURE_VOICE_ACTIVITY_REQUEST_CODE)
            errorMessage = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_record_voice_error);
        else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
            errorMessage = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_take_picture_error);
        else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE)
            errorMessage = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_record_movie_error);
        if (requestCode == PICK_VOICE_ACTIVITY_REQUEST_CODE)
            errorMessage = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_pick_voice_error);
        else if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE)
            errorMessage = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_pick_picture_error);
        else if (requestCode == PICK_VIDEO_ACTIVITY_REQUEST_CODE)
            errorMessage = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_pick_movie_error);
        else if (requestCode == MULTIMEDIA_DUPLICATE_CODE)
            errorMessage = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_add_multimedia_error);
        if (errorMessage != null) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * context is cast to Activity before startActivityForResult, so it must be one. A null return
     * means lookForSuitableIntentConsumer already informed the user and nothing was started.
     */
    @Nullable
    private static Uri takePhoto(Context context, String randomId) {
        Intent intent = prepareIntentAvailability(SaveSurveyActivity.MultimediaType.PHOTO, true);
        Uri fileUri = lookForSuitableIntentConsumer(context, intent, SaveSurveyActivity.MultimediaType.PHOTO, true, randomId);
        if (fileUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            ((Activity) context).startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
        return fileUri;
    }

    /**
     * From KitKat on, the picker result arrives under PICK_IMAGE_ACTIVITY_REQUEST_CODE and the
     * returned URI only names the planned file. Before KitKat, the GET_CONTENT intent starts only
     * if a handler exists and the URI could be built.
     */
    @Nullable
    private static Uri addPhoto(Activity activity, String randomId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FilePickerHelper.selectFileToDownload(activity, FilePickerTypes.PHOTOS, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
            return MultimediaHelper.getOutputMediaFileUri(activity, SaveSurveyActivity.MultimediaType.PHOTO, randomId);
        } else {
            Intent intent = prepareIntentAvailability(SaveSurveyActivity.MultimediaType.PHOTO, false);
            Uri fileUri = lookForSuitableIntentConsumer(activity, intent, SaveSurveyActivity.MultimediaType.PHOTO, false, randomId);
            if (fileUri != null) {
                activity.startActivityForResult(intent, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
            }
            return fileUri;
        }
    }

    /**
     * Same flow as takePhoto with the video capture action; the result arrives under
     * CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE.
     */
    @Nullable
    private static Uri recordVideo(Context context, String randomId) {
        Intent intent = prepareIntentAvailability(SaveSurveyActivity.MultimediaType.MOVIE, true);
        Uri fileUri = lookForSuitableIntentConsumer(context, intent, SaveSurveyActivity.MultimediaType.MOVIE, true, randomId);
        if (fileUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            ((Activity) context).startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
        }
        return fileUri;
    }

    /**
     * Same structure as addPhoto for videos, except that the pre-KitKat intent also carries the
     * planned URI as EXTRA_OUTPUT.
     */
    @Nullable
    private static Uri addVideo(Activity activity, String randomId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FilePickerHelper.selectFileToDownload(activity, FilePickerTypes.MOVIES, PICK_VIDEO_ACTIVITY_REQUEST_CODE);
            return MultimediaHelper.getOutputMediaFileUri(activity, SaveSurveyActivity.MultimediaType.MOVIE, randomId);
        } else {
            Intent intent = prepareIntentAvailability(SaveSurveyActivity.MultimediaType.MOVIE, false);
            Uri fileUri = lookForSuitableIntentConsumer(activity, intent, SaveSurveyActivity.MultimediaType.MOVIE, false, randomId);
            if (fileUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                activity.startActivityForResult(intent, PICK_VIDEO_ACTIVITY_REQUEST_CODE);
            }
            return fileUri;
        }
    }

    /**
     * Same flow as takePhoto with the sound-recorder action; the result arrives under
     * CAPTURE_VOICE_ACTIVITY_REQUEST_CODE.
     */
    @Nullable
    private static Uri recordAudio(Context context, String randomId) {
        Intent intent = prepareIntentAvailability(SaveSurveyActivity.MultimediaType.RECORD, true);
        Uri fileUri = lookForSuitableIntentConsumer(context, intent, SaveSurveyActivity.MultimediaType.RECORD, true, randomId);
        if (fileUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            ((Activity) context).startActivityForResult(intent, CAPTURE_VOICE_ACTIVITY_REQUEST_CODE);
        }
        return fileUri;
    }

    /**
     * Same structure as addVideo for audio recordings, using the RECORDS picker type and
     * PICK_VOICE_ACTIVITY_REQUEST_CODE.
     */
    @Nullable
    private static Uri addAudio(Activity activity, String randomId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FilePickerHelper.selectFileToDownload(activity, FilePickerTypes.RECORDS, PICK_VOICE_ACTIVITY_REQUEST_CODE);
            return MultimediaHelper.getOutputMediaFileUri(activity, SaveSurveyActivity.MultimediaType.RECORD, randomId);
        } else {
            Intent intent = prepareIntentAvailability(SaveSurveyActivity.MultimediaType.RECORD, false);
            Uri fileUri = lookForSuitableIntentConsumer(activity, intent, SaveSurveyActivity.MultimediaType.RECORD, false, randomId);
            if (fileUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                activity.startActivityForResult(intent, PICK_VOICE_ACTIVITY_REQUEST_CODE);
            }
            return fileUri;
        }
    }

    /**
     * Public entry point that opens a stored item; all work happens in openItem.
     */
    public static void openFullItem(Context context, File file, final SaveSurveyActivity.MultimediaType type) {
        MultimediaHelper.openItem(context, file, type);
    }

    /**
     * Builds a content URI with the authority "<package name>.provider", which must match the
     * FileProvider declared for this package. It grants the viewer read access and tags the data
     * with the type's default MIME. The intent starts only if at least one activity matches;
     * otherwise a dialog names the missing viewer kind, and that path requires context to be an
     * Activity. A missing file shows an alert instead.
     */
    private static void openItem(Context context, File file, final SaveSurveyActivity.MultimediaType type) {
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file), getIntentDataType(type));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            PackageManager packageManager = context.getPackageManager();
            List activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            int consumerAmount = activities.size();
            if (consumerAmount > 0) {
                context.startActivity(intent);
            } else {
                new ShowNoActivityForIntentDialogCommand(((Activity) context).getFragmentManager(), new NoActivityForIntentDialog.ExternalIntents[]{getNoSuitablePlayIntentsMessage(type)}).executeCommand();
            }
        } else {
            showNoFileError(context, file.getName());
        }
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities that accept the default category, which
     * implicit startActivity calls require. The output URI is built only when a handler exists. A
     * null URI means the storage directory could not be created, reported by a toast. With no
     * handler, context is cast to Activity to show the dialog.
     */
    @Nullable
    private static Uri lookForSuitableIntentConsumer(Context context, Intent intent, SaveSurveyActivity.MultimediaType type, boolean isRecording, String randomId) {
        PackageManager packageManager = context.getPackageManager();
        List activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        int consumerAmount = activities.size();
        if (consumerAmount > 0) {
            Uri uri = MultimediaHelper.getOutputMediaFileUri(context, type, randomId);
            if (uri == null) {
                Toast.makeText(context, R.string.gps_measurment_save_layer_multimedia_tab_take_error, Toast.LENGTH_LONG).show();
                return null;
            } else {
                return uri;
            }
        } else {
            new ShowNoActivityForIntentDialogCommand(((Activity) context).getFragmentManager(), new NoActivityForIntentDialog.ExternalIntents[]{getNoSuitableRecordIntentsMessage(type, isRecording)}).executeCommand();
            return null;
        }
    }

    /**
     * Used as the ACTION_VIEW data type, so viewers are matched by the type's default MIME from
     * FilePickerTypes rather than by the file's own extension.
     */
    private static String getIntentDataType(SaveSurveyActivity.MultimediaType type) {

        switch (type) {
            case PHOTO:
                return FilePickerTypes.PHOTOS.getDefaultMime();

            case MOVIE:
                return FilePickerTypes.MOVIES.getDefaultMime();

            case RECORD:
                return FilePickerTypes.RECORDS.getDefaultMime();

            default:
                throw new IllegalArgumentException("No such multimedia type: " + type.toString());
        }
    }

    /**
     * Maps a type to the dialog entry shown when no app can open it for viewing.
     */
    private static NoActivityForIntentDialog.ExternalIntents getNoSuitablePlayIntentsMessage(SaveSurveyActivity.MultimediaType type) {
        switch (type) {
            case PHOTO:
                return NoActivityForIntentDialog.ExternalIntents.OPEN_PHOTO;

            case MOVIE:
                return NoActivityForIntentDialog.ExternalIntents.PLAY_MOVIE;

            case RECORD:
                return NoActivityForIntentDialog.ExternalIntents.PLAY_AUDIO;

            default:
                throw new IllegalArgumentException("No such multimedia type: " + type.toString());
        }
    }

    /**
     * Chooses the dialog entry by both type and mode. For example, MOVIE with isRecording true
     * gives RECORD_MOVIE, and with false gives PICK_MOVIE.
     */
    private static NoActivityForIntentDialog.ExternalIntents getNoSuitableRecordIntentsMessage(SaveSurveyActivity.MultimediaType type, boolean isRecording) {
        switch (type) {
            case PHOTO:
                if (isRecording) {
                    return NoActivityForIntentDialog.ExternalIntents.TAKE_PHOTO;
                } else {
                    return NoActivityForIntentDialog.ExternalIntents.PICK_PHOTO;
                }

            case MOVIE:
                if (isRecording) {
                    return NoActivityForIntentDialog.ExternalIntents.RECORD_MOVIE;
                } else {
                    return NoActivityForIntentDialog.ExternalIntents.PICK_MOVIE;
                }

            case RECORD:
                if (isRecording) {
                    return NoActivityForIntentDialog.ExternalIntents.RECORD_VOICE;
                } else {
                    return NoActivityForIntentDialog.ExternalIntents.PICK_VOICE;
                }
            default:
                throw new IllegalArgumentException("No such multimedia type: " + type.toString());
        }
    }

    /**
     * Pick intents keep GET_CONTENT, the LOCAL_ONLY extra and the type's default MIME. Capture
     * intents replace the whole intent, so the action, the extra and any type are dropped. For
     * example, (MOVIE, true) gives a bare ACTION_VIDEO_CAPTURE intent, and (MOVIE, false) gives
     * GET_CONTENT with the movie MIME.
     */
    private static Intent prepareIntentAvailability(SaveSurveyActivity.MultimediaType type, boolean isRecording) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra("android.intent.extra.LOCAL_ONLY", true);

        switch (type) {
            case PHOTO:
                if (isRecording) {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                } else {
                    intent.setType(FilePickerTypes.PHOTOS.getDefaultMime());
                }
                break;

            case MOVIE:
                if (isRecording) {
                    intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                } else
                    intent.setType(FilePickerTypes.MOVIES.getDefaultMime());
                break;

            case RECORD:
                if (isRecording) {
                    intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                } else {
                    intent.setType(FilePickerTypes.RECORDS.getDefaultMime());
                }
                break;

            default:
                throw new IllegalArgumentException("No such multimedia type: " + type.toString());
        }

        return intent;
    }

    /**
     * The file name is inserted into the resource's format string. requestWindowFeature must run
     * before the dialog's content is set up, which is why it comes before show().
     */
    @SuppressWarnings("deprecation")
    private static void showNoFileError(Context context, String fileName) {
        String infoMessage = String.format(Locale.ENGLISH, context.getString(R.string.gps_measurment_save_layer_multimedia_tab_no_file_error), fileName);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(infoMessage)
                .setNeutralButton(R.string.ok, null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Create a file Uri for saving an image, video or audio recording
     **/
    @Nullable
    private static Uri getOutputMediaFileUri(Context context, SaveSurveyActivity.MultimediaType type, String randomId) {
        // Null from getOutputMediaFile, which happens when the directory cannot be created, passes
        // through, and callers treat it as a failure.
        File file = getOutputMediaFile(context, type, randomId);
        if (file == null) {
            return null;
        } else {
             return FileProvider.getUriForFile(context, context.getPackageName()+".provider", file);
        }
    }

    /**
     * Create a File for saving an image, video or audio recording
     **/
    @Nullable
    private static File getOutputMediaFile(Context context, SaveSurveyActivity.MultimediaType type, String randomId) {
        // Only the directory is created here; the media file itself is left for the capturing app
        // or the copy task to write.
        File mediaStorageDir = MultimediaStorage.getInstance().getMultimediaDir();

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String fileName = getFileName(context, type, randomId);
        return new File(mediaStorageDir, fileName);
    }

    /**
     * The name is the current time formatted by the resource date pattern, followed by the first
     * two characters of randomId and the type's default extension. For example, time text T and
     * randomId "k7f3" give T + "k7" + the photo extension. randomId shorter than two characters
     * makes substring throw StringIndexOutOfBoundsException.
     */
    private static String getFileName(Context context, SaveSurveyActivity.MultimediaType type, String randomId) {
        String fileName = new SimpleDateFormat(context.getResources().getString(R.string.default_file_name), Locale.ENGLISH).format(new Date()) + randomId.substring(0, 2);
        if (SaveSurveyActivity.MultimediaType.PHOTO.equals(type)) {
            fileName += context.getResources().getString(R.string.default_photo_extension);
        } else if (SaveSurveyActivity.MultimediaType.MOVIE.equals(type)) {
            fileName += context.getResources().getString(R.string.default_movie_extension);
        } else if (SaveSurveyActivity.MultimediaType.RECORD.equals(type)) {
            fileName += context.getResources().getString(R.string.default_audio_extension);
        }
        return fileName;
    }
}
