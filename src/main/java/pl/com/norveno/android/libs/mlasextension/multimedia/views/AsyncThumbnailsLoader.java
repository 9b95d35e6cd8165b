/*
 * Loads multimedia thumbnails into ImageViews off the UI thread, getting each bitmap from the
 * shared MultimediaStorage instance. loadThumbnail either handles the view at once (null file,
 * audio) or starts a BitmapLoaderTask and puts a LoadingDrawable placeholder on the view that
 * points back to that task. The view's current drawable is the only link between a view and its
 * pending load. A new request reads it to keep or cancel the running task, and onPostExecute reads
 * it so a result is applied only while it is still the latest task for that view.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.File;
import java.lang.ref.WeakReference;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity.MultimediaType;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

/**
 * Helper class to load thumbnails of photos/movies from hard drive or cache and
 * display it on the view. Loading is performed in background AsyncTask not to
 * load application UI/UX. This class holds also helper classes.
 * 
 */
public class AsyncThumbnailsLoader {

    /**
     * Placeholder shown while a load runs; it wraps the picture icon and carries the task so the
     * task can be found from the view. The reference is weak, so the drawable does not keep a task
     * alive, and getBitmapLoaderTask returns null once the task has been collected.
     */
    static class LoadingDrawable extends LayerDrawable {
        private final WeakReference<AsyncThumbnailsLoader.BitmapLoaderTask> bitmapLoaderTaskReference;

        public LoadingDrawable(Resources resources, AsyncThumbnailsLoader.BitmapLoaderTask bitmapLoaderTask) {
            super(new Drawable[]{(BitmapDrawable) resources.getDrawable(R.drawable.ic_action_picture)});
            bitmapLoaderTaskReference = new WeakReference<AsyncThumbnailsLoader.BitmapLoaderTask>(bitmapLoaderTask);
        }

        public AsyncThumbnailsLoader.BitmapLoaderTask getBitmapLoaderTask() {
            return bitmapLoaderTaskReference.get();
        }
    }

    class BitmapLoaderTask extends AsyncTask<File, Void, Bitmap> {
        /**
         * Set only when doInBackground starts, so it stays null while the task is queued;
         * cancelPotentialLoading treats a null path as a different file and cancels.
         */
        private File filePath;
        private final WeakReference<ImageView> weakImageView;

        public BitmapLoaderTask(ImageView imageView) {
            weakImageView = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(File... params) {
            filePath = params[0];
            return loadBitmap(filePath);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A cancelled task's bitmap is dropped here; the no-media image is shown only if this
            // task is still the view's current one.
            if (isCancelled()) {
                bitmap = null;
            }

            if (weakImageView != null) {
                final ImageView imageView = weakImageView.get();
                // If the view was collected, getBitmapLoaderTask(null) returns null and the check
                // below fails, so nothing is drawn; the same happens when a newer load has
                // replaced this task's placeholder.
                final AsyncThumbnailsLoader.BitmapLoaderTask bitmapLoaderTask = getBitmapLoaderTask(imageView);
                if (this == bitmapLoaderTask) {
                    // Fades from transparent over 200 ms to the thumbnail, or to the no-media
                    // bitmap when loading gave nothing; the fallback is centered unscaled, while a
                    // real thumbnail is cropped to fill the view.
                    final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                            new ColorDrawable(android.graphics.Color.TRANSPARENT),
                            new BitmapDrawable(resources, bitmap == null ? noItemBmp
                                    : bitmap)});
                    imageView.setImageDrawable(transitionDrawable);
                    if (bitmap == null) {
                        imageView.setScaleType(ScaleType.CENTER);
                    }
                    else {
                        imageView.setScaleType(ScaleType.CENTER_CROP);
                    }
                    transitionDrawable.startTransition(200);
                }
            }
        }

    }

    private Bitmap noItemBmp;
    private final MultimediaType multimediaType;
    private final int optimalThumbnailSize;

    private Resources resources;

    /**
     * Helper constructor which requires from caller knowledge about specific
     * multimedia type (movies and photos have to be displayed in different
     * way).
     * 
     * @param context
     * @param multimediaType
     */
    public AsyncThumbnailsLoader(Context context, MultimediaType multimediaType) {
        this.resources = context.getResources();
        this.multimediaType = multimediaType;
        this.noItemBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_media_file);
        this.optimalThumbnailSize = (int) context.getResources().getDimension(R.dimen.image_thumbnail_size);
    }

    /*
    Start procedure which is responsible for loading thumbnails files (or special for audio) and display them in views.
     */
    public void loadThumbnail(File filePath, ImageView imageView) {
        // Clearing the drawable also drops any LoadingDrawable, so a task still running for this
        // view finds no match and leaves it empty.
        if (filePath == null) {
            imageView.setImageDrawable(null);
            return;
        }

        // Audio has no thumbnail: a fixed play icon is shown synchronously and no task starts.
        // Setting a resource also replaces any placeholder, so an earlier task for this view no
        // longer applies.
        if (MultimediaType.RECORD.equals(multimediaType)) {
            imageView.setScaleType(ScaleType.CENTER);
            imageView.setScaleType(ScaleType.CENTER);
            imageView.setImageResource(R.drawable.play);

            imageView.setMinimumHeight(this.optimalThumbnailSize);
            return;
        }

        // A false result means a task for the same file is already running on this view, so
        // nothing is restarted. The placeholder must be on the view before execute so that
        // onPostExecute finds this task there.
        if (cancelPotentialLoading(filePath, imageView)) {
            final AsyncThumbnailsLoader.BitmapLoaderTask bitmapLoaderTask = new AsyncThumbnailsLoader.BitmapLoaderTask(
                    imageView);
            final LoadingDrawable loadingDrawable = new LoadingDrawable(resources, bitmapLoaderTask);
            imageView.setScaleType(ScaleType.CENTER);
            imageView.setImageDrawable(loadingDrawable);

            imageView.setMinimumHeight(this.optimalThumbnailSize);
            bitmapLoaderTask.execute(filePath);
        }
    }

    private boolean cancelPotentialLoading(File filePath, ImageView imageView) {
        final AsyncThumbnailsLoader.BitmapLoaderTask bitmapLoaderTask = getBitmapLoaderTask(imageView);

        if (bitmapLoaderTask != null) {
            final File bitmapFilePath = bitmapLoaderTask.filePath;
            // Files are compared by absolute path; a task for another file, or one not yet
            // started, is cancelled with interruption and a new load follows.
            if (bitmapFilePath == null || !bitmapFilePath.getAbsolutePath().equals(filePath.getAbsolutePath())) {
                bitmapLoaderTask.cancel(true);
            }
            else {
                // The same work is already in progress
                return false;
            }
        }
        return true;
    }

    private AsyncThumbnailsLoader.BitmapLoaderTask getBitmapLoaderTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncThumbnailsLoader.LoadingDrawable) {
                return ((LoadingDrawable) drawable).getBitmapLoaderTask();
            }
        }
        return null;
    }

    private Bitmap loadBitmap(File filePath) {
        if (!filePath.exists()) {
            return null;
        }

        return MultimediaStorage.getInstance().getThumbnail(filePath, this.multimediaType);
    }

}
