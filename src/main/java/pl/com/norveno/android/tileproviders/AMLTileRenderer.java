/*
 * Renders one map layer's vector features onto an Android Canvas as a tile, and picks which
 * features to fetch for it. getGeometriesToDraw turns the style rules that fit the current scale
 * into database where-conditions and label parameters, and returns a row iterator.
 * drawVectorsOnBitmap reads that iterator, picks a rule for each row from its rule index, draws
 * the geometry with that rule's symbolizers, and collects labels for later. The label methods then
 * draw those collected batches in a separate pass, so labels sit on top of all geometry.
 * countScale supplies the scale that the rules are tested against.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Canvas;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.EmptyDrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.amldata.GeometryWithLabelRow;
import pl.com.norveno.android.drawing.AMLDrawOnCanvas;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.drawing.AMLLabelData;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.LabelRotation;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.WhereCondition;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelParam;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelSingleParam;

public class AMLTileRenderer {
	private static final String TAG = "AMLTileRenderer";
	private static final boolean DEBUG = false;
	/**
	 * Converts ground length in meters to inches, so that it can be compared with the tile's
	 * physical width in inches.
	 */
	private static final double inchesPerMeter = 39.3700787;
	
	/**
	 * Checked exception that abandons the current tile. It is thrown on cancellation, on thread
	 * interruption, or when the iterator reports an error, and the caller must catch it and drop
	 * the tile.
	 */
	public static class DoNotContinueException extends Exception {

		private static final long serialVersionUID = -7212148382266872424L;
		
	}
	
	/**
	 * Returns the scale denominator by dividing ground width by screen width. The ground width is
	 * measured in meters along the horizontal line through the vertical middle of the extent,
	 * using the extent's SRID. The screen width is tileSize / dpi in inches. Example: a 1000 m
	 * wide extent gives 39370.08 inches; with tileSize 256 and dpi 256 the tile is 1 inch wide, so
	 * the scale is about 39370.
	 */
	public static double countScale(int tileSize, float dpi,
			MapExtent mapExtent, MapReferenceSystem mrs) {
		Coordinate bottomLeft = new Coordinate(mapExtent.getMinX(), (mapExtent.getMaxY() + mapExtent.getMinY()) * 0.5);
		Coordinate bottomRight = new Coordinate(mapExtent.getMaxX(), bottomLeft.y);

		double tilemapExtentWidthInches = MeasureHelper.measureLineLength(
				new Coordinate[] { bottomLeft, bottomRight }, mrs.getSRID()) * inchesPerMeter;
		double viewerWidthInches = tileSize / dpi;
		double scale = tilemapExtentWidthInches / viewerWidthInches;

		return scale;
	}

	/**
	 * Returns true when no row was drawn. On success it appends exactly one label batch, tagged
	 * with mapLayerId, to labelsForGeometries, even when that batch is empty. If
	 * DoNotContinueException is thrown, no batch is appended, but anything already drawn stays on
	 * lvCanvas.
	 */
	public boolean drawVectorsOnBitmap(int mapLayerId, List<Rule> currentRulesList,
			List<AMLGeometriesWithLabels> labelsForGeometries, DrawableGeometryIterator iterator,
			Canvas lvCanvas, MapPerspective mapPerspective,
			BaseVectorTileProvider.VectorWorkerTask repository) throws DoNotContinueException {
		List<AMLLabelData> labelsToDrawOnLastLayer = new ArrayList<AMLLabelData>();

		// Nie ma zdefiniowanych reguł. Spowoduje to wyrysowanie całkowicie przezroczystego kafelka; zwracamy więc true,
		// czyli że jest to pusty kafelek
		if (currentRulesList.isEmpty()) {
			// This early return also appends no label batch for this layer.
			return true;
		}
		
		boolean isEmptyTile = true;
		
		//pas koloru w ramach wyrysowywanego elementu (aktualnie linia w ramach poligonu)
		List<LineSymbolizer> againstLinePaintPaintList = null;
		// Cache key for againstLinePaintPaintList. The list is rebuilt only when the chosen rule
		// changes, so consecutive rows of the same rule reuse it.
		int lastUsedRuleIndex = -1;
		
		while (iterator.hasNext()) {
			GeometryWithLabelRow geometryWithLabel = iterator.next();
			// Null rows are skipped before the cancellation check and do not mark the tile as
			// non-empty.
			if (geometryWithLabel == null) {
				continue;
			}
			// jeżeli zadanie zostało anulowane
			if (Thread.interrupted() || (repository != null && repository.isCancelled())) {
				throw new DoNotContinueException();
			}
			
			final GeometryType geomertyType = GeometryType.valueOfIgnoreCase(geometryWithLabel.geometry.getGeometryType());
			
			int currentRuleIndex = 0;
			
			// With more than one rule, the row's ruleIndex is reduced modulo the list size; for
			// example ruleIndex 5 with 3 rules selects rule 2. With a single rule, every row uses
			// rule 0.
			if(currentRulesList.size() > 1)
				currentRuleIndex = geometryWithLabel.ruleIndex % currentRulesList.size();
			Rule currentRule = currentRulesList.get(currentRuleIndex);
			
			// Labels are collected only when the rule has text symbolizers, and only for rows that
			// actually carry a label.
			if(currentRule.getTextSymbolizers() != null && currentRule.getTextSymbolizers().size() > 0) {
				getLabelFromGeometryIfPresent(currentRule, geometryWithLabel, labelsToDrawOnLastLayer);
			}
			
			// Builds one LineSymbolizer for each stroked polygon symbolizer, copying its scale
			// range and stroke paint. Line geometries under this rule are then also drawn with
			// these polygon outline strokes, after their own line symbolizers.
			if(againstLinePaintPaintList == null || currentRuleIndex != lastUsedRuleIndex) {
				againstLinePaintPaintList = new ArrayList<LineSymbolizer>(currentRule.getPolygonSymbolizers().size());
				for (PolygonSymbolizer polygonSymbolizer : currentRule.getPolygonSymbolizers()) {
					if (!polygonSymbolizer.hasNoStroke()) {
						LineSymbolizer lineSymbolizer = new LineSymbolizer(null, polygonSymbolizer.getMinScale(), polygonSymbolizer.getMaxScale());
						lineSymbolizer.setStrokePaint(polygonSymbolizer.getPolygonStrokePaint());
						againstLinePaintPaintList.add(lineSymbolizer);
					}
				}
				lastUsedRuleIndex = currentRuleIndex;
			}
			// Each member of a collection is drawn by its own type. A member that is itself a
			// collection reaches the switch default and is not drawn.
			if (GeometryType.GEOMETRYCOLLECTION.equals(geomertyType)) {
				for(int i = 0;i < geometryWithLabel.geometry.getNumGeometries(); ++i) {
					// Geometry to pojedyńcza geometria z geometry collection.
					Geometry geometryNFromCollection = geometryWithLabel.geometry.getGeometryN(i);
					drawGeometryByType(
							geometryNFromCollection,
							GeometryType.valueOfIgnoreCase(geometryNFromCollection.getGeometryType()),
							currentRule, againstLinePaintPaintList, mapPerspective, lvCanvas);
				}
			} else {
				drawGeometryByType(
						geometryWithLabel.geometry, geomertyType, currentRule,
						againstLinePaintPaintList, mapPerspective, lvCanvas);
			}
			// Any non-null row marks the tile as non-empty, even if its type is not drawn or its
			// symbolizer lists are empty.
			isEmptyTile = false;
		}
		
		// The error is checked only after the loop, so rows drawn before the failure remain on the
		// canvas.
		if(iterator.hasError()) {
			//należy przechwycić wyjątek i zignorować zadanie wyrysowania kafla
			throw new DoNotContinueException();
		}
		
		labelsForGeometries.add(new AMLGeometriesWithLabels(labelsToDrawOnLastLayer, mapLayerId));
		return isEmptyTile;
	}

	/**
	 * Routes each geometry type to the helper for its symbolizer kind. The casts in the helpers
	 * depend on geomertyType matching the geometry's actual class.
	 */
	private void drawGeometryByType(Geometry geometry,
			final GeometryType geomertyType, Rule currentRule,
			List<LineSymbolizer> againstLinePaintPaintList,
			MapPerspective mapPerspective, Canvas lvCanvas) {
		switch (geomertyType) {
		case POLYGON:
			drawPolygonOnCanvas(lvCanvas, mapPerspective,
					geometry, currentRule.getPolygonSymbolizers());
			break;
		case MULTIPOLYGON:
			drawMultiPolygonOnCanvas(lvCanvas, mapPerspective,
					geometry, currentRule.getPolygonSymbolizers());
			break;
		case LINESTRING:
			drawLineStringOnCanvas(lvCanvas, mapPerspective,
					geometry, currentRule.getLineSymbolizers(), againstLinePaintPaintList);
			break;
		case MULTILINESTRING:
			drawMultiLineStringOnCanvas(lvCanvas, mapPerspective,
					geometry, currentRule.getLineSymbolizers(), againstLinePaintPaintList);
			break;
		case MULTIPOINT:
			drawMultiPointOnCanvas(lvCanvas, mapPerspective,
					geometry, currentRule.getPointSymbolizers());
			break;
		case POINT:
			drawPointOnCanvas(lvCanvas, mapPerspective,
					geometry, currentRule.getPointSymbolizers());
			break;
		default:
			// do nothing, the geometry wouldn't be drawn.
		}
	}
	
	/**
	 * Applies the same rule list to every batch and ignores each batch's mapLayerId.
	 */
	public void drawLabelsOnCanvasWithSingleRulesSet(Canvas lvCanvas, MapPerspective mapPerspective,
			List<AMLGeometriesWithLabels> labelsForGeometries,
			List<Rule> currentRulesList) {
		for(int i = 0;i < labelsForGeometries.size(); ++i) {
			AMLGeometriesWithLabels lblsData = labelsForGeometries.get(i);
			drawLabelsOnCanvas(lvCanvas, mapPerspective, lblsData, currentRulesList);
		}
	}
	
	/**
	 * Looks up the rules for each batch by its mapLayerId, so batches from different layers are
	 * styled by their own rules.
	 */
	public void drawLabelsOnCanvas(Canvas lvCanvas, MapPerspective mapPerspective,
			List<AMLGeometriesWithLabels> labelsForGeometries,
			MapLayerStyleHolder styleFile) {
		for(int i = 0;i < labelsForGeometries.size(); ++i) {
			AMLGeometriesWithLabels lblsData = labelsForGeometries.get(i);
			drawLabelsOnCanvas(lvCanvas, mapPerspective, lblsData, styleFile.getStyleRulesForLayer(lblsData.mapLayerId));
		}
	}
	
	/**
	 * A fresh Quadtree is created for each batch and shared by every drawText call within it.
	 * Label occupation therefore carries over between labels of one batch, but not between
	 * batches.
	 */
	private void drawLabelsOnCanvas(Canvas lvCanvas, MapPerspective mapPerspective,
			AMLGeometriesWithLabels lblsData, List<Rule> rulesList) {
		Quadtree labelsOccupationQuadtree = new Quadtree();
		List<TextSymbolizer> currTextSymList = null;
		//indeks aktualnej reguły do dorysowywania etykiet
		int currentRuleIndex = -1;
		for (AMLLabelData lbl : lblsData.labelDataList) {
			// The label's ruleIndex is used without the modulo reduction, so it must be a valid
			// index into rulesList.
			if(currTextSymList == null || currentRuleIndex != lbl.ruleIndex) {
				currTextSymList = rulesList.get(lbl.ruleIndex).getTextSymbolizers();
			}
			currentRuleIndex = lbl.ruleIndex;
			AMLDrawOnCanvas.drawText(lvCanvas, mapPerspective, currTextSymList, lbl, labelsOccupationQuadtree);
		}
	}

	/**
	 * Each symbolizer draws the whole geometry once, in list order, so later symbolizers paint
	 * over earlier ones. The same holds for the helpers below.
	 */
	private void drawPointOnCanvas(Canvas lvCanvas, MapPerspective mapPerspective,
			Geometry geom, List<PointSymbolizer> pointSymbolizersList) {
		for (PointSymbolizer ps : pointSymbolizersList) {
			AMLDrawOnCanvas.drawPoint(lvCanvas, mapPerspective, ps, (Point)geom);
		}
	}
	private void drawMultiPointOnCanvas(Canvas lvCanvas, MapPerspective mapPerspective,
			Geometry geom, List<PointSymbolizer> pointSymbolizersList) {
		for (PointSymbolizer ps : pointSymbolizersList) {
			AMLDrawOnCanvas.drawMultiPoint(lvCanvas, mapPerspective, ps, (MultiPoint)geom);
		}
	}

	private void drawMultiLineStringOnCanvas(Canvas lvCanvas, MapPerspective mapPerspective, Geometry geom, List<LineSymbolizer> lineSymbolizersList, List<LineSymbolizer> againstLinePaintPaintList) {
		for (LineSymbolizer ps : lineSymbolizersList) {
			AMLDrawOnCanvas.drawMultiLineString(lvCanvas, mapPerspective, ps, (MultiLineString)geom);
		}

		for (LineSymbolizer ps : againstLinePaintPaintList) {
			AMLDrawOnCanvas.drawMultiLineString(lvCanvas, mapPerspective, ps,
					(MultiLineString) geom);
		}
	}

	/**
	 * The line's own symbolizers are drawn first, then the strokes derived from polygon
	 * symbolizers on top of them.
	 */
	private void drawLineStringOnCanvas(Canvas lvCanvas, MapPerspective mapPerspective, Geometry geom, List<LineSymbolizer> lineSymbolizersList, List<LineSymbolizer> againstLinePaintPaintList) {
		for (LineSymbolizer ps : lineSymbolizersList) {
			AMLDrawOnCanvas.drawLineString(lvCanvas, mapPerspective, ps, (LineString)geom);
		}
		for (LineSymbolizer ps : againstLinePaintPaintList) {
			AMLDrawOnCanvas.drawLineString(lvCanvas, mapPerspective, ps, (LineString) geom);
		}
	}
	
	private void drawMultiPolygonOnCanvas(Canvas lvCanvas, MapPerspective mapPerspective, Geometry geom, List<PolygonSymbolizer> polygonSymbolizersList) {
		for (PolygonSymbolizer ps : polygonSymbolizersList) {
			AMLDrawOnCanvas.drawMultiPolygon(lvCanvas, mapPerspective, ps, (MultiPolygon)geom);
		}
	}

	private void drawPolygonOnCanvas(Canvas lvCanvas, MapPerspective mapPerspective, Geometry geom,
			List<PolygonSymbolizer> polygonSymbolizersList) {
		for (PolygonSymbolizer ps : polygonSymbolizersList) {
			AMLDrawOnCanvas.drawPolygon(lvCanvas, mapPerspective, ps, (Polygon)geom);
		}
	}
	
	/**
	 * Every rule whose scale range contains scale contributes a WhereCondition tagged with its
	 * index in rules. That same index is the key for its label parameters. When no rule fits, or
	 * rules is null or empty, an empty iterator is returned and the database is not queried.
	 */
	public DrawableGeometryIterator getGeometriesToDraw(double scale,
													int maxLabelsPerTile,
													MapPerspective mapPerspective,
													List<Rule> rules,
													String geometryColumnName,
													LayerVector layerVector,
													int tileSize,
													GeometryCropContext gcc) {
		mapPerspective.getMapExtent();
		
		//List of TableLabelParams with particular style information columns parsed
		AMLRendererLabelParam amlRendererLabelParams = new AMLRendererLabelParam();
		
		boolean isLabelGroupEnabled = false;
		// Ends up true only if some fitting rule had polygon symbolizers and no fill paint was
		// found in any of them. Once a fill is found the check stops and the flag stays false.
		// Example: rule 0 is stroke-only, which sets true; rule 1 has a fill, which sets false for
		// good.
		boolean noPolygonFillPresentInRules = false;
		float labelRotation;
		List<WhereCondition> whereConditions = new ArrayList<WhereCondition>();
		if (rules != null && rules.size() > 0) {
			
			boolean checkedForPolygonFillPresence = false;
			
			for (int i = 0; i < rules.size(); ++i) {
				List<LabelContent> labelContents = new ArrayList<LabelContent>();
				// Reset for each rule. Across that rule's text symbolizers, a fixed rotation keeps
				// the largest value, starting from 0, so negative fixed values never apply. The
				// last attribute-based rotation sets the column name.
				labelRotation = 0;
				String rotationColumnName = null;
				Rule rule = rules.get(i);
				 // Checking if the scale from view port fits the rule.
				if (rule.checkIfScaleFits(scale)) {
					whereConditions.add(new WhereCondition(rule.getRuleFilterExpression(),
							                               i, true));

					// we check, if there is any polygon filling present in rules
					if (!checkedForPolygonFillPresence) {
						if (!rule.getPolygonSymbolizers().isEmpty()) {
							noPolygonFillPresentInRules = true;
						}
						for (PolygonSymbolizer polygonSymbolizer : rule.getPolygonSymbolizers()) {
							if (polygonSymbolizer.getPolygonFillPaint() != null) {
								noPolygonFillPresentInRules = false;
								checkedForPolygonFillPresence = true;
								break;
							}
						}
					}
					
					//LabelsParsing - configure LabelParams  
					for (TextSymbolizer textSymbolizer : rule.getTextSymbolizers()) {
						if (textSymbolizer.getLabelContent() != null) {
							labelContents.add(textSymbolizer.getLabelContent());
						}
						LabelRotation.RotationType rotationType = textSymbolizer.getRotationType();
						if (rotationType instanceof LabelRotation.ValueFromAttribute) {
							rotationColumnName = ((LabelRotation.ValueFromAttribute) rotationType).getAttribute();
						} else if (rotationType instanceof LabelRotation.FixedValue) {
							float value = ((LabelRotation.FixedValue) rotationType).getValue();
							if (value > labelRotation) {
								labelRotation = value;
							}
						}
						// Overwritten by every text symbolizer, so the last one in the last
						// fitting rule decides grouping for the whole query.
						isLabelGroupEnabled = textSymbolizer.isLabelGrouping();
					}
					// Label parameters are registered under rule index i only when the rule
					// supplies at least one label content.
					if (!labelContents.isEmpty()) {
						AMLRendererLabelSingleParam tableLabelParam = new AMLRendererLabelSingleParam(
								labelContents, labelRotation, rotationColumnName);
						amlRendererLabelParams.addLabelParam(i, tableLabelParam);
					}
				}
			}
		} 

		if(whereConditions.isEmpty() == false) {
			return AMLDatabase.getInstance().getGeometriesOfLayers(
					scale,
					layerVector.getCrs(),
					maxLabelsPerTile,
					amlRendererLabelParams,
					geometryColumnName,
					layerVector.getAvgGeometrySize(),
					layerVector.getAvgGeometryPoints(),
					whereConditions,
					isLabelGroupEnabled,
					noPolygonFillPresentInRules,
					LayerVector.LayerVectorType.fromGeneralLayerType(layerVector.getType()),
					gcc);
		}
		return new EmptyDrawableGeometryIterator();
	}
	
	/**
	 * Adds a label only when the row carries one. With AUTO rotation, a line geometry whose rule
	 * has line symbolizers gets the negated line angle, converted from radians to degrees. Other
	 * geometries under AUTO get 0. Non-AUTO rules take the rotation stored on the label row.
	 */
	private void getLabelFromGeometryIfPresent(
			Rule rule, GeometryWithLabelRow geometryWithLabel, List<AMLLabelData> labelsToDrawOnLastLayer) {
		if (geometryWithLabel.label != null) {
			Rule.TextRotationType rotationType = rule.getTextRotationType();
			if (Rule.TextRotationType.AUTO.equals(rotationType)) {
				if(geometryIsLine(geometryWithLabel.geometry) && rule.getLineSymbolizers() != null && rule.getLineSymbolizers().size() > 0) {
					labelsToDrawOnLastLayer.add(new AMLLabelData(
							geometryWithLabel.label.getText(), 
							geometryWithLabel.label.getAnchor(), 
							(float) -Math.toDegrees(JtsGeometryHelper.calculateAngleOfLine(geometryWithLabel.geometry.getCoordinates())), geometryWithLabel.ruleIndex, 1));
				} else {
					//bierzemy 0 jako rotację etykiety
					labelsToDrawOnLastLayer.add(new AMLLabelData(
							geometryWithLabel.label.getText(), 
							geometryWithLabel.label.getAnchor(), 
							0, geometryWithLabel.ruleIndex, 2));
				}
			} else {
				labelsToDrawOnLastLayer.add(new AMLLabelData(
						geometryWithLabel.label.getText(),
						geometryWithLabel.label.getAnchor(),
						geometryWithLabel.label.getRotation(), geometryWithLabel.ruleIndex,
						2));
			}
		}
	}
	/**
	 * True only for LINESTRING and MULTILINESTRING, not for collections that contain lines.
	 */
	private static boolean geometryIsLine(Geometry g) {
		return (GeometryType.valueOfIgnoreCase(g.getGeometryType()).equals(GeometryType.LINESTRING))
				|| (GeometryType.valueOfIgnoreCase(g.getGeometryType()).equals(GeometryType.MULTILINESTRING));
	}
}
