package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Recalculates the checksums of all surveys of a layer (params[0], the data table name) and
 * returns the uuids of the surveys whose stored checksum differs. Progress and the result go to
 * the feedback on the main thread; after a configuration change the new activity attaches itself
 * with updateActivity.
 */
public class HashCalcTask extends AsyncTask<String, Integer, List<String>> {

    public interface HashCalcFeedback {
        void onHashCalculationPercentUpdate(int percent);

        void onHashCalculationFinished(List<String> invalidChecksums);
    }

    private HashCalcFeedback feedback;

    public HashCalcTask(HashCalcFeedback feedback) {
        this.feedback = feedback;
    }

    public void updateActivity(HashCalcFeedback feedback) {
        this.feedback = feedback;
    }

    @Override
    protected List<String> doInBackground(String... params) {
        try {
            return SurveyToolHelper.validateSurveyHashes(params[0], progressForwarder);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<String>();
        }
    }

    /**
     * Called from the background thread by the validation: progress is handed on to the main
     * thread.
     */
    private final HashCalcFeedback progressForwarder = new HashCalcFeedback() {
        @Override
        public void onHashCalculationPercentUpdate(int percent) {
            publishProgress(percent);
        }

        @Override
        public void onHashCalculationFinished(List<String> invalidChecksums) {
        }
    };

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (feedback != null) {
            feedback.onHashCalculationPercentUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(List<String> invalidChecksums) {
        if (feedback != null) {
            feedback.onHashCalculationFinished(invalidChecksums);
        }
    }
}
