/*
 * Counts, in the background, the map layers without a map in a project's meta database, and shows
 * the count in a TextView with a spinning drawable while it works. The drawable placed in the
 * view's left slot holds a weak reference to its task. Through it, a reused view can find the task
 * already bound to it and then cancel or keep it. A finished task writes to the view only if the
 * view is still bound to that same task, then stores the count on the project item.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.CopyMeasurementActivity;

public class NumberOfSurveyAsyncLoader {

    private Context contex;

    private final int loadingSize;

    public NumberOfSurveyAsyncLoader(Context contex) {
        this.contex = contex;
        // 12 dp converted to pixels for the spinner's size; at a density of 2.0 this is 24 px.
        loadingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, this.contex.getResources().getDisplayMetrics());

    }

    public void calculateProjectSize(CopyMeasurementActivity.ProjectItem projectItem, TextView textView) {
        // Nothing starts when the view is already computing the same project directory.
        if (cancelPotentialLoading(projectItem.projectDir, textView)) {
            final ProjectSizeLoaderTask task = new ProjectSizeLoaderTask(contex,projectItem, textView);
            final LoadingDrawable loadingDrawable = new LoadingDrawable(contex.getResources(), task);
            loadingDrawable.setBounds(0, 0, loadingSize,loadingSize);
            // Layer 0 is the only layer, the rotation drawable, and the cast requires it to be
            // Animatable.
            Animatable animationDrawable = (Animatable) loadingDrawable.getDrawable(0);
            textView.setCompoundDrawables(loadingDrawable,null,null,null);
            animationDrawable.start();
            textView.setText(R.string.project_size_calculating_description);
            task.execute(projectItem.projectDir);
        }
    }

    private boolean cancelPotentialLoading(File file, TextView textView) {
        final ProjectSizeLoaderTask projectSizeLoaderTask = getProjectSizeLoaderTask(textView);

        if (projectSizeLoaderTask != null) {
            final File path = projectSizeLoaderTask.filePath;
            // filePath is set only once doInBackground starts, so a task still queued has a null
            // path and is cancelled even for the same project.
            if (path == null || !path.getAbsolutePath().equals(file.getAbsolutePath())) {
                projectSizeLoaderTask.cancel(true);
            } else {
                // The same project is already being processed.
                return false;
            }
        }
        return true;
    }

    private ProjectSizeLoaderTask getProjectSizeLoaderTask(TextView textView) {
        if (textView != null) {
            // Index 0 is the left compound drawable, where calculateProjectSize places the
            // LoadingDrawable.
            final Drawable drawable = textView.getCompoundDrawables()[0];
            if (drawable instanceof LoadingDrawable) {
                final LoadingDrawable downloadedDrawable = (LoadingDrawable) drawable;
                return downloadedDrawable.getProjectSizeLoaderTask();
            }
        }
        return null;
    }

    static class LoadingDrawable extends LayerDrawable {
        /**
         * The reference is weak, so the drawable attached to the view does not keep a finished
         * task reachable.
         */
        private final WeakReference<ProjectSizeLoaderTask> projectSizeLoaderTaskReference;

        public LoadingDrawable(Resources res, ProjectSizeLoaderTask projectSizeLoaderTask) {
            super(new Drawable[]{res.getDrawable(R.drawable.rotation_drawable)});
            projectSizeLoaderTaskReference =
                    new WeakReference<>(projectSizeLoaderTask);
        }

        public ProjectSizeLoaderTask getProjectSizeLoaderTask() {
            return projectSizeLoaderTaskReference.get();
        }
    }

    class ProjectSizeLoaderTask extends AsyncTask<File, Void, Integer> {

        private final WeakReference<TextView> weakTextView;
        private final WeakReference<CopyMeasurementActivity.ProjectItem> weakProjectItem;

        private Context context;

        public ProjectSizeLoaderTask(Context context, CopyMeasurementActivity.ProjectItem projectItem, TextView textView) {
            this.context = context;
            weakTextView = new WeakReference<>(textView);
            weakProjectItem = new WeakReference<>(projectItem);

        }





        private File filePath;

        @Override
        protected Integer doInBackground(File... params) {
            this.filePath = params[0];
            final MeasureCopyMetaOpenHelper helper =
                    new MeasureCopyMetaOpenHelper(context, new File(filePath,"meta_db.sqlite"));
            helper.getConnectionSource();
            try {
                Dao<MapLayer,?> layerDao = helper.getDao(MapLayer.class);
                QueryBuilder<MapLayer,?> queryBuilder = layerDao.queryBuilder();
                // Only layers whose map_id is null are counted.
                queryBuilder.where().isNull("map_id");

                List<MapLayer> layers = queryBuilder.query();

                return layers.size();

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                helper.close();
            }
            // -1 signals a failed query; onPostExecute shows it as no layers.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer i) {

            if(isCancelled()){
                i = null;
            }

          if(weakTextView != null &&  weakProjectItem != null){
              TextView view = weakTextView.get();
              CopyMeasurementActivity.ProjectItem projectItem = weakProjectItem.get();
              // A null view yields a null task, so it fails this check; a view rebound to a newer
              // task also fails, so stale results are dropped.
              if(this == getProjectSizeLoaderTask(view) && projectItem != null){
                  // Any count of 0 or below, including -1 from a failed query, shows the no-layers
                  // text.
                  if(i > 0){
                      view.setText(String.format(Locale.ENGLISH, contex.getString(R.string.project_measure_copy_number_of_survey_layers, i)));
                  }else {
                      view.setText(R.string.project_measure_copy_no_survey_layers);
                  }
                  view.setCompoundDrawables(null,null,null,null);
                  // The raw value is stored, so a failed query leaves -1 on the item.
                  projectItem.setNumberOfLayers(i);
              }
          }

        }
    }
}
