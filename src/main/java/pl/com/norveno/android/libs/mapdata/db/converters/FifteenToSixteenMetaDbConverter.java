/*
 * Upgrades the meta database from version 15 to 16. When addMeasures is set, it adds a
 * survey_write_mode column to layer_vector and marks editable layers READ_WRITE. It then appends
 * two attribute rows, survey method and hash, to every editable vector layer. It commits the
 * caller's open transaction, runs its statements outside any transaction, and opens a new one
 * before returning.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * Converter change database version from 15 to 16 and adds survey method and
 * hash attributes to editable layers
 * 
 */
public class FifteenToSixteenMetaDbConverter extends MetaDbConverter {

	/**
	 * Set at construction; when false, layer_vector keeps its columns and only the attribute rows
	 * are added.
	 */
	private boolean addMeasures;

	/**
	 * Converter change database version from 15 to 16
	 * 
	 * @param addMeasures
	 *            whether to add the survey write mode column to vector layers
	 */
	public FifteenToSixteenMetaDbConverter(boolean addMeasures) {
		this.addMeasures = addMeasures;
	}

	@Override
	public void convert(MetaDatabaseHelper dbHelper, SQLiteDatabase db, File metaDbFile, Context context) throws SQLException {

		// end transaction
		db.setTransactionSuccessful();
		// The open transaction is marked successful and ended here; the beginTransaction at the
		// end opens another, so one is open again on return.
		db.endTransaction();
		// add survey write mode column
		if (addMeasures) {
			db.execSQL("ALTER TABLE layer_vector ADD survey_write_mode VARCHAR;");
			db.execSQL("UPDATE layer_vector SET survey_write_mode = 'READ_WRITE' WHERE editable = 1;");
		}

		// All ids are collected and the cursor closed before any insert runs.
		List<Integer> layerVectorIds = new ArrayList<Integer>();
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT id FROM layer_vector WHERE editable = 1;", null);
			while (c.moveToNext()) {
				layerVectorIds.add(c.getInt(0));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (!layerVectorIds.isEmpty()) {
			for (Integer layerVectorId : layerVectorIds) {
				try {
					c = db.rawQuery("SELECT max(order_key) FROM layer_vector_attribute WHERE layer_vector_id = ?", new String[] { String.valueOf(layerVectorId) });
					// The new attributes go after the layer's existing ones: with a max order_key
					// of 5, survey method gets 6 and hash gets 7.
					int maxOrderKey = 1;
					if (c.moveToNext()) {
						maxOrderKey = c.getInt(0);
					}
					if (c != null) {
						c.close();
					}

					// Both rows use the type's default name as both name and column name, with
					// length 254, and are required but neither visible nor searchable.
					db.execSQL(
							"INSERT INTO layer_vector_attribute(layer_vector_id, name, column_name, type, length, order_key, visible, required, searchable) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);",
							new Object[] {
									layerVectorId,
									LayerVectorAttributeType.SURVEY_METHOD.defaultName,
									LayerVectorAttributeType.SURVEY_METHOD.defaultName,
									LayerVectorAttributeType.SURVEY_METHOD.toString(),
									254,
									(maxOrderKey + 1), 0, 1, 0 });

					db.execSQL(
							"INSERT INTO layer_vector_attribute(layer_vector_id, name, column_name, type, length, order_key, visible, required, searchable) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);",
							new Object[] {
									layerVectorId,
									LayerVectorAttributeType.HASH.defaultName,
									LayerVectorAttributeType.HASH.defaultName,
									LayerVectorAttributeType.HASH.toString(),
									254,
									(maxOrderKey + 2), 0, 1, 0 });

				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		}

		// start transaction
		db.beginTransaction();
	}

	/**
	 * Runs for every upgrade that starts below 16.
	 */
	@Override
	public boolean matches(int oldVersion, int newVersion) {
		// This matches every version below 16.
		return oldVersion < 16;
	}

}
