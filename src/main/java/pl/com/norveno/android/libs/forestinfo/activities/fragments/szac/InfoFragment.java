package pl.com.norveno.android.libs.forestinfo.activities.fragments.szac;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.AcOpispow;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * Fragment for display SZAC extended details
 */
public class InfoFragment extends Fragment implements SzacFragment.SzacSelectionChangedListener {

    /** Reference to parent SZAC fragment for access to selection */
    private SzacFragment mSzac = null;

    /** Element used to display SZAC extended information details */
    private TableGridView mInfoGrid;

    /**
     * Element used to connect database data source to TableGridView control
     */
    private TableGridView.TableGridAdapter<AcLok> mInfoAdapter = null;

    /**
     * Create view and initialize display controls
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null)
            return null;

        // Parent SZAC fragment that owns the selection and colors.
        mSzac = (SzacFragment) getParentFragment();
        View view = inflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);

        mInfoGrid = (TableGridView) view.findViewById(R.id.forestinfo_lower_tab_table);
        mInfoGrid.setHeaderContainer((ViewGroup) view.findViewById(R.id.forestinfo_lower_tab_table_header));

        // set row coloring mode
        mInfoGrid.setRowColorMode(2);
        mInfoAdapter = mInfoGrid.new TableGridAdapter<AcLok>(getActivity()) {

            /**
             * Return array of controls values
             */
            @Override
            protected String[] prepareData(AcLok lok) {
                // A missing record or description gives nine null cells, one per column.
                if (lok == null || lok.getOpispow() == null) {
                    return new String[9];
                }
                AcOpispow opispow = lok.getOpispow();
                // Element order must match the nine columns passed to setColumns. Numeric fields
                // become text, and nulls stay null.
                return new String[]{
                        opispow.getNabS3(),
                        opispow.getNabS4(),
                        opispow.getNabM(),
                        opispow.getM1wm() != null ? opispow.getM1wm().toString() : null,
                        opispow.getStTrudPoz() != null ? opispow.getStTrudPoz().toString() : null,
                        opispow.getWspTrud() != null ? opispow.getWspTrud().toString() : null,
                        opispow.getWspTrudSt() != null ? opispow.getWspTrudSt().toString() : null,
                        opispow.getStZryw() != null ? opispow.getStZryw().toString() : null,
                        opispow.getUwaga()};
            }

            /**
             * Return item and his color identifier
             */
            @Override
            protected String getItemId(AcLok item) {
                // The row identifier is the lok value as text, the same key used in DescFragment.
                return item.getLok().toString();
            }
        };

        // update grid columns
        mInfoAdapter.setColumns(new TableGridView.TableGridColumn[]{
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_nab_s3), 110f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_nab_s4), 110f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_nab_m), 110f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_m1wm), 80f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_st_trud_poz), 80f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_wsp_trud), 70f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_wsp_trud_st), 100f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_st_zryw), 70f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_uwaga), 100f)});
        return view;
    }

    /**
     * Fill information grid basing on new SZAC selection
     */
    @Override
    public void onSzacSelectionChanged(List<String> selectedList, HashMap<String, Integer> colorList,
                                       boolean immediate) {
        // Colors are updated before the rows are rebuilt from the whole selection.
        mInfoGrid.setSelectedColors(colorList);
        fillInfoAdapter();
    }

    /**
     * Register as SZAC selection listener
     */
    @Override
    public void onResume() {
        // Registered here and removed in onPause, so only a resumed fragment gets selection
        // changes.
        mSzac.addSzacSelectionChangedListener(this);

        // update interface
        List<String> ids = mSzac.getSelectedSzac();
        mInfoGrid.setSelectedColors(mSzac.getSelectedColors());
        // The grid is refilled when something is selected, and emptied otherwise.
        if (ids.size() > 0) {
            fillInfoAdapter();
        } else {
            mInfoAdapter.clear();
        }

        super.onResume();
    }

    /**
     * Unregister as SZAC selection listener
     */
    @Override
    public void onPause() {
        mSzac.removeSzacSelectionChangedListener(this);

        super.onPause();
    }

    /**
     * Fill information adapter basing on SZAC records selection
     */
    private void fillInfoAdapter() {

        // clear and fill adapter with selected SZAC
        mInfoAdapter.clear();

        List<AcLok> data = mSzac.getSelectedSzacData();
        for (int index = 0; index < data.size(); index++) {

            // add SZAC record to adapter
            mInfoAdapter.add(data.get(index));
        }
    }
}
