/*
 * Nature protection page of the inventory search: an autocomplete field whose text is copied into
 * the parent ForestInfoFragment through setProtectedArea after every edit. Suggestions come from
 * NatureProtectionLoader reading the host activity's data database. The field starts with an empty
 * adapter and gets a new one over the loaded list when the loader finishes.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

public class NatureProtectionFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<String>> {

    /**
     * Identifies this page's loader within its own LoaderManager.
     */
    private static final int LOADER_ID = 110;

    private ArrayAdapter mProtectedAreaAdapter;
    private InstantAutoComplete protectedArea;
    TextWatcher protectedAeraWatcher;

    private ForestInfoFragment mForestInfoFragment;
    private ForestInfoSearchActivity mForestInfoSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container the view would not be attached, so none is built and no loader
        // starts.
        if (container == null) {
            return null;
        }

        this.mForestInfoSearch = (ForestInfoSearchActivity) this.getActivity();
        // Works only as a child of ForestInfoFragment, which adds it through its child fragment
        // manager.
        this.mForestInfoFragment = (ForestInfoFragment) this.getParentFragment();

        View view = inflater.inflate(R.layout.forestinfo_search_natural_protection, container, false);

        this.protectedArea = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_natural_protection);

        mProtectedAreaAdapter =  new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_multiline, R.id.text_view, new ArrayList<String>());
        protectedArea.setAdapter(mProtectedAreaAdapter);

        // afterTextChanged pushes the whole text after each edit, including an empty string when
        // the field is cleared.
        this.protectedAeraWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setProtectedArea(s.toString());
            }
        };

        this.protectedArea.addTextChangedListener(protectedAeraWatcher);
        // initLoader reuses an existing loader with this id, so a recreated view gets the loaded
        // data again without a new query.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        return view;
    }

    @Override
    public void onDestroy() {
        if (this.protectedArea != null) {
            // Null when onCreateView returned early for a null container, and then no watcher was
            // added.
            this.protectedArea.removeTextChangedListener(this.protectedAeraWatcher);
        }

        super.onDestroy();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new NatureProtectionLoader(this, this.mForestInfoSearch.getDataDb());
    }

    @Override
    public void onLoadFinished(Loader<List<String>> loader, List<String> data) {
        // A fresh adapter over the loaded list replaces the empty one made in onCreateView.
        mProtectedAreaAdapter =  new ArrayAdapter<String>(this.mForestInfoSearch, R.layout.forestinfo_dropdown_item_multiline, R.id.text_view, data);

        this.protectedArea.setAdapter(mProtectedAreaAdapter);
        mProtectedAreaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clears whichever adapter is current, normally the one built in onLoadFinished.
        mProtectedAreaAdapter.clear();
    }
}
