/*
 * Fixed pair of a success flag and a message, passed to ProjectTaskFeedback.taskFinished together
 * with the task's tag.
 */
package pl.com.norveno.android.libs.mapdata.projects;

/**
 * Wynik zadania: powodzenie i komunikat (przy spakowaniu: ścieżka archiwum).
 */
public class ProjectTaskResult {
    private final boolean success;
    private final String message;

    public ProjectTaskResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
