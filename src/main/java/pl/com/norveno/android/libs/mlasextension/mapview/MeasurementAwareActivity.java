package pl.com.norveno.android.libs.mlasextension.mapview;

/**
 * An activity whose map can run the survey tool.
 */
public interface MeasurementAwareActivity {

    /**
     * True while a survey is being measured on the map.
     */
    boolean isMeasurementToolExecuting();
}
