package pl.com.jalrovia.activities;

import pl.com.jalrovia.NotesDatabase;

/**
 * Editor of a note on a project measure (note type 5).
 */
public class ProjectNoteActivity extends PlanNoteActivity {
    @Override
    protected int getTemplateType() {
        return 5;
    }

    @Override
    protected void addNote(NotesDatabase db) {
        db.addNoteToProject(getForestAddress(), getNoteContent(), getControlDate(), getStatus(), getPlanPos(),
                getPlanType(), getGroupOfActivities(), isNote(), getRealizationDate());
    }

    @Override
    protected void editNote(NotesDatabase db) {
        db.editNoteToProject(getEditedNoteId(), getForestAddress(), getNoteContent(), getControlDate(), getStatus(),
                getPlanPos(), getPlanType(), getGroupOfActivities(), getNoteType(), getRealizationDate());
    }
}
