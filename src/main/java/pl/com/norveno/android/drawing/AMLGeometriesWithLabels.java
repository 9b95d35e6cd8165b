package pl.com.norveno.android.drawing;

import java.util.List;

/**
 * Labels gathered while drawing one map layer on a tile, drawn after all layers.
 */
public class AMLGeometriesWithLabels {
	public final List<AMLLabelData> labelDataList;
	public final int mapLayerId;

	public AMLGeometriesWithLabels(List<AMLLabelData> labelDataList, int mapLayerId) {
		this.labelDataList = labelDataList;
		this.mapLayerId = mapLayerId;
	}
}
