package pl.com.jalrovia.sync.services;

/**
 * State of the notes synchronization service, read by the sync screen when it binds.
 */
public class SynchronizationServiceState {
    public enum Status {
        IDLE, IN_PROGRESS, KEY_MISMATCH, FINISHED
    }

    public final Status status;
    public final boolean success;
    public final String message;

    public SynchronizationServiceState(Status status, boolean success, String message) {
        this.status = status;
        this.success = success;
        this.message = message;
    }

    @Override
    public String toString() {
        return status + " success=" + success + " message=" + message;
    }
}
