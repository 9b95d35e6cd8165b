package pl.com.jalrovia.activities;

/**
 * What a note editor adds to NoteActivity: its layout, its own controls and fields, and saving.
 */
public interface SaveNoteListener {
    int getResourcesLayoutID();

    void setupControls();

    void setSavedFields();

    void setFields(boolean isEdited);

    /**
     * Runs on a worker thread.
     *
     * @return true when the editor may close
     */
    Boolean onSaveNote();
}
