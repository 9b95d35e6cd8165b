/*
 * Runs the progress screen for an import that a subclass starts in startImportService. That method
 * gets the launching intent's extras on first creation only. The close button stays disabled and
 * the progress bar visible until onImportFinished shows the result message. The message and
 * importSuccessful are saved across recreation, so a finished import is shown again rather than
 * started anew.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;

public abstract class BaseLayerGroupImportActivity extends Activity implements View.OnClickListener
{
	private static final String IMPORT_FINISHED_MSG_PARAM = "importFinishedMsg";

	private static final String IMPORT_SUCCESSFUL_PARAM = "importSuccessful";
	
	/**
	 * Not assigned in this class; it is only saved and restored here.
	 */
	protected boolean importSuccessful;

	protected Button closeButton; 
	
	protected TextView progressText;
	
	protected View progressBar;

	private String importFinishedMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layer_import);
		setTitle(R.string.tcloud_activity_title);
		closeButton = findViewById(R.id.close);
		// The activity is the listener, but onClick is not defined in this abstract class, so a
		// subclass must supply it.
		closeButton.setOnClickListener(this);
		closeButton.setEnabled(false);
		
		progressText = findViewById(R.id.progress_text);
		progressText.setText(R.string.importing_vector_file);
		progressBar = findViewById(R.id.progress_bar);
		// With saved state the import is never restarted. If no finish message was saved, the
		// screen stays in its in-progress look.
		if(savedInstanceState!=null)
		{
			importSuccessful = savedInstanceState.getBoolean(IMPORT_SUCCESSFUL_PARAM, false);
			importFinishedMessage = savedInstanceState.getString(IMPORT_FINISHED_MSG_PARAM);
			if(importFinishedMessage!=null) { onImportFinished(importFinishedMessage); }
		}
		else
		{
			startImportService(getIntent().getExtras());
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(IMPORT_SUCCESSFUL_PARAM, importSuccessful);
		if(importFinishedMessage!=null) { outState.putString(IMPORT_FINISHED_MSG_PARAM, importFinishedMessage); }
		super.onSaveInstanceState(outState);
	}


	/**
	 * Stores the message before touching the views, so a later onSaveInstanceState keeps it and
	 * recreation can replay this same call.
	 */
	protected void onImportFinished(String msg) 
	{
		importFinishedMessage = msg;
		closeButton.setEnabled(true);
		progressBar.setVisibility(View.GONE);
		progressText.setText(msg);
	}


	protected abstract void startImportService(Bundle extras);
	

	@Override
	public void onBackPressed() 
	{
		//back navigation is disabled; the close button is used instead
	}
}
