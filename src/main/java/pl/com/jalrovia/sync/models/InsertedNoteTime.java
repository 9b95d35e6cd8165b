/*
 * Holds the server's receipt for one uploaded note. The sync service reads an array of these from
 * the upload answer and hands it to the database to record each note's save date. The sync date is
 * a Date, so Jackson reads it from a numeric timestamp by default. noteOwnerID is a primitive and
 * falls to 0 when the key is absent.
 */
package pl.com.jalrovia.sync.models;

import java.util.Date;

/**
 * Server receipt for a stored note: when it was stored and under which owner and responder names.
 */
public class InsertedNoteTime {
    private String noteUuid;
    private Date synchronizationDate;
    private long noteOwnerID;
    private String noteOwnerName;
    private String responderName;

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public Date getSynchronizationDate() {
        return synchronizationDate;
    }

    public void setSynchronizationDate(Date synchronizationDate) {
        this.synchronizationDate = synchronizationDate;
    }

    public long getNoteOwnerID() {
        return noteOwnerID;
    }

    public void setNoteOwnerID(long noteOwnerID) {
        this.noteOwnerID = noteOwnerID;
    }

    public String getNoteOwnerName() {
        return noteOwnerName;
    }

    public void setNoteOwnerName(String noteOwnerName) {
        this.noteOwnerName = noteOwnerName;
    }

    public String getResponderName() {
        return responderName;
    }

    public void setResponderName(String responderName) {
        this.responderName = responderName;
    }
}
