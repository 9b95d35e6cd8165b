/*
 * Adds a fixed ownership flag to a note row and also takes the realization date as a constructor
 * argument.
 */
package pl.com.jalrovia;

/**
 * A note row that also knows whether it belongs to the current user.
 */
public class NoteItemExtended extends NoteItem {
    private final boolean myNote;

    public NoteItemExtended(int noteID, String noteAddress, String noteText, String noteDate, String controlDate,
                            String noteStatus, int type, int count, String saveDate, String syncDate,
                            boolean myNote, String realizationDate) {
        super(noteID, noteAddress, noteText, noteDate, controlDate, noteStatus, type, count, saveDate, syncDate);
        this.myNote = myNote;
        // The base constructor leaves the realization text null, so it is set here once super has
        // returned.
        setRealizationDateText(realizationDate);
    }

    public boolean isMyNote() {
        return myNote;
    }
}
