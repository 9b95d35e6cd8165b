/*
 * A dialog where the user picks an attribute column, a number of classes and a colour gradient,
 * then hands the choice to the hosting LayerStyleActivity as a ClassificationSettings. Column
 * suggestions come from the "style_column_names" argument list. The class-count suggestions are
 * rebuilt from the database's unique-value count for the typed column whenever the column text
 * changes. Initial values come from a "classification_settings" argument if present, otherwise
 * from saved state, otherwise the first gradient. Text watchers on both fields re-run validation,
 * and OK is accepted only when both fields are non-empty.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.GradientArrayAdapter;
import pl.com.norveno.android.libs.commons.views.SelectViewAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;

public class StyleClassificationDialog extends DialogFragment implements View.OnClickListener {

	@Override
	public void onDestroy() {
		// Closes the gradient picker's popup before the fragment is torn down.
		color.closePopup();
		super.onDestroy();
	}

	/**
	 * Kept in a field so onDestroyView can detach the same watcher instance from the column field.
	 */
	TextWatcher textWatcher;
    ClearableInstantAutoComplete column;
    ClearableInstantAutoComplete columnNumber;
    private ArrayAdapter<String> columnAdapter;
    private ArrayAdapter<String> columnNumberAdapter;
    SelectViewAutoComplete color;
    GradientArrayAdapter adapter;
	private static final String LAYER_DATA_TABLE_NAME = "layerDataTableName";
	Bundle extras;
	private static String CLASSIFICATION_COLUMN_NAME = "CLASSIFICATION_COLUMN_NAME";
	private static String CLASSIFICATION_COLUMN_NUMBERS = "CLASSIFICATION_COLUMN_NUMBERS";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The gradient index is saved alongside both field texts so onCreateView can restore the
		// picker and its background.
		outState.putInt(gradientPosition,
				color.getSelectedPosition());
		outState.putString(CLASSIFICATION_COLUMN_NAME, column.getText().toString());
		outState.putString(CLASSIFICATION_COLUMN_NUMBERS, columnNumber.getText().toString());
	}

	@Override
	public void onDestroyView() {
		// Detaches only the column watcher; the class-count watcher is created anonymously and is
		// not kept in a field.
		column.removeTextChangedListener(textWatcher);
		super.onDestroyView();
	}

	private static String gradientPosition = "CLASSIFICATION_DIALOG_GRADIENT_POSITION";
					 
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The arguments must hold "style_column_names", and the layer table name is needed
		// whenever a column is looked up.
		extras = getArguments();		
		// The host must be a LayerStyleActivity, since the gradient adapter is built from it and
		// onClick reports back to it.
		final LayerStyleActivity activity = (LayerStyleActivity) getActivity();		
		this.getDialog().setTitle(getString(R.string.style_classification));
		View rootView = inflater.inflate(R.layout.style_classification_dialog,
				null, false);
		columnNumber = (ClearableInstantAutoComplete) rootView.findViewById(R.id.style_classification_column_number);
		columnNumberAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.dropdown_item, new ArrayList<String>());
		columnNumber.setAdapter(columnNumberAdapter);
		
		
		column = (ClearableInstantAutoComplete) rootView.findViewById(R.id.style_classification_column);
		columnAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.dropdown_item, extras.getStringArrayList("style_column_names"));
		column.setAdapter(columnAdapter);
		rootView.findViewById(R.id.ok).setOnClickListener(this);
		rootView.findViewById(R.id.cancel).setOnClickListener(this);
		color = (SelectViewAutoComplete) rootView
				.findViewById(R.id.style_classification_select_gradient);
		adapter = new GradientArrayAdapter(activity);
		color.setAdapter(adapter);
		// Editing existing settings: fills the column, class count and gradient from them and
		// builds the count suggestions for that column straight away.
		if(extras.containsKey("classification_settings")) {
			ClassificationSettings settings = extras.getParcelable("classification_settings");
			column.setText(settings.getColumnName());
			ArrayList<String> autoCompleteList = new ArrayList<String>();
			columnNumber.setText(String.valueOf(settings.getNumberOfClasses()));
			// Counts the distinct values of the chosen column in the layer's attribute table,
			// which bounds how many classes make sense.
			int numberOfUniqueColums = AMLDatabase.getInstance().getAttributeTableUniqueItemsCountForColumn(extras.getString(LAYER_DATA_TABLE_NAME), settings.getColumnName());			
			// Suggestions are capped at 15. For example, 40 distinct values gives "1" to "15", 3
			// gives "1", "2", "3", and 0 gives an empty list.
			if (numberOfUniqueColums>15) numberOfUniqueColums=15;
			for (int i = 1; i < numberOfUniqueColums + 1; i++) {					
				autoCompleteList.add(String.valueOf(i));											
			}
			columnNumberAdapter = new ArrayAdapter<String>(getActivity(),
	                R.layout.dropdown_item, autoCompleteList);
			columnNumber.setAdapter(columnNumberAdapter);
			color.setSelectedPosition(settings.getNumberOfColor());
			// setBackground exists only from API 16; older versions use setBackgroundDrawable. The
			// picker's background shows the chosen gradient drawable.
			if(Build.VERSION.SDK_INT >= 16)
				color.setBackground(adapter.getItem(settings.getNumberOfColor()));
			else
				color.setBackgroundDrawable(adapter.getItem(settings.getNumberOfColor()));
		}
		else {
			if(savedInstanceState!=null){
				// Restores the saved gradient index. This branch runs only when no settings were
				// passed as arguments.
				color.setSelectedPosition(savedInstanceState
						.getInt(gradientPosition));
				if(Build.VERSION.SDK_INT >= 16)
					color.setBackground(adapter.getItem(savedInstanceState
						.getInt(gradientPosition)));
				else
					color.setBackgroundDrawable(adapter.getItem(savedInstanceState
							.getInt(gradientPosition)));	
			}
			else{
				// A fresh dialog shows the first gradient.
				if(Build.VERSION.SDK_INT >= 16)
					color.setBackground(adapter.getItem(0));
				else
					color.setBackgroundDrawable(adapter.getItem(0));				
			}
		}
		
		textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
														
			}

			@Override
			public void afterTextChanged(Editable s) {
				ArrayList<String> autoCompleteList = new ArrayList<String>();
				if (!s.toString().isEmpty()) {
					int numberOfUniqueColums = AMLDatabase.getInstance().getAttributeTableUniqueItemsCountForColumn(extras.getString(LAYER_DATA_TABLE_NAME), s.toString());	
					if (numberOfUniqueColums>15) numberOfUniqueColums=15;
					for (int i = 1; i < numberOfUniqueColums + 1; i++) {					
						autoCompleteList.add(String.valueOf(i));											
					}
				}
				else columnNumber.setText("");
				columnNumberAdapter = new ArrayAdapter<String>(getActivity(),
		                R.layout.dropdown_item, autoCompleteList);
				columnNumber.setAdapter(columnNumberAdapter);
				// Runs after the adapter swap so the error markers reflect the current text of
				// both fields.
				validateInputs();
			}
		};
		column.addTextChangedListener(textWatcher);
		
		columnNumber.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				validateInputs();
				
			}
		});
		
		// Set after both watchers are attached, so restoring the column text also rebuilds the
		// count suggestions and runs validation. Saved texts override those taken from the
		// arguments.
		if(savedInstanceState!=null){
			column.setText(savedInstanceState.getString(CLASSIFICATION_COLUMN_NAME));
			columnNumber.setText(savedInstanceState.getString(CLASSIFICATION_COLUMN_NUMBERS));
			}
		
		
				
		return rootView;
	}

	/**
	 * Returns true only when both the column and the class count are non-empty. As a side effect,
	 * it marks each field with an error or with a trailing icon.
	 */
	private boolean validateInputs() {
		boolean isError = false;

        // Hides the current compound drawables before deciding what to show, so a stale icon does
        // not stay visible.
        for (Drawable drawable: column.getCompoundDrawables())
        {
            if (drawable != null)
            {
                drawable.setVisible(false, true);
            }
        }
        
        for (Drawable drawable: columnNumber.getCompoundDrawables())
        {
            if (drawable != null)
            {
                drawable.setVisible(false, true);
            }
        }
        

		
        if (column.getText().toString().isEmpty()) {
        	
			isError = true;
			column.setError(getString(R.string.empty_value_error));
			
		}
		else
		{
			column.setError(null);
			// A filled column gets a trailing ic_clear icon, sized to button_size_drop_down in
			// both dimensions and drawn at the default icon opacity.
			Drawable img = this.getResources().getDrawable( R.drawable.ic_clear);
			img.setAlpha(getResources().getInteger(R.integer.default_icon_opacity));
		    img.setBounds( 0, 0, (int)getResources().getDimension(R.dimen.button_size_drop_down), (int)getResources().getDimension(R.dimen.button_size_drop_down ) );
		    column.setCompoundDrawables( null, null, img, null);
		    column.invalidate();
		}		
        

        if (columnNumber.getText().toString().isEmpty()) {
        	
			isError = true;
			columnNumber.setError(getString(R.string.empty_value_error));
			
		}
		else
		{
			columnNumber.setError(null);			
			// A filled class count gets a trailing system icon at its intrinsic size.
			Drawable img = this.getResources().getDrawable( android.R.drawable.presence_offline);
		    img.setBounds( 0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight() );
		    columnNumber.setCompoundDrawables( null, null, img, null);
		    columnNumber.invalidate();
		}	
		
		return !isError;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			// On a valid form, builds the settings from the column name, the parsed class count,
			// that many colours taken from the chosen gradient, and the gradient index, then
			// closes the dialog. An invalid form keeps the dialog open.
			if (validateInputs()) {
				((LayerStyleActivity) getActivity()).onStyleSelected(new ClassificationSettings(column.getText().toString(), Integer.valueOf(columnNumber.getText().toString()), color.getMoreColors(Integer.valueOf(columnNumber.getText().toString())), color.getSelectedPosition()));
				dismiss();
			}
		} else if (v.getId() == R.id.cancel) {
			dismiss();
		}	
	}
}
