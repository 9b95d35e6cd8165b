/*
 * Carries a task's outcome from doInBackground to onPostExecute and the feedback: a success flag,
 * a message (the extraction path for a successful unzip) and, optionally, the input file.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import java.io.File;

public class MeasureMngTaskResult {

            public boolean success;
            public String resultMsg;
            public File inFile;


    public MeasureMngTaskResult(boolean success, String resultMsg, File inFile) {
        this(success,resultMsg);
        this.inFile = inFile;
    }


    public MeasureMngTaskResult(boolean success, String resultMsg) {
        setResultMsg(resultMsg);
        setSuccess(success);

    }


    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
    public void setSuccess(boolean success) {
        this.success = success;
    }
}
