package pl.com.norveno.android.libs.mlasextension.multimedia.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity.MultimediaType;

/**
 * This class is responsible for holding copies of thumbnails of survey
 * multimedia files (photos/movies). To perform all actions for accessing to
 * multimedia files should be used only this class.
 * 
 */
public class MultimediaStorage {
    private static final String TAG = "MultimediaStorage";
    private static MultimediaStorage instance;

    private MultimediaCache multimediaCache;
    private Context appContext;
    private final int thumbnailSize;

    /**
     * Return the shared instance of the MultimediaStorage.
     * 
     * @return singleton instance
     */
    public static synchronized MultimediaStorage getInstance() {
        // Returns null until registerInstance has been called.
        return instance;
    }

    /**
     * Create the shared instance if it has not been created yet. After
     * registration, all calls to getInstance() will return this instance.
     * 
     * @param ctx
     *            base context
     */
    public static synchronized void registerInstance(Context ctx) {
        // Only the first registration creates the instance. Later calls, even with a different
        // context, are ignored.
        if (instance == null) {
            instance = new MultimediaStorage(ctx);
        }
    }

    /**
     * Create an instance. This should never be called more than once, except
     * when used through registerInstance().
     * 
     * @param appContext
     *            base context
     */
    private MultimediaStorage(Context appContext) {
        this.appContext = appContext;
        thumbnailSize = (int) appContext.getResources().getDimension(R.dimen.image_thumbnail_size);
        this.multimediaCache = new MultimediaCache(appContext, getCacheSize());
    }

    /**
     * When directory with multimedia files is set or changed this method need
     * to be invoked to prepare cache on the new folder.
     */
    public void reinitMultimediaStorage() {
        this.multimediaCache.reinitCache(appContext, getCacheSize());
    }

    private int getCacheSize() {
        // The resource holds megabytes. For example, 10 becomes 10 * 1024 * 1024 = 10485760 bytes.
        return appContext.getResources().getInteger(R.integer.disk_cache_size) * 1024 * 1024;
    }

    /**
     * Read the thumbnail from cache. If thumbnail is not exists it is created,
     * put in cache and returned to caller.
     * 
     * @param multimediaFile
     *            file which thumbnail should be return
     * @param multimediaType
     *            type of file {@link MultimediaType}
     * @return thumbnail of multimedia file
     */
    public Bitmap getThumbnail(File multimediaFile, MultimediaType multimediaType) {
        // A missing file gives null, and no cache entry is created for it.
        if (!multimediaFile.exists()) {
            return null;
        }

        if (this.multimediaCache.containsKey(getProperKey(multimediaFile.getName()))) {
            return getThumbnailInCorrectOrientation(multimediaFile);
        }

        // The thumbnail is built only on the first request for a key. After that it is read back
        // from the cache.
        createThumbnailInCache(multimediaFile, multimediaType);
        return getThumbnailInCorrectOrientation(multimediaFile);
    }

    /**
     * For Photos multimedia type there is a need to change orientation of those
     * thumbnails in order to display them properly. This method read data from
     * Exif header from file and if there is need to change orientation of image
     * on display defined in Exif header also change for thumbnail image will be
     * made.
     * 
     * @param multimediaFile
     *            image file
     * @return thumbnail to display in correct orientation
     */
    public Bitmap getThumbnailInCorrectOrientation(File multimediaFile) {

        // The cached thumbnail is always stored unrotated. A rotated copy is made on every call,
        // and the cached bitmap is left as it is.
        ExifInterface exif;
        try {
            exif = new ExifInterface(multimediaFile.getAbsolutePath());
            // A missing orientation tag defaults to 1, so no rotation is applied.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_180
                    || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                Bitmap source = this.multimediaCache.getBitmap(getProperKey(multimediaFile.getName()));
                Matrix matrix = new Matrix();

                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                }

                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                }

                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                }

                return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            }

        } catch (IOException e) {
            // If the Exif data cannot be read, the thumbnail is returned unrotated.
            Log.e(TAG, "Can not read file exif information");
        }

        return this.multimediaCache.getBitmap(getProperKey(multimediaFile.getName()));
    }

    /**
     * Return directory in which multimedia files are placed, based on the cache
     * output folder.
     * 
     * @return multimedia directory
     */
    public File getMultimediaDir() {
        // The cache folder lives inside the multimedia directory, so its parent is the multimedia
        // directory.
        return new File(this.multimediaCache.getCacheFolder().getParent());
    }

    /**
     * Only PHOTO and MOVIE produce a thumbnail. Any other type adds nothing to the cache.
     */
    private void createThumbnailInCache(File multimediaFile, MultimediaType multimediaType) {
        if (MultimediaType.PHOTO.equals(multimediaType)) {
            this.multimediaCache.put(getProperKey(multimediaFile.getName()), ThumbnailUtils.extractThumbnail(
                    BitmapFactory.decodeFile(multimediaFile.getPath(), prepareDecodingOptions(multimediaFile.getPath())),
                    this.thumbnailSize, this.thumbnailSize));
        }
        else if (MultimediaType.MOVIE.equals(multimediaType)) {
            Bitmap thumbnailBitmap = null;
            try {
                // MINI_KIND: 512 x 384, MICRO_KIND: 96 x 96
                thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(multimediaFile.getPath(),
                        MediaStore.Video.Thumbnails.MINI_KIND);
                this.multimediaCache.put(getProperKey(multimediaFile.getName()), thumbnailBitmap);
            } finally {
                if (thumbnailBitmap != null) {
                    // The bitmap is recycled right after put, so put must not keep this bitmap
                    // object for later use.
                    thumbnailBitmap.recycle();
                }
            }
        }
    }

    /**
     * Two decoding passes are made. The first reads only the image size, so the sample size is
     * known before any pixels are loaded.
     */
    private BitmapFactory.Options prepareDecodingOptions(String pathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        options.inSampleSize = calculateInSampleSize(options, this.thumbnailSize, this.thumbnailSize);
        options.inJustDecodeBounds = false;

        return options;
    }

    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) > reqHeight)
                    && ((halfWidth / inSampleSize) > reqWidth)) {
                // For example, a 4000x3000 image with a 200 px request has halves 2000x1500. The
                // factor goes 2, 4, 8, then stops because 1500/16 = 93 is not above 200. The image
                // decodes at 500x375, so both sides stay at least 200.
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Clear contents of cache folder.
     */
    public void clearCache() {
        this.multimediaCache.clearCache();
    }

    /**
     * Remove multimedia item (thumbnail and real file) from this instance of
     * cache storage folder.
     * 
     * @param multimediaFile
     *            real multimedia file
     */
    public void removeItem(File multimediaFile) {
        // The cache entry is removed first, then the original file if it exists.
        this.multimediaCache.removeItem(getProperKey(multimediaFile.getName()));
        if (multimediaFile.exists()) {
            multimediaFile.delete();
        }
    }

    /**
     * Build the cache key from a file name - all dots are changed to hyphens
     * and letters are lowercased.
     * 
     * @param filename
     *            multimedia file name
     * @return cache key
     */
    private String getProperKey(String filename) {
        // For example, "IMG_01.JPG" gives "img_01-jpg". Names that differ only by letter case map
        // to the same key.
        return filename.replace('.', '-').toLowerCase();
    }
}
