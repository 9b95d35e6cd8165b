package pl.com.jalrovia;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the templates of one note type (extra "TemplateType") and the general ones; a tap returns
 * result 4 with the template's text under "Template".
 */
public class TemplatesToPosition extends ListActivity {
    private static final int USE_TEMPLATE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.action_select_template);
        NotesDatabase db = new NotesDatabase(this);
        db.open();
        setListAdapter(new ArrayAdapter<TemplateItem>(this, android.R.layout.simple_list_item_1,
                db.getTemplatesToPosition(getIntent().getIntExtra("TemplateType", 0))));
        db.close();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        TemplateItem template = (TemplateItem) getListAdapter().getItem(position);
        setResult(USE_TEMPLATE, new Intent().putExtra("Template", template.getTemplateText()));
        finish();
    }
}
