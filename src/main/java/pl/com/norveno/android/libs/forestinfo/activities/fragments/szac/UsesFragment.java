/*
 * Shows the entries selected in the parent SzacFragment as an eight-column table built from each
 * entry's AcOpispow. It runs no query: it reads getSelectedSzacData directly and refills the table
 * synchronously, without debounce, on every selection change and on resume. The listener is
 * registered in onResume and removed in onPause, so updates arrive only while the fragment is
 * resumed.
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
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.AcOpispow;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class UsesFragment extends Fragment implements SzacFragment.SzacSelectionChangedListener {
	private SzacFragment mSzac = null;
	private TableGridView mUsesGrid;
	private TableGridView.TableGridAdapter<AcLok> mUsesAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		if (root == null) {
			// Currently in a layout without a container, so no reason to create our view.
			return null;
		}

		mSzac = (SzacFragment) getParentFragment();
		View view = inflater.inflate(R.layout.forestinfo_lower_tab_table, root, false);
		mUsesGrid = (TableGridView) view.findViewById(R.id.forestinfo_lower_tab_table);
		mUsesGrid.setHeaderContainer((ViewGroup) view.findViewById(R.id.forestinfo_lower_tab_table_header));
		mUsesGrid.setRowColorMode(2);
		// Paired cells are joined as "first/second": OdlZrW 300 with PrZrW 5 gives "300/5", only
		// the second gives "/5", and neither gives "". Single-value cells stay null when missing.
		// An entry without AcOpispow yields eight null cells, one per column.
		mUsesAdapter = mUsesGrid. new TableGridAdapter<AcLok>(getActivity()){
			@Override
			protected String[] prepareData(AcLok item) {
				if(item!=null && item.getOpispow()!=null){
					AcOpispow opispow = item.getOpispow();
					String[] result = {	opispow.getStZryw()!=null?opispow.getStZryw().toString():null,
							(opispow.getOdlZrW()!=null?opispow.getOdlZrW().toString():"")+
							(opispow.getPrZrW()!=null?"/"+opispow.getPrZrW().toString():""),
							(opispow.getOdlZrS()!=null?opispow.getOdlZrS().toString():"")+
							(opispow.getPrZrS()!=null?"/"+opispow.getPrZrS().toString():""),
							(opispow.getOdlPodW()!=null?opispow.getOdlPodW().toString():"")+
							(opispow.getPrPodW()!=null?"/"+opispow.getPrPodW().toString():""),
							(opispow.getOdlPodS()!=null?opispow.getOdlPodS().toString():"")+
							(opispow.getPrPodS()!=null?"/"+opispow.getPrPodS().toString():""),
							opispow.getZrKonna()!=null?opispow.getZrKonna().toString():null,
							opispow.getZrRol()!=null?opispow.getZrRol().toString():null,
							opispow.getZrSpec()!=null?opispow.getZrSpec().toString():null
					};
					return result;
				}
				return new String[8];
			}

			// Rows are keyed by lok; this assumes every selected AcLok has a lok.
			protected String getItemId(AcLok item) {
				return item.getLok().toString();
			}
		};

		//TODO:dynamic column size calculation
		mUsesAdapter.setColumns(new TableGridView.TableGridColumn[] { 
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_st_zryw), 70),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_zr_w), 70),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_zr_s), 70),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_pod_w), 70),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_pod_s), 70),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_zr_konna), 80),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_zr_rol), 70),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_zr_spec), 80)
		});

		return view;
	}



	@Override
	public void onSzacSelectionChanged(List<String> data, HashMap<String, Integer> colors, boolean update_selection) {
		// Colors are set before the rows are rebuilt.
		mUsesGrid.setSelectedColors(colors);
		// This refills even when the selection is empty, which clears the grid.
		fillUsesAdapter();
	}

	@Override
	public void onResume() {
		mSzac.addSzacSelectionChangedListener(this);
		List<String> szac = mSzac.getSelectedSzac();
		mUsesGrid.setSelectedColors(mSzac.getSelectedColors());
		// The grid is refilled when something is selected, and emptied otherwise.
		if (szac.size() > 0) {
			fillUsesAdapter();
		} else {
			mUsesAdapter.clear();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		mSzac.removeSzacSelectionChangedListener(this);
		super.onPause();
	}

	/**
	 * Clears the grid, then adds each selected AcLok in the parent's order; an empty selection
	 * leaves the grid empty.
	 */
	private void fillUsesAdapter(){
		mUsesAdapter.clear();
		List<AcLok> lok = mSzac.getSelectedSzacData();
		for(int i=0;i<lok.size();i++){
			mUsesAdapter.add(lok.get(i));
		}
	}
}
