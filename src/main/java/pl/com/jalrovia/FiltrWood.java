/*
 * Builds the wood filter form inside a Filtr host and keeps each field in step with the host's
 * filter values. Three editable fields push every edit to the host through text watchers, which
 * also show or hide their clear icons. Diameter is a tap-to-choose field filled from a
 * single-choice dialog whose values are loaded from NotesDatabase on each tap. onCreateView
 * attaches the watchers before filling the fields from the host; Save calls the host's startFilter
 * and Cancel finishes the host.
 */
package pl.com.jalrovia;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class FiltrWood extends Fragment implements View.OnClickListener{

    /**
     * Host activity holding every wood filter value; the cast in onCreateView requires a Filtr.
     */
    Filtr activity;
    private static final String _EMPTY_ = "";

    TextView tvDiaeter;
    EditText etWOD;
    EditText etROD;
    EditText etNumber;

    ImageView bClearDiameter;
    ImageView bClearWOD;
    ImageView bClearROD;
    ImageView bClearNumber;

    /**
     * Opened and closed within each diameter tap, so no connection stays open between taps.
     */
    NotesDatabase db;

    Button bSave;
    Button bCancel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.filtr_wood, container, false);

        activity = (Filtr) getActivity();

        etROD = (EditText) v.findViewById(R.id.etFilterROD);
        etWOD = (EditText) v.findViewById(R.id.etFilterWOD);

        tvDiaeter = (TextView) v.findViewById(R.id.tvFilterDiameter);
        tvDiaeter.setOnClickListener(this);

        etNumber = (EditText) v.findViewById(R.id.etFilterNumber);

        bSave = (Button) v.findViewById(R.id.bSaveFiltrWood);
        bSave.setOnClickListener(this);

        bCancel = (Button) v.findViewById(R.id.bCancelFiltrWood);
        bCancel.setOnClickListener(this);

        bClearROD = (ImageView) v.findViewById(R.id.bClearFilterROD);
        bClearROD.setOnClickListener(this);
        // Covers text the layout itself may put in the field, before stored host values are
        // applied below.
        if (!etROD.getText().toString().isEmpty())
            bClearROD.setVisibility(View.VISIBLE);
        etROD.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on each keystroke and on every setText, including the clears in onClick,
                // so the host holds what the field shows and the icon follows the text both ways.
                activity.setFilterROD(s.toString());
                if (!etROD.getText().toString().isEmpty())
                    bClearROD.setVisibility(View.VISIBLE);
                else
                    bClearROD.setVisibility(View.GONE);
            }
        });

        bClearWOD = (ImageView) v.findViewById(R.id.bClearFilterWOD);
        bClearWOD.setOnClickListener(this);
        if (!etWOD.getText().toString().isEmpty())
            bClearWOD.setVisibility(View.VISIBLE);
        etWOD.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                activity.setFilterWOD(s.toString());
                if (!etWOD.getText().toString().isEmpty())
                    bClearWOD.setVisibility(View.VISIBLE);
                else
                    bClearWOD.setVisibility(View.GONE);
            }
        });

        // Diameter has no watcher; its host value changes only in the dialog item handler and in
        // its clear handler.
        bClearDiameter = (ImageView) v.findViewById(R.id.bClearFilterDiameter);
        bClearDiameter.setOnClickListener(this);

        bClearNumber = (ImageView) v.findViewById(R.id.bClearFilterNumber);
        bClearNumber.setOnClickListener(this);
        if (!etNumber.getText().toString().isEmpty())
            bClearNumber.setVisibility(View.VISIBLE);
        etNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                activity.setFilterNumber(s.toString());
                if (!etNumber.getText().toString().isEmpty())
                    bClearNumber.setVisibility(View.VISIBLE);
                else
                    bClearNumber.setVisibility(View.GONE);
            }
        });

        // Runs after the watchers are attached, so setting each edit field here also writes the
        // same value back to the host through its watcher.
        etROD.setText(activity.getFilterROD());
        if (!StringUtils.isNullOrEmpty(activity.getFilterROD()))
            bClearROD.setVisibility(View.VISIBLE);

        etWOD.setText(activity.getFilterWOD());
        if (!StringUtils.isNullOrEmpty(activity.getFilterWOD()))
            bClearWOD.setVisibility(View.VISIBLE);

        // The diameter field is unwatched, so this only displays the stored value.
        tvDiaeter.setText(activity.getFilterDiaeter());
        if (!StringUtils.isNullOrEmpty(activity.getFilterDiaeter()))
            bClearDiameter.setVisibility(View.VISIBLE);

        etNumber.setText(activity.getFilterNumber());
        if (!StringUtils.isNullOrEmpty(activity.getFilterNumber()))
            bClearNumber.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public void onResume() {
        // Runs each time the fragment resumes, before super.onResume(), and shows the diameter
        // icon when the field has text; it never hides it.
        if (!tvDiaeter.getText().toString().isEmpty()) {
            bClearDiameter.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.bSaveFiltrWood) {
            activity.startFilter();
        } else if (id == R.id.tvFilterDiameter) {
            // Loads diameters afresh on every tap, filtered by the host's recommendation mode and
            // notes owner ID, and copies them before closing the database.
            db = new NotesDatabase(getActivity());
            db.open();
            final ArrayList<String> list = new ArrayList<String>(db.getWoodDiameters(activity.isRecommendationMode(), NoteSettingsPersister.getNotesOwnerID(activity)));
            db.close();
            final ArrayAdapter<String> diameterAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, list);
            // indexOf on the current text preselects the matching row, or none at -1 when the
            // field is empty or the value no longer appears in the list.
            final AlertDialog diameter = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvFilterDiameter))
                    .setSingleChoiceItems(diameterAdapter, list.indexOf(tvDiaeter.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();

            diameter.getListView().getCheckedItemIds();
            diameter.getListView().setItemsCanFocus(true);
            // Selection is handled on the list view after create(); this handler calls the host
            // setter itself because the field has no watcher.
            diameter.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    activity.setFilterDiaeter(diameterAdapter.getItem(position));
                    tvDiaeter.setText(diameterAdapter.getItem(position));
                    bClearDiameter.setVisibility(View.VISIBLE);
                    diameter.dismiss();
                }
            });
            diameter.show();
        } else if (id == R.id.bCancelFiltrWood) {
            // Finishes the host without setting a result here.
            getActivity().finish();
        } else if (id == R.id.bClearFilterROD) {
            // No explicit GONE is needed: clearing the text fires the watcher, which hides the
            // icon.
            activity.setFilterROD(_EMPTY_);
            etROD.setText(_EMPTY_);
        } else if (id == R.id.bClearFilterWOD) {
            activity.setFilterWOD(_EMPTY_);
            etWOD.setText(_EMPTY_);
        } else if (id == R.id.bClearFilterDiameter) {
            // This field is unwatched, so host value, text and icon are all reset here.
            activity.setFilterDiaeter(_EMPTY_);
            tvDiaeter.setText(_EMPTY_);
            bClearDiameter.setVisibility(View.GONE);
        } else if (id == R.id.bClearFilterNumber) {
            activity.setFilterNumber(_EMPTY_);
            etNumber.setText(_EMPTY_);
        }
    }
}
