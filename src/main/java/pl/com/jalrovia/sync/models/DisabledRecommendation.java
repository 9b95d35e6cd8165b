/*
 * Holds one recommendation the server reports as withdrawn, read into arrays by the sync service
 * from JSON. It carries the note's UUID and its owner's id.
 */
package pl.com.jalrovia.sync.models;

/**
 * A recommendation withdrawn on the server.
 */
public class DisabledRecommendation {
    private String noteUuid;
    private long ownerId;

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }
}
