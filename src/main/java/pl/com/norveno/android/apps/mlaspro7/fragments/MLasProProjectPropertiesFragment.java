package pl.com.norveno.android.apps.mlaspro7.fragments;

import pl.com.norveno.android.apps.mlaspro7.MLasProProjectPropertiesDataScopeAsyncTask;
import pl.com.norveno.android.libs.mlas.fragments.ProjectPropertiesDataScopeAsyncTask;
import pl.com.norveno.android.libs.mlas.fragments.ProjectPropertiesFragment;

/**
 * Project properties page of this edition: it reads every kind of data this edition imports.
 */
public class MLasProProjectPropertiesFragment extends ProjectPropertiesFragment {

    @Override
    protected ProjectPropertiesDataScopeAsyncTask createDataScopeTask(String address) {
        return new MLasProProjectPropertiesDataScopeAsyncTask(this, address);
    }
}
