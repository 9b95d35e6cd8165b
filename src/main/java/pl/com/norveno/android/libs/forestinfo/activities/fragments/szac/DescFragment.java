/*
 * Shows one table row per selected SZAC location, built from its AcOpispow description and AcDost
 * accessibility records. The selection is read from the parent SzacFragment; this fragment listens
 * for selection changes from onResume to onPause and pulls the current state on each resume. Every
 * update copies the selection colours into the grid and rebuilds the rows from
 * getSelectedSzacData. Each record becomes seven strings: five taken or converted from the
 * description, and two summaries joined from flag fields.
 */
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
import pl.com.norveno.android.libs.forestinfo.data.models.AcDost;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.AcOpispow;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * Fragment for display SZAC description details
 */
public class DescFragment extends Fragment implements SzacFragment.SzacSelectionChangedListener {

    /** Reference to parent SZAC fragment */
    private SzacFragment mSzac = null;

    /** Element used to display SZAC description details */
    private TableGridView mDescGrid;

    /** Element used to provide values source for TableGridView control */
    private TableGridView.TableGridAdapter<AcLok> mDescAdapter = null;

    /**
     * Create view and initialize element
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container no view is built and mSzac stays null.
        if (container == null)
            return null;

        // The parent must be a SzacFragment or the cast throws; onResume, onPause and
        // fillSzacAdapter all rely on this reference.
        mSzac = (SzacFragment) getParentFragment();
        View view = inflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);

        mDescGrid = (TableGridView) view.findViewById(R.id.forestinfo_lower_tab_table);
        mDescGrid.setHeaderContainer((ViewGroup) view.findViewById(R.id.forestinfo_lower_tab_table_header));

        // set row coloring mode
        mDescGrid.setRowColorMode(2);
        // TableGridAdapter is an inner class of this grid instance, so it is created through
        // mDescGrid.new; it turns each AcLok into cell strings.
        mDescAdapter = mDescGrid.new TableGridAdapter<AcLok>(getActivity()) {

            /**
             * Prepare SZAC details data row
             */
            @Override
            protected String[] prepareData(AcLok rowData) {
                // A missing record or description gives seven null cells, one per column, so the
                // row still lines up with the header.
                if (rowData == null || rowData.getOpispow() == null) {
                    return new String[7];
                }

                AcOpispow desc = rowData.getOpispow();

                // Terrain flags equal to "T" are joined with "/" in fixed order. Example: podm and
                // stok set give "podm./stok/", trimmed to "podm./stok"; none set leaves an empty
                // string.
                String ter = "";
                if (desc.getTerPodm() != null && desc.getTerPodm().equals("T"))
                    ter += "podm./";
                if (desc.getTerJar() != null && desc.getTerJar().equals("T"))
                    ter += "jar/";
                if (desc.getTerFal() != null && desc.getTerFal().equals("T"))
                    ter += "fal./";
                if (desc.getStok() != null && desc.getStok().equals("T"))
                    ter += "stok/";
                if (ter.length() > 0) {
                    // drop trailing separator
                    ter = ter.substring(0, ter.length() - 1);
                }

                // compute accessibility value
                String dost = "";
                // Without an AcDost record the accessibility cell stays empty.
                AcDost dostDetails = rowData.getDost();
                if (dostDetails != null) {
                    // noDost stays true until the first flag equal to "X" and decides whether the
                    // next numeral needs a leading slash. Example: flags 1, 3 and 12 set give
                    // "I/III/XII".
                    boolean noDost = true;
                    if (dostDetails.getDost1() != null && dostDetails.getDost1().equals("X")) {
                        dost += "I";
                        noDost = false;
                    }
                    if (dostDetails.getDost2() != null && dostDetails.getDost2().equals("X")) {
                        dost += (noDost ? "II" : "/II");
                        noDost = false;
                    }
                    if (dostDetails.getDost3() != null && dostDetails.getDost3().equals("X")) {
                        dost += (noDost ? "III" : "/III");
                        noDost = false;
                    }
                    if (dostDetails.getDost4() != null && dostDetails.getDost4().equals("X")) {
                        dost += (noDost ? "IV" : "/IV");
                        noDost = false;
                    }
                    if (dostDetails.getDost5() != null && dostDetails.getDost5().equals("X")) {
                        dost += (noDost ? "V" : "/V");
                        noDost = false;
                    }
                    if (dostDetails.getDost6() != null && dostDetails.getDost6().equals("X")) {
                        dost += (noDost ? "VI" : "/VI");
                        noDost = false;
                    }
                    if (dostDetails.getDost7() != null && dostDetails.getDost7().equals("X")) {
                        dost += (noDost ? "VII" : "/VII");
                        noDost = false;
                    }
                    if (dostDetails.getDost8() != null && dostDetails.getDost8().equals("X")) {
                        dost += (noDost ? "VIII" : "/VIII");
                        noDost = false;
                    }
                    if (dostDetails.getDost9() != null && dostDetails.getDost9().equals("X")) {
                        dost += (noDost ? "IX" : "/IX");
                        noDost = false;
                    }
                    if (dostDetails.getDost10() != null && dostDetails.getDost10().equals("X")) {
                        dost += (noDost ? "X" : "/X");
                        noDost = false;
                    }
                    if (dostDetails.getDost11() != null && dostDetails.getDost11().equals("X")) {
                        dost += (noDost ? "XI" : "/XI");
                        noDost = false;
                    }
                    if (dostDetails.getDost12() != null && dostDetails.getDost12().equals("X")) {
                        dost += (noDost ? "XII" : "/XII");
                    }
                    if (dost.length() > 0) {
                        dost.substring(0, dost.length() - 1);
                    }
                }

                // Negatyw takes precedence over Zanied; with neither set to "T" the cell is null.
                String zanied = null;
                if (desc.getNegatyw() != null && desc.getNegatyw().equals("T"))
                    zanied = "Negatyw.";
                else if (desc.getZanied() != null && desc.getZanied().equals("T"))
                    zanied = "Zaniedba.";

                // Order must match the seven columns set below; numeric fields become their
                // toString text, and null stays null.
                return new String[]{
                        desc.getOchrona(),
                        desc.getPrPod() != null ? desc.getPrPod().toString() : null,
                        desc.getpPod30(),
                        desc.getWysPod() != null ? desc.getWysPod().toString() : null,
                        zanied,
                        ter,
                        dost};
            }

