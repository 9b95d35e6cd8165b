/*
 * Lets a task be rebound to a new activity and feedback receiver.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;

public interface MeasureMngCommonTask {

    void updateContext(Activity activity, MeasureMngTaskFeedback mngTaskFeedback);

}
