package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.ProjectPropertiesActivity;

/**
 * One page of the project properties: the data held for one forest address (argument
 * ProjectPropertiesActivity.FRAGMENT_ADDRESS), filled in the background.
 */
public class ProjectPropertiesFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_project_properties, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String address = getArguments() == null ? null
				: getArguments().getString(ProjectPropertiesActivity.FRAGMENT_ADDRESS);
		createDataScopeTask(address).execute();
	}

	/**
	 * The task that reads the data scope; an application may read more kinds of data.
	 */
	protected ProjectPropertiesDataScopeAsyncTask createDataScopeTask(String address) {
		return new ProjectPropertiesDataScopeAsyncTask(this, address);
	}
}
