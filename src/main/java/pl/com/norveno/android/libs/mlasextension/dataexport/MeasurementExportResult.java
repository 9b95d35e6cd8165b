/*
 * The two outcomes an export of measurements can end with.
 */
package pl.com.norveno.android.libs.mlasextension.dataexport;

import java.io.Serializable;

public enum MeasurementExportResult implements Serializable {
    FAILED,
    SUCCESS
}
