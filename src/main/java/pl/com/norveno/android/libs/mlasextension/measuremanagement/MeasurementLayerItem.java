/*
 * Immutable holder for one measurement table: its name, description, object count and whether it
 * is read-only, all final and set once in the constructor.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

public class MeasurementLayerItem {
	public final String tableName;
	public final String tableDescription;
	public final int objectsCounter;
	public final boolean isReadOnly;
	
	public MeasurementLayerItem(String tableName, String tableDescription,
			int objectsCounter, boolean isReadOnly) {
		super();
		this.tableName = tableName;
		this.tableDescription = tableDescription;
		this.objectsCounter = objectsCounter;
		this.isReadOnly = isReadOnly;
	}

}
