package pl.com.jalrovia;

import java.util.Comparator;

/**
 * Orders notes by control date, oldest first.
 */
public class NotesDateComparator implements Comparator<NoteItem> {
    @Override
    public int compare(NoteItem first, NoteItem second) {
        return compareText(first.getControlDate(), second.getControlDate());
    }

    static int compareText(String first, String second) {
        if (first == null) {
            return second == null ? 0 : -1;
        }
        if (second == null) {
            return 1;
        }
        return first.compareTo(second);
    }
}
