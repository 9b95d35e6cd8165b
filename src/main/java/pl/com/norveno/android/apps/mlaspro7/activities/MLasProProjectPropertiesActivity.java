package pl.com.norveno.android.apps.mlaspro7.activities;

import android.app.Fragment;

import java.util.List;

import pl.com.norveno.android.apps.mlaspro7.fragments.MLasProProjectPropertiesFragment;
import pl.com.norveno.android.libs.mlas.activities.ProjectPropertiesActivity;

/**
 * Project properties of this edition: the same tabs, each page with the data scope of every kind
 * of data this edition imports.
 */
public class MLasProProjectPropertiesActivity extends ProjectPropertiesActivity {

    @Override
    public TabsAdapter getAdapter(List<NadItem> list) {
        return new TabsAdapter(getFragmentManager(), list) {
            @Override
            public Fragment getItem(int index) {
                // the base page's arguments (the address prefix) go to this edition's page
                Fragment fragment = new MLasProProjectPropertiesFragment();
                fragment.setArguments(super.getItem(index).getArguments());
                return fragment;
            }
        };
    }
}
