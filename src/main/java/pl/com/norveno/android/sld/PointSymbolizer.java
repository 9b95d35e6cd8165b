/*
 * Styles map points as a shape mark, a glyph from a TrueType font, a label or a graphic, with
 * size, border width, color and opacity. Two Paints are built on demand and cached, one for shapes
 * and one for font glyphs. Setters clear the affected cache so the next getter rebuilds it from
 * current values. Sizes can be converted from dip to pixels through DisplayMetrics. The font is
 * found in the meta database by name or given directly, and its typeface is loaded from file on
 * first use. The plain fields are written to a Parcel after the base fields and read back in the
 * same fixed order.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.StyleResourcesReader;

public class PointSymbolizer extends BaseSymbolizer {
    private static final String TAG = PointSymbolizer.class.getSimpleName();

    private static final int defaultOpacity = 255;
    private static final String TTF_EXTENSION = ".ttf";
    /**
     * Opaque black; used when setPointColor receives a null or empty string.
     */
    private static final int defaultPointColor = Color.parseColor("#FF000000");

    public static final Parcelable.Creator<PointSymbolizer> CREATOR = new Parcelable.Creator<PointSymbolizer>() {
        public PointSymbolizer createFromParcel(Parcel in) {
            return new PointSymbolizer(in);
        }

        public PointSymbolizer[] newArray(int size) {
            return new PointSymbolizer[size];
        }
    };

    /**
     * isShape marks geometric shapes; hasFill chooses FILL or STROKE style in createPointPaint.
     * The constructor takes isShape first and hasFill second.
     */
    public enum Marks {
        CIRCLE_WITH_FILL(true, true), CIRCLE_WITHOUT_FILL(true, false), SQUARE(true, true), TRIANGLE(true, true), CROSS(true, false), X(
                true, false), STAR(true, true), FONT(false, false), LABEL(false, false), GRAPHICS(false, false);
        public final boolean hasFill;
        public final boolean isShape;

        Marks(boolean isShape, boolean hasFill) {
            this.isShape = isShape;
            this.hasFill = hasFill;
        }

        /**
         * Both circle variants map to "circle"; the others use the lowercase enum name with
         * Locale.ENGLISH, so the result does not depend on the device language.
         */
        static String getNormalizedName(Marks mark) {
            if (CIRCLE_WITH_FILL.equals(mark) || CIRCLE_WITHOUT_FILL.equals(mark)) {
                return "circle";
            } else {
                return mark.toString().toLowerCase(Locale.ENGLISH);
            }
        }
    }

    private Marks pointStyle;
    private float marksBorderWidth;
    private float pointSize;
    /**
     * Loaded from pointFontFilePath on first use and cleared whenever the font changes.
     */
    private Typeface signTypeface = null;
    private String pointFontName = null;
    private String pointFontFilePath = null;
    private int pointFontNumber;

    private int pointOpacity = defaultOpacity;// 0 to 255 (alpha)

    private String pointGraphicsFilePath = null; // nazwa pliku graficznego
    private int pointColor = defaultPointColor;

    /**
     * fontPaint draws at twice pointSize; pointPaint draws at pointSize.
     */
    private Paint fontPaint = null;
    private Paint pointPaint = null;

    public PointSymbolizer(String name, float minScale, float maxScale) {
        super(name, minScale, maxScale);

    }

    public PointSymbolizer(Parcel pc) {
        super(pc);
        String pointStyleName = pc.readString();
        // A missing style is parcelled as a null string and read back as null instead of going
        // through valueOf.
        pointStyle = pointStyleName == null ? null : Marks.valueOf(pointStyleName);
        marksBorderWidth = pc.readFloat();
        pointSize = pc.readFloat();
        pointFontName = pc.readString();
        pointFontFilePath = pc.readString();
        pointFontNumber = pc.readInt();
        pointOpacity = pc.readInt();
        pointGraphicsFilePath = pc.readString();
        pointColor = pc.readInt();

    }

    public String getPointGraphicsFilePath() {
        return pointGraphicsFilePath;
    }

    public void setPointGraphicsFileName(String string) {
    }

    public void setPointOpacity(int opacity) {
        if (pointOpacity != opacity) {
            pointOpacity = opacity;
            resetPointPaint();
        }
    }

    public int getPointOpacity() {
        return pointOpacity;
    }

    /**
     * @param displayMetrics
     *            if null then raw value will be set regardless of screen resolution (DPI)
     */
    public void setMarksBorderWidth(float marksBorderWidth, DisplayMetrics displayMetrics) {
        // e.g. 2 dip on a screen with density 2.0 becomes 4 px. The paints are reset only when the
        // value actually changes.
        float calculatedSize = calculateDipSize(marksBorderWidth, displayMetrics);
        if (this.marksBorderWidth != calculatedSize) {
            this.marksBorderWidth = calculatedSize;
            resetPointPaint();
        }
    }

    public int getPointColor() {
        return pointColor;
    }

    public String getPointFontName() {
        return pointFontName;
    }

    public String getPointFontFilePath() {
        return pointFontFilePath;
    }

    /**
     * @param displayMetrics
     *            if null then raw value will be set
     */
    public void setPointSize(float pointSize, DisplayMetrics displayMetrics) {
        // This setter updates existing paints in place instead of discarding them, and it keeps
        // the font paint at twice the size.
        float calculatedSize = calculateDipSize(pointSize, displayMetrics);
        if (this.pointSize != calculatedSize) {
            this.pointSize = calculatedSize;
            if (pointPaint != null) {
                pointPaint.setTextSize(this.pointSize);
            }
            if (fontPaint != null) {
                fontPaint.setTextSize(this.pointSize * 2);
            }
        }
    }

    /**
     * For COMPLEX_UNIT_DIP, applyDimension multiplies by the display density; without metrics the
     * value is used as is.
     */
    private float calculateDipSize(float pointSize, DisplayMetrics displayMetrics) {
        if (displayMetrics != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pointSize, displayMetrics);
        } else {
            return pointSize;
        }
    }

    public Marks getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(Marks pointStyleMark) {
        if (pointStyle != pointStyleMark) {
            pointStyle = pointStyleMark;
            resetPointPaint();
        }
    }

    /**
     * Ustala nazwę fonta oraz ścieżkę pliku. Czcionka musi być wcześniej dodana do meta-bazy.
     */
    public void setPointFontName(MetaDatabaseHelper metaDatabaseHelper, String newPointFontName) {

        // Acts only when the name differs. ".ttf" is appended for the lookup when absent, e.g.
        // "Symbols" looks up "Symbols.ttf", but the stored name keeps the caller's form. If the
        // meta database yields no existing file, an IllegalStateException is thrown and nothing is
        // changed.
        if (!StringUtils.equals(this.pointFontName, newPointFontName)) {

            String fontFileName = newPointFontName;
            if (!fontFileName.endsWith(TTF_EXTENSION)) {
                fontFileName += TTF_EXTENSION;
            }

            File file = StyleResourcesReader.getFontFile(metaDatabaseHelper, fontFileName);

            if (file == null || !file.exists()) {
                throw new IllegalStateException("Font files doesn't exist: " + (file == null ? fontFileName : file.getPath()));
            }

            signTypeface = null;
            this.pointFontName = newPointFontName;
            this.pointFontFilePath = file.getPath();
            resetFontPaint();
        }
    }

    /**
     * Ustala czcionkę i ścieżkę pliku bezpośrednio.
     */
    public void setPointFontName(String pointFontName, String pointFontFilePath) {

        // No lookup or existence check is made here; the file is read only when the typeface is
        // first loaded.
        signTypeface = null;
        this.pointFontName = pointFontName;
        this.pointFontFilePath = pointFontFilePath;
        resetFontPaint();
    }

    /**
     * Resets pointFontName, pointFontFilePath and signTypeface
     */
    public void clearFontProperties() {
        this.pointFontName = null;
        this.pointFontFilePath = null;
        this.signTypeface = null;
        resetFontPaint();
    }

    private Typeface getSignTypeface() {
        if (signTypeface == null) {
            signTypeface = Typeface.createFromFile(this.pointFontFilePath);
        }
        return signTypeface;
    }

    public int getPointFontNumber() {
        return pointFontNumber;
    }

    public void setPointFontNumber(int pointFontNumber) {
        // No paint is reset, so the cached paints keep their values.
        if (this.pointFontNumber != pointFontNumber) {
            this.pointFontNumber = pointFontNumber;
        }
    }

    public void setPointColor(String hexColor) {
        int color;
        // Accepts what Color.parseColor parses, such as "#RRGGBB" or "#AARRGGBB". The color's
        // alpha becomes the point opacity, e.g. "#80FF0000" sets opacity 128.
        if (StringUtils.isNullOrEmpty(hexColor)) {
            color = defaultPointColor;
        } else {
            color = Color.parseColor(hexColor);
        }

        if (pointColor != color) {
            pointColor = color;
            setPointOpacity(Color.alpha(color));
            resetPointPaint();
            resetFontPaint();
        }
    }

    /**
     * Sets the color without changing pointOpacity, which is still applied when the paint is
     * rebuilt.
     */
    public void setPointColor(int newPointColor) {
        pointColor = newPointColor;
        resetPointPaint();
    }

    public float getPointSize() {
        return pointSize;
    }

    public Paint getPointPaint() {

        if (pointPaint != null) {
            return pointPaint;
        } else {
            pointPaint = createPointPaint();
        }
        return pointPaint;
    }

    /**
     * The alpha is set after the color, so pointOpacity overrides the color's alpha. Marks without
     * fill are drawn as outlines using the border width.
     */
    private Paint createPointPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(pointColor);
        paint.setAlpha(pointOpacity);
        paint.setTextSize(pointSize);

        if (!pointStyle.hasFill) {
            paint.setStrokeWidth(marksBorderWidth);
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL);
        }
        return paint;
    }

    /**
     * Also clears the font paint, because both paints use the color and opacity.
     */
    private void resetPointPaint() {
        pointPaint = null;
        fontPaint = null;
    }

    public Paint getFontPaint() {
        if (fontPaint != null) {
            return fontPaint;
        } else {
            fontPaint = createFontPaint();
        }
        return fontPaint;
    }

    /**
     * Returns null when the size is not positive or no font name is set; that null is cached and
     * the build is retried on each call. If loading the typeface fails, the error is logged and
     * the paint is returned with its default typeface.
     */
    private Paint createFontPaint() {
        if (pointSize > 0 && pointFontName != null) {
            Paint p = new Paint();
            p.setAntiAlias(true);
            try {
                p.setTypeface(getSignTypeface());
            } catch (Exception e) {
                Log.e(TAG, String.format("Problem with typeface [%s]: %s", pointFontName, e.getMessage()));
            }
            p.setColor(pointColor);
            p.setAlpha(pointOpacity);
            p.setTextSize(pointSize * 2);
            return p;
        } else {
            return null;
        }
    }

    private void resetFontPaint() {
        fontPaint = null;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must mirror the Parcel constructor. The typeface and paints are not written;
     * they are rebuilt lazily after reading.
     */
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(pointStyle == null ? null : pointStyle.toString());
        dest.writeFloat(marksBorderWidth);
        dest.writeFloat(pointSize);
        dest.writeString(pointFontName);
        dest.writeString(pointFontFilePath);
        dest.writeInt(pointFontNumber);
        dest.writeInt(pointOpacity);
        dest.writeString(pointGraphicsFilePath);
        dest.writeInt(pointColor);
    }
}
