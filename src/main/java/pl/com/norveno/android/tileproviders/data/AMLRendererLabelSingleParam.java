package pl.com.norveno.android.tileproviders.data;

import java.util.List;

import pl.com.norveno.android.sld.LabelContent;

/**
 * Label settings of one style rule: the label contents, a fixed rotation and the column with
 * the rotation (or null).
 */
public class AMLRendererLabelSingleParam {

	private final List<LabelContent> labelColumns;
	private final float rotation;
	private final String rotationColumn;

	public AMLRendererLabelSingleParam(List<LabelContent> labelColumns, float rotation, String rotationColumn) {
		this.labelColumns = labelColumns;
		this.rotation = rotation;
		this.rotationColumn = rotationColumn;
	}

	public List<LabelContent> getLabelColumns() {
		return labelColumns;
	}

	/**
	 * @return the SQL expression of the rotation: the rotation column, or the fixed angle
	 */
	public String getRotation() {
		return rotationColumn != null ? rotationColumn : String.valueOf(rotation);
	}
}
