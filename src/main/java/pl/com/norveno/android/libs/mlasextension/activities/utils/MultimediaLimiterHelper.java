/*
 * Opens the dialog for adding a multimedia item to an attribute, unless the attribute already
 * holds the maximum number of items; in that case a short toast names the limit. The stored items
 * form one text value joined by semicolons.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddMultimediaDialog;

public class MultimediaLimiterHelper {

	public static final int MAX_MULTIMEDIA_VALUES = 9;
	public static final char MULTIMEDIA_VALUE_SEPARATOR = ';';

	public static void showAddMultimediaDialogIfAllowed(final Activity activity, final LayerAttributeValue layerAttribute) {
		// The items are counted by splitting the text value: "a.jpg;b.jpg" gives two records,
		// still under the limit of 9.
		final List<String> multimediaRecords = StringUtils.splitStringByChar(layerAttribute.getAttrTextValue(), MULTIMEDIA_VALUE_SEPARATOR);

		if (multimediaRecords.size() < MAX_MULTIMEDIA_VALUES) {
			final AddMultimediaDialog addMultimediaDialog = new AddMultimediaDialog();
			final Bundle bundle = new Bundle();
			// The multimedia type, derived from the attribute type, and the column name are handed
			// to the dialog as arguments under these keys.
			bundle.putSerializable("multimediaType", SaveSurveyActivity.MultimediaType.findType(layerAttribute.getAttrType()));
			bundle.putString("multimediaColumnName", layerAttribute.getAttrName());
			addMultimediaDialog.setArguments(bundle);
			activity.getFragmentManager().beginTransaction().add(addMultimediaDialog, AddMultimediaDialog.TAG).commit();
		} else {
			final String toastString = activity.getString(R.string.survey_multimedia_limit_eached);
			// The limit is put into the string resource as its format argument.
			Toast.makeText(activity, String.format(Locale.getDefault(), toastString, MAX_MULTIMEDIA_VALUES), Toast.LENGTH_SHORT).show();
		}
	}
}
