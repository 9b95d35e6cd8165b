/*
 * Builds the recommendation filter form inside a Filtr host and keeps each field in step with the
 * host's filter values. Date fields push their text to the host through text watchers. Status,
 * owner and responder are picked from single-choice dialogs, whose handlers call the host setters
 * directly. onCreateView attaches the watchers before filling the fields from the host's getters,
 * so filling a watched field also writes its value back. Each clear icon empties both the host
 * value and the field and hides itself; Save calls the host's startFilter and Cancel finishes the
 * host with a cancelled result.
 */
package pl.com.jalrovia;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity.AppType;

public class FiltrRecommendation extends Fragment implements View.OnClickListener{

    /**
     * Host activity, cast in onCreateView; it holds every filter value this form reads and writes,
     * so the hosting activity must be a Filtr.
     */
    Filtr activity;
    /**
     * Value written to both the host and the field whenever a clear icon is tapped.
     */
    private static final String _EMPTY_ = "";

    TextView tvDateFrom;
    TextView tvDateTo;
    TextView recommendationDate;
    TextView realizationDate;
    TextView realizationStatus;
    TextView realizationOwner;
    TextView realizationResponder;

    /**
     * Clear icons, one per field; each is made visible when its field gets a value and is set to
     * GONE by its own click handler.
     */
    ImageView bClearDateFrom;
    ImageView bClearDateTo;
    ImageView bClearFilterRecommendationDate;
    ImageView bClearFilterRealizationDate;
    ImageView bClearFilterRealizationStatus;
    ImageView bClearFilterRealizationOwner;
    ImageView bClearFilterRealizationResponder;

    NotesDatabase db;
    /**
     * Choices for the three picker dialogs. The status list is fixed. The owner and responder
     * lists are read once per view creation, so database changes appear only after the view is
     * rebuilt.
     */
    ArrayList<String> statusValues;
    ArrayList<String> ownerValues;
    ArrayList<String> responderValues;

