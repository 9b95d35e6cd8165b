package pl.com.norveno.android.libs.mapdata.projects;

/**
 * Odbiorca postępu i wyniku zadań na projekcie.
 */
public interface ProjectTaskFeedback {
    void updateProgress(String message);

    void taskFinished(ProjectTaskTag tag, ProjectTaskResult result);
}
