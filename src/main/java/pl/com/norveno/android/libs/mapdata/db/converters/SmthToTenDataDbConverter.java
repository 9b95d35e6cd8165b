/*
 * Gives each editable layer's table in the data database, as listed in the meta database,
 * surveytype and hash text columns. No script stream is supplied; advancedConverter does the work
 * on the dorvoza Database handle. It reads the table names from the meta database, then for each
 * table adds any missing column and fills it. Survey type is filled before hash because the hash
 * input includes the survey type.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorvoza.Database;
import dorvoza.Stmt;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SmthToTenDataDbConverter extends DataDbConverter {

	@Override
	public InputStream getConverterFileStream(AssetManager assetManager) throws IOException {
		// There is no SQL script for this step; the conversion is done by advancedConverter.
		return null;
	}

	@Override
	public boolean matches(int oldVersion, int newVersion) {
		return oldVersion < 10;
	}

	@Override
	public void advancedConverter(Database db) {

		File metaDbFile = new File(AppProperties.getInstance().getMetaDbPath());
		List<String> dataDbTableNames = new ArrayList<String>();

		SQLiteDatabase metaDb = null;
		Cursor c = null;
		try {
			// The meta database is opened read-only and closed before any data table is touched.
			metaDb = SQLiteDatabase.openDatabase(String.valueOf(metaDbFile), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			c = metaDb.rawQuery("SELECT data_table_name FROM layer_vector where editable = 1", null);
			while (c.moveToNext()) {
				dataDbTableNames.add(c.getString(0));
			}
		} finally {
			if (c != null) {
				c.close();
			}
			if (metaDb != null) {
				metaDb.close();
			}
		}

		for (String table : dataDbTableNames) {
			// A column is only filled when this run adds it, so a table that already has
			// surveytype keeps its values.
			if (!checkIfColumnExist(db, table, "surveytype")) {
				addColumn(db, table, "surveytype");
				fillWithSurveyType(db, table);
			}
			if (!checkIfColumnExist(db, table, "hash")) {
				addColumn(db, table, "hash");
				fillWithHash(db, table);
			}
		}

	}

	private void fillWithHash(Database db, String table) {
		// Rows are read in full and the select closed before the UPDATE is prepared; a failed read
		// prints and returns with no hashes written.
		List<String[]> rows = new ArrayList<String[]>();
		Stmt statement = null;
		try {
			try {
				statement = db.prepare(new StringBuilder("SELECT guid, add_date, mod_date, user_name, surveytype, AsWkt(Transform(Geometry, 4326)) FROM ").append(table).append(" WHERE hash IS NULL OR hash = ''")
						.toString());
				while (statement.step()) {
					rows.add(new String[] { statement.column_string(0), statement.column_string(1), statement.column_string(2), statement.column_string(3), statement.column_string(4), statement.column_string(5) });
				}
			} finally {
				if (statement != null)
					statement.close();
			}
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			return;
		}

		if (rows.isEmpty()) {
			return;
		}

		statement = null;
		try {
			try {
				// All updates share one transaction, and any database or hash failure rolls them all back.
				db.exec("BEGIN", null);
				statement = db.prepare(new StringBuilder("UPDATE ").append(table).append(" SET hash=? WHERE guid = ?").toString());
				for (String[] row : rows) {
					statement.bind(1, calculateSurveyHash(row[0], row[1], row[2], row[3], row[4], row[5]));
					statement.bind(2, row[0]);
					statement.step();
					// reset lets the same prepared statement be bound and stepped again for the
					// next row.
					statement.reset();
				}

				db.exec("COMMIT", null);
			} catch (dorvoza.Exception | NoSuchAlgorithmException | UnsupportedEncodingException | ParseException e) {
				db.exec("ROLLBACK", null);
				e.printStackTrace();
			} finally {
				if (statement != null)
					statement.close();
			}
		} catch (dorvoza.Exception e) {
			// Catches failures of ROLLBACK or of closing the statement, which the inner handlers
			// can throw.
			e.printStackTrace();
		}
	}

	private void fillWithSurveyType(Database db, String table) {
		Stmt selectSt = null;
		try {
			// Sets every row, not only empty ones; it runs only right after the column is added.
			selectSt = db.prepare(new StringBuilder("UPDATE ").append(table).append(" SET surveytype='UNKNOWN'").toString());
			selectSt.step();
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (selectSt != null)
					selectSt.close();
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void addColumn(Database db, String table, String column) {
		Stmt selectSt = null;
		try {
			// A failure here is printed, and the caller still runs the fill step.
			selectSt = db.prepare(new StringBuilder("ALTER TABLE ").append(table).append(" ADD ").append(column).append(" TEXT").toString());
			selectSt.step();
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (selectSt != null)
					selectSt.close();
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean checkIfColumnExist(Database db, String table, String column) {
		String tableInfoQuery = String.format(Locale.ENGLISH, "PRAGMA table_info(%s)", table);
		Stmt selectSt = null;
		boolean columnExists = false;
		try {
			selectSt = db.prepare(tableInfoQuery);
			while (selectSt.step()) {
				if (column.equalsIgnoreCase(selectSt.column_string(1))) {
					columnExists = true;
					break;
				}
			}
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (selectSt != null)
					selectSt.close();
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
				// a failed close is reported as a missing column
				columnExists = false;
			}
		}
		return columnExists;
	}

	private String calculateSurveyHash(String guid, String addDate, String modDate, String userName, String surveyType, String wkt) throws NoSuchAlgorithmException, UnsupportedEncodingException, ParseException {
		WKTReader reader = new WKTReader();
		// A row without geometry has no text to read, and fails as unreadable text does.
		if (wkt == null)
			throw new ParseException("No geometry");
		// The select has already transformed the geometry to SRID 4326; only its first coordinate,
		// rounded to 4 decimal places, enters the hash.
		Geometry lineOrPoint = reader.read(wkt);
		double xFirstPoint = NumberUtils.roundToDecimalPlaces(lineOrPoint.getCoordinates()[0].x, 4);
		double yFirstPoint = NumberUtils.roundToDecimalPlaces(lineOrPoint.getCoordinates()[0].y, 4);

		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// The fields are joined by semicolons with an empty field after survey type, for example
		// g1;a;m;u;UNKNOWN;;x;y, where x and y are the rounded coordinates.
		byte[] hashBytes = (new StringBuilder(guid).append(";").append(addDate).append(";").append(modDate).append(";")
				.append(userName).append(";").append(surveyType).append(";").append(";")
				.append(xFirstPoint).append(";").append(yFirstPoint)).toString().getBytes("UTF-8");
		md.update(hashBytes, 0, hashBytes.length);
		// The 20-byte SHA-1 digest becomes a single-line Base64 string of 28 characters.
		return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
	}
}
