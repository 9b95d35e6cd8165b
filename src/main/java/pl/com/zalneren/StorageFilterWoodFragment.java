/*
 * Edits the wood part of a storage filter whose values live in the hosting StorageFilterActivity;
 * the fragment reads them when its view is built and writes each change straight back. Species,
 * assortment, article and year are picked from single-choice dialogs. Their entries come from a
 * distinct-value SQL query over the joined stock tables, limited to rows with stock_qty above zero
 * and narrowed by every other filter value already set. The number is edited in a separate
 * StorageFilterNrDialog, and its parts are applied through onNrSet. Four free-text fields push
 * their text to the activity on every edit. Clear icons are shown when a field gets a value and
 * hidden when it is cleared, and Save and Cancel hand control back to the activity.
 */
package pl.com.zalneren;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.jalrovia.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;

/**
 * Serves as the single click listener for all its tappable views, dispatching on view id in
 * onClick, and implements the number dialog's feedback interface to receive the three number
 * parts. It must be hosted by StorageFilterActivity, because onCreateView casts getActivity() to
 * that type.
 */
public class StorageFilterWoodFragment extends Fragment implements View.OnClickListener, StorageFilterNrDialog.StorageFilterNrDialogFeedback
{
    //region Deklaracje

    ImageView bClearSpecies, bClearAssort, bClearArtNr, bClearYear, bClearWod, bClearRod, bClearStockFrom, bClearStockTo, bClearNr;
    /**
     * etNumber is a TextView, not an EditText: tapping it opens the number dialog, and its text is
     * only set from the formatted number parts.
     */
    TextView tvSpecies, tvAssort, tvArticle, tvSubStockYear, etNumber;
    /**
     * Free-text fields whose watchers copy their text to the activity after every edit.
     */
    EditText etWOD, etROD, etStockFrom, etStockTo;
    /**
     * Host activity, cast once in onCreateView; it holds all filter values and is where the
     * fragment reads them from and writes them to.
     */
    StorageFilterActivity storageFilterActivityActivity;
    /**
     * Entries of each pick dialog; each list is rebuilt from the database every time its dialog
     * opens and is never reused between taps.
     */
    ArrayList<String> speciesValues, assortValues, articleValues, subStockYearsValues;
    Button bSave, bCancel;

    //endregion Deklaracje

    //region Ustawienie widoku

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        //referencje
        storageFilterActivityActivity = ((StorageFilterActivity) getActivity());

        //Ustawienie layoutu
        View view = inflater.inflate(R.layout.storage_filtr_wood, container, false);

        //region widoki
        tvSpecies = (TextView) view.findViewById(R.id.tvStorageFilterSpecies);
        // Tapping any of the four pick fields opens its query-backed choice dialog from onClick.
        tvSpecies.setOnClickListener(this);
        tvAssort = (TextView) view.findViewById(R.id.tvStorageFilterAssortment);
        tvAssort.setOnClickListener(this);
        tvArticle = (TextView) view.findViewById(R.id.tvStorageFilterArticle);
        tvArticle.setOnClickListener(this);
        tvSubStockYear = (TextView) view.findViewById(R.id.tvStorageFilterYear);
        tvSubStockYear.setOnClickListener(this);
        // Clear icons keep the visibility the layout gives them until a value is set or restored
        // below.
        bClearSpecies = (ImageView) view.findViewById(R.id.bCleartvStorageFilterSpecies);
        bClearSpecies.setOnClickListener(this);
        bClearAssort = (ImageView) view.findViewById(R.id.bCleartvStorageFilterAssort);
        bClearAssort.setOnClickListener(this);
        bClearArtNr = (ImageView) view.findViewById(R.id.bCleartvStorageFilterArticle);
        bClearArtNr.setOnClickListener(this);
        bClearYear = (ImageView) view.findViewById(R.id.bCleartvStorageFilterYear);
        bClearYear.setOnClickListener(this);

