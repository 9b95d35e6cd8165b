/*
 * Holds the values of one notes-list row, as the constructor receives them. The realization date
 * text is not a constructor argument, so it stays null until setRealizationDateText is called. The
 * getters return the fields unchanged, and getNoteType and getNotesCount read the fields type and
 * count under different names.
 */
package pl.com.jalrovia;

/**
 * One row of a notes list. Identical notes may be grouped into one row, count then holds their
 * number.
 */
public class NoteItem {
    int noteID;
    String noteAddress;
    String noteText;
    String noteDate;
    String controlDate;
    String noteStatus;
    int type;
    int count;
    String saveDate;
    String syncDate;
    /**
     * Filled only through the setter; NoteItemExtended calls it from its constructor, so plain
     * NoteItem rows keep null here unless someone sets it.
     */
    private String realizationDateText;

    public NoteItem(int noteID, String noteAddress, String noteText, String noteDate, String controlDate,
                    String noteStatus, int type, int count, String saveDate, String syncDate) {
        this.noteID = noteID;
        this.noteAddress = noteAddress;
        this.noteText = noteText;
        this.noteDate = noteDate;
        this.controlDate = controlDate;
        this.noteStatus = noteStatus;
        this.type = type;
        this.count = count;
        this.saveDate = saveDate;
        this.syncDate = syncDate;
    }

    public int getNoteID() {
        return noteID;
    }

    public String getNoteAddress() {
        return noteAddress;
    }

    public String getNoteText() {
        return noteText;
    }

    public String getNoteDate() {
        return noteDate;
    }

    public String getControlDate() {
        return controlDate;
    }

    public String getNoteStatus() {
        return noteStatus;
    }

    public int getNoteType() {
        return type;
    }

    public int getNotesCount() {
        return count;
    }

    public String getSaveDate() {
        return saveDate;
    }

    public String getSyncDate() {
        return syncDate;
    }

    public String getRealizationDateText() {
        return realizationDateText;
    }

    public void setRealizationDateText(String realizationDateText) {
        this.realizationDateText = realizationDateText;
    }

    @Override
    public String toString() {
        // Joins address and text with one space: address "A1" and text "dry" give "A1 dry", and a
        // null field is concatenated as the text "null".
        return noteAddress + " " + noteText;
    }
}
