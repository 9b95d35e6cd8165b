package pl.com.jalrovia;

import java.util.Comparator;

/**
 * Orders notes by forest address, Z to A.
 */
public class NotesDescComparator implements Comparator<NoteItem> {
    @Override
    public int compare(NoteItem first, NoteItem second) {
        return NotesDateComparator.compareText(second.getNoteAddress(), first.getNoteAddress());
    }
}
