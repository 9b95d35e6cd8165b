package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows a sample tile of how detailed an offline map will be at the picked end scale. Sample tiles
 * lie in a folder as &lt;srid&gt;/&lt;scaleIndex&gt;.png (or &lt;scaleIndex&gt;.png for any
 * CRS); the tile of the nearest scale index not above the picked one is shown.
 */
public class OfflineMapTilePreview extends ImageView {

    private File shownFile;

    public OfflineMapTilePreview(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public OfflineMapTilePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setTiles(File tilesDir, int scale, int srid) {
        File tile = findTile(new File(tilesDir, String.valueOf(srid)), scale);
        if (tile == null)
            tile = findTile(tilesDir, scale);
        if (tile == null) {
            shownFile = null;
            setImageDrawable(null);
            return;
        }
        if (tile.equals(shownFile))
            return;
        Bitmap bitmap = BitmapFactory.decodeFile(tile.getAbsolutePath());
        shownFile = bitmap != null ? tile : null;
        setImageBitmap(bitmap);
    }

    static File findTile(File dir, int scale) {
        File[] files = dir.listFiles();
        if (files == null)
            return null;
        File best = null;
        int bestScale = Integer.MIN_VALUE;
        for (File f : files) {
            String name = f.getName();
            if (!f.isFile() || !name.endsWith(".png"))
                continue;
            int s;
            try {
                s = Integer.parseInt(name.substring(0, name.length() - 4));
            } catch (NumberFormatException e) {
                continue;
            }
            if (s <= scale && s > bestScale) {
                best = f;
                bestScale = s;
            }
        }
        return best;
    }
}
