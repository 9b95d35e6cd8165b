/*
 * Holds one rounded text panel for a canvas: its text, a rectangle sized from the text's line
 * count and the panel width, and the paints that draw both. setText, setPanelWidth and the
 * min-width setters rebuild the rectangle at a placeholder origin and forget the last position.
 * The next drawOnScreen then moves it to the given point before painting the background and the
 * centred text. Panels order by ascending priority, with unset priorities last.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import pl.com.norveno.android.libs.commons.graphics.TextOnCanvasHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;

public class OnScreenInfoPanel implements Comparable<OnScreenInfoPanel> {

  private Paint backgroundPaint;

  private Paint textPaint;
  
  /**
   * Null until a min-width setter runs, after which getWidth uses the larger of it and the panel
   * width. setMinWidth stores a dp value converted to pixels; the other two setters store their
   * argument as given.
   */
  private Float dipMinWidth;
  
  private float dipInfoPanelWidth =0;

  private final float dipPanelOvalRadius;

  /**
   * Last position the rectangle was moved to; reset to null whenever the rectangle is rebuilt, so
   * setPosition moves it again.
   */
  private MapPoint panelsCoord;

  private String textToDraw;
  
  /**
   * Bounds of the text under the text paint, used to centre it in the panel.
   */
  private RectF textRect;
  
  private RectF rectToDraw;
  
  private final DisplayMetrics metrics;
  
  private Integer priority = null;
  
  private final int textSizePix;
  
  private final int backgroundColor;

  private Integer textColor;
  
  private static final int textColorDefault = Color.BLACK;
  
  private final static float panelOvalRadiusDefault = 4f;
 
  OnScreenInfoPanel(Context ctx) {
    metrics = ctx.getResources().getDisplayMetrics();
    dipPanelOvalRadius = calculateDipValue(panelOvalRadiusDefault);
    
    Resources res = ctx.getResources();
    backgroundColor = res.getColor(R.color.info_panels_background_color);
    textSizePix = res.getDimensionPixelSize(R.dimen.info_panels_text_size_default);
  }

  /**
   * Returns 0 while no rectangle exists or the text is null or empty.
   */
  float getBottom() {
    return (rectToDraw!=null && !StringUtils.isNullOrEmpty(textToDraw)) ? rectToDraw.bottom : 0;
  }

  public Integer getPriority() {
    return priority;
  }

  public void setPriority(Integer priority) {
    this.priority = priority;
  }

  public void setMinWidth(float infoPanelMinWidth) {
    this.dipMinWidth = calculateDipValue(infoPanelMinWidth);
    recalculateRectSize();
  }

  /**
   * Only grows the minimum: a measured 140 px replaces 120 but not 160.
   */
  public void setMinWidthIfLarger(float infoPanelMinWidth) {
    if (dipMinWidth == null || dipMinWidth < infoPanelMinWidth) {
      dipMinWidth = infoPanelMinWidth;
    }
    recalculateRectSize();
  }

  public void setMinWidthInPix(float infoPanelMinWidth) {
    this.dipMinWidth = infoPanelMinWidth;
    recalculateRectSize();
  }

  public void setTextColor(Integer textColor) {
    this.textColor = textColor;
    clearTextPaint();
  }

  /**
   * offsetTo keeps the rectangle's size and moves its top-left corner to coords; the copy in
   * panelsCoord avoids repeating the move for the same point.
   */
  private void setPosition(MapPoint coords) {
    if (rectToDraw == null) {
      return;
    }
    if (!MapPoint.equals(coords, panelsCoord)) {

      rectToDraw.offsetTo((float) coords.x, (float) coords.y);
      panelsCoord = new MapPoint(coords);
    }
  }

  /**
   * A null text returns before the rectangle is touched, and drawOnScreen then draws nothing.
   */
  public void setText(String text) {
    textToDraw = text;
    if (textToDraw == null) {
      return;
    }
    recalculateRectSize();
    textRect = new RectF(TextOnCanvasHelper.calculateBoundsOfLabel(textToDraw,getTextPaint()));

    panelsCoord = null;
  }

  public String getTextToDraw() {
    return textToDraw;
  }

  void setPanelWidth(float newWidth) {
    if (dipInfoPanelWidth != newWidth) {
      dipInfoPanelWidth = newWidth;
      recalculateRectSize();
    }
  }

  float getWidth() {
    return dipMinWidth!=null ? (dipMinWidth>dipInfoPanelWidth? dipMinWidth :dipInfoPanelWidth) : dipInfoPanelWidth;
  }

  private void recalculateRectSize() {
    if (textToDraw != null) {
      int linesCount = StringUtils.countOccurrences(textToDraw, "\n") + 1;
      // Height is 1.2 times the text size per line, so two lines at 30 px give 72 px; the top-left
      // corner is a placeholder that setPosition replaces.
      rectToDraw = new RectF(-1, -1, getWidth(), linesCount * textSizePix * (1.2f));
      panelsCoord = null;
    }
  }

  public void drawOnScreen(Canvas canvas, MapPoint coords) {
    if (textToDraw == null || rectToDraw == null) {
      return;
    }
    setPosition(coords);
    canvas.drawRoundRect(rectToDraw, dipPanelOvalRadius,dipPanelOvalRadius, getBackgroundPaint());
    // The origin is chosen so that textRect's box is centred in the panel.
    TextOnCanvasHelper.drawMultilineText(
      canvas, textToDraw,  
      rectToDraw.centerX() - textRect.width()/2, rectToDraw.centerY() + textRect.height()/2,
      true, 
      getTextPaint());
    
  }


  private Paint getBackgroundPaint() {
    if (backgroundPaint == null) {
      backgroundPaint = new Paint();
      backgroundPaint.setColor(backgroundColor);
      backgroundPaint.setStyle(Paint.Style.FILL);
      backgroundPaint.setAntiAlias(true);
    }
    return backgroundPaint;
  }

  private void clearTextPaint() {
    textPaint = null;
  }

  /**
   * Built lazily once, but the colour is reapplied on every call so a changed textColor takes
   * effect; a null textColor means black.
   */
  private Paint getTextPaint() {
    if (textPaint == null) {
      textPaint = new Paint();
      textPaint.setTextSize(textSizePix);
      textPaint.setStyle(Paint.Style.FILL);
      textPaint.setAntiAlias(true);
    }
    textPaint.setColor(textColor==null ? textColorDefault : textColor);
    return textPaint;
  }

  private float calculateDipValue(float value) {
    if (metrics == null) {
      return value;
    }
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
  }

  public void resizeToAdapt(String text) {
    setMinWidthIfLarger(measureText(text));
  }

  /**
   * For multi-line text, returns the width of the widest line, so "ab\nlonger" measures as
   * "longer".
   */
  public float measureText(String text) {
    Paint labelPaint = getTextPaint();
    if (text.contains("\n")) {
      float max = 0;
      String[] strings = text.split("\n");
      for (String string : strings) {
        float width = labelPaint.measureText(string);
        if (max > width) {
          continue;
        } else {
          max = width;
        }
      }
      return max;
    } else {
      return labelPaint.measureText(text);
    }

  }

  /**
   * Non-null priorities sort before null ones and in ascending order, so 1 comes before 3 because
   * 1 - 3 is negative; two nulls compare equal.
   */
  @Override
  public int compareTo(OnScreenInfoPanel o) {
    if (this.priority == null && o.priority == null) {
      return 0;
    }
    if (this.priority != null && o.priority == null) {
      return -1;
    }
    if (this.priority == null && o.priority != null) {
      return 1;
    }
    return this.priority - o.priority; // ascending order
  }

}
