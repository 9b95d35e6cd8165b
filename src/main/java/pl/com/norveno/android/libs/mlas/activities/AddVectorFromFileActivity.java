/*
 * Imports a vector file (SHP, DXF, or a ZIP package of shapefiles) by collecting a layer name,
 * EPSG code and encoding, then handing the work to VectorAndRasterImporterService. onCreate either
 * restores saved state or reads the launching intent. A ZIP is first checked and extracted by an
 * UnzipTask that is kept across configuration changes. unzipFinished and checkForXmlDefinitions
 * then either start the import directly or show a reduced form. For other files, the import button
 * runs proceedWithImport, which validates the form and builds the service intent in startImport.
 * Results come back as local broadcasts to ImportStatusReceiver, and finishAndCleanActivity
 * removes the extracted folder and any cached copy of the picked file before finishing.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import dorvoza.VectorDatabase;

import org.apache.commons.io.FilenameUtils;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.dataimport.ShpFileFilter;
import pl.com.norveno.android.libs.commons.encoding.EncodingLastChoicePersister;
import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.ClearableEditText;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.AllSupportedEPSGPickerDialog;
import pl.com.norveno.android.libs.mlas.dialogs.EncodingPickerDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.LayerVectorParser;
import pl.com.norveno.android.services.UnzipTask;
import pl.com.norveno.android.services.VectorAndRasterImporterService;

/**
 * Acts as its own click listener, EPSG and encoding picker callback, and unzip progress sink, so
 * all user choices and extraction events land in the fields below.
 */
