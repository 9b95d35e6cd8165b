/*
 * Builds map styling rules (Rule objects with line, point or polygon symbolizers and filters) for
 * vector layers in three ways. The instance methods draw one random rule per geometry type from
 * the shared Random field. generateRandomUniqueValuesStyle makes a catch-all rule plus one
 * equality rule per attribute value, coloured by getUniqueColors. generateClassificationStyle
 * reads a column's min and max from AMLDatabase and makes an empty-value rule plus equal-width
 * range rules, trying integer parsing first and falling back to doubles. The static helpers attach
 * symbolizers per geometry type: LINE, POINT and POLYGON each get their own setup, and any other
 * type throws IllegalStateException.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.ShapeSymbols;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;

/**
 * Utility class for automatic style randomizing
 */
public class StyleRandomizer {

  /**
   * Maximal number of values for unique style
   */
  public static final int MAX_ATTRIBUTE_VALUES = 500;

  /**
   * Cell size of the repeated shape symbol in the pattern fill that generateRandomPolygonStyle can
   * pick.
   */
  private static final int DEFAULT_PATTERN_SIZE = 30;

  /**
   * The static unique-value and classification helpers pass this as both min and max scale, so
   * their symbolizers carry 0 for both. The random styles instead copy the scales from their Rule.
   */
  private static final float DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE = 0.0f;
  /**
   * Base mark size for point symbolizers. A halo adds DEFAULT_HALO_SIZE, giving 38.
   */
  private static final int DEFAULT_POINT_SIZE = 30;
  private static final int DEFAULT_STROKE_WIDTH = 3;
  /**
   * Two-entry dash pattern handed to Stroke.setStrokeDashArray for the dashed variants of line and
   * polygon outlines.
   */
  private static final float [] DEFAULT_DASHED_LINE_ARRAY = {30, 30};
  /**
   * Added to the base mark size for the black or random halo symbolizers, so a halo is 8 larger
   * than the mark it surrounds.
   */
  private static final int DEFAULT_HALO_SIZE = 8;

  /**
   * Titles of the random rules. Each symbolizer also receives the title as its name.
   */
  private static final String POINT_STYLE_NAME = "points";
  private static final String LINE_STYLE_NAME = "lines";
  private static final String POLYGON_STYLE_NAME = "polygons";

  /**
   * Used only by the instance generators. The static methods never touch it, and getUniqueColors
   * creates its own Random.
   */
  private Random random = new Random();

  /**
   * Generates random style for Point geometry. Can return multilayered style
   *
   * @return random style for point
   */
  public Rule generateRandomPointStyle() {
    Rule newRule = new Rule();
    // The title must be set before the symbolizers are built, because each constructor below
    // copies the rule's title and scales at that moment.
    newRule.setTitle(POINT_STYLE_NAME);
    // The mark is drawn once so the halo and the main symbolizer share the same shape.
    PointSymbolizer.Marks marks = getRandomMark();

    // nextInt(3) yields 0, 1 or 2, so a halo appears in about one call in three.
    boolean isHalovVisible = random.nextInt(3) == 2;

    if (isHalovVisible) {
      // The halo goes into the list before the main symbolizer. It has the same mark, its own
      // random colour and a size of 38 instead of 30.
      PointSymbolizer haloPointSymbolizer = new PointSymbolizer(newRule.getTitle(), newRule.getMinScale(), newRule.getMaxScale());
      haloPointSymbolizer.setPointColor(getRandomColor());
      haloPointSymbolizer.setPointStyle(marks);
      haloPointSymbolizer.setPointSize(DEFAULT_POINT_SIZE + DEFAULT_HALO_SIZE, null);
      newRule.addPointSymbolizer(haloPointSymbolizer);
    }

    // The main symbolizer is always present and is always the last one in the rule.
    PointSymbolizer newPointSymbolizer = new PointSymbolizer(newRule.getTitle(), newRule.getMinScale(), newRule.getMaxScale());
    newPointSymbolizer.setPointStyle(marks);
    newPointSymbolizer.setPointColor(getRandomColor());
    newPointSymbolizer.setPointSize(DEFAULT_POINT_SIZE, null);
    newRule.addPointSymbolizer(newPointSymbolizer);

    return newRule;
  }