            /**
             * Return item and his color identifier
             */
            @Override
            protected String getItemId(AcLok item) {
                // The row key is the location id as text; selection colours are handed to the grid
                // as a map keyed by strings.
                return item.getLok().toString();
            }
        };

        // update grid columns
        mDescAdapter.setColumns(new TableGridView.TableGridColumn[]{
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_ochrona), 90f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_pr_pod), 90f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_p_pod_30), 100f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_wys_pod), 90f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_zanied), 90f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_ter), 90f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_dost), 90f)});

        return view;
    }

    /**
     * Update data displayed by controls on changed SZAC records selection
     */
    @Override
    public void onSzacSelectionChanged(List<String> selectedList, HashMap<String, Integer> colorList,
                                       boolean immediate) {
        // The colours are set first, then the rows are rebuilt from the parent's current
        // selection; the passed list itself is not read.
        mDescGrid.setSelectedColors(colorList);

        // reload adapter data basing on current selection
        fillSzacAdapter();
    }

    /**
     * Register as SZAC selection listener
     */
    @Override
    public void onResume() {
        // Listening only while resumed, so changes made while paused are missed; the current
        // selection and colours are therefore pulled here.
        mSzac.addSzacSelectionChangedListener(this);

        // update interface
        List<String> ids = mSzac.getSelectedSzac();
        mDescGrid.setSelectedColors(mSzac.getSelectedColors());
        // The grid is refilled when something is selected, otherwise it is emptied.
        if (ids.size() > 0) {
            fillSzacAdapter();
        } else {
            mDescAdapter.clear();
        }

        super.onResume();
    }

    /**
     * Unregister as SZAC selection listener
     */
    @Override
    public void onPause() {
        // Stops selection callbacks while the fragment is not in front; onResume registers again.
        mSzac.removeSzacSelectionChangedListener(this);

        super.onPause();
    }

    /**
     * Fill adapter for data
     */
    private void fillSzacAdapter() {
        // Cleared first so no rows from an earlier selection remain; rows are added in the order
        // getSelectedSzacData returns them.
        mDescAdapter.clear();

        List<AcLok> data = mSzac.getSelectedSzacData();
        for (int index = 0; index < data.size(); index++) {

            // add SZAC record to adapter
            mDescAdapter.add(data.get(index));
        }
    }
}
