package pl.com.norveno.android.amldata.dataimport;

/**
 * One line of the layer_styles resource: the imported table, the name of its map layer and the name
 * of the style it gets.
 */
public class PredefinedMapLayerStyleDefinition {
	private final String tableName;
	private final String layerName;
	private final String styleName;

	public PredefinedMapLayerStyleDefinition(String tableName, String layerName, String styleName) {
		this.tableName = tableName;
		this.layerName = layerName;
		this.styleName = styleName;
	}

	public String getTableName() {
		return tableName;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getStyleName() {
		return styleName;
	}
}
