package pl.com.norveno.android.amldata;

import dorvoza.Database;
import dorvoza.Stmt;

/**
 * Statements the vector database runs outside its own API: attaching another database file and
 * reading the id of the last inserted row.
 */
public class DorvoZaDatabaseHelper {

	public static void attachDatabase(Database database, String path, String alias) throws dorvoza.Exception {
		Stmt stmt = database.prepare("ATTACH DATABASE ? AS " + alias);
		try {
			stmt.bind(1, path);
			stmt.step();
		} finally {
			stmt.close();
		}
	}

	public static void detachDatabase(Database database, String alias) {
		try {
			database.exec("DETACH DATABASE " + alias, null);
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("Can't detach database " + alias, e);
		}
	}

	public static Long selectLastInsertRowId(Database database) {
		try {
			Stmt stmt = database.prepare("SELECT last_insert_rowid()");
			try {
				return stmt.step() ? stmt.column_long(0) : null;
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			return null;
		}
	}
}
