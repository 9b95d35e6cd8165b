package pl.com.norveno.android.libs.mlasextension.measuremanagement;

/**
 * Both callbacks come from the tasks' UI-thread hooks, not from the background thread.
 */
public interface MeasureMngTaskFeedback {
    /**
     * checking for task end
     *
     * @param TAG        name of task
     * @param success    true if task end successfully, false otherwise
     */
    void onTaskFinish(MeasureMngTaskTag TAG, boolean success, String msg);

    /**
     * information about task progress
     */
    void onTaskProgressChange(String msg);

}
