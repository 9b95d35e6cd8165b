package pl.com.jalrovia;

import java.util.Comparator;

/**
 * Orders notes by control date, newest first.
 */
public class NotesDescDateComparator implements Comparator<NoteItem> {
    @Override
    public int compare(NoteItem first, NoteItem second) {
        return NotesDateComparator.compareText(second.getControlDate(), first.getControlDate());
    }
}
