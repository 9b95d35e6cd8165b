/*
 * Activity screen for entering monitoring attributes that saves one row into a layer's measurement
 * table. loadAttributes restores state from the Bundle, including layerTableName. onStart relies
 * on that name to look up the first LayerVector with that data table, reads its monitoring
 * attributes in order_key order and builds the form from them, but only once per view hierarchy.
 * saveSurvey reads the form back into layerAttributes, validates it, and writes a single INSERT
 * into the table named layerTableName + "_m". In that INSERT, identifier and creation-date columns
 * are filled by the code rather than by the user.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.MultimediaObjectRequest;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.activities.SurveyAttributesViewHelper;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureAttributeType;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorAttributeDictM;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorAttributeM;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMultimediaRemover;

/**
 * Dedykowana aktywnoœæ dla atrybutów monitoringu
 * 
 * 
 */
public class SaveMonitoringAttribute extends SaveSurveyActivity {

	/**
	 * Public request code for callers that start this activity for a result; a successful save
	 * answers with RESULT_OK.
	 */
	public static final int ADD_MONITOR_MEASUREMENT_REQUEST_CODE = 2237;

	// format daty zapisywanej do bazy danych
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Copies the view contents into layerAttributes and writes only when validation passes. On a
	 * database error it shows a toast and returns without setResult or finish, so the form stays
	 * open. On success it sets RESULT_OK and finishes.
	 */
	@Override
	protected void saveSurvey() {
		SurveyAttributesViewHelper.readAttributeFields(attributeViews,
				layerAttributes);

		if (SurveyAttributesViewHelper.validateFields(attributeViews,
				layerAttributes)) {

			// Measurements go to a sibling table of the layer, e.g. layer table "plots" gives
			// "plots_m".
			String tableName = layerTableName + "_m";

			StringBuilder query = new StringBuilder();
			StringBuilder values = new StringBuilder();
			StringBuilder columnNames = new StringBuilder();

			// Each column name is wrapped in single quotes and followed by a comma; the trailing
			// comma of both lists is cut off before the query is assembled.
			query.append("INSERT INTO ").append(tableName).append('(');

			for (LayerAttributeValue attribute : layerAttributes) {
				columnNames.append("'");
				columnNames.append(attribute.getAttrName());
				columnNames.append("'").append(',');

				values.append("'");

				// The UUID_ column takes the object uuid restored in loadAttributes, while UUID2
				// gets a new random UUID for every saved row.
				if (attribute.getAttrName().equals(MeasureAttributeType.UUID_.columnName)) {
					values.append(uuid);
				} else if (attribute.getAttrName().equals(MeasureAttributeType.UUID2.columnName)) {
					values.append(UUID.randomUUID().toString());
				} else if (attribute.getAttrName().equals(
						LayerVectorAttributeType.CREATE_DATE.defaultName)) {
					// The locale is fixed so the stored text uses the yyyy-MM-dd HH:mm:ss pattern
					// independent of the device language.
					values.append(new SimpleDateFormat(DATE_TIME_FORMAT,
							Locale.ENGLISH).format(new Date()));
				} else {
					// apostrofy w wartosci sa podwajane, aby nie zamykaly literalu SQL
					String textValue = attribute.getAttrTextValue();
					// A null value must become an unquoted SQL NULL: setLength drops the
					// apostrophe just appended, and continue skips the closing one, e.g. "'a',"
					// followed by null gives "'a',NULL,".
					if (textValue == null) {
						values.setLength(values.length() - 1);
						values.append("NULL").append(',');
						continue;
					}
					values.append(textValue.replace("'", "''"));
				}
				values.append("'").append(',');
			}

			// Needs at least one attribute: with none, length() - 1 is -1 and substring throws.
			String columns = columnNames.toString().substring(0,
					columnNames.length() - 1);

			// Produces e.g. INSERT INTO plots_m('uuid','note') VALUES ('...',NULL), with values in
			// the same order as the columns.
			query.append(columns).append(')')
					.append(" VALUES ".toString())
					.append('(')
					.append(values.toString().substring(0,
							values.length() - 1)).append(')');
			
			try {
				AMLDatabase.getInstance().exec(query.toString(), null);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Nie zapisano",
						Toast.LENGTH_SHORT).show();
				return;
			}

			Toast.makeText(getApplicationContext(), "Zapisano",
					Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * onStart runs on every return to the activity; the child-count check means the form is built
	 * only the first time, so views and entered values survive later starts.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LinearLayout rootView = (LinearLayout) findViewById(R.id.attributes_list_view);
		if (rootView.getChildCount() != 0) {
			return;
		}

		// Replaces any list restored from the Bundle with one built from the metadata database.
		layerAttributes = new ArrayList<LayerAttributeValue>();

		try {
			// Only the first LayerVector matching the table name is used; if none matches, the
			// list stays empty and createViews receives no attributes.
			List<LayerVector> layerVectors = getHelper()
					.getDaoFor(LayerVector.class).queryForEq(
							"data_table_name", layerTableName);
			if (layerVectors.size() > 0) {
				List<LayerVectorAttributeM> monitoringLayerAttributes = getHelper()
						.getDaoFor(LayerVectorAttributeM.class).queryBuilder()
						.orderBy("order_key", true)
						.where().eq(
								"layer_vector_id",
								layerVectors.get(0).getId()).query();

				// With no monitoring attributes the user is told and the activity finishes; the
				// loop below then adds nothing.
				if (monitoringLayerAttributes == null || monitoringLayerAttributes.size() <= 0) {
					Toast.makeText(this, "Brak atrybutów monitoringowych",
							Toast.LENGTH_LONG).show();
					finish();
				}

				for (LayerVectorAttributeM attr : monitoringLayerAttributes) {

					List<String> attrDictionary = new ArrayList<String>();

					for (LayerVectorAttributeDictM attrDict : attr
							.getDictionary()) {
						attrDictionary.add(attrDict.getValue());
					}

					// Each attribute starts with an empty value and carries its dictionary values;
					// the order_key order here is also the column order of the INSERT in
					// saveSurvey.
					layerAttributes.add(new LayerAttributeValue(attr
							.getName(), attr.getColumnName(), "", attr
							.getLength(), attr.getTypeEnum(), attr
							.isRequired(), attr.isVisible(),
							attrDictionary));
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
			// The checked SQLException is rethrown unchecked with the table name, so a metadata
			// failure stops the screen instead of showing an empty form.
			throw new IllegalStateException(
					"Cannot load attributes of layer: " + layerTableName);
		}

		createViews(rootView);
	}

	/**
	 * Metoda wczytuje atrybuty do tego widoku z przekazanych Bundli
	 * 
	 * @param bundle
	 *            - Bundle z atrybutami
	 * */
	@SuppressWarnings("unchecked")
	@Override
	protected void loadAttributes(Bundle bundle) {
		// pkUid keeps its previous value when the key is absent.
		readOnlyMode = bundle.getBoolean("saveSurveyReadOnlyMode", false);
		layerTableName = bundle.getString("surveyTableNameKey");

		if (bundle.containsKey("surveyPkUidKey")) {
			pkUid = bundle.getLong("surveyPkUidKey");
		}

		operationMode = (OperationMode) bundle
				.getSerializable("surveyOperationModeKey");
		layerAttributes = bundle
				.getParcelableArrayList("surveyLayerAttributesKey");

		multimediaRequest = (MultimediaObjectRequest) bundle
				.getParcelable("saveSurveyRequest");

		// In read-only mode the editing fields (coordinates, SRIDs, uuid, edit flags) are not read
		// and keep their earlier values.
		if (!readOnlyMode) {
			attributesModified = bundle.getBoolean(
					"saveSurveyAttributesModifiedKey", false);
			coordinates = (ArrayList) bundle
					.getSerializable("surveyCoordinatesKey");
			coordsSrid = bundle.getInt("surveyCoordinatesSridKey");
			uuid = bundle.getString("surveyObjectUuidKey");
			editMode = bundle.getBoolean("surveyEditModeKey");
			measurementSrid = bundle.getInt("surveyObjectTargetSridKey");
		}

		// The multimedia remover is rebuilt each time and restores its own state from the same
		// Bundle.
		multimediaRemover = new SurveyMultimediaRemover();
		multimediaRemover.onRestoreState(bundle);
	}
}
