package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

public class MeasureDefExportProgress {

    /** percent, -1 when unknown */
    public final int progress;
    /** string resource of the message */
    public final int msg;

    public MeasureDefExportProgress(int progress, int msg) {
        this.progress = progress;
        this.msg = msg;
    }
}
