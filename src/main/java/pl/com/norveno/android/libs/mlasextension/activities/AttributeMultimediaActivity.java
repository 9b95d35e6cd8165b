/*
 * Lets the user view, add and remove the multimedia files (photos, movies or recordings) attached
 * to one survey attribute, and hands the edited list back to the caller. The file names live in
 * multimediaItems, filled from a ';'-separated string in the launching intent or from saved state,
 * and shown through ThumbnailsGridAdapter by refreshThumbnails. Adding starts in
 * AddMultimediaDialog, whose choice builds a MultimediaObjectRequest; in onActivityResult,
 * captured photos and videos are added by name and other results go through MultimediaCopyTask,
 * which ends in onFinishMultimediaCopyTask. SurveyMultimediaRemover records added and removed
 * names. onBackPressed returns the list, attribute name, modified flag and remover state as the
 * result.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddMultimediaDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMultimediaRemover;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

public class AttributeMultimediaActivity extends TaxusOrmLiteActivity
        implements
        MultimediaCopyTask.MultimediaCopyListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        AddMultimediaDialog.AddMultimediaDialogListener {

    /**
     * Identifier passed to MultimediaHelper when a new or existing file is requested; it is read
     * only when not in read-only mode and stays null otherwise.
     */
    private String uuid;

    public static final String MULTIMEDIA_ITEMS_KEY = "multimediaItemsKey";

	public static final String MULTIMEDIA_REQUEST = "multimediaRequest";
	public static final String MULTIMEDIA_TYPE = "multimediaType";
	public static final String MULTIMEDIA_OBJECT_UUID = "multimediaObjectUuid";
    public static final String MULTIMEDIA_ATTR_NAME = "multimediaAttrName";
    public static final String MULTIMEDIA_ATTR_DESCRIPTION = "multimediaAttrDescription";
    /**
     * Attribute the files belong to; stored in each MultimediaObjectRequest and returned to the
     * caller on back.
     */
    private String attributeName;

    // Grid view with thumbnails
    private GridView thumbnailsGrid;

    // View shown when there are no items
    private TextView noItemsView;
    // Grid view adapter
    private ThumbnailsGridAdapter thumbnailsAdapter;

    // Request manager for creating/adding new multimedia objects
    private MultimediaObjectRequest multimediaRequest;

    /**
     * Types of miltimedia objects that are operated in this activity
     */
    private SaveSurveyActivity.MultimediaType multimediaType;

    /**
     * Keeps trace of multimedia attachments
     */
    private ArrayList<String> multimediaItems;

    /**
     * Records names added and removed in this session; its state travels through the intent
     * extras, saved instance state and the returned result, so it survives recreation and reaches
     * the caller.
     */
    private SurveyMultimediaRemover multimediaRemover;

    /**
     * When true, onCreateOptionsMenu returns false, so the add action is not shown, and uuid is
     * not read.
     */
    private boolean readOnlyMode;
    /**
     * Starts from the caller's value and is set to true whenever a file is added or removed;
     * nothing here resets it to false.
     */
    private boolean attributesModified;

    public static final int MULTIMEDIA_REQ = 1;

    /**
     * Async task that handles multimedia file copy if needed
     */
    private MultimediaCopyTask multimediaCopyTask = null;

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before state is restored because refreshThumbnails below needs both
        // thumbnailsGrid and noItemsView.
        setContentView(R.layout.activity_attribute_multimedia);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        multimediaItems = new ArrayList<>();                    // names of multimedia files
        thumbnailsGrid = findViewById(R.id.attribute_multimedia_grid);
        noItemsView = findViewById(R.id.attribute_multimedia_no_items_view);
        multimediaRemover = new SurveyMultimediaRemover();


        // On recreation the list comes back already split, and a pending MultimediaObjectRequest,
        // if one was saved, is restored so a result arriving after recreation still finds it.
        if (savedInstanceState != null) {
            attributesModified = savedInstanceState.getBoolean("saveSurveyAttributesModifiedKey", false);
            readOnlyMode = savedInstanceState.getBoolean("saveSurveyReadOnlyMode", false);
            // Replaces the empty list created above with the saved one.
            multimediaItems = savedInstanceState.getStringArrayList(MULTIMEDIA_ITEMS_KEY);
            multimediaType = (SaveSurveyActivity.MultimediaType) savedInstanceState.getSerializable(MULTIMEDIA_TYPE);
            setTitle(savedInstanceState.getString(MULTIMEDIA_ATTR_DESCRIPTION));
            attributeName = savedInstanceState.getString(MULTIMEDIA_ATTR_NAME);
            if (!readOnlyMode) {
                uuid = savedInstanceState.getString(MULTIMEDIA_OBJECT_UUID);
            }
            if (savedInstanceState.containsKey(MULTIMEDIA_REQUEST)) {
                multimediaRequest = savedInstanceState.getParcelable(MULTIMEDIA_REQUEST);
            }
            multimediaRemover.onRestoreState(savedInstanceState);

        } else {
            // First launch: the caller passes the list as one ';'-separated string, and the
            // remover starts from state in the same extras.
            Bundle extras = getIntent().getExtras();
            attributesModified = extras.getBoolean("saveSurveyAttributesModifiedKey", false);
            readOnlyMode = extras.getBoolean("saveSurveyReadOnlyMode", false);
            loadMultimediaItems(extras.getString(MULTIMEDIA_ITEMS_KEY));
            multimediaType = (SaveSurveyActivity.MultimediaType) extras.getSerializable(MULTIMEDIA_TYPE);
            setTitle(extras.getString(MULTIMEDIA_ATTR_DESCRIPTION));
            attributeName = extras.getString(MULTIMEDIA_ATTR_NAME);
            if (!readOnlyMode) {
                uuid = extras.getString(MULTIMEDIA_OBJECT_UUID);
            }
            multimediaRemover.onRestoreState(extras);
        }
        // Thumbnails are resolved against the shared multimedia directory, while the adapter is
        // given only file names.
        thumbnailsAdapter = new ThumbnailsGridAdapter(this, MultimediaStorage.getInstance().getMultimediaDir(), multimediaType);
        thumbnailsGrid.setAdapter(thumbnailsAdapter);
        thumbnailsGrid.setOnItemClickListener(this);
        thumbnailsGrid.setOnItemLongClickListener(this);

        // A copy task still running when the previous instance was destroyed for a configuration
        // change is returned here and given this instance through setActivity.
        Object nonConfigurationInstance = getLastNonConfigurationInstance();
        if (nonConfigurationInstance != null) {
            multimediaCopyTask = (MultimediaCopyTask) nonConfigurationInstance;
            multimediaCopyTask.setActivity(this);
        }
        refreshThumbnails();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The caller always receives RESULT_OK with the edited list, attribute name, modified flag
        // and remover state, even when nothing changed.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(MULTIMEDIA_ITEMS_KEY, multimediaItems);
        bundle.putString(MULTIMEDIA_ATTR_NAME, attributeName);
        bundle.putBoolean("saveSurveyAttributesModifiedKey", attributesModified);
        multimediaRemover.onSaveInstanceState(bundle);

        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Keeps the running copy task across a configuration change; onCreate picks it up again.
        return multimediaCopyTask;
    }

    public void showMultimediaDialog() {
        // At most 9 files per attribute: from 9 on, the dialog is not opened and a toast formatted
        // with the limit is shown instead.
        if (multimediaItems.size()< 9) {
            AddMultimediaDialog dialog = new AddMultimediaDialog();
            Bundle args = new Bundle();
            args.putSerializable(MULTIMEDIA_TYPE, multimediaType);
            dialog.setArguments(args);
            getFragmentManager().beginTransaction().add(dialog, AddMultimediaDialog.TAG).commit();
        } else {
            String toastString = getString(R.string.survey_multimedia_limit_eached);
            Toast.makeText(
                    AttributeMultimediaActivity.this,
                    String.format(
                            Locale.getDefault(),
                            toastString,
                            9),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pairs what MultimediaHelper.createNewMultimedia returns with attributeName; onActivityResult
     * later reads multimediaRequestUri from this request.
     */
    private void createNew(){
        multimediaRequest = new MultimediaObjectRequest(
                MultimediaHelper.createNewMultimedia(
                        this,
                        uuid,
                        multimediaType), attributeName);
    }

    private void addExisting()
    {
        multimediaRequest = new MultimediaObjectRequest(
                MultimediaHelper.addExistingMultimedia(
                        this,
                        uuid,
                        multimediaType), attributeName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every branch needs multimediaRequest, set by createNew or addExisting; without it the
        // result is treated as failed.
        switch (requestCode) {
            // Voice captures still go through the copy task, which gets both the request URI and
            // the URI returned in data.
            case MultimediaHelper.CAPTURE_VOICE_ACTIVITY_REQUEST_CODE:
                if (RESULT_OK == resultCode && multimediaRequest != null) {
                    multimediaCopyTask = new MultimediaCopyTask(
                            this,
                            MultimediaStorage.getInstance().getMultimediaDir(),
                            requestCode,
                            multimediaRequest.multimediaRequestUri);
                    multimediaCopyTask.execute(data.getData());// one file
                } else {
                    MultimediaHelper.showToastOnResultFailed(this, requestCode);
                }
                break;
            case MultimediaHelper.CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE:
            case MultimediaHelper.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                if (RESULT_OK == resultCode && multimediaRequest != null) {
                    // For camera captures the file is taken from the path of the request URI; only
                    // its name is recorded and no copy task runs.
                    File tmpMultimediaFile = new File(multimediaRequest.multimediaRequestUri.getPath());
                    if (!multimediaItems.add(tmpMultimediaFile.getName())) {
                        MultimediaHelper.showToastOnResultFailed(this, MultimediaHelper.MULTIMEDIA_DUPLICATE_CODE);
                    }
                    refreshThumbnails();
                    attributesModified = true;
                    multimediaRemover.addAddedFile(tmpMultimediaFile.getName());
                } else {
                    MultimediaHelper.showToastOnResultFailed(this, requestCode);
                }
                break;
            case MultimediaHelper.PICK_VIDEO_ACTIVITY_REQUEST_CODE:
            case MultimediaHelper.PICK_IMAGE_ACTIVITY_REQUEST_CODE:
            case MultimediaHelper.PICK_VOICE_ACTIVITY_REQUEST_CODE:
                if (RESULT_OK == resultCode && multimediaRequest != null
                        && data != null && data.getData() != null ) {
                    // If the check returns false nothing is copied here; for these request codes
                    // onRequestPermissionsResult starts the copy once permission is granted.
                    if (FilePickerHelper.checkFileAccessPermissionAndAskForItIfRequired(this, data.getData(), requestCode)) {
                        startMultimediaCopyTask(requestCode, data.getData());// one file
                    }
                } else {
                    MultimediaHelper.showToastOnResultFailed(this, requestCode);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == MultimediaHelper.PICK_VIDEO_ACTIVITY_REQUEST_CODE
                || requestCode == MultimediaHelper.PICK_IMAGE_ACTIVITY_REQUEST_CODE
                || requestCode == MultimediaHelper.PICK_VOICE_ACTIVITY_REQUEST_CODE) {
            // Empty arrays from a cancelled request leave this false; otherwise every grant must
            // be PERMISSION_GRANTED, so {GRANTED, DENIED} gives false.
            boolean permissionGranted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }
            if (!permissionGranted) {
                Toast.makeText(AttributeMultimediaActivity.this, R.string.pick_file_permission_denied,
                        Toast.LENGTH_SHORT).show();
            } else {
                // The picked URI is not part of this callback, so it is read from
                // getPersistedFileUri and then cleared so a later request cannot reuse it.
                startMultimediaCopyTask(requestCode, getPersistedFileUri());
                clearPersistedFileUri();
            }
        }
    }

    /**
     * Requires multimediaRequest to be set; the copy targets the shared multimedia directory and
     * the task is kept in the field so it can be retained across recreation.
     */
    private void startMultimediaCopyTask(int requestCode, Uri uri) {
        multimediaCopyTask = new MultimediaCopyTask(
                this,
                MultimediaStorage.getInstance().getMultimediaDir(),
                requestCode,
                multimediaRequest.multimediaRequestUri);
        multimediaCopyTask.execute(uri);// one file
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_multimedia_menu, menu);
        // Returning false in read-only mode keeps the menu, and with it the add action, from being
        // shown.
        return !readOnlyMode;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Up navigation goes through onBackPressed so the result bundle is set exactly as with
            // the back key.
            onBackPressed();
            return true;
        } else if (itemId == R.id.action_add_multimedia) {
            showMultimediaDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Appends to the current list: "a.jpg;b.mp4" adds two names.
     */
    private void loadMultimediaItems(String items) {
        multimediaItems.addAll(StringUtils.splitStringByChar(items, ';'));
    }

    /**
     * Refresh thumbnails according to the current multimedia files
     */
    private void refreshThumbnails() {
        // With no items the grid is hidden and the empty-state text is shown; the adapter is
        // updated either way.
        if (multimediaItems.size() == 0) {
            thumbnailsGrid.setVisibility(View.GONE);
            noItemsView.setVisibility(View.VISIBLE);
        } else {
            thumbnailsGrid.setVisibility(View.VISIBLE);
            noItemsView.setVisibility(View.GONE);
        }
        thumbnailsAdapter.updareFiles(multimediaItems);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(MULTIMEDIA_ITEMS_KEY, multimediaItems);
        outState.putSerializable(MULTIMEDIA_TYPE, multimediaType);
        outState.putString(MULTIMEDIA_OBJECT_UUID, uuid);
        outState.putString(MULTIMEDIA_ATTR_NAME, attributeName);
        // The title holds the attribute description, so it is saved from getTitle and restored
        // with setTitle in onCreate.
        outState.putString(MULTIMEDIA_ATTR_DESCRIPTION, getTitle().toString());
        outState.putBoolean("saveSurveyAttributesModifiedKey", attributesModified);
        outState.putBoolean("saveSurveyReadOnlyMode", readOnlyMode);
        // Saved only while an add operation is pending; onCreate restores it only when the key
        // exists.
        if (multimediaRequest != null) {
            outState.putParcelable(MULTIMEDIA_REQUEST, multimediaRequest);
        }
        multimediaRemover.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }


    /**
     * showToast, when non-null, is an error code shown regardless of the item. A null
     * newMultimediaItem adds nothing, an empty one shows defaultToastNumber, and any other name is
     * appended, registered as added and marks the attributes modified.
     */
    @Override
    public void onFinishMultimediaCopyTask(Integer showToast,
                                           String newMultimediaItem,
                                           int defaultToastNumber) {
        if (showToast != null) {
            MultimediaHelper.showToastOnResultFailed(this, showToast);
        }
        if (newMultimediaItem != null) {
            if (StringUtils.isNullOrEmpty(newMultimediaItem)) {
                MultimediaHelper.showToastOnResultFailed(this, defaultToastNumber);
            } else {
                // copy task was success
                if(multimediaItems.add(newMultimediaItem)) {
                    multimediaRemover.addAddedFile(newMultimediaItem);
                    attributesModified = true;
                } else {
                    MultimediaHelper.showToastOnResultFailed(this, MultimediaHelper.MULTIMEDIA_DUPLICATE_CODE);
                }
            }
        }
        // always refresh and reset the request, whether the copy succeeded or not
        refreshThumbnails();
        // Clearing the request makes a late or repeated result for the same operation fall into
        // the failed branch of onActivityResult.
        multimediaRequest = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position indexes multimediaItems, the list last given to the adapter, and the
        // name is resolved in the shared multimedia directory.
        File fullImage = new File(MultimediaStorage.getInstance().getMultimediaDir(), multimediaItems.get(position));
        MultimediaHelper.openFullItem(this, fullImage, multimediaType);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long click, so no normal click follows it.
        final File fullImage = new File(MultimediaStorage.getInstance().getMultimediaDir(), multimediaItems.get(position));
        showDialogOnItem(fullImage);
        return true;
    }
    private void showConfirmationDialog(final File image) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String actionMessage;
        // The message depends on the type; any other type gets the generic remove text.
        switch (multimediaType) {
            case MOVIE:
                actionMessage = getString(R.string.gps_measurment_save_layer_multimedia_tab_remove_movie_confirm);
                break;
            case PHOTO:
                actionMessage = getString(R.string.gps_measurment_save_layer_multimedia_tab_remove_photo_confirm);
                break;
            case RECORD:
                actionMessage = getString(R.string.gps_measurment_save_layer_multimedia_tab_remove_record_confirm);
                break;
            default:
                actionMessage = getString(R.string.gps_measurment_save_layer_multimedia_tab_remove_item);
                break;
        }
        alertDialogBuilder
                .setMessage(actionMessage)
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // ArrayList.remove drops the first matching entry only; the name is also
                        // recorded with the remover, whose state the caller receives on back.
                        multimediaItems.remove(image.getName());
                        multimediaRemover.addRemovedFile(image.getName());
                        refreshThumbnails();
                        attributesModified = true;
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.show();
    }

    /**
     * Offers a single remove action; choosing it opens the confirmation dialog, so removing takes
     * two steps.
     */
    protected void showDialogOnItem(final File multimediaItem){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        List<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(R.drawable.common_trashcan, R.string.gps_measurment_save_layer_multimedia_tab_remove_item));
        alertDialogBuilder
                .setAdapter(
                        new ActionItemAdapter(this, actions, R.dimen.button_size_forced_small, null),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showConfirmationDialog(multimediaItem);
                            }
                        }
                );
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        // requestWindowFeature must come before show, which is why the dialog is created first
        // instead of shown straight from the builder.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
    }

    @Override
    public void onPickNewOrExisting(SaveSurveyActivity.MultimediaType type,
                                    String params, boolean isNewFile) {
        // type and params are not used; the activity's own multimediaType decides what is
        // requested.
        if (isNewFile) {
            createNew();
        } else {
            addExisting();
        }
    }
}