public class AddVectorFromFileActivity extends OrmLiteBaseActivity<MetaDatabaseHelper> implements View.OnClickListener,
        BaseEPSGPickerDialog.OnEPSGPickedHandler, EncodingPickerDialog.OnEncodingPickedHandler, UnzipTask.UnzipTaskFeedback
{

    /**
     * Used both as the intent extra key and the saved-state key; when true, ZIPs import as a
     * vector group and the chosen EPSG must match the project EPSG unless the user agrees to a
     * transformation.
     */
    public static final String IS_EDITABLE_PARAM = "isEditable";
    /**
     * Intent extra holding the absolute path of the file to import; it is read only on first
     * creation, because later recreations restore selectedFile from saved state instead.
     */
    private static final String SELECTED_FILE_NAME = "selected_File_Name";
    /**
     * Forwarded to the service as "isSurveyReadOnly"; kept across recreation like the other flags.
     */
    public static final String IS_READ_ONLY = "isReadOnly";

    /**
     * spinnerView and inputFormView are toggled as a pair: showImportingFrame shows the spinner
     * and hides the form, while vectorImportFailed and checkForXmlDefinitions switch them back.
     */
    private View spinnerView, inputFormView, import_vector;
    private ClearableEditText layerNameInput;
    private DropDownInstantAutoComplete selectEpsg;
    private DropDownInstantAutoComplete selectEncoding;
    private static final String TAG = AddVectorFromFileActivity.class.getSimpleName();
    private ImportStatusReceiver statusReceiver;

    /**
     * Stays null until onFilePicked assigns it; many helpers (isZipFile, selectedFileIsDxf,
     * enoughAvailableSpaceLeft) treat null as "no file".
     */
    private File selectedFile;
    private String selectedEncoding;
    /**
     * Null means no EPSG chosen; validation reports an error for it, and saved state uses -1 to
     * mean absent.
     */
    private Integer selectedEpsg;

    /**
     * Filled by checkForXmlDefinitions from the XML definitions inside an extracted package; when
     * non-null, checkEpsgOfSurvey compares it with the project EPSG instead of selectedEpsg.
     */
    Integer differentEpsg;

    /**
     * isDuringImport makes onBackPressed do nothing and is saved together with the spinner
     * message, so a recreated activity shows the importing frame again.
     */
    private boolean isDuringImport, isEditable, isReadOnly;
    /**
     * Only read from the intent or saved state and passed through to the service unchanged.
     */
    private boolean ignoreXmlDefinition;
    private TextView vectorImportMsg;
    TextView file_name;


    private static final String SELECTED_FILE_PARAM = "selectedFile";
    private static final String SELECTED_EPSG_PARAM = "selectedEpsg";
    private static final String SHP_FILE_EXT = "shp";
    private static final String DXF_FILE_EXT = "dxf";
    private static final String SELECTED_ENCODING = "selectedEncoding";
    private static final String IS_DURING_IMPORT_PARAM = "isDuringImport";
    private static final String IMPORTING_MSG_PARAM = "importingMsg";
    private static final String IGNORE_XML_DEFINITION = "ignoreXmlDefinition";
    private static final String IS_FILE_IMPORTED_FROM_DROPBOX = "isFileImportedFromDropbox";
    private static final String STRUCTURE_EXTENTION = ".xml";
    private static final String AGREED_FOR_SURVEY_TRANSFORMATION_PARAM = "agreedForSurveyTransformation";
    /**
     * Set by the Transform button of askForTransformation; once true, checkEpsgOfSurvey always
     * passes. It is saved so the answer survives recreation.
     */
    private boolean agreedForSurveyTransformation = false;

    /**
     * Handed over to the next instance by onRetainNonConfigurationInstance and reattached in
     * onCreate; unzipFinished resets it to null so a finished task is not retained.
     */
    private UnzipTask unzipTask = null;

    /**
     * Equals 157,286,400 bytes, which still fits in int arithmetic. It is compared with the raw
     * file length, so for a ZIP it limits the compressed size.
     */
    private static final long MAX_FILE_SIZE = 150 * 1024 * 1024;   //Odpowiednik w Bajtach dla 150 MB

    /**
     * Result codes set by onBackPressed when the launching intent carries
     * IS_FILE_IMPORTED_FROM_DROPBOX: 320 when that extra is true, 321 when it is false.
     */
    private static final int CHANGE_DPORBOX_FILE = 320;
    private static final int CHANGE_FILE = 321;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before the activity uses it, so every string resource resolves in
        // the language chosen by LocaleManager.
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vector_file);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        spinnerView = findViewById(R.id.vector_file_input_spinner);
        inputFormView = findViewById(R.id.vector_file_input_form);

        layerNameInput = (ClearableEditText) findViewById(R.id.vector_layer_name);
        // Clears the layer name error as soon as any text is present; the error itself is set by
        // validate.
        layerNameInput.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count){}
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after){}
            @Override
            public void afterTextChanged(Editable s)
            {
                if(!layerNameInput.getText().toString().isEmpty())
                {
                    layerNameInput.setError(null);
                }
            }
        });

        selectEpsg = (DropDownInstantAutoComplete) findViewById(R.id.selectEpsg);
        selectEpsg.setOnClickListener(this);
        selectEncoding = (DropDownInstantAutoComplete) findViewById(R.id.selectEncoding);
        selectEncoding.setOnClickListener(this);
        vectorImportMsg = (TextView) findViewById(R.id.import_vector_msg);
        import_vector = findViewById(R.id.import_vector);
        import_vector.setOnClickListener(this);

        file_name = (TextView) findViewById(R.id.file_name);
        // Restoring runs onFilePicked before onEPSGPicked and onEncodingPicked, so the saved EPSG
        // and encoding override any values onFilePicked takes from an SHP structure file.
        if (savedInstanceState != null)
        {
            ignoreXmlDefinition = savedInstanceState.getBoolean(IGNORE_XML_DEFINITION);
            isEditable = savedInstanceState.getBoolean(IS_EDITABLE_PARAM);
            isReadOnly = savedInstanceState.getBoolean(IS_READ_ONLY);

            agreedForSurveyTransformation = savedInstanceState.getBoolean(AGREED_FOR_SURVEY_TRANSFORMATION_PARAM);
            // The saved spinner text is shown again, so a running import stays visible after
            // rotation.
            if (savedInstanceState.getBoolean(IS_DURING_IMPORT_PARAM))
            {
                isDuringImport = true;
                showImportingFrame(savedInstanceState.getString(IMPORTING_MSG_PARAM));
            }
            selectedFile = (File) savedInstanceState.getSerializable(SELECTED_FILE_PARAM);
            if (selectedFile != null)
            {
                onFilePicked(selectedFile);
            }
            // onSaveInstanceState stores the EPSG only when non-null, so the default -1 marks
            // absence and is turned back into null.
            selectedEpsg = savedInstanceState.getInt(SELECTED_EPSG_PARAM, -1);
            if (-1 != selectedEpsg)
            {
                onEPSGPicked(selectedEpsg);
            }
            else
            {
                selectedEpsg = null;
            }
            selectedEncoding = savedInstanceState.getString(SELECTED_ENCODING);
            if (selectedEncoding != null)
            {
                onEncodingPicked(selectedEncoding);
            }
        }
        else
        {
            // On first start the defaults for encoding and EPSG are applied before the file is
            // picked, so a valid SHP structure file read in onFilePicked can still replace them.
            Bundle extras = getIntent().getExtras();
            ignoreXmlDefinition = getIntent().getBooleanExtra(IGNORE_XML_DEFINITION, false);
            isEditable = getIntent().getBooleanExtra(IS_EDITABLE_PARAM, false);
            isReadOnly = getIntent().getBooleanExtra(IS_READ_ONLY, false);
            setDefaultFormInputs();
            if (extras != null && extras.containsKey(SELECTED_FILE_NAME))
            {
                onFilePicked(new File(extras.getString(SELECTED_FILE_NAME)));
            }
        }

        // Needs selectedFile set by this point, because the editable title depends on whether the
        // file is a ZIP.
        if(isEditable)
        {
            if(isZipFile(selectedFile))
                setTitle(R.string.measurements_title);
            else
                setTitle(R.string.measurement_title);
        }
        else{
                setTitle(R.string.vector_title);
        }

        // One receiver instance handles all three actions and is unregistered in onDestroy.
        statusReceiver = new ImportStatusReceiver();
        IntentFilter filter = new IntentFilter("importFinished");
        IntentFilter progressFilter = new IntentFilter("importProgressTag");
        final IntentFilter tableExistsFilter = new IntentFilter("tableAlreadyExists");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, progressFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, tableExistsFilter);

        // Extraction starts only when no import is running and no unzip task was retained, so a
        // restored import frame or a running extraction is not replaced by a new unzip.
        Object task = getLastNonConfigurationInstance();
        // Also skipped while an import is running, since a restored import must not be followed by
        // a new extraction.
        if (isZipFile(selectedFile) && !isDuringImport)
        {
            if (task == null)
            {
                startUnzip();
            }
            else
            {
                showImportingFrame(getString(R.string.unzipping_vector_file_percent, 0));
            }
        }

        // The retained task gets this new activity as its feedback target, so progress and
        // completion update the current views rather than the destroyed ones.
        if (task != null)
        {
            unzipTask = (UnzipTask) task;
            unzipTask.updateFeedback(this);
        }
    }

    /**
     * Extracts the ZIP only when validateZip passes; otherwise it cancels and cleans up right
     * away. The UnzipTask gets the source, the cache destination and this activity as feedback.
     */
    private void startUnzip()
    {
        if (validateZip())
        {
            File destination = getExtractDestination();
            showImportingFrame(getString(R.string.unzipping_vector_file_percent, 0));
            unzipTask = new UnzipTask(selectedFile, destination, this);
        }
        else
        {
            setResult(Activity.RESULT_CANCELED);
            finishAndCleanActivity();
        }
    }

    /**
     * Runs three checks in order: file size, ZIP format, and whether the uncompressed size fits in
     * free space. Each failure shows a toast and returns false, so only the first problem is
     * reported.
     */
    private boolean validateZip()
    {
        // validate size
        if (selectedFile != null && selectedFile.length() > MAX_FILE_SIZE)
        {
            Toast.makeText(this, R.string.vector_file_too_large, Toast.LENGTH_SHORT).show();
            return false;
        }

        // validate zip format
        if (!FileHelper.isValidZipFile(selectedFile))
        {
            Toast.makeText(this, R.string.zip_validation_invalid, Toast.LENGTH_LONG).show();
            return false;
        }

        // validate uncompressed size is at most half of free space
        Long uncompressedSize = FileHelper.getUncompressedSize(selectedFile);
        // A null size is reported with the same "invalid ZIP" message as a format failure.
        if (uncompressedSize == null)
        {
            Toast.makeText(this, R.string.zip_validation_invalid, Toast.LENGTH_LONG).show();
            return false;
        }
        // Needs free space of at least double the unpacked size: a package that unpacks to 400 MB
        // is rejected unless StorageHelper reports more than 800 MB free.
        long twiceTheUncompressedSize = uncompressedSize * 2;
        if (twiceTheUncompressedSize > StorageHelper.getFreeSpace())
        {
            Toast.makeText(this, R.string.zip_validation_insufficient_space, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Recomputed on every call from the ZIP's name under the external cache directory;
     * startImport, unzipFinished, onBackPressed and finishAndCleanActivity all rely on getting the
     * same folder each time.
     */
    private File getExtractDestination()
    {
        return new File(getExternalCacheDir(), FileHelper.getFileWithoutExtension(selectedFile.getName()));
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Returns null when no extraction is running, which onCreate reads as "nothing to
        // reattach".
        return unzipTask;
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the activity goes away, so import broadcasts no longer reach views of
        // a destroyed instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only values that are set are stored; onCreate treats a missing key as null, false or -1.
        if (isDuringImport)
        {
            outState.putBoolean(IS_DURING_IMPORT_PARAM, true);
            outState.putString(IMPORTING_MSG_PARAM, vectorImportMsg.getText().toString());
        }
        if (selectedFile != null)
        {
            outState.putSerializable(SELECTED_FILE_PARAM, selectedFile);
        }
        if (selectedEncoding != null)
        {
            outState.putString(SELECTED_ENCODING, selectedEncoding);
        }
        if (selectedEpsg != null)
        {
            outState.putInt(SELECTED_EPSG_PARAM, selectedEpsg);
        }
        outState.putBoolean(IGNORE_XML_DEFINITION, ignoreXmlDefinition);
        outState.putBoolean(IS_EDITABLE_PARAM, isEditable);
        outState.putBoolean(IS_READ_ONLY, isReadOnly);
        outState.putBoolean(AGREED_FOR_SURVEY_TRANSFORMATION_PARAM, agreedForSurveyTransformation);
        super.onSaveInstanceState(outState);
    }


    /**
     * Decides by path suffix only and ignores case: "a.ZIP" gives true, and a null file gives
     * false.
     */
    private boolean isZipFile(File file)
    {
        return file != null && file.getAbsolutePath().toLowerCase().endsWith("zip");
    }

    /**
     * Multiplies available blocks by block size in long arithmetic; for example, 1,000 free blocks
     * of 4,096 bytes give 4,096,000 bytes.
     */
    private static long getBytesAvailable (File path) {
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * True when no file is selected. Otherwise twice the file length must be strictly below the
     * free bytes at the app's base path, so a 60 MB file needs more than 120 MB free.
     */
    private boolean enoughAvailableSpaceLeft()
    {
        AppProperties props = AppProperties.getInstance();
        return null == selectedFile || selectedFile.length()*2 < getBytesAvailable(new File(props.getBaseFilePath()));
    }

    /**
     * Runs every check without returning early, so each field shows its own error in one pass. A
     * missing file makes the form invalid without showing any message.
     */
    private boolean validate()
    {
        boolean valid = true;

        if (selectedFile == null) valid = false;

        if (selectedEpsg == null)
        {
            selectEpsg.setError(getString(R.string.dialog_pick_epsg));
            valid = false;
        }
        else
        {
            selectEpsg.setError(null);
        }


        // Encoding is required only while the encoding picker reports VISIBLE; onFilePicked shows
        // the encoding row only for files that are not DXF.
        if ((selectEncoding.getVisibility() == View.VISIBLE) && (selectedEncoding == null))
        {
            selectEncoding.setError(getString(R.string.dialog_pick_encoding));
            valid = false;
        }
        else
        {
            selectEncoding.setError(null);
        }

        // When the field is hidden, the else branch still applies the name pattern; an empty name
        // passes it because the pattern allows zero characters.
        if ((layerNameInput.getVisibility() == View.VISIBLE) && (layerNameInput.getText().length() == 0))
        {
            layerNameInput.setError( getString(R.string.layer_name_error) );
            valid = false;
        }
        else
        {
            if(!isValidName(layerNameInput.getText().toString()))
            {
                layerNameInput.setError(getString(R.string.invalid_layer_name_value));
                valid = false;
            }
            else
                layerNameInput.setError(null);
        }

        // Checked separately from the size limit, so a file can fail both and show two toasts.
        if(!enoughAvailableSpaceLeft())
        {
            Toast.makeText(this, R.string.not_enough_space_left, Toast.LENGTH_SHORT).show();
            valid = false;
        }

        if(selectedFile != null)
        {
            if(selectedFile.length()> MAX_FILE_SIZE)
            {
                Toast.makeText(this, R.string.vector_file_too_large, Toast.LENGTH_SHORT).show();
                valid = false;
            }
        }

        // Runs even when other fields are invalid, so the transformation dialog can appear on top
        // of field errors.
        if(!checkEpsgOfSurvey())
        {
            askForTransformation();
            valid = false;
        }


        return valid;
    }

    /**
     * Checks only EPSG, encoding and the survey EPSG for a ZIP. Size and space were already
     * checked by validateZip before extraction, and the layer name field may be hidden.
     */
    private boolean validateUnzippedPackage()
    {
        boolean valid = true;

        if (selectedEpsg == null)
        {
            selectEpsg.setError(getString(R.string.dialog_pick_epsg));
            valid = false;
        }
        else
        {
            selectEpsg.setError(null);
        }

        if ((selectEncoding.getVisibility() == View.VISIBLE) && (selectedEncoding == null))
        {
            selectEncoding.setError(getString(R.string.dialog_pick_encoding));
            valid = false;
        }
        else
        {
            selectEncoding.setError(null);
        }

        if(!checkEpsgOfSurvey())
        {
            askForTransformation();
            valid = false;
        }

        return valid;
    }

    /**
     * Allows only ASCII letters, digits and underscore: "roads_1" passes, while "roads-1" and
     * names with accented letters fail.
     */
    private boolean isValidName(String name)
    {
        return name.matches("^[a-zA-Z0-9_]*$");
    }

    private void showImportingFrame(String importingMsg)
    {
        vectorImportMsg.setText(importingMsg);
        spinnerView.setVisibility(View.VISIBLE);
        inputFormView.setVisibility(View.GONE);
        // Disables the import button while the spinner is shown, so a second tap cannot start
        // another import.
        import_vector.setEnabled(false);
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.import_vector)
        {
            //odpytaj o ew. transformację na deif EPSG
            proceedWithImport();
        }

        else if(v.getId() == R.id.selectEpsg)
        {
            // This activity implements the picker's OnEPSGPickedHandler, whose onEPSGPicked method
            // shows and stores the chosen code; the encoding picker works the same way through
            // onEncodingPicked.
            BaseEPSGPickerDialog dialog = new AllSupportedEPSGPickerDialog();
            dialog.show(getFragmentManager(), "dialog");
        }
        else if(v.getId() == R.id.selectEncoding)
        {
            EncodingPickerDialog dialog = new EncodingPickerDialog();
            dialog.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Picks the validator that fits the file type. On success it marks the import as running
     * before calling startImport, and it is also called again from the Transform button once the
     * user agrees.
     */
    private void proceedWithImport()
    {
        boolean isValid;
        if (isZipFile(selectedFile))
        {
            isValid = validateUnzippedPackage();
        }
        else
        {
            isValid = validate();
        }
        if (isValid)
        {
            isDuringImport = true;
            hideSoftKeyboard();
            showImportingFrame(getString(R.string.importing_vector_file));
            startImport();
        }
    }

    /**
     * Only editable imports without an agreed transformation are checked. For a ZIP, the EPSG
     * found in the package definitions (differentEpsg) takes priority; with project EPSG 2180,
     * choosing 2180 passes and 4326 fails.
     */
    private boolean checkEpsgOfSurvey() {
        if (!isZipFile(selectedFile)) {
            if (isEditable && !agreedForSurveyTransformation)
                return AppProperties.getInstance().getProjectEpsg() == selectedEpsg;
        }
        else
        {
            if(isEditable && !agreedForSurveyTransformation)
            {
                if (differentEpsg == null)
                    return AppProperties.getInstance().getProjectEpsg() == selectedEpsg;
                else {

                    return AppProperties.getInstance().getProjectEpsg() == differentEpsg;

                }
            }
        }
        return true;
    }

    /**
     * Transform sets agreedForSurveyTransformation and calls proceedWithImport again, which now
     * passes the EPSG check. Cancel finishes and cleans up without setting a result here.
     */
    private void askForTransformation()
    {
        new AlertDialog.Builder(this)
                .setMessage(R.string.importing_survey_file_epsg_transformation_confirm)
                .setPositiveButton(R.string.transform, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        agreedForSurveyTransformation = true;
                        proceedWithImport();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        finishAndCleanActivity();
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed()
    {
        // Back is ignored while an import runs, so the spinner cannot be left mid-import.
        if (!isDuringImport)
        {
            // The result code tells the caller which picker it came from; this is set only when
            // the intent carries the flag.
            if (getIntent().getExtras().containsKey(IS_FILE_IMPORTED_FROM_DROPBOX))
            {
                boolean isFileImportedFromDropbox =  getIntent().getExtras().getBoolean(IS_FILE_IMPORTED_FROM_DROPBOX);
                if (isFileImportedFromDropbox)
                    setResult(CHANGE_DPORBOX_FILE);
                else
                    setResult(CHANGE_FILE);
            }
            if (isZipFile(selectedFile))
            {
                File extractDestination = getExtractDestination();
                if (extractDestination.exists())
                {
                    // Only an extraction folder inside the app cache is deleted, and the same
                    // cache rule applies to the picked file below.
                    if (FileHelper.isThisFileInCache(this, extractDestination))
                    {
                        if (extractDestination.isDirectory())
                        {
                            FileHelper.deleteDirectoryWithContent(extractDestination);
                        }
                        else
                        {
                            extractDestination.delete();
                        }
                    }
                }
            }
            if (selectedFile != null && FileHelper.isThisFileInCache(this, selectedFile))
            {
                FileHelper.justDeleteItProperly(selectedFile);
            }

            super.onBackPressed();
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Sends the Up arrow through onBackPressed, so it gets the same import lock,
                // result codes and cache cleanup.
                onBackPressed();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Sets up the form for the picked file: the encoding row is shown for files that are not DXF,
     * the layer name is prefilled from the file name without its extension, and the icon follows
     * the extension. A null file only clears selectedFile.
     */
    public void onFilePicked(File file)
    {
        if(file != null)
        {
            String ext = FilenameUtils.getExtension(file.getName());
            if (!DXF_FILE_EXT.equalsIgnoreCase(ext))
            {
                findViewById(R.id.encoding_layout).setVisibility(View.VISIBLE);
            }
            layerNameInput.setVisibility(View.VISIBLE);

            String nameNoExt = FileHelper.getFileWithoutExtension(file).getName();
            layerNameInput.setText(nameNoExt);
            layerNameInput.setSelection(nameNoExt.length());
            selectEpsg.setEnabled(true);
            file_name.setText(file.getAbsolutePath());
            ImageButton buttonImage = (ImageButton) findViewById(R.id.file_image);
            if(FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("dxf"))
            {
                buttonImage.setBackgroundResource(R.drawable.file_icon_dxf);
            }
            else if(FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("shp"))
            {
                buttonImage.setBackgroundResource(R.drawable.file_icon_shp);

                // Sibling XML with the same base name, for example "roads.xml" next to
                // "roads.shp"; it is used only for editable imports.
                File structureFile = new File(file.getParent(),nameNoExt + STRUCTURE_EXTENTION);
                if(isEditable && structureFile.exists())
                {
                    LayerVectorParser lvp = new LayerVectorParser();
                    try
                    {
                        lvp.parserLayersVectorsParameters(structureFile, new LayerVector(), new ArrayList<>(), null, null);
                        //If file structure is CORRECT
                        if(lvp.isTaxusXMLFile())
                        {
                            layerNameInput.setText(lvp.getVisibleName());
                            selectEpsg.setEnabled(false);
                            onEPSGPicked(lvp.getCrs());
                            selectEncoding.setEnabled(false);
                            selectEncoding.setText(AppProperties.getInstance().getMeasurementCharset());
                            if(!lvp.isFileValid())
                            {
                                import_vector.setEnabled(false);
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(getResources().getString(R.string.import_vector_file_invalid));
                                builder.setMessage(getResources().getString(R.string.import_vector_config_file_invalid));
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    }
                    catch(XmlPullParserException | IOException | NoSuchAlgorithmException e)
                    {
                        // Returns before the assignment at the end, so a parse failure leaves
                        // selectedFile with its previous value.
                        Log.e(TAG, e.getMessage());
                        return;
                    }
                }
            }
            else
            {
                buttonImage.setBackgroundResource(R.drawable.file_icon_zip);
            }
        }
        selectedFile = file;
    }

    /**
     * Broadcast callbacks may run off the UI thread, so the result and cleanup are posted with
     * runOnUiThread.
     */
    private void vectorImportFinished()
    {
        isDuringImport = false;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                AddVectorFromFileActivity.this.setResult(Activity.RESULT_OK);
                finishAndCleanActivity();
            }
        });
    }

    private void vectorImportFailed(final String message)
    {
        isDuringImport = false;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                spinnerView.setVisibility(View.GONE);
                inputFormView.setVisibility(View.VISIBLE);
                import_vector.setEnabled(true);
                // Uses the service's message when one is given, and the generic add-vector error
                // otherwise.
                String errorMsg = message == null? getString(R.string.add_vector_file_error) : message;
                Toast.makeText(AddVectorFromFileActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Also called from state restore, default setup and the SHP structure file, not only from the
     * picker; the label is the prefix string, a space and the code, such as "<prefix> 2180".
     */
    @Override
    public void onEPSGPicked(int epsg) {
        selectEpsg.setText(getString(R.string.current_epsg_prefix)+" "+epsg);
        selectedEpsg = epsg;
    }

    @Override
    public void onEncodingPicked(String encoding)
    {
        selectEncoding.setText(encoding);
        selectedEncoding = encoding;
    }

    private void hideSoftKeyboard() {
        // Hides the keyboard only when some view has focus, because the window token comes from
        // that view.
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if(view != null)
        {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Encoding comes from the last choice, or else from the app's measurement charset. EPSG comes
     * from the last choice, or else from the default_epsg resource. Each value is saved back as
     * the last choice before use; a code that is not a number, such as "abc", only logs a warning
     * and leaves the EPSG unset.
     */
    private void setDefaultFormInputs() {
        String lastPickedEnc = EncodingLastChoicePersister.getLastPickedEncodingCode(this);
        if (lastPickedEnc == null) {
            lastPickedEnc = AppProperties.getInstance().getMeasurementCharset();
        }
        if (!StringUtils.isNullOrEmpty(lastPickedEnc)) {
            EncodingLastChoicePersister.setLastPickedCode(this, lastPickedEnc);
            onEncodingPicked(lastPickedEnc);
        }
        String lastPickedEpsgCode = getLastPickedEPSGCode();
        if (lastPickedEpsgCode == null)
            lastPickedEpsgCode = getString(R.string.default_epsg);
        if (!StringUtils.isNullOrEmpty(lastPickedEpsgCode)) {
            try {
                Integer epsg = Integer.valueOf(lastPickedEpsgCode);
                EPSGLastChoicePersister.setLastPickedCodeForAll(this, lastPickedEpsgCode);
                onEPSGPicked(epsg);
            } catch (NumberFormatException ex) {
                Log.w(TAG, "Default crs is wrong!");
            }
        }
    }

    /**
     * Protected so a subclass can supply a different source for the default EPSG.
     */
    protected String getLastPickedEPSGCode() {
        return EPSGLastChoicePersister.getLastPickedEPSGCodeForAll(this);
    }

    private class ImportStatusReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            // "importFinished" ends the import as success or failure, "tableAlreadyExists" is a
            // failure with a fixed message, and "importProgressTag" only updates the spinner text.
            if("importFinished".equals(intent.getAction()))
            {
                if(intent.getBooleanExtra("importSuccessful", false))
                {
                    vectorImportFinished();
                }
                else
                {
                    // Without an error message extra, null is passed so vectorImportFailed uses
                    // its generic text.
                    if(intent.hasExtra("importErrorMessage"))
                    {
                        vectorImportFailed(intent.getStringExtra("importErrorMessage"));
                    }
                    else
                    {
                        vectorImportFailed(null);
                    }
                }

            }
            else if("tableAlreadyExists".equals(intent.getAction()))
            {
                vectorImportFailed(getString(R.string.layer_already_exists));
            }
            else if("importProgressTag".equals(intent.getAction()))
            {
                vectorImportMsg.setText(intent.getStringExtra("importProgress"));
            }
        }
    }

    /**
     * Builds the service intent in one of three modes. DXF sends "dxfVector" with the file path
     * and no encoding. An editable ZIP sends "vectorGroup" with the extraction folder. Everything
     * else sends "vector" with a single shapefile path. Layer name, table name and EPSG are added
     * in every mode.
     */
    private void startImport()
    {
        Intent importService = new Intent(this, VectorAndRasterImporterService.class);
        importService.putExtra("isSurveyReadOnly", isReadOnly);
        importService.putExtra(IGNORE_XML_DEFINITION, ignoreXmlDefinition);
        String layerName = layerNameInput.getText().toString();
        if(selectedFileIsDxf())
        {
            importService.putExtra("importLayerType", "dxfVector");
            importService.putExtra("fileName", selectedFile.getAbsolutePath());
        }
        else
        {
            if (isZipFile(selectedFile) && isEditable)
            {
                importService.putExtra("importLayerType", "vectorGroup");
                importService.putExtra("fileName", getExtractDestination().getAbsolutePath());
            }
            else
            {
                importService.putExtra("importLayerType", "vector");
                String filePath = selectedFile.getAbsolutePath();
                if (isZipFile(selectedFile))
                {
                    // unzipFinished has already rejected packages that are not editable and hold
                    // more than one shapefile, so the first match is taken as the single layer.
                    File[] shpInZipFiles = getExtractDestination().listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return file.getName().endsWith("shp");
                        }
                    });
                    filePath = shpInZipFiles[0].getAbsolutePath();
                }
                importService.putExtra("fileName", filePath);
            }
            importService.putExtra("encoding", selectedEncoding);
            importService.putExtra("layerEditable", isEditable);
        }
        // The table name comes from the layer name typed or prefilled in the form, even when that
        // field was hidden for a package.
        String tableName = VectorDatabase.getNormalizedTableName(layerName);
        importService.putExtra("layerName", layerName);
        importService.putExtra("tableName", tableName);
        importService.putExtra("epsg", selectedEpsg);
        startService(importService);
    }

    private boolean selectedFileIsDxf()
    {
        // Compares the extension case-insensitively, so "plan.DXF" counts; a null file gives
        // false.
        if (selectedFile == null)
        {
            return false;
        }
        String ext = FilenameUtils.getExtension(selectedFile.getName());
        if (DXF_FILE_EXT.equalsIgnoreCase(ext))
        {
            return true;
        }
        return false;
    }

    @Override
    public void unzipProgress(Integer progress)
    {
        // Shows the task's progress value in the unzipping message.
        vectorImportMsg.setText(getString(R.string.unzipping_vector_file_percent, progress));
    }

    @Override
    public void unzipFinished(boolean success)
    {
        // Cleared first, so a recreation after this point neither retains nor reattaches a
        // finished task.
        unzipTask = null;
        if (success)
        {
            File destination = getExtractDestination();
            File[] shpFiles = destination.listFiles(new ShpFileFilter());
            // Rejects a package with no shapefiles, and a package that is not editable with more
            // than one, for example two SHPs in a read-only import. In both cases the activity
            // cancels and deletes the extracted files.
            if (shpFiles == null || shpFiles.length == 0)
            {
                Toast.makeText(AddVectorFromFileActivity.this, R.string.unzipping_vector_file_empty, Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_CANCELED);
                finishAndCleanActivity();
            }
            else if(!isEditable && shpFiles.length>1)
            {
                Toast.makeText(AddVectorFromFileActivity.this, R.string.unzipping_vector_file_more_than_one, Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_CANCELED);
                finishAndCleanActivity();
            }
            else
            {
                checkForXmlDefinitions(destination);
            }
        }
        else
        {
            Toast.makeText(AddVectorFromFileActivity.this, R.string.unzipping_vector_file_failed, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED);
            finishAndCleanActivity();
        }
    }

    /**
     * Each shapefile needs a sibling XML definition that is recognized, valid and gives both an
     * encoding and an EPSG. The first shapefile missing one stops the loop with differentEpsg
     * cleared, while an invalid definition or parse error cancels the activity.
     */
    private void checkForXmlDefinitions(File destination)
    {
        File[] shpFiles = destination.listFiles(new ShpFileFilter());
        int xmlCount = 0;
        for (File shpFile : shpFiles)
        {
            File xmlFile = new File(FileHelper.getFileWithoutExtension(shpFile.getAbsolutePath()) + ".xml");
            if (!xmlFile.exists())
            {
                differentEpsg = null;
                break;
            }
            try {
                LayerVectorParser.parserLayersVectorsParameters(xmlFile, new LayerVector(), new ArrayList<>(), null, null);
                if(LayerVectorParser.isTaxusXMLFile() && LayerVectorParser.isFileValid()) {
                    String encoding = null;
                    Integer epsg = null;
                    encoding = LayerVectorParser.readEncoding(xmlFile);
                    epsg = LayerVectorParser.readEpsg(xmlFile);
                    if (StringUtils.isNullOrEmpty(encoding) || epsg == null)
                    {
                        differentEpsg = null;
                        break;
                    }
                    xmlCount++;
                    // Keeps the first EPSG and replaces it only with a later one that differs from
                    // the project EPSG. With project 2180, files with 2180 then 4326 give 4326,
                    // and files with 4326 then 2180 also give 4326.
                    if (differentEpsg == null) {
                        differentEpsg = epsg;
                    } else if (epsg != AppProperties.getInstance().getProjectEpsg())
                        differentEpsg = epsg;
                }
                else
                {
                    Toast.makeText(AddVectorFromFileActivity.this, R.string.import_vector_config_file_invalid, Toast.LENGTH_LONG).show();
                    setResult(Activity.RESULT_CANCELED);
                    finishAndCleanActivity();
                    break;
                }
            }
            catch(XmlPullParserException | IOException | NoSuchAlgorithmException e)
            {
                Log.e(TAG, e.getMessage());
                Toast.makeText(AddVectorFromFileActivity.this, R.string.import_vector_config_file_invalid, Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_CANCELED);
                finishAndCleanActivity();
                return;
            }
        }
        // When every shapefile had a complete definition, the form is skipped and the import
        // starts at once, unless the EPSG check asks for a transformation first.
        if (xmlCount == shpFiles.length)
        {
            isDuringImport = true;
            hideSoftKeyboard();
            showImportingFrame(getString(R.string.importing_vector_file));
            if(!checkEpsgOfSurvey())
                askForTransformation();
            else
                startImport();
        }
        else
        {
            // Otherwise the form comes back with the layer name hidden, so the user only confirms
            // EPSG and encoding and validateUnzippedPackage skips the name check.
            hideLayerNameField();
            spinnerView.setVisibility(View.GONE);
            inputFormView.setVisibility(View.VISIBLE);
            import_vector.setEnabled(true);
        }
    }

    private void hideLayerNameField() {
        findViewById(R.id.vector_layer_layout).setVisibility(View.GONE);
    }

    /**
     * Shared exit for success, cancel and failure. Unlike onBackPressed, it deletes the extraction
     * folder without checking that it lies in the cache, then deletes the picked file only if it
     * is a cached copy.
     */
    private void finishAndCleanActivity()
    {
        if (isZipFile(selectedFile))
        {
            File extractDestination = getExtractDestination();
            if (extractDestination.exists())
            {
                if (extractDestination.isDirectory())
                {
                    FileHelper.deleteDirectoryWithContent(extractDestination);
                }
                else
                {
                    extractDestination.delete();
                }
            }
        }
        if (FileHelper.isThisFileInCache(this, selectedFile))
        {
            FileHelper.justDeleteItProperly(selectedFile);
        }
        finish();
    }
}
