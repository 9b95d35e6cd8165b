/*
 * Identifies which task a finish callback reports; removal reports CLEAR_LAYER_TASK.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

public enum MeasureMngTaskTag {

     IMPORT_TASK,

     EXPORT_TASK,

     UNZIP_TASK,

     CLEAR_LAYER_TASK,

     COPY_MEASUREMENTS;

}
