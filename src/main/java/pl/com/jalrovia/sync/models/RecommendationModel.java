/*
 * Holds one recommendation attached to a note: the note's UUID and owner id, when it was
 * recommended, its realization status, date and note text, and an encryption key. Equality,
 * hashing and the text form all cover the same seven fields, so two instances match as map keys or
 * set members exactly when every field matches.
 */
package pl.com.jalrovia.sync.models;

import java.util.Date;

public class RecommendationModel {
    private String noteUuid;
    private long noteOwnerId;
    private Date recommendationDate;
    private String realizationStatus;
    private Date realizationDate;
    private String realizationNote;
    private EncryptionKey key;

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a base instance.
     * A nullable field counts as equal when both sides are null or when equals on the left value
     * returns true. The Date fields compare by their millisecond time.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecommendationModel that = (RecommendationModel) o;

        // The primitive owner id is checked first because it needs no null handling.
        if (noteOwnerId != that.noteOwnerId) return false;
        if (noteUuid != null ? !noteUuid.equals(that.noteUuid) : that.noteUuid != null) return false;
        if (recommendationDate != null ? !recommendationDate.equals(that.recommendationDate) : that.recommendationDate != null)
            return false;
        if (realizationStatus != null ? !realizationStatus.equals(that.realizationStatus) : that.realizationStatus != null)
            return false;
        if (realizationDate != null ? !realizationDate.equals(that.realizationDate) : that.realizationDate != null)
            return false;
        if (realizationNote != null ? !realizationNote.equals(that.realizationNote) : that.realizationNote != null)
            return false;
        return key != null ? key.equals(that.key) : that.key == null;

    }

    /**
     * Combines the same fields that equals compares in a chain with multiplier 31, using 0 for
     * null, so equal objects always hash equally.
     */
    @Override
    public int hashCode() {
        int result = noteUuid != null ? noteUuid.hashCode() : 0;
        // Folds the 64-bit id into 32 bits by XOR of its two halves. For id 4294967296 (2^32) the
        // high half is 1 and the low half 0, which gives 1; id 5 gives 5.
        result = 31 * result + (int) (noteOwnerId ^ (noteOwnerId >>> 32));
        result = 31 * result + (recommendationDate != null ? recommendationDate.hashCode() : 0);
        result = 31 * result + (realizationStatus != null ? realizationStatus.hashCode() : 0);
        result = 31 * result + (realizationDate != null ? realizationDate.hashCode() : 0);
        result = 31 * result + (realizationNote != null ? realizationNote.hashCode() : 0);
        result = 31 * result + (key != null ? key.hashCode() : 0);
        return result;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public long getNoteOwnerId() {
        return noteOwnerId;
    }

    public void setNoteOwnerId(long noteOwnerId) {
        this.noteOwnerId = noteOwnerId;
    }

    public Date getRecommendationDate() {
        return recommendationDate;
    }

    public void setRecommendationDate(Date recommendationDate) {
        this.recommendationDate = recommendationDate;
    }

    public String getRealizationStatus() {
        return realizationStatus;
    }

    public void setRealizationStatus(String realizationStatus) {
        this.realizationStatus = realizationStatus;
    }

    public Date getRealizationDate() {
        return realizationDate;
    }

    public void setRealizationDate(Date realizationDate) {
        this.realizationDate = realizationDate;
    }

    public String getRealizationNote() {
        return realizationNote;
    }

    public void setRealizationNote(String realizationNote) {
        this.realizationNote = realizationNote;
    }

    public EncryptionKey getKey() {
        return key;
    }

    public void setKey(EncryptionKey key) {
        this.key = key;
    }

    /**
     * Free-text fields are wrapped in single quotes, while dates and the key appear through their
     * own toString.
     */
    @Override
    public String toString() {
        return "RecommendationModel{" +
                "noteUuid='" + noteUuid + '\'' +
                ", noteOwnerId=" + noteOwnerId +
                ", recommendationDate=" + recommendationDate +
                ", realizationStatus='" + realizationStatus + '\'' +
                ", realizationDate=" + realizationDate +
                ", realizationNote='" + realizationNote + '\'' +
                ", key=" + key +
                '}';
    }
}
