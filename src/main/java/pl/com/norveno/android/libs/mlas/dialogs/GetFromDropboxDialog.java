/*
 * Shows a dialog that lets the user browse Dropbox folders and pick a file, whose Dropbox entries
 * are then handed to a background download task. onCreateView reads the extension filter, restores
 * the static current folder, and gets an access token from preferences or from the Dropbox sign-in
 * flow. It then starts a GetDropboxDir task that lists the folder into the adapter. Tapping a
 * folder or the parent row calls showDirectory, which changes currentDir and lists again. Tapping
 * a file picks a FileType from its extension, gathers the entries to fetch (for a shapefile, its
 * sibling files), starts GetFromDropboxDownloadFile and closes the dialog.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.utils.FileType;
import pl.com.norveno.android.libs.mlas.dropbox.DropboxClientFactory;
import pl.com.norveno.android.libs.mlas.dropbox.DropboxFilePickerAdapter;
import pl.com.norveno.android.libs.mlas.dropbox.GetFromDropboxDownloadFile;
import pl.com.norveno.android.libs.properties.AppProperties;

public class GetFromDropboxDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Preference file and key for the cached OAuth2 token; onCreateView reads it and
     * GetDropboxDir.onPostExecute removes it when Dropbox rejects the token.
     */
    private static final String DROPBOX_SHARED_PREFERENCES = "dropbox_shared_preferences";
    private static final String DROPBOX_ACCESS_TOKEN = "dropbox_access_token";
    private static final String ACCOUNT_PREFS_NAME = "tMap";
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    /**
     * Filled from string resources in onAttach, so they are null until the first attach.
     */
    private static String APP_KEY;
    private static String APP_SECRET;

    /**
     * Two spellings of the root: the parent of a top-level folder such as "/Maps" is the File "/",
     * while the listing call is given the empty path; requestDropboxDir turns the first into the
     * second.
     */
    private static final String FILE_ROOT_DIR = "/";
    private static final String ROOT_DIR = "";
    private static final String TAG = GetFromDropboxDialog.class.getSimpleName();
    private static final String FILE_EXTENSION_PRJ = ".prj";
    private static final String FILE_EXTENSION_SHX = ".shx";
    private static final String FILE_EXTENSION_SHP = ".shp";
    private static final String FILE_EXTENSION_DBF = ".dbf";
    /**
     * Bundle key for the String[] of extensions passed to DropboxFilePickerAdapter; it is read
     * from the arguments on first creation and from saved state after a recreate.
     */
    public static final String FILE_EXTENSION = "fileExtensions";

    ProgressBar progressBarX;
    /**
     * Public static and reloaded from a string resource each time the view is created, so it holds
     * the last value loaded.
     */
    public static String precentSign;

    /**
     * Request code used when this fragment asks for the two storage permissions.
     */
    public static final int PICKER_REQUEST_STORAGE_PERMISSION = 12349;

    private DropboxFilePickerAdapter adapter;
    private TextView parentFolder;
    private View parentContainer;
    /**
     * Static, so it outlives one dialog instance and a reopened picker starts in the last browsed
     * folder; null, "" and "/" all mean the root.
     */
    private static File currentDir;
    private String[] fileExtensions;
    /**
     * Static holder of the last download started by onItemClick, read and cleared from outside
     * through the two methods below.
     */
    private static GetFromDropboxDownloadFile asyncTask;
    /**
     * The listing in flight; requestDropboxDir cancels it before starting another, and a cancelled
     * AsyncTask skips onPostExecute, so an older listing cannot overwrite a newer one.
     */
    GetDropboxDir dirAsyncTask;

    public static Object getAsyncTask() {
        return asyncTask;
    }

    public static void setAsyncTaskNull() {
        asyncTask = null;
    }

    @Override
    public void onAttach(Activity activity) {
        APP_KEY = getString(R.string.dropbox_app_key);
        APP_SECRET = getString(R.string.dropbox_app_secret);
        super.onAttach(activity);
        // isStoragePermissionGranted has already asked for the permissions when it returns false;
        // the dialog closes, so it must be opened again after they are granted.
        if (!isStoragePermissionGranted()) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the Dropbox feature is not ENABLED, creating the view throws IllegalStateException
        // instead of returning a view.
        if (AppFeatures.getInstance().stateOfDropboxSupport().equals(AppFeatureState.ENABLED)) {
            getDialog().setTitle(R.string.choose_file_label);

            precentSign = getString(R.string.getFromDropboxDownloadFilePrecent);
            // Without a network the dialog is dismissed and a toast shown; the rest of the method
            // still runs and returns a view.
            if (!isNetworkConnected()) {
                dialogDissmiss();
                Toast.makeText(getActivity(), getString(R.string.no_connection_internet), Toast.LENGTH_LONG).show();
            }

            if (!isStoragePermissionGranted()) {
                dialogDissmiss();
            }

            // Saved state takes priority over arguments; if both are null, fileExtensions stays
            // null and is passed that way to the adapter.
            if (savedInstanceState == null) {
                savedInstanceState = getArguments();
            }
            if (savedInstanceState != null) {
                fileExtensions = savedInstanceState.getStringArray(FILE_EXTENSION);
            }
            View view = inflater.inflate(R.layout.dialog_dropbox_file_picker, container, false);

            progressBarX = (ProgressBar) view.findViewById(R.id.progressBar);
            parentContainer = view.findViewById(R.id.parent_folder_container);
            parentContainer.setOnClickListener(this);
            parentFolder = (TextView) view.findViewById(R.id.parent_folder);

            // Any root spelling is normalised to an empty-path File with the parent row hidden;
            // otherwise the remembered folder is shown as the parent text.
            if (currentDir == null || currentDir.getPath().equals(ROOT_DIR) || currentDir.getPath().equalsIgnoreCase(FILE_ROOT_DIR)) {
                currentDir = new File(ROOT_DIR);
                parentContainer.setVisibility(View.GONE);
            } else {
                parentFolder.setText(currentDir.getPath());
            }

            // Mode 0 is MODE_PRIVATE. The token is looked up in order: the cached preference, then
            // a token Auth holds from a finished sign-in (cached here for next time), else a new
            // sign-in is started and no listing runs on this pass.
            SharedPreferences prefs = getActivity().getSharedPreferences(DROPBOX_SHARED_PREFERENCES, 0);
            String accessToken = prefs.getString(DROPBOX_ACCESS_TOKEN, null);

            if (accessToken == null) {
                accessToken = Auth.getOAuth2Token();
                if (accessToken != null) {
                    prefs.edit().putString(DROPBOX_ACCESS_TOKEN, accessToken).apply();
                    initAndLoadData(accessToken);
                } else {
                    Auth.startOAuth2Authentication(getActivity(), getString(R.string.dropbox_app_key));
                }
            } else {
                initAndLoadData(accessToken);
            }

            // The listing task above may start before this adapter exists: onPreExecute runs
            // inside executeOnExecutor on this thread and so checks adapter for null, while
            // onPostExecute runs on a later main-thread turn, after this assignment.
            adapter = new DropboxFilePickerAdapter(getActivity(), fileExtensions, true);
            view.findViewById(R.id.close).setOnClickListener(this);
            ListView list = (ListView) view.findViewById(R.id.files);
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);

            return view;
        } else {
            throw new IllegalStateException("Dropbox support is disabled in this app");
        }
    }

    /**
     * currentDir must already be set, because requestDropboxDir builds the path from it.
     */
    private void initAndLoadData(String accessToken) {
        DropboxClientFactory.init(accessToken);
        requestDropboxDir(DropboxClientFactory.getClient());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray(FILE_EXTENSION, fileExtensions);
        super.onSaveInstanceState(outState);
    }

    private void requestDropboxDir(DbxClientV2 client) {
        Log.d(TAG, "Dropbox loading file and directory list");

        // Example: currentDir "/Maps/Roads" is listed as "/Maps/Roads"; "/" and "" are both listed
        // as "".
        String path = currentDir.toString().equalsIgnoreCase(FILE_ROOT_DIR) ? ROOT_DIR : currentDir.toString();
        if (dirAsyncTask != null) {
            dirAsyncTask.cancel(true);
        }
        dirAsyncTask = new GetDropboxDir(path, client);
        // executeOnExecutor with the thread pool keeps the listing from queuing behind other
        // AsyncTasks on the serial default executor that API 11 and later use.
        if (Build.VERSION.SDK_INT >= 11) {
            dirAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            dirAsyncTask.execute();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops onPostExecute, which calls getActivity() and updates views, from
        // running after the view is gone.
        if (dirAsyncTask != null && dirAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            dirAsyncTask.cancel(true);
        }
        super.onDestroyView();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts as connected; reachability of Dropbox is not checked.
        return connManager.getActiveNetworkInfo() != null;
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
        error.show();
    }

    public void dialogDissmiss() {
        this.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close) {
            this.dismiss();
        } else if (v.getId() == R.id.parent_folder_container) {
            if (isNetworkConnected()) {
                if (!ROOT_DIR.equals(currentDir.getAbsolutePath())) {
                    // Example: the parent of "/Maps/Roads" is "/Maps"; the parent of "/Maps" is
                    // "/", which showDirectory treats as root and requestDropboxDir lists as "".
                    showDirectory(currentDir.getParentFile());
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.no_connection_internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the extensions shp, zip, tmap, dxf, gpkg, tif and tiff are matched,
        // case-insensitively; any other file leaves listOfFiles empty and the tap does nothing.
        Metadata file = adapter.getItem(position);
        if (isNetworkConnected()) {
            if (file instanceof FolderMetadata) {
                showDirectory(new File(currentDir, file.getName()));
            } else {
                ArrayList<Metadata> listOfFiles = new ArrayList<>();
                String extension;

                File f = new File(currentDir, file.getName());
                // Example: "Roads.SHP" gives i = 5 and extension "SHP", which matches "shp"; a
                // name with no dot gives null.
                int i = f.getName().lastIndexOf('.');
                if (i > -1) {
                    extension = f.getName().substring(i + 1);
                } else {
                    extension = null;
                }

                // the metadata requests below run on the UI thread
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                FileType ft = null;
                DbxClientV2 client = DropboxClientFactory.getClient();
                if (extension != null && extension.equalsIgnoreCase("shp")) {
                    ft = FileType.SHP;
                    // Each getMetadata call throws when its file is missing, and the first failure
                    // skips the later lookups. Example: with no .shx the list holds .dbf and .shp
                    // only; with only .prj missing it holds three entries.
                    String path = FilenameUtils.removeExtension(new File(currentDir, file.getName()).getName());
                    try {
                        listOfFiles.add(client.files().getMetadata(new File(currentDir, path + ".dbf").getPath()));
                        listOfFiles.add(client.files().getMetadata(new File(currentDir, path + ".shp").getPath()));
                        listOfFiles.add(client.files().getMetadata(new File(currentDir, path + ".shx").getPath()));
                        listOfFiles.add(client.files().getMetadata(new File(currentDir, path + ".prj").getPath()));
                    } catch (GetMetadataErrorException e) {
                        e.printStackTrace();
                    } catch (DbxException e) {
                        e.printStackTrace();
                    }
                } else if (extension != null && extension.equalsIgnoreCase("zip")) {
                    ft = FileType.ZIP;
                    listOfFiles.add(file);
                } else if (extension != null && extension.equalsIgnoreCase("tmap")) {
                    ft = FileType.TMAP;
                    listOfFiles.add(file);
                } else if (extension != null && extension.equalsIgnoreCase("dxf")) {
                    ft = FileType.DXF;
                    listOfFiles.add(file);
                } else if (extension != null && extension.equalsIgnoreCase("gpkg")) {
                    ft = FileType.GPKG;
                    listOfFiles.add(file);
                } else if (extension != null && (extension.equalsIgnoreCase("tif") || extension.equalsIgnoreCase("tiff"))) {
                    ft = FileType.TIF;
                    listOfFiles.add(file);
                }

                // A shapefile needs at least the first three lookups (.dbf, .shp, .shx) to have
                // succeeded; fewer gives a toast and no download, while a missing .prj alone is
                // accepted.
                if (ft == FileType.SHP && listOfFiles.size() < 3) {
                    Toast.makeText(getActivity(), getString(R.string.dropbox_file_missing), Toast.LENGTH_LONG).show();
                } else {
                    if (listOfFiles.size() > 0) {
                        // The task gets the activity rather than this fragment, so it keeps
                        // running after the dialog is dismissed just below.
                        asyncTask = new GetFromDropboxDownloadFile(getActivity(), client, listOfFiles, ft);
                        dialogDissmiss();
                        asyncTask.execute();
                    }
                }
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_connection_internet), Toast.LENGTH_LONG).show();
        }
    }

    public boolean isStoragePermissionGranted() {
        // Runtime checks apply from API 23; both write and read must be granted, otherwise both
        // are requested and false is returned. Older versions grant them at install time.
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {
                Log.v(TAG, "Permission is revoked");
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PICKER_REQUEST_STORAGE_PERMISSION);
                return false;
            }
        } else {
            Log.v(TAG, "Permission is granted");
            return true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no dialog, for example when the fragment is embedded as a plain view, showsDialog
        // is turned off before super so DialogFragment does not try to set the view into a missing
        // dialog.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    private void showDirectory(File directory) {
        // Null or "/" hides the parent row. currentDir is set before the listing starts because
        // requestDropboxDir reads it.
        if (directory != null && !FILE_ROOT_DIR.equals(directory.getPath())) {
            parentContainer.setVisibility(View.VISIBLE);
            parentFolder.setText(directory.toString());
        } else {
            parentContainer.setVisibility(View.GONE);
        }
        currentDir = directory;

        adapter.clear();
        requestDropboxDir(DropboxClientFactory.getClient());
    }

    /**
     * Inner class, so it reads and updates the fragment's adapter and progress bar directly; the
     * listing runs on a pool thread and the results are applied on the main thread.
     */
    private class GetDropboxDir extends AsyncTask<Void, Void, List<Metadata>> {

        private DbxClientV2 dropboxClient;
        private String path;
        /**
         * Set only for errors other than ListFolderErrorException, which is a DbxException
         * subclass caught first; a bad path therefore leaves error null and shows no toast.
         */
        private DbxException error;

        GetDropboxDir(String path, DbxClientV2 dropboxClient) {
            this.path = path;
            this.dropboxClient = dropboxClient;
        }

        @Override
        protected void onPreExecute() {
            if (progressBarX != null) {
                progressBarX.setVisibility(View.VISIBLE);
            }
            if (adapter != null) {
                adapter.clear();
            }
            super.onPreExecute();
        }

        @Override
        protected List<Metadata> doInBackground(Void... params) {
            if (Build.VERSION.SDK_INT >= 11) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            List<Metadata> entries = new ArrayList<>();
            // On any Dropbox error the empty list is returned, so the picker shows an empty
            // folder. A failed connection or sign-in is also told when the task finishes.
            try {
                ListFolderResult listResult = dropboxClient.files().listFolder(path);
                entries = new ArrayList<>(listResult.getEntries());
                // Each continuation page is appended. If a continuation call fails, entries keeps
                // the pages already read.
                while (listResult.getHasMore()) {
                    listResult = dropboxClient.files().listFolderContinue(listResult.getCursor());
                    entries.addAll(listResult.getEntries());
                }
            } catch (ListFolderErrorException e) {
                e.printStackTrace();
            } catch (DbxException e) {
                e.printStackTrace();
                error = e;
            }
            return entries;
        }

        @Override
        protected void onPostExecute(List<Metadata> result) {
            if (progressBarX != null) {
                progressBarX.setVisibility(View.GONE);
            }
            // Clearing first replaces the old listing rather than appending to it.
            adapter.clear();
            adapter.addAll(result);
            adapter.notifyDataSetChanged();
            // An expired or revoked token is forgotten, so the next opening signs in again.
            if (error instanceof InvalidAccessTokenException) {
                getActivity().getSharedPreferences(DROPBOX_SHARED_PREFERENCES, 0).edit().remove(DROPBOX_ACCESS_TOKEN).apply();
                // Clearing the stored sign-in result stops Auth.getOAuth2Token in onCreateView
                // from handing back the rejected token; dropping the client makes the next
                // initAndLoadData build a new one.
                AuthActivity.result = null;
                DropboxClientFactory.clearClient();
                showToast(getString(R.string.dropbox_sign_in_expired));
            } else if (error != null) {
                showToast(getString(R.string.error_connecting_msg));
            }
        }
    }

    /**
     * Delegates to the app-wide AppProperties singleton.
     */
    public String getProjectsPath() {
        return AppProperties.getInstance().getProjectsPath();
    }
}
