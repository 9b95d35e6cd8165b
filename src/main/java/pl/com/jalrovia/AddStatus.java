/*
 * Edits one status text in NotesDatabase. The screen prefills the field from the intent. Save
 * trims the text and rejects an empty one, then either edits the row named by the id extra or adds
 * a new row. It closes with the trimmed text in the result.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Adds a note status to the dictionary, or renames one (extras "StatusID" and "StatusText").
 * Returns 2 after adding and 1 after editing, with the text under "StatusText".
 */
public class AddStatus extends Activity implements View.OnClickListener {
    static final int EDIT_STATUS = 1;
    static final int ADD_STATUS = 2;
    private static final String STATUS_ID = "StatusID";
    private static final String STATUS_TEXT = "StatusText";

    private EditText etStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addstatus);
        etStatus = (EditText) findViewById(R.id.etStatusText);
        // Prefilled only on a fresh start; after recreation the framework restores what the user
        // had typed into the field.
        if (savedInstanceState == null && getIntent().hasExtra(STATUS_TEXT)) {
            etStatus.setText(getIntent().getStringExtra(STATUS_TEXT));
        }
        setTitle(getIntent().hasExtra(STATUS_ID) ? R.string.action_edit_status : R.string.action_add_status);
        ((Button) findViewById(R.id.bStatusSave)).setOnClickListener(this);
        ((Button) findViewById(R.id.bStatusCancel)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bStatusCancel) {
            finish();
            return;
        }
        // The text is trimmed before the empty check, so input made only of spaces is rejected
        // with a toast and the screen stays open.
        String text = etStatus.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.status_empty, Toast.LENGTH_LONG).show();
            return;
        }
        NotesDatabase db = new NotesDatabase(this);
        db.open();
        Intent result = new Intent();
        result.putExtra(STATUS_TEXT, text);
        // Whether the id extra is present, not its value, chooses edit over add, the same test
        // that picked the title in onCreate.
        if (getIntent().hasExtra(STATUS_ID)) {
            db.editStatus(getIntent().getIntExtra(STATUS_ID, -1), text);
            setResult(EDIT_STATUS, result);
        } else {
            db.addStatus(text);
            setResult(ADD_STATUS, result);
        }
        db.close();
        finish();
    }
}