  /**
   * Generates random style for Line geometry. Can return multilayered style
   *
   * @return random style for line
   */
  public Rule generateRandomLineStyle() {
    Rule newRule = new Rule();
    newRule.setTitle(LINE_STYLE_NAME);

    // A single draw decides both dash and halo. 0 or 1 gives one solid line, 2 gives one dashed
    // line, and 3 gives a dashed line preceded by an extra solid symbolizer.
    int x = random.nextInt(4);
    boolean isDefaultLineDashed = x == 2 || x == 3;
    if (x == 3) {
      // The extra symbolizer has the same width, 3, as the main one. Its Stroke gets no dash array
      // here.
      LineSymbolizer haloLineSymbolizer = new LineSymbolizer(newRule.getTitle(), newRule.getMinScale(), newRule.getMaxScale());
      Stroke stroke = new Stroke();
      stroke.setStrokeColor(getRandomColor());
      stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
      haloLineSymbolizer.setStroke(stroke);
      newRule.addLineSymbolizer(haloLineSymbolizer);
    }

    LineSymbolizer newLineSymbolizer = new LineSymbolizer(newRule.getTitle(), newRule.getMinScale(), newRule.getMaxScale());
    Stroke stroke = new Stroke();
    stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
    stroke.setStrokeColor(getRandomColor());
    // Both branches set the dash array explicitly: the dashed pattern for 2 and 3, and
    // Stroke.defaultStrokeDashArray otherwise.
    if(isDefaultLineDashed) {
      stroke.setStrokeDashArray(DEFAULT_DASHED_LINE_ARRAY);
    } else {
      stroke.setStrokeDashArray(Stroke.defaultStrokeDashArray);
    }

    newLineSymbolizer.setStroke(stroke);
    newRule.addLineSymbolizer(newLineSymbolizer);

    return newRule;
  }

  /**
   * Generates random style for Polygon geometry. Can return multilayered style
   *
   * @return random style for polygon
   */
  public Rule generateRandomPolygonStyle() {
    Rule newRule = new Rule();
    newRule.setTitle(POLYGON_STYLE_NAME);

    // The outline uses the same 0..3 scheme as generateRandomLineStyle: dashed for 2 or 3, with an
    // extra solid outline symbolizer first for 3.
    int x = random.nextInt(4);
    boolean isDefaultLineDashed = x == 2 || x == 3;
    if (x == 3) {
      PolygonSymbolizer haloPolygonSymbolizer = new PolygonSymbolizer(newRule.getTitle(), newRule.getMinScale(), newRule.getMaxScale());
      Stroke stroke = new Stroke();
      stroke.setStrokeColor(getRandomColor());
      stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
      haloPolygonSymbolizer.setStroke(stroke);
      newRule.addPolygonSymbolizer(haloPolygonSymbolizer);
    }

    PolygonSymbolizer newPolygonSymbolizer = new PolygonSymbolizer(newRule.getTitle(), newRule.getMinScale(), newRule.getMaxScale());
    // A second, independent draw picks the fill. 3 gives a pattern of a random shape (one in
    // four), 2 gives no fill through null (one in four), and 0 or 1 gives a solid colour (one in
    // two).
    int fillStyle = random.nextInt(4);
    if (fillStyle == 3) {
      Fill fill = new Fill();
      // The fill mark is the name of a randomly chosen ShapeSymbols constant, taken from its
      // toString.
      fill.setFillMark(getRandomShapeSymbol().toString());
      fill.setGraphicsFillSize(DEFAULT_PATTERN_SIZE);
      fill.setFillMarkStrokeWidth(DEFAULT_STROKE_WIDTH);
      fill.setFillMarkStrokeColor(getRandomColor());
      newPolygonSymbolizer.setFill(fill);
    } else if (fillStyle == 2) {
      newPolygonSymbolizer.setFill(null);
    } else {
      Fill fill = new Fill();
      fill.setFillColor(getRandomColor());
      // The solid fill is given opacity 130, while the outline Stroke gets no opacity setting.
      fill.setFillOpacity(130);
      newPolygonSymbolizer.setFill(fill);
    }
    Stroke stroke = new Stroke();
    stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
    stroke.setStrokeColor(getRandomColor());
    if(isDefaultLineDashed) {
      stroke.setStrokeDashArray(DEFAULT_DASHED_LINE_ARRAY);
    } else {
      stroke.setStrokeDashArray(Stroke.defaultStrokeDashArray);
    }
    newPolygonSymbolizer.setStroke(stroke);
    newRule.addPolygonSymbolizer(newPolygonSymbolizer);

    return newRule;
  }

