package pl.com.jalrovia;

import java.util.Comparator;

/**
 * Orders notes by forest address, A to Z.
 */
public class NotesComparator implements Comparator<NoteItem> {
    @Override
    public int compare(NoteItem first, NoteItem second) {
        return NotesDateComparator.compareText(first.getNoteAddress(), second.getNoteAddress());
    }
}