    Button bSave;
    Button bCancel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.filtr_recommendation, container, false);

        // Casts without checking, so hosting this fragment in any activity other than Filtr throws
        // ClassCastException here.
        activity = (Filtr) getActivity();

        // Only the LITE app type makes the date-range section visible and wires watchers on its
        // two fields. In other app types those fields get no watcher, and their clear icons are
        // never looked up or given a click listener.
        if (activity.getmAppType() == AppType.LITE) {
            v.findViewById(R.id.filtr_recommendation_date_section).setVisibility(View.VISIBLE);

            tvDateFrom = (TextView) v.findViewById(R.id.tvFiltrControlDateFrom);
            tvDateFrom.setOnClickListener(this);

            tvDateTo = (TextView) v.findViewById(R.id.tvFiltrControlDateTo);
            tvDateTo.setOnClickListener(this);

            bClearDateFrom = (ImageView) v.findViewById(R.id.bClearFiltrControlDateFrom);
            bClearDateFrom.setOnClickListener(this);
            // Covers any text the layout itself puts in the field, before the stored host value is
            // applied further down.
            if (!tvDateFrom.getText().toString().isEmpty())
                bClearDateFrom.setVisibility(View.VISIBLE);

            tvDateFrom.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs on every change, including the setText calls in onCreateView and
                    // onClick, so the host holds whatever the field shows.
                    activity.setFilterDateFrom(s.toString());
                    // Only shows the icon; hiding it after a clear is left to the clear handler in
                    // onClick, which sets GONE itself.
                    if (!tvDateFrom.getText().toString().isEmpty())
                        bClearDateFrom.setVisibility(View.VISIBLE);
                }
            });

            bClearDateTo = (ImageView) v.findViewById(R.id.bClearFiltrControlDateTo);
            bClearDateTo.setOnClickListener(this);
            tvDateTo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Same pairing as the date-from watcher: text goes to setFilterDateTo, and the
                    // icon is only ever shown here, never hidden.
                    activity.setFilterDateTo(s.toString());
                    if (!tvDateTo.getText().toString().isEmpty())
                        bClearDateTo.setVisibility(View.VISIBLE);
                }
            });
        }

        // Looked up again outside the LITE branch so both fields and their click listeners exist
        // in every app type; in LITE this finds the same views already wired above.
        tvDateFrom = (TextView) v.findViewById(R.id.tvFiltrControlDateFrom);
        tvDateFrom.setOnClickListener(this);

        tvDateTo = (TextView) v.findViewById(R.id.tvFiltrControlDateTo);
        tvDateTo.setOnClickListener(this);

        recommendationDate = (TextView) v.findViewById(R.id.tvFilterRecommendationDate);
        recommendationDate.setOnClickListener(this);

        realizationDate = (TextView) v.findViewById(R.id.tvFilterRealizationDate);
        realizationDate.setOnClickListener(this);

        realizationStatus = (TextView) v.findViewById(R.id.tvFilterRealizationStatus);
        realizationStatus.setOnClickListener(this);

        realizationOwner = (TextView) v.findViewById(R.id.tvFilterRealizationOwner);
        realizationOwner.setOnClickListener(this);

        realizationResponder = (TextView) v.findViewById(R.id.tvFilterRealizationResponder);
        realizationResponder.setOnClickListener(this);

        // List order fixes the index used to preselect a row. A field holding the second label
        // opens the dialog with row 1 checked.
        statusValues = new ArrayList<String>();
        statusValues.add(getString(R.string.filtr_recommendation_sended));
        statusValues.add(getString(R.string.filtr_recommendation_unsended));
        statusValues.add(getString(R.string.filtr_recommendation_all));

        // The database stays open only for the two queries below. Both use the host's
        // recommendation mode and the notes owner ID from NoteSettingsPersister, and their results
        // are copied into new lists before close.
        db = new NotesDatabase(getActivity());
        db.open();
        ownerValues = new ArrayList<String>(db.getNoteRecommendationOwners(activity.isRecommendationMode(), NoteSettingsPersister.getNotesOwnerID(activity)));
        responderValues = new ArrayList<String>(db.getNoteRecommendationResponders(activity.isRecommendationMode(), NoteSettingsPersister.getNotesOwnerID(activity)));
        db.close();

        bSave = (Button) v.findViewById(R.id.bSaveFiltrRecommendation);
        bSave.setOnClickListener(this);

        bCancel = (Button) v.findViewById(R.id.bCancelFiltrRecommendation);
        bCancel.setOnClickListener(this);

        bClearFilterRecommendationDate = (ImageView) v.findViewById(R.id.bClearFilterRecommendationDate);
        bClearFilterRecommendationDate.setOnClickListener(this);
        if (!recommendationDate.getText().toString().isEmpty())
            bClearFilterRecommendationDate.setVisibility(View.VISIBLE);
        recommendationDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike the date-range watchers, this one also hides the icon when the text
                // becomes empty, tying icon visibility to the field in both directions.
                activity.setRecommendationDate(s.toString());
                if (!recommendationDate.getText().toString().isEmpty())
                    bClearFilterRecommendationDate.setVisibility(View.VISIBLE);
                else
                    bClearFilterRecommendationDate.setVisibility(View.GONE);
            }
        });

        bClearFilterRealizationDate = (ImageView) v.findViewById(R.id.bClearFilterRealizationDate);
        bClearFilterRealizationDate.setOnClickListener(this);
        if (!realizationDate.getText().toString().isEmpty())
            bClearFilterRealizationDate.setVisibility(View.VISIBLE);
        realizationDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                activity.setRealizationDate(s.toString());
                if (!realizationDate.getText().toString().isEmpty())
                    bClearFilterRealizationDate.setVisibility(View.VISIBLE);
                else
                    bClearFilterRealizationDate.setVisibility(View.GONE);
            }
        });

        // Status, owner and responder have no watchers. Their host values change only in the
        // dialog item handlers and clear handlers in onClick, so those handlers call the host
        // setter themselves.
        bClearFilterRealizationStatus = (ImageView) v.findViewById(R.id.bClearFilterRealizationStatus);
        bClearFilterRealizationStatus.setOnClickListener(this);

        bClearFilterRealizationOwner = (ImageView) v.findViewById(R.id.bClearFilterRealizationOwner);
        bClearFilterRealizationOwner.setOnClickListener(this);

        bClearFilterRealizationResponder = (ImageView) v.findViewById(R.id.bClearFilterRealizationResponder);
        bClearFilterRealizationResponder.setOnClickListener(this);

        // Runs after every watcher is attached, so each setText on a watched field also fires that
        // watcher and writes the same value back to the host.
        tvDateFrom.setText(activity.getFilterDateFrom());
        tvDateTo.setText(activity.getFilterDateTo());

        recommendationDate.setText(activity.getRecommendationDate());
        // Checks the stored value with isNullOrEmpty, so a null from the host is treated like an
        // empty string and the icon is not shown.
        if (!StringUtils.isNullOrEmpty(activity.getRecommendationDate()))
            bClearFilterRecommendationDate.setVisibility(View.VISIBLE);

        realizationDate.setText(activity.getRealizationDate());
        if (!StringUtils.isNullOrEmpty(activity.getRealizationDate()))
            bClearFilterRealizationDate.setVisibility(View.VISIBLE);

        realizationStatus.setText(activity.getRealizationStatus());
        if (!StringUtils.isNullOrEmpty(activity.getRealizationStatus()))
            bClearFilterRealizationStatus.setVisibility(View.VISIBLE);

        realizationOwner.setText(activity.getRealizationOwner());
        if (!StringUtils.isNullOrEmpty(activity.getRealizationOwner()))
            bClearFilterRealizationOwner.setVisibility(View.VISIBLE);

        realizationResponder.setText(activity.getRealizationResponder());
        if (!StringUtils.isNullOrEmpty(activity.getRealizationResponder()))
            bClearFilterRealizationResponder.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Date fields open a picker, list fields open a chooser, and
        // clear icons reset host value, field text and icon together.
        final int id = v.getId();

        // The tapped view is handed to the picker; when its text changes, the watcher on that
        // field forwards the new date to the host.
        if ((id == R.id.tvFilterRecommendationDate) || (id == R.id.tvFilterRealizationDate)) {
            DatePickerFragment fragment = new DatePickerFragment(v);
            fragment.show(getFragmentManager(), "DatePicker");
        } else if (id == R.id.bClearFilterRecommendationDate) {
            // Host value first, then field text; the field's watcher also writes the empty string
            // and hides the icon, and setting GONE here does not rely on that.
            activity.setRecommendationDate(_EMPTY_);
            recommendationDate.setText(_EMPTY_);
            bClearFilterRecommendationDate.setVisibility(View.GONE);
        } else if (id == R.id.bClearFilterRealizationDate) {
            activity.setRealizationDate(_EMPTY_);
            realizationDate.setText(_EMPTY_);
            bClearFilterRealizationDate.setVisibility(View.GONE);
        } else if (id == R.id.tvFilterRealizationStatus) {
            // The adapter wraps statusValues directly, so a row position maps to the same list
            // index.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, statusValues);
            // setSingleChoiceItems gets no listener; selection is handled by the item click
            // listener set on the list view after create(). The preselected index comes from
            // indexOf on the current text, so an empty field or a value not in the list gives -1
            // and no row starts checked.
            final AlertDialog chooser = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvStatus))
                    .setSingleChoiceItems(adapter, statusValues.indexOf(realizationStatus.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();

            chooser.getListView().getCheckedItemIds();
            chooser.getListView().setItemsCanFocus(true);
            // Picking a row stores it in the host, shows it, reveals the clear icon and closes the
            // dialog. For example, tapping row 2 stores the third status label.
            chooser.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    activity.setRealizationStatus(adapter.getItem(position));
                    realizationStatus.setText(adapter.getItem(position));
                    bClearFilterRealizationStatus.setVisibility(View.VISIBLE);
                    chooser.dismiss();
                }
            });
            chooser.show();
        } else if (id == R.id.tvFilterRealizationOwner) {
            // Same chooser as for status, over the owner list loaded in onCreateView; an owner
            // shown in the field but absent from that list opens with nothing checked.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, ownerValues);
            final AlertDialog chooser = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvFilterRealizationOwner))
                    .setSingleChoiceItems(adapter, ownerValues.indexOf(realizationOwner.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();

            chooser.getListView().getCheckedItemIds();
            chooser.getListView().setItemsCanFocus(true);
            chooser.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    activity.setRealizationOwner(adapter.getItem(position));
                    realizationOwner.setText(adapter.getItem(position));
                    bClearFilterRealizationOwner.setVisibility(View.VISIBLE);
                    chooser.dismiss();
                }
            });
            chooser.show();
        } else if (id == R.id.tvFilterRealizationResponder) {
            // Same chooser again for responders; the chosen string is passed to the host exactly
            // as it appears in the database list.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, responderValues);
            final AlertDialog chooser = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvFilterRealizationResponder))
                    .setSingleChoiceItems(adapter, responderValues.indexOf(realizationResponder.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();

            chooser.getListView().getCheckedItemIds();
            chooser.getListView().setItemsCanFocus(true);
            chooser.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    activity.setRealizationResponder(adapter.getItem(position));
                    realizationResponder.setText(adapter.getItem(position));
                    bClearFilterRealizationResponder.setVisibility(View.VISIBLE);
                    chooser.dismiss();
                }
            });
            chooser.show();
        } else if (id == R.id.bClearFilterRealizationStatus) {
            // This field has no watcher, so host value, text and icon are all reset here by hand.
            activity.setRealizationStatus(_EMPTY_);
            realizationStatus.setText(_EMPTY_);
            bClearFilterRealizationStatus.setVisibility(View.GONE);
        }  else if (id == R.id.bClearFilterRealizationOwner) {
            activity.setRealizationOwner(_EMPTY_);
            realizationOwner.setText(_EMPTY_);
            bClearFilterRealizationOwner.setVisibility(View.GONE);
        }  else if (id == R.id.bClearFilterRealizationResponder) {
            activity.setRealizationResponder(_EMPTY_);
            realizationResponder.setText(_EMPTY_);
            bClearFilterRealizationResponder.setVisibility(View.GONE);
        } else if (id == R.id.bSaveFiltrRecommendation) {
            // Save collects nothing from the fields: the watchers and chooser handlers have
            // already stored every value in the host, and startFilter is called with no arguments.
            activity.startFilter();
        } else if (id == R.id.bCancelFiltrRecommendation) {
            // Cancel reports RESULT_CANCELED with no data, then finishes the host.
            getActivity().setResult(Activity.RESULT_CANCELED, null);
            getActivity().finish();
        } else if (id == R.id.tvFiltrControlDateFrom) {
            DatePickerFragment fragment = new DatePickerFragment(v);
            fragment.show(getFragmentManager(), "DatePicker");
        } else if (id == R.id.tvFiltrControlDateTo) {
            DatePickerFragment fragment = new DatePickerFragment(v);
            fragment.show(getFragmentManager(), "DatePicker");
        } else if (id == R.id.bClearFiltrControlDateFrom) {
            // Explicit GONE is needed here because the date-from watcher shows the icon on
            // non-empty text but never hides it.
            activity.setFilterDateFrom(_EMPTY_);
            tvDateFrom.setText(_EMPTY_);
            bClearDateFrom.setVisibility(View.GONE);
        } else if (id == R.id.bClearFiltrControlDateTo) {
            activity.setFilterDateTo(_EMPTY_);
            tvDateTo.setText(_EMPTY_);
            bClearDateTo.setVisibility(View.GONE);
        }
    }
}
