/*
 * Fills the hash column of a survey table with a Base64 SHA-1 digest built from each row's guid,
 * dates, user, survey type and first geometry coordinate. Each public method reads the matching
 * rows into memory and closes that query. It then updates the rows one by one with a reused
 * prepared statement inside a single transaction. fillWithHash picks rows whose hash is null or
 * empty; fillWithHashForUnknown picks rows with survey type UNKNOWN, overwriting any hash they
 * have. Errors are printed and not rethrown, so callers get no signal of failure.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import android.util.Base64;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Database;
import dorvoza.Stmt;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;

public class SurveyHashHelper {
	
	public static void fillWithHash(Database db, String tableName){

		try {
			// Geometry is transformed to SRID 4326 before being read as WKT, so the hashed
			// coordinates are in that system whatever the table stores. The table name is joined
			// into the SQL text directly.
			String getRecordsSQL = "SELECT guid, add_date, mod_date, user_name, surveytype, AsWkt(Transform(Geometry, 4326)) FROM " + tableName + " WHERE hash IS NULL OR hash = ''";

			List<String[]> data = new ArrayList<String[]>();
			Stmt stmt = null;
			try {
				stmt = db.prepare(getRecordsSQL);
				while (stmt.step()) {
					String guid = stmt.column_string(0);
					String add_date = stmt.column_string(1);
					String mod_date = stmt.column_string(2);
					String user = stmt.column_string(3);
					String surveyType = stmt.column_string(4);
					String wkt = stmt.column_string(5);
					data.add(new String[] { guid, add_date, mod_date, user, surveyType, wkt });
				}

			} finally {
				if (stmt != null)
					stmt.close();
			}

			// With no matching rows, no transaction is opened.
			if (data.isEmpty()) {
				return;
			}

			stmt = null;
			try {
				// All updates share one transaction, so a database or hash failure rolls back every
				// row in the batch.
				db.exec("BEGIN", null);
				stmt = db.prepare("UPDATE " + tableName + " SET hash=? WHERE guid = ?");
				for (String[] dataRow : data) {
					stmt.bind(1, calculateSurveyHash(dataRow[0], // guid,
							dataRow[1], // add_date,
							dataRow[2], // mod_date,
							dataRow[3], // user,
							dataRow[4], // surveyType,
							dataRow[5] // wkt
							));
					stmt.bind(2, dataRow[0]); // guid
					stmt.step();
					// Reset clears the executed state so the same statement can be bound and
					// stepped for the next row.
					stmt.reset();
				}

				db.exec("COMMIT", null);

			} catch (dorvoza.Exception | NoSuchAlgorithmException | UnsupportedEncodingException | ParseException e) {
				db.exec("ROLLBACK", null);
				e.printStackTrace();

			} finally {
				if (stmt != null)
					stmt.close();
			}
		} catch (dorvoza.Exception e) {
			// Reached when preparing or stepping the select fails, before any update, or when
			// ROLLBACK itself fails.
			e.printStackTrace();
		}

	}


	public static void fillWithHashForUnknown(Database db, String tableName){
		
		try {
			// Unlike fillWithHash, this filter ignores the current hash, so rows of type UNKNOWN
			// are hashed again on every call.
			String getRecordsSQL = "SELECT guid, add_date, mod_date, user_name, surveytype, AsWkt(Transform(Geometry, 4326)) FROM " + tableName + " WHERE surveytype ='UNKNOWN'";

			List<String[]> data = new ArrayList<String[]>();
			Stmt stmt = null;
			try {
				stmt = db.prepare(getRecordsSQL);
				while (stmt.step()) {
					String guid = stmt.column_string(0);
					String add_date = stmt.column_string(1);
					String mod_date = stmt.column_string(2);
					String user = stmt.column_string(3);
					String surveyType = stmt.column_string(4);
					String wkt = stmt.column_string(5);
					data.add(new String[] { guid, add_date, mod_date, user, surveyType, wkt });
				}
			} finally {
				if (stmt != null)
					stmt.close();
			}

			if (data.isEmpty()) {
				return;
			}

			stmt = null;
			try {
				db.exec("BEGIN", null);
				stmt = db.prepare("UPDATE " + tableName + " SET hash=? WHERE guid = ?");
				for (String[] dataRow : data) {
					stmt.bind(1, calculateSurveyHash(
							dataRow[0], //guid, 
							dataRow[1], //add_date, 
							dataRow[2], //mod_date, 
							dataRow[3], //user, 
							dataRow[4], //surveyType, 
							dataRow[5] //wkt
							));
					stmt.bind(2, dataRow[0]); //guid
					stmt.step();
					stmt.reset();
				}
				
				db.exec("COMMIT", null);
				
			} catch (dorvoza.Exception | NoSuchAlgorithmException | UnsupportedEncodingException | ParseException e) {
				db.exec("ROLLBACK", null);
				e.printStackTrace();
				
			} finally {
				if (stmt != null)
					stmt.close();
			}
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		}

	}



	private static String calculateSurveyHash(String guid, String add_date, String mod_date, String user, String surveyType, String wkt)
			throws NoSuchAlgorithmException, UnsupportedEncodingException, ParseException {
		WKTReader reader = new WKTReader();
		// A row without geometry has no text to read, and fails as unreadable text does.
		if (wkt == null)
			throw new ParseException("No geometry");
		Geometry geom = reader.read(wkt);
		// Only the first coordinate is used, rounded to 4 places by
		// NumberUtils.roundToDecimalPlaces, so changes to later vertices leave the hash unchanged.
		// Fields are joined by ";" with an empty field after surveyType. For example, guid g1,
		// add_date a, mod_date m, user u, type T, lon 21.0123 and lat 52.2297 give
		// "g1;a;m;u;T;;21.0123;52.2297". A null field appears as the text "null".
		double lon = NumberUtils.roundToDecimalPlaces(geom.getCoordinates()[0].x, 4);
		double lat = NumberUtils.roundToDecimalPlaces(geom.getCoordinates()[0].y, 4);
		// creating SHA-1 implementation
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// calculating digest value from plain text
		byte[] textBytes = (guid + ";" + add_date + ";" + mod_date + ";" + user + ";" + surveyType + ";" + "" + ";" + lon + ";" + lat).getBytes("UTF-8");
		// updating digest with plain text bytes
		sha1.update(textBytes, 0, textBytes.length);
		// calculating digest
		byte[] sha1Bytes = sha1.digest();
		// NO_WRAP keeps the 20-byte digest on one line as 28 Base64 characters.
		return Base64.encodeToString(sha1Bytes, Base64.NO_WRAP);
	}

}
