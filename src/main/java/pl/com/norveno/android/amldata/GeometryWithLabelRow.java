package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Geometry;

/**
 * One drawable row: the (cropped) geometry, the index of the style rule it matched and its label,
 * which may be null.
 */
public class GeometryWithLabelRow {
	public final Geometry geometry;
	public final int ruleIndex;
	public final GeometryLabel label;

	public GeometryWithLabelRow(Geometry geometry, int ruleIndex, GeometryLabel label) {
		this.geometry = geometry;
		this.ruleIndex = ruleIndex;
		this.label = label;
	}
}
