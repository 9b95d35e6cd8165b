package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

/**
 * Fixed columns of a monitoring (observation) table.
 */
public enum MeasureAttributeType {
    UUID_("UUID_"),
    UUID2("UUID2"),
    DAT_OBS("DAT_OBS");

    public final String columnName;

    MeasureAttributeType(String columnName) {
        this.columnName = columnName;
    }
}
