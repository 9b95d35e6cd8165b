/*
 * Shows the user's other projects that share the current project's coordinate system, so one can
 * be picked as the source or target of a measurement copy. onCreate fills the list from saved
 * state or from a background scan, and each row with an unknown layer count asks
 * NumberOfSurveyAsyncLoader to count it. Tapping a row with layers starts a
 * ProjectMeasureCopyTask, which reports back through onTaskProgressChange and onTaskFinish. The
 * copy task is kept across configuration changes by onRetainNonConfigurationInstance and rebound
 * to the new activity in onCreate.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.epsg.EPSGProjectHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.projects.ProjectHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.NumberOfSurveyAsyncLoader;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.ProjectMeasureCopyTask;
import pl.com.norveno.android.libs.properties.AppProperties;

public class CopyMeasurementActivity
  extends TaxusOrmLiteActivity<MetaDatabaseHelper>
  implements AdapterView.OnItemClickListener, MeasureMngTaskFeedback
{
  public static final int MEASURE_LAYER_COPY_REQUEST = 8765;
  private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
  /**
   * Bundle key under which the loaded project rows are saved so a recreated activity can skip the
   * rescan.
   */
  private static final String PROJECTS_LIST_KEY = "projectsListKey";
  
  private ProjectsAdapter projectsAdapter;
  /**
   * Current project-scan task; onPause cancels it, and onSaveInstanceState and onResume check
   * whether it was cancelled to decide between saving the list and rescanning.
   */
  private AsyncTask<Integer, Void, List<CopyMeasurementActivity.ProjectItem>> loaderTask = null;
  private SimpleDateFormat dateFormat;
  
  /**
   * Running copy task, returned from onRetainNonConfigurationInstance so a screen rotation does
   * not lose it.
   */
  private ProjectMeasureCopyTask copyTask = null;
  private NumberOfSurveyAsyncLoader asyncLoader;
  
  private ProgressInfoDialogFragment progressInfoDialog;
  
  @Override
  protected void attachBaseContext(Context newBase) {
    // The base context is passed through LocaleManager.updateResources before being attached, so
    // the activity's resources are resolved from the context it returns.
    super.attachBaseContext(LocaleManager.updateResources(newBase));
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setTitle(R.string.dialog_project_title);
    setContentView(R.layout.activity_project_management);
    
    // The shared layout's close button finishes the activity without copying, so it is relabelled
    // as cancel.
    findViewById(R.id.close).setOnClickListener(onCloseClickListener);
    ((Button) findViewById(R.id.close)).setText(R.string.cancel);

    // Row dates follow the device's 12/24-hour setting; getView formats each project's
    // modification time with this pattern.
    if (DateFormat.is24HourFormat(this)) {
      dateFormat = new SimpleDateFormat(getString(R.string.datetime_24h_format));
    } else {
      dateFormat = new SimpleDateFormat(getString(R.string.datetime_12h_format));
    }

    projectsAdapter = new ProjectsAdapter();
    ((ListView) findViewById(R.id.projects_list)).setAdapter(projectsAdapter);
    ((ListView) findViewById(R.id.projects_list)).setOnItemClickListener(this);

    // A saved list is reused as is, including any layer counts already found, so rows with known
    // counts are not counted again.
    if (savedInstanceState != null  && savedInstanceState.containsKey(PROJECTS_LIST_KEY)) {
      // odtwarzanie wczesniej wczytanych danych o projektach: np po obrocie ekranu
      ArrayList<ProjectItem> prevProjectsList = savedInstanceState.getParcelableArrayList(PROJECTS_LIST_KEY);
      projectsAdapter.updateItems(prevProjectsList);
    } else {
      loadProjectsList(null);
    }
    // getView asks this loader to count survey layers for rows whose count is still -1.
    asyncLoader = new NumberOfSurveyAsyncLoader(this);
    
    // A copy task retained from the previous instance is rebound so its progress and finish
    // callbacks reach this activity and its dialogs.
    Object lastNonConfigInstance = getLastNonConfigurationInstance();
    if (lastNonConfigInstance != null) {
      copyTask = (ProjectMeasureCopyTask) lastNonConfigInstance;
      copyTask.updateContext(this, this);
    }
  }
  
  @Override
  public Object onRetainNonConfigurationInstance() {
    return copyTask;
  }
  
  /**
   * When the scan was cancelled by onPause the list may be partial, so it is not saved; the
   * missing key then makes onCreate rescan.
   */
  protected void onSaveInstanceState(Bundle outState) {
    // zachowuje wczytana liste projektow, aby nie wczytywac jej ponownie po odtworzeniu aktywnosci
    if (loaderTask == null || !loaderTask.isCancelled()) {
      outState.putParcelableArrayList(PROJECTS_LIST_KEY, projectsAdapter.getListOfProjects());
    }
    super.onSaveInstanceState(outState);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // Restarts a scan that onPause cancelled before it finished; a completed scan is not repeated.
    if (loaderTask != null && loaderTask.isCancelled()) {
      loadProjectsList(null);
    }
  }
  
  @Override
  protected void onPause() {
    // Cancels with interruption; doInBackground also checks isCancelled before each project, so
    // the scan stops between projects.
    if(loaderTask != null && !loaderTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
      loaderTask.cancel(true);
    }
    super.onPause();
  }
  
  private void loadProjectsList(final String filter) {
    // The current project's CRS code is passed in as params[0] and compared with each candidate's
    // EPSG.
    loaderTask = new AsyncTask<Integer, Void, List<ProjectItem>>() {
      @Override
      protected List<ProjectItem> doInBackground(Integer... params) {
        List<ProjectItem> list = new ArrayList<>();
        for (File pd : ProjectHelper.getAllProjects()) {
            if (this.isCancelled()) {
              break;
            }
            // A project is listed only if it is valid, uses the same EPSG code and is not the
            // current project (names compared ignoring case); its layer count starts at -1,
            // meaning not yet counted.
            if ( ProjectHelper.isProjectValid(pd) && compareEpsg(pd, params[0]) &&
            		!AppProperties.getInstance().getCurrentProjectName().equalsIgnoreCase(pd.getName())) {
              list.add(new ProjectItem(pd.getName(), pd, -1,
                  pd.lastModified()));
            }
          }
        return list;
      }
      
      private boolean compareEpsg(File projectDir, int currentEpsg) {
        // The EPSG code is read from the file named "prj" inside the project directory.
        return currentEpsg == EPSGProjectHelper.readProjectEpsg(new File(projectDir, "prj"));
      }
      
      @Override
      protected void onPostExecute(List<ProjectItem> list) {
        // AsyncTask does not call onPostExecute for a cancelled task, so this runs only after a
        // full scan; an empty result swaps the list for the empty-state frame.
        if (list == null || list.size()==0) {
          findViewById(R.id.projects_empty_frame).setVisibility(View.VISIBLE);
          findViewById(R.id.projects_list).setVisibility(View.GONE);
        } else {
          projectsAdapter.updateItems(list);
        }
        super.onPostExecute(list);
      }
    }.execute(AppProperties.getInstance().getCrsForProject(AppProperties.getInstance().getCurrentProjectName()));
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    ProjectItem item = projectsAdapter.getProjectItem(position);
    // A count of -1 (not yet counted) or 0 both block the copy and only show a toast.
    if (item.getNumberOfLayers() <= 0) {
      Toast.makeText(this, R.string.project_measure_copy_no_survey_layers, Toast.LENGTH_SHORT).show();
    } else {
      // The task is stored in copyTask, which is what gets retained across rotation.
      copyTask = new ProjectMeasureCopyTask(this, this);
      copyTask.execute(item.name);
    }
  }
  
  
  /**
   * After recreation the dialog fragment may already exist under its tag, so it is reused instead
   * of adding a second one; a new one cannot be cancelled by the user.
   */
  private void showProgressInfoDialog() {
    Fragment d = getFragmentManager().findFragmentByTag(
            ProgressInfoDialogFragment.TAG+"fragment");
    if(d != null) {
        progressInfoDialog = (ProgressInfoDialogFragment) d;
    } else {
        progressInfoDialog = new ProgressInfoDialogFragment();
        progressInfoDialog.setCancelable(false);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(progressInfoDialog, ProgressInfoDialogFragment.TAG+"fragment");
        ft.commit();
    }
  }
  
  /**
   * The field is cleared so the next progress update creates or finds the dialog again.
   */
  private void dismissProgressInfoDialog() {
    FragmentManager fm = getFragmentManager();
    Fragment f = fm.findFragmentByTag(
            ProgressInfoDialogFragment.TAG+"fragment");
    if(f!=null) {
      FragmentTransaction ft = fm.beginTransaction();
      ft.remove(f);
      ft.commit();
    }

    progressInfoDialog = null;
  }
  
  /**
   * @param text info o postepie realizacji zadania
   */
  public void onTaskProgressChange(String text) {
    // The progress dialog is shown lazily on the first progress report rather than when the task
    // starts.
    if (progressInfoDialog == null) {
      showProgressInfoDialog();
    }
    progressInfoDialog.setProgressInfo(text);
  }
  
  /**
   * procedura realizowana po zakonczeniu zadania
   * @param task zadanie, ktore reagujemy po koncu
   * @param wasSuccess flaga czy sie powiodlo
   * @param feedback info tekstowe o wyniku zadania
   */
  public void onTaskFinish(MeasureMngTaskTag task, boolean wasSuccess, String feedback) {
    // RESULT_OK is set on success and on failure alike, so the calling screen is told something
    // happened either way; failure shows the feedback in an alert and finishes only after OK.
    dismissProgressInfoDialog();
    setResult(RESULT_OK, new Intent());
    if (wasSuccess) {
      if(!StringUtils.isNullOrEmpty(feedback)) {
        Toast.makeText(this, feedback, Toast.LENGTH_SHORT).show();
      }
      finish();
    } else {
      new AlertDialog.Builder(this)
        .setIcon(R.drawable.ic_action_warning)
        .setTitle(R.string.warning)
        .setMessage(feedback)
        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        })
        .show();
    }
  }
  
  
  /**
   * Parcelable list row; numberOfLayers is -1 while unknown, 0 for no survey layers, and the layer
   * count otherwise.
   */
  public static class ProjectItem implements Parcelable {
    public final String name;
    public final File projectDir;
    public int numberOfLayers = -1;
    public final long lastModificationTime;
    
    /**
     * Fields are read in the same order writeToParcel writes them: name, path, layer count, time.
     */
    public ProjectItem(Parcel in) {
      name = in.readString();
      projectDir = new File(in.readString());
      numberOfLayers = in.readInt();
      lastModificationTime = in.readLong();
    }
    
    public ProjectItem(String name, File projectDir, int numberOfLayers, long lastModificationTime) {
      this.name = name;
      this.projectDir = projectDir;
      this.numberOfLayers = numberOfLayers;
      this.lastModificationTime = lastModificationTime;
    }
    
    public int getNumberOfLayers() {
      return numberOfLayers;
    }
    
    public void setNumberOfLayers(int numberOfLayers) {
      this.numberOfLayers = numberOfLayers;
    }
    
    @Override
    public int describeContents() {
      return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(name);
      // The directory is sent as its absolute path and rebuilt as a File on reading.
      dest.writeString(projectDir.getAbsolutePath());
      dest.writeInt(numberOfLayers);
      dest.writeLong(lastModificationTime);
    }
    
    public static final Parcelable.Creator<ProjectItem> CREATOR = new Parcelable.Creator<ProjectItem>() {
      @Override
      public ProjectItem createFromParcel(Parcel in) {
        return new ProjectItem(in);
      }
      
      @Override
      public ProjectItem[] newArray(int size) {
        return new ProjectItem[size];
      }
    };
  }
  
  private View.OnClickListener onCloseClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      finish();
    }
  };
  
  /**
   * Caches a row's views and the watcher currently attached to its layer text, so recycled rows
   * can detach it.
   */
  private class ViewHolder {
    TextView nameText;
    TextView layersText;
    TextView dateText;
    ImageView projectIcon;
    TextWatcher layersWatcher;
  }
  
  private class ProjectsAdapter extends BaseAdapter {
    private List<ProjectItem> projectItems = new ArrayList<>();
    
    /**
     * Copies the given list, so the adapter does not share it with the caller; getListOfProjects
     * copies on the way out too.
     */
    public void updateItems(List<ProjectItem> newItems) {
      projectItems = new ArrayList<>(newItems);
      notifyDataSetChanged();
    }
    
    public ArrayList<ProjectItem> getListOfProjects() {
      return new ArrayList<>(projectItems);
    }
    
    public ProjectItem getProjectItem(int position) {
      // Returns null for a position past the end instead of throwing.
      if (!projectItems.isEmpty() && projectItems.size() > position) {
        return projectItems.get(position);
      }
      return null;
    }
    
    @Override
    public int getCount() {
      return projectItems.size();
    }
    
    @Override
    public Object getItem(int position) {
      return projectItems.get(position);
    }
    
    @Override
    public long getItemId(int position) {
      // Ids are not used; every row reports 0.
      return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ProjectItem item = (ProjectItem) getItem(position);
      ViewHolder holder;
      View v = convertView;
      
      // Views are inflated only for new rows; recycled rows reuse the holder stored in the tag.
      if (v == null) {
        holder = new ViewHolder();
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.list_item_project_with_survey, null);
        holder.projectIcon = ((ImageView) v.findViewById(R.id.project_item_icon));
        holder.nameText = ((TextView) v.findViewById(R.id.project_name));
        holder.layersText = ((TextView) v.findViewById(R.id.project_survey));
        holder.projectIcon = ((ImageView) v.findViewById(R.id.project_item_icon));
        holder.dateText = ((TextView) v.findViewById(R.id.project_date));
        v.setTag(holder);
      } else {
        holder = (ViewHolder) v.getTag();
      }
      
      holder.nameText.setText(item.name);
      holder.layersText.setSelected(true);
      holder.dateText.setText(dateFormat.format(new Date(item.lastModificationTime)));
      
      // A recycled row may still carry the watcher of the project it showed before, which must be
      // removed before binding this item.
      if (holder.layersWatcher != null) {
        holder.layersText.removeTextChangedListener(holder.layersWatcher);
        holder.layersWatcher = null;
      }
      // For an uncounted item, any text change in the layer view triggers notifyDataSetChanged,
      // which re-binds the rows from their items' current counts; the watcher is attached before
      // the loader is asked to count.
      if (item.getNumberOfLayers() == -1) {
        holder.layersWatcher = new TextWatcher() {
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }
          
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }
          
          @Override
          public void afterTextChanged(Editable s) {
            notifyDataSetChanged();
          }
        };
        holder.layersText.addTextChangedListener(holder.layersWatcher);
        asyncLoader.calculateProjectSize(item, holder.layersText);
        holder.projectIcon.setImageResource(R.drawable.project_icon);
      } else if (item.getNumberOfLayers() == 0) {
        holder.projectIcon.setImageResource(R.drawable.project_icon);
        holder.layersText.setText(R.string.project_measure_copy_no_survey_layers);
      } else {
        // Projects with layers get a different icon and the count formatted into the string
        // resource.
        holder.projectIcon.setImageResource(R.drawable.ic_launcher);
        holder.layersText.setText(String.format(Locale.ENGLISH, getString(R.string.project_measure_copy_number_of_survey_layers, item.getNumberOfLayers())));
      }
      return v;
    }
  }
  
}