        etNumber = (TextView) view.findViewById(R.id.tvStorageFilterNumber);
        etNumber.setOnClickListener(this);
        bClearNr = (ImageView) view.findViewById(R.id.bCleartvStorageFilterNumber);
        bClearNr.setOnClickListener(this);
        // Checks the text the layout starts with; the watcher below keeps the icon in step
        // afterwards.
        if (!etNumber.getText().toString().isEmpty())
        {
            bClearNr.setVisibility(View.VISIBLE);
        }
        // Only toggles the clear icon; the number itself reaches the activity through setNr, not
        // through this watcher.
        etNumber.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (!etNumber.getText().toString().isEmpty())
                {
                    bClearNr.setVisibility(View.VISIBLE);
                }
                else
                {
                    // An emptied number field hides its icon, which is how the number clear button
                    // in onClick ends up hidden.
                    bClearNr.setVisibility(View.GONE);
                }
            }
        });

        // Each of the four free-text fields follows the same pattern: find the view, wire its
        // clear icon, and mirror its text to the activity.
        etWOD = (EditText) view.findViewById(R.id.tvStorageFilterWOD);
        bClearWod = (ImageView) view.findViewById(R.id.bCleartvStorageFilterWOD);
        bClearWod.setOnClickListener(this);
        if (!etWOD.getText().toString().isEmpty())
        {
            bClearWod.setVisibility(View.VISIBLE);
        }
        etWOD.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Writes the raw text, so an emptied field stores an empty string rather than
                // null; the clear branch in onClick replaces it with null right after.
                storageFilterActivityActivity.setWOD(etWOD.getText().toString());
                if (!etWOD.getText().toString().isEmpty())
                {
                    bClearWod.setVisibility(View.VISIBLE);
                }
                else
                {
                    bClearWod.setVisibility(View.GONE);
                }
            }
        });

        etROD = (EditText) view.findViewById(R.id.tvStorageFilterROD);
        bClearRod = (ImageView) view.findViewById(R.id.bCleartvStorageFilterROD);
        bClearRod.setOnClickListener(this);
        if (!etROD.getText().toString().isEmpty())
        {
            bClearRod.setVisibility(View.VISIBLE);
        }
        etROD.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Same write-through as the WOD field: the activity always holds the current text,
                // including an empty string after the user deletes it.
                storageFilterActivityActivity.setROD(etROD.getText().toString());
                if (!etROD.getText().toString().isEmpty())
                {
                    bClearRod.setVisibility(View.VISIBLE);
                }
                else
                {
                    bClearRod.setVisibility(View.GONE);
                }
            }
        });

        etStockFrom = (EditText) view.findViewById(R.id.tvStorageFilterOnStockFrom);
        bClearStockFrom = (ImageView) view.findViewById(R.id.bCleartvStorageFilterOnStockFrom);
        bClearStockFrom.setOnClickListener(this);
        if (!etStockFrom.getText().toString().isEmpty())
        {
            bClearStockFrom.setVisibility(View.VISIBLE);
        }
        etStockFrom.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Stored exactly as typed; no numeric parsing happens in this fragment.
                storageFilterActivityActivity.setStockFrom(etStockFrom.getText().toString());
                if (!etStockFrom.getText().toString().isEmpty())
                {
                    bClearStockFrom.setVisibility(View.VISIBLE);
                }
                else
                {
                    bClearStockFrom.setVisibility(View.GONE);
                }
            }
        });

        etStockTo = (EditText) view.findViewById(R.id.tvStorageFilterOnStockTo);
        bClearStockTo = (ImageView) view.findViewById(R.id.bCleartvStorageFilterOnStockTo);
        bClearStockTo.setOnClickListener(this);
        if (!etStockTo.getText().toString().isEmpty())
        {
            bClearStockTo.setVisibility(View.VISIBLE);
        }
        etStockTo.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Stored exactly as typed, like the From value.
                storageFilterActivityActivity.setStockTo(etStockTo.getText().toString());
                if (!etStockTo.getText().toString().isEmpty())
                {
                    bClearStockTo.setVisibility(View.VISIBLE);
                }
                else
                {
                    bClearStockTo.setVisibility(View.GONE);
                }
            }
        });

        //endregion widoki

        //Ustawienie danych.
        if (storageFilterActivityActivity.getSpecies() != null)
        {
            // Pick fields are restored only when the activity value is non-null; with null they
            // keep the layout text and icon state.
            tvSpecies.setText(storageFilterActivityActivity.getSpecies());
            bClearSpecies.setVisibility(View.VISIBLE);
        }
        if (storageFilterActivityActivity.getAssort() != null)
        {
            tvAssort.setText(storageFilterActivityActivity.getAssort());
            bClearAssort.setVisibility(View.VISIBLE);
        }
        if (storageFilterActivityActivity.getArticle() != null)
        {
            tvArticle.setText(storageFilterActivityActivity.getArticle());
            bClearArtNr.setVisibility(View.VISIBLE);
        }
        if (storageFilterActivityActivity.getSubStockYear() != null)
        {
            tvSubStockYear.setText(storageFilterActivityActivity.getSubStockYear());
            bClearYear.setVisibility(View.VISIBLE);
        }
        // Rebuilds the displayed number as first/second/third. An empty first part shows as --, an
        // empty third as -, and an empty second as -----. A non-empty second part is left-padded
        // with zeros and cut to its last five characters. For example, parts 12, 345 and 7 give
        // 12/00345/7, since 00000345 with its first three characters dropped is 00345.
        if ((storageFilterActivityActivity.getNrFirst() != null) || (storageFilterActivityActivity.getNrSecond() != null) || (storageFilterActivityActivity.getNrThird() != null))
        {
            etNumber.setText((storageFilterActivityActivity.getNrFirst().length() == 0 ? "--" : storageFilterActivityActivity.getNrFirst()) + "/"
                    + (storageFilterActivityActivity.getNrSecond().length() == 0 ? "-----" : ("00000" + storageFilterActivityActivity.getNrSecond()).substring(storageFilterActivityActivity.getNrSecond().length())) + "/"
                    + (storageFilterActivityActivity.getNrThird().length() == 0 ? "-" : storageFilterActivityActivity.getNrThird()));
            bClearNr.setVisibility(View.VISIBLE);
        }
        if (storageFilterActivityActivity.getWOD() != null)
        {
            // The watchers were attached above, so this setText fires the WOD watcher, which
            // writes the same value back to the activity and shows the icon; the same holds for
            // the three fields below.
            etWOD.setText(storageFilterActivityActivity.getWOD());
            bClearWod.setVisibility(View.VISIBLE);
        }
        if (storageFilterActivityActivity.getROD() != null)
        {
            etROD.setText(storageFilterActivityActivity.getROD());
            bClearRod.setVisibility(View.VISIBLE);
        }
        if (storageFilterActivityActivity.getStockFrom() != null)
        {
            etStockFrom.setText(storageFilterActivityActivity.getStockFrom());
            bClearStockFrom.setVisibility(View.VISIBLE);
        }
        if (storageFilterActivityActivity.getStockTo() != null)
        {
            etStockTo.setText(storageFilterActivityActivity.getStockTo());
            bClearStockTo.setVisibility(View.VISIBLE);
        }

        // Save and Cancel go through onClick like every other view.
        bSave = (Button) view.findViewById(R.id.bSaveStorageFiltrWood);
        bSave.setOnClickListener(this);
        bCancel = (Button) view.findViewById(R.id.bCancelStorageFiltrWood);
        bCancel.setOnClickListener(this);

        return view;
    }

    //endregion Ustawienie widoku

    //region Obsluga zdarzen

    @Override
    public void onClick(View v)
    {
        // Dispatches on the clicked view's id; each branch handles exactly one view, and any id
        // not listed does nothing.
        if (v.getId() == R.id.tvStorageFilterSpecies)
        {
            try
            {
                // Opens a fresh helper on the activity's database path for each tap and closes it
                // once the results are read.
                DatabaseOpenHelper helper = new DatabaseOpenHelper(storageFilterActivityActivity.getDbPath(), 17);
                Dao dao = helper.getDao(CWoodPos.class);
                List<String> args = new ArrayList<>();
                // Base query: distinct species over positions with stock_qty above zero, joining
                // each position to its stock head, the head's row in f_arodes and its row in
                // f_object_measures; inner joins drop rows missing any partner.
                String sql = "SELECT DISTINCT species_cd FROM f_arodes JOIN c_wood_head ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos WHERE stock_qty > 0";
                // A department value replaces the base string with the same query plus the first
                // address condition, so that condition is always the first placeholder. Every
                // later filter appends an AND clause and adds its argument in the same order,
                // keeping placeholders and args aligned.
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getDepartment()))
                {
                    sql = "SELECT DISTINCT species_cd FROM f_arodes JOIN c_wood_head ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos WHERE stock_qty > 0 AND substr(adress_forest,1,10) =?";
                    args.add(storageFilterActivityActivity.getDepartment());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getSection()))
                {
                    // Compares fixed character ranges of adress_forest using SQLite's 1-based
                    // substr: characters 1 to 10 for the department, 12 to 17 for the section and
                    // 19 to 25 for getWydzielenia.
                    sql += " AND substr(adress_forest,12,6) =?";
                    args.add(storageFilterActivityActivity.getSection());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getWydzielenia()))
                {
                    sql += " AND substr(adress_forest,19,7) =?";
                    args.add(storageFilterActivityActivity.getWydzielenia());
                }
                // The species filter is not applied here, so the list keeps offering alternatives
                // to the current species while every other set filter narrows it.
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getAssort()))
                {
                    sql += " AND assort_cd=?";
                    args.add(storageFilterActivityActivity.getAssort());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getArticle()))
                {
                    sql += " AND art_nr=?";
                    args.add(storageFilterActivityActivity.getArticle());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getSubStockYear()))
                {
                    // The year is matched as a prefix of sub_stock_nr: a year value of 21 becomes
                    // the pattern 21% and matches any sub-stock number starting with those two
                    // characters.
                    sql += " AND sub_stock_nr LIKE ?";
                    args.add(storageFilterActivityActivity.getSubStockYear() + "%");
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getMeasureCd()))
                {
                    sql += " AND measure_cd=?";
                    args.add(storageFilterActivityActivity.getMeasureCd());
                }

                sql += " ORDER BY species_cd";

                // queryRaw returns each row as a string array; only column 0, the selected species
                // code, is used.
                List<String[]> result = dao.queryRaw(sql, args.toArray(new String[0])).getResults();

                speciesValues = new ArrayList<>();
                for (String[] tab : result)
                {
                    speciesValues.add(tab[0]);
                }
                helper.close();
            }
            catch (SQLException e)
            {
                // SQLException is checked, so it is rethrown unchecked and the dialog is not
                // built.
                throw new RuntimeException("Database query error", e);
            }

            // Backed by the list just filled; speciesValues is replaced on every tap.
            final ArrayAdapter<String> species = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_list_item_single_choice, speciesValues);
            // indexOf gives the position of the current species, or -1 when it is null or not in
            // the list, so no row starts checked. The null choice listener is superseded by the
            // list view item listener set below.
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvStorageFilterSpecies))
                    .setSingleChoiceItems(species, speciesValues.indexOf(storageFilterActivityActivity.getSpecies()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();
            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            // Tapping a row applies it at once: the text, the activity value and the clear icon
            // are updated and the dialog is closed, so the dialog offers only Cancel.
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    tvSpecies.setText(species.getItem(position));
                    // The activity value is what later filter queries and save read; the text view
                    // only displays it.
                    storageFilterActivityActivity.setSpecies(species.getItem(position));
                    bClearSpecies.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        else if (v.getId() == R.id.tvStorageFilterAssortment)
        {
            try
            {
                // Same flow as the species branch, listing distinct assortment codes; the
                // assortment filter is left out of the WHERE clause.
                DatabaseOpenHelper helper = new DatabaseOpenHelper(storageFilterActivityActivity.getDbPath(), 17);
                Dao dao = helper.getDao(CWoodPos.class);
                List<String> args = new ArrayList<>();
                String sql = "SELECT DISTINCT assort_cd FROM f_arodes JOIN c_wood_head ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos WHERE stock_qty > 0";
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getDepartment()))
                {
                    sql = "SELECT DISTINCT assort_cd FROM f_arodes JOIN c_wood_head ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos WHERE stock_qty > 0 AND substr(adress_forest,1,10) =?";
                    args.add(storageFilterActivityActivity.getDepartment());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getSection()))
                {
                    sql += " AND substr(adress_forest,12,6) =?";
                    args.add(storageFilterActivityActivity.getSection());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getWydzielenia()))
                {
                    sql += " AND substr(adress_forest,19,7) =?";
                    args.add(storageFilterActivityActivity.getWydzielenia());
                }
                // Unlike the species query, this one is narrowed by the chosen species.
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getSpecies()))
                {
                    sql += " AND species_cd=?";
                    args.add(storageFilterActivityActivity.getSpecies());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getArticle()))
                {
                    sql += " AND art_nr=?";
                    args.add(storageFilterActivityActivity.getArticle());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getSubStockYear()))
                {
                    sql += " AND sub_stock_nr LIKE ?";
                    args.add(storageFilterActivityActivity.getSubStockYear() + "%");
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getMeasureCd()))
                {
                    sql += " AND measure_cd=?";
                    args.add(storageFilterActivityActivity.getMeasureCd());
                }
                // Sorted by code, so the dialog lists assortments in code order.
                sql += " ORDER BY assort_cd";
                List<String[]> result = dao.queryRaw(sql, args.toArray(new String[0])).getResults();
                this.assortValues = new ArrayList<>();
                for (String[] tab : result)
                {
                    this.assortValues.add(tab[0]);
                }
                helper.close();
            }
            catch (SQLException e)
            {
                throw new RuntimeException("Database query error", e);
            }

            final ArrayAdapter<String> assort = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_list_item_single_choice, assortValues);

            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvStorageFilterAssortment))
                    .setSingleChoiceItems(assort, assortValues.indexOf(storageFilterActivityActivity.getAssort()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();

            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    tvAssort.setText(assort.getItem(position));
                    storageFilterActivityActivity.setAssort(assort.getItem(position));
                    bClearAssort.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        else if (v.getId() == R.id.tvStorageFilterArticle)
        {
            try
            {
                // Same flow for distinct article numbers; every set filter except the article
                // narrows the list.
                DatabaseOpenHelper helper = new DatabaseOpenHelper(storageFilterActivityActivity.getDbPath(), 17);
                Dao dao = helper.getDao(CWoodPos.class);
                List<String> args = new ArrayList<>();
                String sql = "SELECT DISTINCT art_nr FROM f_arodes JOIN c_wood_head ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos WHERE stock_qty > 0";
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getDepartment()))
                {
                    sql = "SELECT DISTINCT art_nr FROM f_arodes JOIN c_wood_head ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos WHERE stock_qty > 0 AND substr(adress_forest,1,10) =?";
                    args.add(storageFilterActivityActivity.getDepartment());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getSection()))
                {
                    sql += " AND substr(adress_forest,12,6) =?";
                    args.add(storageFilterActivityActivity.getSection());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getWydzielenia()))
                {
                    sql += " AND substr(adress_forest,19,7) =?";
                    args.add(storageFilterActivityActivity.getWydzielenia());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getSpecies()))
                {
                    sql += " AND species_cd=?";
                    args.add(storageFilterActivityActivity.getSpecies());
                }
                // The assortment filter applies here because only the article is being chosen.
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getAssort()))
                {
                    sql += " AND assort_cd=?";
                    args.add(storageFilterActivityActivity.getAssort());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getSubStockYear()))
                {
                    sql += " AND sub_stock_nr LIKE ?";
                    args.add(storageFilterActivityActivity.getSubStockYear() + "%");
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getMeasureCd()))
                {
                    sql += " AND measure_cd=?";
                    args.add(storageFilterActivityActivity.getMeasureCd());
                }
                sql += " ORDER BY art_nr";
                List<String[]> result = dao.queryRaw(sql, args.toArray(new String[0])).getResults();
                this.articleValues = new ArrayList<>();
                for (String[] tab : result)
                {
                    this.articleValues.add(tab[0]);
                }
                helper.close();
            }
            catch (SQLException e)
            {
                throw new RuntimeException("Database query error", e);
            }

            final ArrayAdapter<String> article = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_list_item_single_choice, articleValues);

            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvStorageFilterArticle))
                    .setSingleChoiceItems(article, articleValues.indexOf(storageFilterActivityActivity.getArticle()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();

            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    tvArticle.setText(article.getItem(position));
                    storageFilterActivityActivity.setArticle(article.getItem(position));
                    bClearArtNr.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        else if (v.getId() == R.id.tvStorageFilterYear)
        {
            try
            {
                DatabaseOpenHelper helper = new DatabaseOpenHelper(storageFilterActivityActivity.getDbPath(), 17);
                Dao dao = helper.getDao(CWoodPos.class);
                List<String> args = new ArrayList<>();
                // Lists distinct two-character prefixes of sub_stock_nr, the same prefix the year
                // filter matches with LIKE in the other branches.
                String sql = "SELECT DISTINCT substr(sub_stock_nr,1,2) FROM f_arodes JOIN c_wood_head ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos WHERE stock_qty > 0";
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getDepartment()))
                {
                    sql = "SELECT DISTINCT substr(sub_stock_nr,1,2) FROM f_arodes JOIN c_wood_head ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos WHERE stock_qty > 0 AND substr(adress_forest,1,10) =?";
                    args.add(storageFilterActivityActivity.getDepartment());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getSection()))
                {
                    sql += " AND substr(adress_forest,12,6) =?";
                    args.add(storageFilterActivityActivity.getSection());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getWydzielenia()))
                {
                    sql += " AND substr(adress_forest,19,7) =?";
                    args.add(storageFilterActivityActivity.getWydzielenia());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getSpecies()))
                {
                    sql += " AND species_cd=?";
                    args.add(storageFilterActivityActivity.getSpecies());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getAssort()))
                {
                    sql += " AND assort_cd=?";
                    args.add(storageFilterActivityActivity.getAssort());
                }
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getArticle()))
                {
                    sql += " AND art_nr=?";
                    args.add(storageFilterActivityActivity.getArticle());
                }
                // The year query applies every other set filter but not the year itself.
                if (!StringUtils.isNullOrEmpty(storageFilterActivityActivity.getMeasureCd()))
                {
                    sql += " AND measure_cd=?";
                    args.add(storageFilterActivityActivity.getMeasureCd());
                }
                sql += " ORDER BY sub_stock_nr";
                List<String[]> result = dao.queryRaw(sql, args.toArray(new String[0])).getResults();
                this.subStockYearsValues = new ArrayList<>();
                for (String[] tab : result)
                {
                    this.subStockYearsValues.add(tab[0]);
                }
                helper.close();
            }
            catch (SQLException e)
            {
                throw new RuntimeException("Database query error", e);
            }

            // The chosen entry is the two-character prefix itself; it is stored as the year and
            // later used as the LIKE prefix.
            final ArrayAdapter<String> year = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_list_item_single_choice, subStockYearsValues);

            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvStorageFilterYear))
                    .setSingleChoiceItems(year, subStockYearsValues.indexOf(storageFilterActivityActivity.getSubStockYear()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();

            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    tvSubStockYear.setText(year.getItem(position));
                    storageFilterActivityActivity.setSubStockYear(year.getItem(position));
                    bClearYear.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        else if (v.getId() == R.id.tvStorageFilterNumber)
        {

            // The number is edited in its own dialog fragment. The three current parts and the
            // current assortment go in as arguments under the keys First, Second, Third and sort.
            // This fragment implements that dialog's feedback interface, whose onNrSet receives
            // the new parts.
            StorageFilterNrDialog forestryFilterNrDialog = new StorageFilterNrDialog();
            Bundle arguments = new Bundle();
            arguments.putString("First", storageFilterActivityActivity.getNrFirst());
            arguments.putString("Second", storageFilterActivityActivity.getNrSecond());
            arguments.putString("Third", storageFilterActivityActivity.getNrThird());
            arguments.putString("sort", storageFilterActivityActivity.getAssort());
            forestryFilterNrDialog.setArguments(arguments);
            forestryFilterNrDialog.show(getFragmentManager(), "StorageFilterNrDialog");
        }
        else if (v.getId() == R.id.bCleartvStorageFilterSpecies)
        {
            // Clearing a pick field stores null rather than an empty string, so the non-null
            // checks in onCreateView leave the field blank next time.
            tvSpecies.setText("");
            storageFilterActivityActivity.setSpecies(null);
            bClearSpecies.setVisibility(View.GONE);
        }
        else if (v.getId() == R.id.bCleartvStorageFilterAssort)
        {
            tvAssort.setText("");
            storageFilterActivityActivity.setAssort(null);
            bClearAssort.setVisibility(View.GONE);
        }
        else if (v.getId() == R.id.bCleartvStorageFilterArticle)
        {
            tvArticle.setText("");
            storageFilterActivityActivity.setArticle(null);
            bClearArtNr.setVisibility(View.GONE);
        }
        else if (v.getId() == R.id.bCleartvStorageFilterYear)
        {
            tvSubStockYear.setText("");
            storageFilterActivityActivity.setSubStockYear(null);
            bClearYear.setVisibility(View.GONE);
        }
        else if (v.getId() == R.id.bCleartvStorageFilterNumber)
        {
            // Emptying the text fires the number watcher, which hides the clear icon; all three
            // parts are reset together.
            etNumber.setText("");
            storageFilterActivityActivity.setNr(null, null, null);
        }
        else if (v.getId() == R.id.bCleartvStorageFilterWOD)
        {
            // setText fires the watcher first, which stores an empty string and hides the icon;
            // setWOD(null) then replaces that empty string with null, and the three branches below
            // work the same way.
            etWOD.setText("");
            storageFilterActivityActivity.setWOD(null);
        }
        else if (v.getId() == R.id.bCleartvStorageFilterROD)
        {
            etROD.setText("");
            storageFilterActivityActivity.setROD(null);
        }
        else if (v.getId() == R.id.bCleartvStorageFilterOnStockFrom)
        {
            etStockFrom.setText("");
            storageFilterActivityActivity.setStockFrom(null);
        }
        else if (v.getId() == R.id.bCleartvStorageFilterOnStockTo)
        {
            etStockTo.setText("");
            storageFilterActivityActivity.setStockTo(null);
        }
        else if (v.getId() == R.id.bSaveStorageFiltrWood)
        {
            // Saving is left entirely to the activity, which already holds every value because
            // each change was written through.
            storageFilterActivityActivity.save();
        }
        else if (v.getId() == R.id.bCancelStorageFiltrWood)
        {
            // Reports a cancelled result with no data intent and closes the host activity.
            getActivity().setResult(Activity.RESULT_CANCELED, null);
            getActivity().finish();
        }
    }

    //endregion Obsluga zdarzen

    //region Potwierdzenia akcji w dialogu

    @Override
    public void onNrSet(String firstNR, String secondNR, String thirdNR)
    {
        // Stores the parts in the activity first, then refreshes the display. When all three are
        // null or empty, the field is blanked. Otherwise the same first/second/third format as in
        // onCreateView is applied; for example, parts 5, empty and 2 give 5/-----/2.
        storageFilterActivityActivity.setNr(firstNR, secondNR, thirdNR);
        if (StringUtils.isNullOrEmpty(firstNR) && StringUtils.isNullOrEmpty(secondNR) && StringUtils.isNullOrEmpty(thirdNR))
        {
            etNumber.setText("");
        }
        else
        {
            // The second part keeps its last five characters after zero padding, so 1234567 shows
            // as 34567 and 42 as 00042.
            etNumber.setText((firstNR.length() == 0 ? "--" : firstNR) + "/"
                    + (secondNR.length() == 0 ? "-----" : ("00000" + secondNR).substring(secondNR.length())) + "/"
                    + (thirdNR.length() == 0 ? "-" : thirdNR));
        }
    }

    //endregion Potwierdzenia akcji w dialogu
}