  /**
   * Each channel is drawn uniformly from 0 to 255. Color.rgb fixes alpha at 255, so every random
   * colour is opaque. Two calls can return the same colour.
   */
  private int getRandomColor() {
    return Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));

  }

  /**
   * Only these four marks are candidates, each chosen with probability one in four.
   */
  private PointSymbolizer.Marks getRandomMark() {
    PointSymbolizer.Marks[] markTypes = new PointSymbolizer.Marks[]{
        PointSymbolizer.Marks.CIRCLE_WITH_FILL,
        PointSymbolizer.Marks.SQUARE,
        PointSymbolizer.Marks.STAR,
        PointSymbolizer.Marks.TRIANGLE

    };
    return markTypes[random.nextInt(markTypes.length)];
  }

  private ShapeSymbols getRandomShapeSymbol() {
    // Every ShapeSymbols constant is equally likely, whatever the enum contains.
    ShapeSymbols[] shapeSymbols = ShapeSymbols.values();
    return shapeSymbols[random.nextInt(shapeSymbols.length)];
  }

  /**
   * Exception is thrown when there are too many unique attribute values
   */
  public static class IllegalNumberOfUniqueValuesException extends Exception {

    /**
     * generateRandomUniqueValuesStyle passes a message of the form "count > limit", for example
     * "501 > 500".
     */
    public IllegalNumberOfUniqueValuesException(String detailMessage) {
      super(detailMessage);
    }

  }


  /**
   * Generates unique values style for provided attribute column and selected attributes
   *
   * @param context        android context
   * @param attributeName  attribute column name for style rule
   * @param uniqueValues   list of values for style rule
   * @param layerType      design for layer type
   * @param backgroundCaptionColor whether polygon fills should be translucent
   * @return updated list of unique values condition Rule list to use in MLAS
   * @throws StyleRandomizer.IllegalNumberOfUniqueValuesException
   *         when there are more than MAX_ATTRIBUTE_VALUES values
   */
  public static List<Rule> generateRandomUniqueValuesStyle(Context context, String attributeName, List<String> uniqueValues, LayerVectorType layerType, boolean backgroundCaptionColor) throws IllegalNumberOfUniqueValuesException {
    // Result order: index 0 is the catch-all rule, followed by one rule per value in input order,
    // so the list has size + 1 entries.
    List<Rule> rules = new ArrayList<>();
    // The limit is checked before any colours are generated. Exactly 500 values pass, while 501
    // throws.
    if (uniqueValues.size() > MAX_ATTRIBUTE_VALUES)
      throw new IllegalNumberOfUniqueValuesException(uniqueValues.size() + " > " + MAX_ATTRIBUTE_VALUES);

    // Colours are index-aligned with uniqueValues. An empty list makes getUniqueColors divide an
    // int by zero and throw ArithmeticException, so at least one value is required.
    ArrayList<Integer> colorsList = getUniqueColors(uniqueValues.size());

    // Others rule
    Rule othersRule = new Rule();
    // The catch-all rule gets fixed black and white symbolizers. Its filter is built up during the
    // loop below.
    othersRule.setTitle(context.getString(R.string.style_unique_values_others));
    FilterExpression idEmptyFilterExpression = new FilterExpression();
    setOtherSymbolizer(context.getString(R.string.style_unique_values_others), othersRule, layerType);
    rules.add(othersRule);
    int index = 0;
    // The AND operator is added once, before any comparison, and only when two or more NotEqualTo
    // comparisons will be combined. With a single value the filter holds one comparison.
    if (uniqueValues.size() > 1) {
      idEmptyFilterExpression.addBinaryLogicOperator(BinaryLogicOperator.AND);
    }

    // Each value gets its own equality filter and also appends a NotEqualTo to the shared
    // catch-all filter. For values "A" and "B" the result is: others (attr != A AND attr != B), A
    // (attr = A), B (attr = B).
    for (String value : uniqueValues) {
      Rule rule = new Rule();
      rule.setTitle(value);
      PropertyIsEqualTo propertyIsEqualTo = new PropertyIsEqualTo();
      propertyIsEqualTo.setPropertyName(attributeName);
      propertyIsEqualTo.setPropertyValue(value);
      FilterExpression filterExpression = new FilterExpression();
      filterExpression.addBinaryComparisonOperator(propertyIsEqualTo);
      rule.setFilter(filterExpression);

      PropertyIsNotEqualTo propertyIsNotEqualTo = new PropertyIsNotEqualTo();
      propertyIsNotEqualTo.setPropertyName(attributeName);
      propertyIsNotEqualTo.setPropertyValue(value);
      idEmptyFilterExpression.addBinaryComparisonOperator(propertyIsNotEqualTo);

      // The same filter object is set on every pass. After the loop it holds every NotEqualTo
      // comparison.
      othersRule.setFilter(idEmptyFilterExpression);
      // The symbolizers are named after attributeName rather than the value. The colour comes from
      // the same index as the value.
      setUniqueSymbolizer(attributeName, rule, layerType, colorsList.get(index), backgroundCaptionColor);
      rules.add(rule);
      index++;
    }

    // Index 0 already holds othersRule, so this stores the same instance again.
    rules.set(0, othersRule);
    return rules;
  }

  /**
   * Fixed look for the catch-all rule. A line is black with width 3. A point is a white circle of
   * size 30 over a black circle of 38. A polygon has a white fill and a black outline of width 3.
   */
  private static void setOtherSymbolizer(String rname, Rule rule, LayerVectorType vtype) {
    if (LayerVectorType.LINE.equals(vtype)) {
      LineSymbolizer lineSymbolizer = new LineSymbolizer(rname, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
      Stroke stroke = new Stroke();
      lineSymbolizer.setStroke(stroke);
      lineSymbolizer.setStrokeWidth(3);
      lineSymbolizer.setStrokeColor(Color.BLACK);
      rule.addLineSymbolizer(lineSymbolizer);
    } else if (LayerVectorType.POINT.equals(vtype)) {

      // halo
      PointSymbolizer haloPointSymbolizer = new PointSymbolizer(rname, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
      haloPointSymbolizer.setPointSize(DEFAULT_POINT_SIZE + DEFAULT_HALO_SIZE, null);
      haloPointSymbolizer.setPointColor(Color.BLACK);
      haloPointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
      rule.addPointSymbolizer(haloPointSymbolizer);

      // point
      PointSymbolizer newPointSymbolizer = new PointSymbolizer(rname, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
      newPointSymbolizer.setPointSize(DEFAULT_POINT_SIZE, null);
      newPointSymbolizer.setPointColor(Color.WHITE);
      newPointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
      rule.addPointSymbolizer(newPointSymbolizer);
    } else if (LayerVectorType.POLYGON.equals(vtype)) {
      PolygonSymbolizer polygonSymbolizer = new PolygonSymbolizer(rname, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
      Fill fill = new Fill();
      fill.setFillColor(Color.WHITE);
      polygonSymbolizer.setFill(fill);
      Stroke stroke = new Stroke();
      stroke.setStrokeWidth(3);
      stroke.setStrokeColor(Color.BLACK);
      polygonSymbolizer.setStroke(stroke);
      rule.addPolygonSymbolizer(polygonSymbolizer);
    } else {
      throw new IllegalStateException("UNKNOW VECTOR LAYER TYPE: " + vtype.toString());
    }
  }

  /**
   * Same layout as setOtherSymbolizer, with the given colour substituted. It colours the line
   * stroke, the inner point circle (the halo stays black) and both the polygon fill and outline.
   * useOpacity only sets fill opacity 32, and the outline gets no opacity setting.
   */
  private static void setUniqueSymbolizer(String rname, Rule rule, LayerVectorType vtype, Integer color, boolean useOpacity) {
    if (LayerVectorType.LINE.equals(vtype)) {
      LineSymbolizer lineSymbolizer = new LineSymbolizer(rname, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
      Stroke stroke = new Stroke();
      lineSymbolizer.setStroke(stroke);
      lineSymbolizer.setStrokeWidth(3);
      lineSymbolizer.setStrokeColor(color);
      rule.addLineSymbolizer(lineSymbolizer);
    } else if (LayerVectorType.POINT.equals(vtype)) {

      // halo
      PointSymbolizer haloPointSymbolizer = new PointSymbolizer(rname, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
      haloPointSymbolizer.setPointSize(DEFAULT_POINT_SIZE + DEFAULT_HALO_SIZE, null);
      haloPointSymbolizer.setPointColor(Color.BLACK);
      haloPointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
      rule.addPointSymbolizer(haloPointSymbolizer);

      // point
      PointSymbolizer newPointSymbolizer = new PointSymbolizer(rname, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
      newPointSymbolizer.setPointSize(DEFAULT_POINT_SIZE, null);
      newPointSymbolizer.setPointColor(color);
      newPointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
      rule.addPointSymbolizer(newPointSymbolizer);
    } else if (LayerVectorType.POLYGON.equals(vtype)) {
      PolygonSymbolizer polygonSymbolizer = new PolygonSymbolizer(rname, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
      Fill fill = new Fill();
      fill.setFillColor(color);
      if (useOpacity) fill.setFillOpacity(32);
      polygonSymbolizer.setFill(fill);
      Stroke stroke = new Stroke();
      stroke.setStrokeWidth(3);
      stroke.setStrokeColor(color);
      polygonSymbolizer.setStroke(stroke);
      rule.addPolygonSymbolizer(polygonSymbolizer);
    } else {
      throw new IllegalStateException("UNKNOW VECTOR LAYER TYPE: " + vtype.toString());
    }
  }

  /**
   * Spreads count colours around the HSV hue circle from a random starting hue. Each colour
   * advances the hue by step + 60 degrees and subtracts 360 once if the result passes 360.
   */
  private static ArrayList<Integer> getUniqueColors(int count) {
    ArrayList<Integer> colors = new ArrayList<Integer>();

    // 360 / count is integer division before the float conversion. For example, count 7 gives 51,
    // not 51.43, and count 0 throws ArithmeticException.
    float step = (360) / count;
    // count / 6 is integer division, so for count below 6 this float division yields Infinity.
    // That is harmless, because the branch that uses sstep runs only when the remaining count is a
    // multiple of 6, which cannot happen when the starting count is below 6.
    float sstep = 0.6f / (count / 6);
    Random r = new Random();
    float hue = r.nextFloat() * 360;

    // Five brightness levels, cycled in this order each time saturation is lowered.
    float v1 = 0.7f, v2 = 0.9f, v3 = 0.6f, v4 = 0.8f, v5 = 1.0f;
    float[] vc = {v1, v2, v3, v4, v5};
    float s_h = 1.0f;
    float v_h = 1.0f;
    int index1 = 0;

    while (count > 0) {
      hue = hue + step + 60;
      if (hue > 360)
        hue -= 360;
      // The array copies the current s_h and v_h before the adjustment below, so a change only
      // affects the colours that follow.
      float[] colorHSV = {hue, s_h, v_h};
      // every sixth colour lowers saturation and changes brightness of the following colours
      if (count % 6 == 0) {
        // Worked example for count 12: step is 30 and sstep is 0.3. Colour 1 uses s 1.0 and v 1.0.
        // Colours 2 to 7 use 0.7 and 0.7. Colours 8 to 12 use 0.4 and 0.9.
        s_h -= sstep;
        // Once saturation falls to 0 or below it resets to 1.0 instead of going negative.
        if (!(s_h > 0)) s_h = 1.0f;
        // Wraps the index over the five entries of vc before reading the next brightness.
        if (index1 > 4) index1 = 0;
        v_h = vc[index1++];
      }

      colors.add(Color.HSVToColor(colorHSV));
      count--;
    }
    return colors;
  }

  /**
   * Generates classification style for provided type of vector layer and provided classification settings
   *
   * @param context Android context
   * @param layerName MLAS layer name
   * @param classificationSettings  Classification style settings set by user
   * @param layerType design for layer type
   * @return classification style rule to use in MLAS, or null when the style cannot be created
   */
  public static List<Rule> generateClassificationStyle(Context context, String layerName, ClassificationSettings classificationSettings, LayerVectorType layerType) {
    List<Rule> rules = new ArrayList<>();
    // Colours are read as colors[i - 1] for classes 1..n, so the array needs at least
    // getNumberOfClasses entries.
    int[] colors = classificationSettings.getColors();
    try {
      // The min and max arrive as strings. Integer.valueOf throws NumberFormatException for
      // decimal text such as "2.5" and for null, which sends control to the decimal path in the
      // catch block.
      int minValue = Integer.valueOf(AMLDatabase.getInstance().getMinAttributeForColumn(classificationSettings.getColumnName(), layerName));
      int maxValue = Integer.valueOf(AMLDatabase.getInstance().getMaxAttributeForColumn(classificationSettings.getColumnName(), layerName));
      int differenceValue = maxValue - minValue;
      // Equal-width classes with a truncated width, raised to at least 1. For min 0, max 10 and 3
      // classes the width is 3. A getNumberOfClasses of 0 throws ArithmeticException here.
      int classBreak = differenceValue / classificationSettings.getNumberOfClasses();
      if (classBreak < 1) classBreak = 1;
      // Produces getNumberOfClasses + 1 rules. Index 0 matches empty values, and 1..n are the
      // ranges.
      for (int i = 0; i <= classificationSettings.getNumberOfClasses(); i++) {
        Rule rule = new Rule();
        String newRuleName = "";
        if (i == 0) {
          // The empty-value rule matches features whose column equals "" and uses the black and
          // white defaults.
          FilterExpression filterExpression = new FilterExpression();
          PropertyIsEqualTo propertyIsEqualTo = new PropertyIsEqualTo();
          propertyIsEqualTo.setPropertyName(classificationSettings.getColumnName());
          propertyIsEqualTo.setPropertyValue("");
          filterExpression.addBinaryComparisonOperator(propertyIsEqualTo);
          setClassificationDefaultsSymbolizer(context.getString(R.string.style_unique_values_others), rule, layerType);
          rule.setTitle(context.getString(R.string.style_unique_values_others));
          rule.setFilter(filterExpression);
        } else {
          FilterExpression filterExpression = new FilterExpression();

          // The first class has an inclusive lower bound so the minimum itself matches. Later
          // classes use a strict lower bound, so a value on a boundary belongs only to the lower
          // class.
          if (i == 1) {
            PropertyIsGreaterThanOrEqualTo propertyIsGreaterThanOrEqualTo = new PropertyIsGreaterThanOrEqualTo();
            propertyIsGreaterThanOrEqualTo.setPropertyName(classificationSettings.getColumnName());
            int valueAttr = minValue + (i - 1) * classBreak;
            propertyIsGreaterThanOrEqualTo.setPropertyValue(String.valueOf(valueAttr));
            newRuleName = valueAttr + "\n";
            filterExpression.addBinaryComparisonOperator(propertyIsGreaterThanOrEqualTo);
          } else {
            PropertyIsGreaterThan propertyIsGreaterThan = new PropertyIsGreaterThan();
            propertyIsGreaterThan.setPropertyName(classificationSettings.getColumnName());
            int valueAttr = minValue + (i - 1) * classBreak;
            propertyIsGreaterThan.setPropertyValue(String.valueOf(valueAttr));
            newRuleName = valueAttr + "\n";
            filterExpression.addBinaryComparisonOperator(propertyIsGreaterThan);
          }

          PropertyIsLessThanOrEqualTo propertyIsLessThanOrEqualTo = new PropertyIsLessThanOrEqualTo();
          propertyIsLessThanOrEqualTo.setPropertyName(classificationSettings.getColumnName());

          // Chooses the upper bound of the last class.
          if (i == classificationSettings.getNumberOfClasses()) {

            // A single class over a constant column becomes the range [min, max].
            if (i == 1 && minValue == maxValue) {
              propertyIsLessThanOrEqualTo.setPropertyValue(String.valueOf(maxValue));
              newRuleName += maxValue;
            } else if (maxValue <= minValue + (i - 1) * classBreak) {
              int valueAttr = minValue + (i) * classBreak;
              propertyIsLessThanOrEqualTo.setPropertyValue(String.valueOf(valueAttr));
              newRuleName += valueAttr;
            } else {
              // Otherwise max closes the last class, which absorbs the truncation remainder. For
              // min 0, max 10 and 3 classes the classes are [0,3], (3,6] and (6,10].
              propertyIsLessThanOrEqualTo.setPropertyValue(String.valueOf(maxValue));
              newRuleName += maxValue;
            }
          } else {
            // An interior upper bound equals its lower bound plus the width, which is also the
            // strict lower bound of the next class.
            int valueAttr = minValue + classBreak + (i - 1) * classBreak;
            propertyIsLessThanOrEqualTo.setPropertyValue(String.valueOf(valueAttr));
            newRuleName += valueAttr;
          }
          filterExpression.addBinaryComparisonOperator(propertyIsLessThanOrEqualTo);


          // The AND operator is added after both bound comparisons and before the not-empty
          // comparison, so empty strings are excluded from every range rule.
          filterExpression.addBinaryLogicOperator(BinaryLogicOperator.AND);
          PropertyIsNotEqualTo propertyIsNotEqualTo = new PropertyIsNotEqualTo();
          propertyIsNotEqualTo.setPropertyName(classificationSettings.getColumnName());
          propertyIsNotEqualTo.setPropertyValue("");
          filterExpression.addBinaryComparisonOperator(propertyIsNotEqualTo);

          rule.setTitle(newRuleName);
          rule.setFilter(filterExpression);
          // Range rules use colours from index 0 upward, while the empty-value rule (i == 0) uses
          // fixed defaults.
          setClassificationSymbolizer(context.getString(R.string.style_unique_values_others), rule, layerType, colors[i - 1]);


        }

        rules.add(rule);
      }

      return rules;
    } catch (NumberFormatException nfe) {
      //try to parse decimal number
      try {
        //get min and max
        double minValue = Double.valueOf(AMLDatabase.getInstance().getMinAttributeForColumn(classificationSettings.getColumnName(), layerName));
        double maxValue = Double.valueOf(AMLDatabase.getInstance().getMaxAttributeForColumn(classificationSettings.getColumnName(), layerName));
        double differenceValue = maxValue - minValue;
        // There is no floor here, so the width can be fractional. For min 0.5, max 1.0 and 2
        // classes it is 0.25.
        double classBreak = differenceValue / classificationSettings.getNumberOfClasses();
        for (int i = 0; i <= classificationSettings.getNumberOfClasses(); i++) {
          Rule rule = new Rule();
          String newRuleName = "";
          if (i == 0) {
            FilterExpression filterExpression = new FilterExpression();
            PropertyIsEqualTo propertyIsEqualTo = new PropertyIsEqualTo();
            propertyIsEqualTo.setPropertyName(classificationSettings.getColumnName());
            propertyIsEqualTo.setPropertyValue("");
            filterExpression.addBinaryComparisonOperator(propertyIsEqualTo);
            setClassificationDefaultsSymbolizer(context.getString(R.string.style_unique_values_others), rule, layerType);
            rule.setTitle(context.getString(R.string.style_unique_values_others));
            rule.setFilter(filterExpression);
          } else {
            FilterExpression filterExpression = new FilterExpression();

            if (i == 1) {
              PropertyIsGreaterThanOrEqualTo propertyIsGreaterThanOrEqualTo = new PropertyIsGreaterThanOrEqualTo();
              propertyIsGreaterThanOrEqualTo.setPropertyName(classificationSettings.getColumnName());
              double valueAttr = minValue + (i - 1) * classBreak;
              // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale is.
              // The first lower bound keeps min at full precision; only the title is rounded.
              propertyIsGreaterThanOrEqualTo.setPropertyValue(String.valueOf(valueAttr));
              newRuleName = String.format(Locale.ENGLISH, "%.2f", valueAttr) + "\n";
              filterExpression.addBinaryComparisonOperator(propertyIsGreaterThanOrEqualTo);
            } else {
              PropertyIsGreaterThan propertyIsGreaterThan = new PropertyIsGreaterThan();
              propertyIsGreaterThan.setPropertyName(classificationSettings.getColumnName());
              double valueAttr = minValue + (i - 1) * classBreak;
              // Interior bounds are written with two decimals on both sides, so the upper bound of
              // one class is the same string as the strict lower bound of the next. In the example
              // above both are "0.75".
              propertyIsGreaterThan.setPropertyValue(String.format(Locale.ENGLISH, "%.2f", valueAttr));
              newRuleName = String.format(Locale.ENGLISH, "%.2f", valueAttr) + "\n";
              filterExpression.addBinaryComparisonOperator(propertyIsGreaterThan);
            }

            PropertyIsLessThanOrEqualTo propertyIsLessThanOrEqualTo = new PropertyIsLessThanOrEqualTo();
            propertyIsLessThanOrEqualTo.setPropertyName(classificationSettings.getColumnName());

            if (i == classificationSettings.getNumberOfClasses()) {

              // The last upper bound is max at full precision, so the top value still matches
              // after the inner rounding. The title shows it rounded, for example "0.75\n1.00".
              propertyIsLessThanOrEqualTo.setPropertyValue(String.valueOf(maxValue));
              newRuleName += String.format(Locale.ENGLISH, "%.2f", maxValue);
            } else {
              double valueAttr = minValue + classBreak + (i - 1) * classBreak;
              propertyIsLessThanOrEqualTo.setPropertyValue(String.format(Locale.ENGLISH, "%.2f", valueAttr));
              newRuleName += String.format(Locale.ENGLISH, "%.2f", valueAttr);
            }
            filterExpression.addBinaryComparisonOperator(propertyIsLessThanOrEqualTo);


            filterExpression.addBinaryLogicOperator(BinaryLogicOperator.AND);
            PropertyIsNotEqualTo propertyIsNotEqualTo = new PropertyIsNotEqualTo();
            propertyIsNotEqualTo.setPropertyName(classificationSettings.getColumnName());
            propertyIsNotEqualTo.setPropertyValue("");
            filterExpression.addBinaryComparisonOperator(propertyIsNotEqualTo);

            rule.setTitle(newRuleName);
            rule.setFilter(filterExpression);
            setClassificationSymbolizer(context.getString(R.string.style_unique_values_others), rule, layerType, colors[i - 1]);
          }
          rules.add(rule);
        }
        return rules;
      } catch (NullPointerException npe) {
        // The user sees a toast, and the null return signals failure, so callers must check for
        // null.
        Toast.makeText(context, context.getString(R.string.style_unique_values_layer_unable_to_create), Toast.LENGTH_LONG).show();
        return null;
      }
    }
  }

  /**
   * Class colour applied per geometry. A line gets a width-3 stroke. A point gets a size-36 circle
   * over a black size-44 halo named "circle". A polygon uses the colour for both fill and outline,
   * with no opacity set.
   */
  private static void setClassificationSymbolizer(String title, Rule rule, LayerVectorType layerType, int color) {
    if (LayerVectorType.LINE.equals(layerType)) {
      LineSymbolizer lineSymbolizer = new LineSymbolizer(title, 0, 0);
      Stroke stroke = new Stroke();
      lineSymbolizer.setStroke(stroke);
      lineSymbolizer.setStrokeWidth(3);
      lineSymbolizer.setStrokeColor(color);
      rule.addLineSymbolizer(lineSymbolizer);
    } else if (LayerVectorType.POINT.equals(layerType)) {

      // halo
      PointSymbolizer haloPointSymbolizer = new PointSymbolizer("circle", DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
      haloPointSymbolizer.setPointSize(36 + DEFAULT_HALO_SIZE, null);
      haloPointSymbolizer.setPointColor(Color.BLACK);
      haloPointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
      rule.addPointSymbolizer(haloPointSymbolizer);

      // point
      PointSymbolizer newPointSymbolizer = new PointSymbolizer(title, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
      newPointSymbolizer.setPointSize(36, null);
      newPointSymbolizer.setPointColor(color);
      newPointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
      rule.addPointSymbolizer(newPointSymbolizer);
    } else if (LayerVectorType.POLYGON.equals(layerType)) {
      PolygonSymbolizer polygonSymbolizer = new PolygonSymbolizer(title, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
      Fill fill = new Fill();
      fill.setFillColor(color);
      polygonSymbolizer.setFill(fill);
      Stroke stroke = new Stroke();
      stroke.setStrokeWidth(3);
      stroke.setStrokeColor(color);
      polygonSymbolizer.setStroke(stroke);
      rule.addPolygonSymbolizer(polygonSymbolizer);
    } else {
      throw new IllegalStateException("UNKNOW VECTOR LAYER TYPE: " + layerType.toString());
    }
  }

  /**
   * Empty-value look, matching setOtherSymbolizer except that point marks are 36 with a 44 halo,
   * as in the classification colours. Here it is the white inner symbolizer that is named
   * "circle".
   */
  private static void setClassificationDefaultsSymbolizer(String title, Rule rule, LayerVectorType layerType) {
    if (LayerVectorType.LINE.equals(layerType)) {
      LineSymbolizer lineSymbolizer = new LineSymbolizer(title, 0, 0);
      Stroke stroke = new Stroke();
      lineSymbolizer.setStroke(stroke);
      lineSymbolizer.setStrokeWidth(3);
      lineSymbolizer.setStrokeColor(Color.BLACK);
      rule.addLineSymbolizer(lineSymbolizer);
    } else if (LayerVectorType.POINT.equals(layerType)) {

      // halo
      PointSymbolizer haloPointSymbolizer = new PointSymbolizer(title, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
      haloPointSymbolizer.setPointSize(36 + DEFAULT_HALO_SIZE, null);
      haloPointSymbolizer.setPointColor(Color.BLACK);
      haloPointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
      rule.addPointSymbolizer(haloPointSymbolizer);

      // point
      PointSymbolizer newPointSymbolizer = new PointSymbolizer("circle", DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
      newPointSymbolizer.setPointSize(36, null);
      newPointSymbolizer.setPointColor(Color.WHITE);
      newPointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
      rule.addPointSymbolizer(newPointSymbolizer);
    } else if (LayerVectorType.POLYGON.equals(layerType)) {
      PolygonSymbolizer polygonSymbolizer = new PolygonSymbolizer(title, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE, DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
      Fill fill = new Fill();
      fill.setFillColor(Color.WHITE);
      polygonSymbolizer.setFill(fill);
      Stroke stroke = new Stroke();
      stroke.setStrokeWidth(3);
      stroke.setStrokeColor(Color.BLACK);
      polygonSymbolizer.setStroke(stroke);
      rule.addPolygonSymbolizer(polygonSymbolizer);
    } else {
      throw new IllegalStateException("UNKNOW VECTOR LAYER TYPE: " + layerType.toString());
    }
  }
}
