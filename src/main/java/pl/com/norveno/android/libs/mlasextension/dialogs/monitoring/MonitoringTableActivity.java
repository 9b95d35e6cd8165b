/*
 * Lists the observations recorded for one map object and lets the user add another. onCreate reads
 * the table name and guid from the intent, wires the add button and calls loadObservations.
 * loadObservations turns the texts from readObservations into a simple list adapter and shows the
 * empty view when there are none. readObservations checks the monitoring table, takes the layer's
 * visible monitoring attributes from the meta database and runs one SELECT over the columns that
 * exist. Adding goes through startActivityForResult, and only a successful result triggers a fresh
 * read.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureAttributeType;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefImportTask;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorAttributeM;

/**
 * The observations of one object of a monitoring layer: the rows of the layer's monitoring table
 * ("&lt;table&gt;_m") whose UUID_ is the object's guid, each shown as "name: value" lines of the
 * visible monitoring attributes. The add button opens SaveMonitoringAttribute for a new
 * observation; the list is read again when it saves.
 * Extras: attr_table_name (the layer's data table), attr_table_title, guid.
 */
public class MonitoringTableActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {

	public static final String ATTR_TABLE_NAME = "attr_table_name";
	public static final String ATTR_TABLE_TITLE = "attr_table_title";
	public static final String GUID = "guid";

	private static final String TAG = MonitoringTableActivity.class.getSimpleName();

	/**
	 * Data table name from the intent; readObservations derives the monitoring table name from it,
	 * and addObservation forwards it unchanged.
	 */
	private String tableName;
	/**
	 * Object guid matched against the UUID_ column; when it is null, readObservations returns no
	 * rows.
	 */
	private String guid;
	private ListView listView;
	private View emptyView;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Passes the new base context through LocaleManager.updateResources before the activity
		// attaches it, so resources the activity loads come from the returned context.
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitoring_table);
		// The extras must be read before loadObservations at the end of onCreate, because
		// readObservations depends on both fields.
		tableName = getIntent().getStringExtra(ATTR_TABLE_NAME);
		guid = getIntent().getStringExtra(GUID);
		String title = getIntent().getStringExtra(ATTR_TABLE_TITLE);
		// Without the title extra, the activity keeps its default title.
		if (title != null) {
			setTitle(title);
		}
		listView = (ListView) findViewById(R.id.monitoring_table_list);
		emptyView = findViewById(R.id.monitoring_table_empty);
		findViewById(R.id.monitoring_table_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addObservation();
			}
		});
		loadObservations();
	}

	private void addObservation() {
		Intent intent = new Intent(this, SaveMonitoringAttribute.class);
		intent.putExtra("surveyTableNameKey", tableName);
		intent.putExtra("surveyObjectUuidKey", guid);
		// The request code sent here is the one onActivityResult checks before it reloads the
		// list.
		startActivityForResult(intent, SaveMonitoringAttribute.ADD_MONITOR_MEASUREMENT_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled add, or a result for any other request, leaves the shown list as it is.
		if (requestCode == SaveMonitoringAttribute.ADD_MONITOR_MEASUREMENT_REQUEST_CODE && resultCode == RESULT_OK) {
			loadObservations();
		}
	}

	/**
	 * One text per observation, oldest first.
	 */
	List<String> readObservations() throws SQLException, dorvoza.Exception {
		List<String> rows = new ArrayList<String>();
		// The monitoring table name is the data table name plus the import task's appendix.
		String monitorTable = tableName + MeasureDefImportTask.MONITOR_TABLE_APPENDIX;
		AMLDatabase db = AMLDatabase.getInstance();
		// Returns an empty list, rather than failing, when there is no guid, no monitoring table,
		// or no UUID_ column to filter on.
		if (guid == null || !db.table_exists(monitorTable)
				|| !db.column_exists_in_table(monitorTable, MeasureAttributeType.UUID_.columnName)) {
			return rows;
		}
		// Only the first layer whose data_table_name matches is used for the attribute
		// definitions.
		List<LayerVector> vectors = getHelper().<LayerVector, Integer>getDaoFor(LayerVector.class)
				.queryForEq("data_table_name", tableName);
		if (vectors.isEmpty()) {
			return rows;
		}
		// Sorted by order_key, with id breaking ties, so the label order inside each observation
		// follows the definition order.
		List<LayerVectorAttributeM> attributes = getHelper().<LayerVectorAttributeM, Integer>getDaoFor(LayerVectorAttributeM.class)
				.queryBuilder().orderBy("order_key", true).orderBy("id", true)
				.where().eq("layer_vector_id", vectors.get(0).getId()).query();
		List<LayerVectorAttributeM> shown = new ArrayList<LayerVectorAttributeM>();
		StringBuilder columns = new StringBuilder();
		for (LayerVectorAttributeM attribute : attributes) {
			// Hidden attributes are skipped, and so are attributes whose column is absent from the
			// monitoring table, so the SELECT names only existing columns.
			if (!attribute.isVisible() || !db.column_exists_in_table(monitorTable, attribute.getColumnName())) {
				continue;
			}
			// Builds a comma-separated column list in the same order as shown. For example, with
			// attributes A (visible), B (hidden) and C (visible), the list is "A", "C" and result
			// column 1 belongs to C.
			if (columns.length() > 0) {
				columns.append(", ");
			}
			columns.append(quote(attribute.getColumnName()));
			shown.add(attribute);
		}
		// With no column left, the SELECT would have an empty column list, so no query is run.
		if (shown.isEmpty()) {
			return rows;
		}
		// Identifiers are quoted with quote(), and the guid is bound as a parameter instead of
		// being concatenated. Rows come back in rowid order.
		Stmt stmt = db.prepare("SELECT " + columns + " FROM " + quote(monitorTable) + " WHERE "
				+ quote(MeasureAttributeType.UUID_.columnName) + " = ? ORDER BY rowid");
		try {
			// Each successful step yields one matching row; the statement is closed in finally
			// even if reading throws.
			stmt.bind(1, guid);
			while (stmt.step()) {
				StringBuilder row = new StringBuilder();
				// Column index i lines up with shown.get(i), because both were built in the same
				// loop.
				for (int i = 0; i < shown.size(); i++) {
					String value = stmt.column_string(i);
					if (i > 0) {
						row.append('\n');
					}
					// A null column value is shown as an empty text. For the A/C example, a row
					// reads "nameA: 5" followed by a line "nameC: ".
					row.append(shown.get(i).getName()).append(": ").append(value == null ? "" : value);
				}
				rows.add(row.toString());
			}
		} finally {
			stmt.close();
		}
		return rows;
	}

	private void loadObservations() {
		List<String> rows;
		// Both database exception types are logged, and the list falls back to an empty one, so
		// the screen then shows the empty view.
		try {
			rows = readObservations();
		} catch (SQLException e) {
			Log.e(TAG, "Cannot read observations: " + e.getMessage());
			rows = new ArrayList<String>();
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Cannot read observations: " + e.getMessage());
			rows = new ArrayList<String>();
		}
		// A new adapter replaces the old one on every load, so re-reading after an add shows the
		// saved observation.
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private static String quote(String identifier) {
		// Wraps the name in double quotes and doubles any embedded quote, as SQLite expects for
		// identifiers. For example, ab"c becomes "ab""c".
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
}
