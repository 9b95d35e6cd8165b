/*
 * Stores, counts, lists and deletes map "goto" objects, which are kept in one spatial table per
 * MLasGotoObjectType value, and remembers which object is selected in the single-table config
 * mlas_goto_config. Many queries are built by visiting every type's table and joining the
 * per-table parts with '+' or UNION ALL, so each object type needs its own table. Geometry is
 * written as WKB and stored in the WGS84 SRID. It is read back through AsBinary and
 * readObjectFromStatement, which relies on a fixed column order. Most methods run between
 * AMLDatabase.acquireLock() and releaseLock(), releasing the lock in a finally block.
 */
package pl.com.norveno.android.amldata.gotoobjects;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

public class MLasGotoObjectsService {
	private static final boolean DEBUG = false;
	private static final String TAG = MLasGotoObjectsService.class.getSimpleName();

	private static final String SELECTION_TABLE_NAME = "mlas_goto_config";
	/**
	 * Timestamps are written with this pattern and parsed back with it in readObjectFromStatement,
	 * so changing it makes rows already stored unreadable.
	 */
	private static final SimpleDateFormat DB_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

	private static final String KEY_ID = "PK_UID";
	private static final String KEY_OBJECT_NUMBER = "object_number";
	private static final String KEY_SELECTED_ID = "selected_goto_object_id";
	private static final String KEY_SELECTED_TYPE = "type";
	private static final String KEY_VISIBLE = "visible";
	private static final String KEY_TIMESTAMP = "create_timestamp";
	private static final String KEY_DESCRIPTION = "description";

	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls still share one
	 * instance; getAllObjects is static and needs no instance.
	 */
	private static MLasGotoObjectsService instance = null;

	public synchronized static MLasGotoObjectsService getInstance() {
		if (instance == null) {
			instance = new MLasGotoObjectsService();
		}
		return instance;
	}

	private MLasGotoObjectsService() {
	}

	/**
	 * Runs under one lock: the selection is cleared first, through the private overload that takes
	 * no lock of its own, and then every type's table is emptied with an unconditional DELETE.
	 */
	public void deleteAllObjects() {
		AMLDatabase.acquireLock();
		final AMLDatabase amlDatabase = AMLDatabase.getInstance();
		try {
			// reset selected object
			setSelectedObjectId(amlDatabase, null);
			for (MLasGotoObjectType type : MLasGotoObjectType.values()) {
				String sqlc = "DELETE FROM " + type.tableName + ";";
				amlDatabase.exec(sqlc, null);
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("deleteAllObjects - DorvoZaException: " + e.getMessage(), e);
		} finally {
			AMLDatabase.releaseLock();
		}

	}

	/**
	 * Removes the row whose PK_UID equals selection.id from the table of selection.type; the
	 * stored selection in the config table is left as it is.
	 */
	public void deleteObject(MLasGotoObjectSelection selection) {
		final String sqlc = "DELETE FROM " + selection.type.tableName + " WHERE " + KEY_ID + "= ?; ";

		AMLDatabase.acquireLock();
		final AMLDatabase amlDatabase = AMLDatabase.getInstance();
		try {
			final Stmt deleteStm = amlDatabase.prepare(sqlc);

			try {
				deleteStm.bind(1, selection.id);

				deleteStm.step();

			} finally {
				deleteStm.close();
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("deleteObject - DorvoZaException: " + e.getMessage(), e);
		} finally {
			AMLDatabase.releaseLock();
		}
	}

	/**
	 * Builds one scalar SELECT that adds one visible-row count per type table, e.g. for tables t1
	 * and t2: SELECT (SELECT count(*) FROM t1 WHERE visible = 1)+(SELECT count(*) FROM t2 WHERE
	 * visible = 1); with 3 and 2 visible rows this returns 5.
	 */
	public int getVisibleObjectsCount() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT ");
		for (int i = 0; i < MLasGotoObjectType.values().length; i++) {
			stringBuilder.append('(');
			stringBuilder.append("SELECT count(*) FROM ");
			stringBuilder.append(MLasGotoObjectType.values()[i].tableName);
			stringBuilder.append(" WHERE ");
			stringBuilder.append(KEY_VISIBLE);
			stringBuilder.append(" = 1");
			stringBuilder.append(')');
			if (i < MLasGotoObjectType.values().length - 1) {
				stringBuilder.append('+');
			}
		}
		String sqlc = stringBuilder.toString();

		AMLDatabase.acquireLock();
		try {
			final AMLDatabase amlDatabase = AMLDatabase.getInstance();

			final Stmt selectStatement = amlDatabase.prepare(sqlc);
			try {
				if (selectStatement.step()) {
					return selectStatement.column_int(0);
				}
			} finally {
				selectStatement.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error counting goto objects");
		} finally {
			AMLDatabase.releaseLock();
		}
		return 0;
	}

	/**
	 * Same sum-of-subqueries shape as getVisibleObjectsCount but without the visible filter, so
	 * hidden objects are counted too; on a database error it logs and returns 0.
	 */
	public int getAllObjectsCount() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT ");
		for (int i = 0; i < MLasGotoObjectType.values().length; i++) {
			stringBuilder.append('(');
			stringBuilder.append("SELECT count(*) FROM ");
			stringBuilder.append(MLasGotoObjectType.values()[i].tableName);
			stringBuilder.append(')');
			if (i < MLasGotoObjectType.values().length - 1) {
				stringBuilder.append('+');
			}
		}
		String sqlc = stringBuilder.toString();

		AMLDatabase.acquireLock();
		try {
			final AMLDatabase amlDatabase = AMLDatabase.getInstance();

			final Stmt selectStatement = amlDatabase.prepare(sqlc);
			try {
				if (selectStatement.step()) {
					return selectStatement.column_int(0);
				}
			} finally {
				selectStatement.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error counting goto objects");
		} finally {
			AMLDatabase.releaseLock();
		}
		return 0;
	}

	/**
	 * Get an object using its id.
	 *
	 * @param selection selected object criteria
	 * @return A fully filled MLasGotoObject if the object could be found with the
	 * provided ID. Otherwise null is returned.
	 */
	public MLasGotoObject findObjectById(final MLasGotoObjectSelection selection) {
		// The column order here (id, description, timestamp, WKB geometry, visible, object number,
		// type name literal) must match the indexes 0 to 6 that readObjectFromStatement reads.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT ")
				.append(KEY_ID)
				.append(',')
				.append(KEY_DESCRIPTION)
				.append(',')
				.append(KEY_TIMESTAMP)
				.append(',')
				.append("AsBinary(")
				.append("Geometry")
				.append(')')
				.append(',')
				.append(KEY_VISIBLE)
				.append(',')
				.append(KEY_OBJECT_NUMBER)
				.append(",'")
				.append(selection.type.toString())
				.append("'")
				.append(" FROM ")
				.append(selection.type.tableName)
				.append(" WHERE ")
				.append(KEY_ID)
				.append("=?;");

		AMLDatabase.acquireLock();
		try {
			final AMLDatabase amlDatabase = AMLDatabase.getInstance();
			final Stmt selectStatement = amlDatabase.prepare(stringBuilder.toString());
			try {
				selectStatement.bind(1, selection.id); // sqlite counts parameters from 1
				if (selectStatement.step()) {
					WKBReader reader = new WKBReader();
					int srid = SpatialReferenceSystem.WGS84.srid;
					return readObjectFromStatement(selectStatement, reader, srid);
				}
			} finally {
				selectStatement.close();
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("selectobjectById() - DorvoZaException", e);
		} finally {
			AMLDatabase.releaseLock();
		}

		// Reached when step() finds no row, that is, no row with this id exists in the type's
		// table.
		return null;
	}

	/**
	 * Unions one MAX(object_number) row per type table and keeps the largest non-null value; an
	 * empty table or one with only null numbers yields a NULL row, which is skipped. For rows 7,
	 * NULL and 3 the result is 7, and when every row is NULL it is 0.
	 */
	public int getMaxObjectNumber() {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < MLasGotoObjectType.values().length; i++) {
			stringBuilder.append("SELECT MAX(");
			stringBuilder.append(KEY_OBJECT_NUMBER);
			stringBuilder.append(") ");
			stringBuilder.append(" FROM ");
			stringBuilder.append(MLasGotoObjectType.values()[i].tableName);

			if (i < MLasGotoObjectType.values().length - 1) {
				stringBuilder.append(" UNION ALL ");
			}
		}
		String sqlc = stringBuilder.toString();

		AMLDatabase.acquireLock();
		try {
			final AMLDatabase amlDatabase = AMLDatabase.getInstance();
			int maxNumber = 0;
			final Stmt selectStatement = amlDatabase.prepare(sqlc);
			try {
				while (selectStatement.step()) {
					if (selectStatement.column(0) != null) {
						if (selectStatement.column_int(0) >= maxNumber) {
							maxNumber = selectStatement.column_int(0);
						}
					}
				}
			} finally {
				selectStatement.close();
			}
			return maxNumber;

		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("getMaxObjectNumber() - DorvoZaException", e);
		} finally {
			AMLDatabase.releaseLock();
		}
	}

	/**
	 * Inserts a point into the POINT table and returns it with the new row id. The SQL text holds
	 * the INSERT and a SELECT last_insert_rowid(), which are stepped one after the other.
	 */
	public MLasGotoObject insertPoint(Point gotoPoint, int gotoObjectSrid, String description,
									  Date timestamp, boolean visible, Integer objectNumber) {
		final String sqlCommand;
		// A point already in WGS84 is stored as given; any other SRID is wrapped in Transform(...,
		// WGS84 srid), so stored point geometry always ends up in WGS84.
		if (gotoObjectSrid == SpatialReferenceSystem.WGS84.srid) {
			sqlCommand = "INSERT INTO " + MLasGotoObjectType.POINT.tableName + " ( "
					+ "Geometry" + ", " + KEY_DESCRIPTION + ", " + KEY_TIMESTAMP + ", "
					+ KEY_VISIBLE + ", " + KEY_OBJECT_NUMBER + ") VALUES( GeomFromWKB(?, ?), ?, ?, ?, ?); SELECT last_insert_rowid(); ";
		} else {
			sqlCommand = String.format(Locale.ENGLISH, "INSERT INTO " + MLasGotoObjectType.POINT.tableName + " ( "
					+ "Geometry" + ", " + KEY_DESCRIPTION + ", " + KEY_TIMESTAMP + ", "
					+ KEY_VISIBLE + ",object_number) VALUES( "
					+ "Transform( GeomFromWKB(?, ?), %1$d), ?, ?, ?, ?); SELECT last_insert_rowid(); ",
					SpatialReferenceSystem.WGS84.srid);
		}

		AMLDatabase.acquireLock();
		final AMLDatabase amlDatabase = AMLDatabase.getInstance();
		try {

			MLasGotoObject result = null;
			final Stmt insertStatement;

			insertStatement = amlDatabase.prepare(sqlCommand);
			try {
				// whole point as WKB
				insertStatement.bind(1, new WKBWriter(2).write(gotoPoint));
				insertStatement.bind(2, gotoObjectSrid);

				insertStatement.bind(3, description);
				insertStatement.bind(4, DB_DATETIME_FORMAT.format(timestamp));
				insertStatement.bind(5, visible ? 1 : 0);
				// A null objectNumber goes through the one-argument bind instead of a number;
				// readObjectFromStatement turns a null column 5 back into a null objectNumber.
				if (objectNumber != null) {
					insertStatement.bind(6, objectNumber);
				} else {
					insertStatement.bind(6);
				}

				// The first step runs the INSERT; the row id read after prepare() and the second
				// step replaces any value taken here.
				boolean hasRow = insertStatement.step();

				Integer objId = null;
				if (hasRow) {
					// read last_insert_rowid()
					objId = insertStatement.column_int(0);
				}

				insertStatement.prepare();
				hasRow = insertStatement.step();

				if (hasRow) {
					// read last_insert_rowid()
					objId = insertStatement.column_int(0);
				}
				// The returned object carries the caller's gotoPoint as passed, not the
				// transformed geometry that was stored.
				result = new MLasGotoObject(objId, description, timestamp, gotoPoint, visible, objectNumber, MLasGotoObjectType.POINT);
			} finally {
				insertStatement.close();
			}
			return result;
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("insertPoint - DorvoZaException: " + e.getMessage(), e);
		} finally {
			AMLDatabase.releaseLock();
		}
	}

	/**
	 * Copies the geometry of the row with PK_UID = entityId from gotoTableName into the table of
	 * gotoType with INSERT ... SELECT. The geometry is transformed to WGS84 and, for every type
	 * except POINT, wrapped in CastToMulti.
	 */
	public MLasGotoObject insertNewGotoObject(MLasGotoObjectType gotoType, String gotoTableName,
											  long entityId, String description, Date timestamp, boolean visible, Integer objectNumber) {

		MLasGotoObjectType selectedType = gotoType;

		final boolean multi = selectedType != MLasGotoObjectType.POINT;

		StringBuilder query = new StringBuilder();
		query.append("INSERT INTO ")
				.append(selectedType.tableName)
				.append(" (")
				.append("Geometry")
				.append(',')
				.append(KEY_DESCRIPTION)
				.append(',')
				.append(KEY_TIMESTAMP)
				.append(',')
				.append(KEY_VISIBLE)
				.append(',')
				.append(KEY_OBJECT_NUMBER)
				.append(") ")
				.append("SELECT ");
		if (multi) {
			query.append("CastToMulti(");
		}
		query.append("transform(").append("Geometry").append(',').append(SpatialReferenceSystem.WGS84.srid).append(')');

		if (multi) {
			query.append(')');
		}
		// Parameter order follows the SQL text: 1 description, 2 timestamp, 3 visible flag, 4
		// object number, and 5 entityId in the WHERE clause.
		query.append(",?,?,?,? FROM ").append(gotoTableName).append(" WHERE ").append(KEY_ID).append("=?; ")
		.append("SELECT last_insert_rowid(); ");

		AMLDatabase.acquireLock();
		final AMLDatabase amlDatabase = AMLDatabase.getInstance();
		try {

			MLasGotoObject result = null;
			final Stmt insertStatement;

			insertStatement = amlDatabase.prepare(query.toString());
			try {
				insertStatement.bind(1, description);
				insertStatement.bind(2, DB_DATETIME_FORMAT.format(timestamp));
				insertStatement.bind(3, visible ? 1 : 0);
				if (objectNumber != null) {
					insertStatement.bind(4, objectNumber);
				} else {
					insertStatement.bind(4);
				}
				insertStatement.bind(5, entityId);

				boolean hasRow = insertStatement.step();

				Integer objId = null;
				if (hasRow) {
					// read last_insert_rowid()
					objId = insertStatement.column_int(0);
				}

				// As in insertPoint, prepare() followed by a second step reads the row id from the
				// SELECT last_insert_rowid() part of the SQL text.
				insertStatement.prepare();
				hasRow = insertStatement.step();

				if (hasRow) {
					// read last_insert_rowid()
					objId = insertStatement.column_int(0);
				}
				// The geometry argument is null because the geometry was copied inside the
				// database and never read into Java.
				result = new MLasGotoObject(objId, description, timestamp, null, visible, objectNumber, selectedType);
			} finally {

				insertStatement.close();

			}
			return result;
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("insertobject - DorvoZaException: " + e.getMessage(), e);
		} finally {
			AMLDatabase.releaseLock();
		}
	}

	/**
	 * Get all objects stored in the database, sorted by creation date.
	 *
	 * @param count       Limit the number of objects
	 * @param forMap: true -> only visible objects for putting map on; false -> all objects for management
	 * @return a list of objects (possibly empty, but no null).
	 */
	public static ArrayList<MLasGotoObject> getAllObjects(int count, boolean forMap) {
		return getAllObjects(count, forMap, null);
	}


	/**
	 * Get all objects stored in the database, sorted by creation date.
	 *
	 * @param count       Limit the number of objects
	 * @param forMap: true -> only visible objects for putting map on; false -> all objects for goto management
	 * @param filter	text the description has to contain, or null / empty for no filtering
	 * @return a list of objects (possibly empty, but no null).
	 */
	public static ArrayList<MLasGotoObject> getAllObjects(int count, boolean forMap, String filter) {
		// Builds one SELECT per type table, joined by UNION ALL, so the ORDER BY and LIMIT that
		// follow apply to the combined result rather than to the last table alone.
		StringBuilder queryBuilder = new StringBuilder();
		// quotes are doubled so the filter stays inside the SQL string literal
		final String escapedFilter = filter != null ? filter.replace("'", "''") : null;

		for (int i = 0; i < MLasGotoObjectType.values().length; i++) {
			queryBuilder.append("SELECT ")
					.append(KEY_ID)
					.append(',')
					.append(KEY_DESCRIPTION)
					.append(',')
					.append(KEY_TIMESTAMP)
					.append(',')
					.append("AsBinary(")
					.append("Geometry")
					.append(')')
					.append(',')
					.append(KEY_VISIBLE)
					.append(',')
					.append(KEY_OBJECT_NUMBER)
					.append(",'")
					.append(MLasGotoObjectType.values()[i].toString())
					.append("'")
					.append(" FROM ")
					.append(MLasGotoObjectType.values()[i].tableName);

			// With forMap only visible rows are returned, and the filter is ANDed onto that
			// condition; without forMap the filter alone forms the WHERE clause. A null or empty
			// filter adds no LIKE condition.
			if (forMap) {
				queryBuilder.append(" WHERE ").append(KEY_VISIBLE).append(" = 1 ");
				if (filter != null && !filter.isEmpty()) {
					// Example: filter it's becomes description LIKE '%it''s%', matching any
					// description that contains it's.
					queryBuilder.append(" AND ").append(KEY_DESCRIPTION).append(" LIKE '%").append(escapedFilter).append("%'");
				}
			} else if (filter != null && !filter.isEmpty()){
				queryBuilder.append(" WHERE ").append(KEY_DESCRIPTION).append(" LIKE '%").append(escapedFilter).append("%'");
			}
			if (i < MLasGotoObjectType.values().length - 1) {
				queryBuilder.append(" UNION ALL ");
			}

		}
		queryBuilder.append(" ORDER BY ").append(KEY_TIMESTAMP);

		// A count of -1 means no limit: no LIMIT clause is added and nothing is bound, so only
		// other values use parameter 1.
		if (count != -1) {
			queryBuilder.append(" LIMIT ?;");
		}

		AMLDatabase.acquireLock();
		try {
			final AMLDatabase database = AMLDatabase.getInstance();
			// Returns an empty list instead of throwing when no database instance exists or it is
			// not opened.
			if (database != null && database.isOpened()) {

				final Stmt selectStatement = database.prepare(queryBuilder.toString());
				try {
					if (count != -1) {
						selectStatement.bind(1, count);
					}
					WKBReader reader = new WKBReader();
					ArrayList<MLasGotoObject> objects = new ArrayList<MLasGotoObject>();
					int srid = SpatialReferenceSystem.WGS84.srid;

					while (selectStatement.step()) {
						objects.add(readObjectFromStatement(selectStatement, reader, srid));
					}
					return objects;
				} finally {
					selectStatement.close();
				}
			} else {
				return new ArrayList<MLasGotoObject>();
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("getAllObjects() - DorvoZaException", e);
		} finally {
			AMLDatabase.releaseLock();
		}

	}

	/**
	 * Builds one object from the current row, expecting the columns in the order both SELECT
	 * builders use. Column 3 must hold WKB, column 2 a timestamp in DB_DATETIME_FORMAT, and column
	 * 6 a type name that valueOf accepts; otherwise an IllegalStateException or valueOf's
	 * exception is thrown.
	 */
	private static MLasGotoObject readObjectFromStatement(Stmt selectStatement, WKBReader reader, int objectSrid) throws dorvoza.Exception {
		final byte[] geometryBytes = selectStatement.column_bytes(3);
		if (geometryBytes == null) {
			throw new IllegalStateException("readObjectFromStatement() - geometryBytes == null");
		}

		Geometry gotoGeometry = null;
		try {
			if (geometryBytes != null) {
				gotoGeometry = reader.read(geometryBytes);
			}
		} catch (ParseException e) {
			throw new IllegalStateException("readObjectFromStatement() - WKB ParseException:" + e.getMessage(), e);
		}
		final int id = selectStatement.column_int(0);

		if (gotoGeometry == null) {
			Log.w(TAG, TAG + ".readObjectFromStatement() - gotoGeometry==null, where id=" + id);
		} else {
			// WKB from AsBinary carries no SRID, so the caller's SRID, WGS84 in both callers, is
			// set on the parsed geometry.
			gotoGeometry.setSRID(objectSrid);
		}
		final String description = selectStatement.column_string(1);
		final String dbDate = selectStatement.column_string(2);
		final Date timestamp;
		try {
			timestamp = DB_DATETIME_FORMAT.parse(dbDate);
		} catch (java.text.ParseException e) {
			throw new IllegalStateException("readObjectFromStatement() - Date ParseException:" + e.getMessage(), e);
		}
		// Any non-zero value in column 4 counts as visible, and a null column 5 leaves
		// objectNumber null.
		final boolean visible = selectStatement.column_int(4) != 0;
		Integer objectNumber = null;
		if (selectStatement.column(5) != null) {
			objectNumber = selectStatement.column_int(5);
		}
		final String gotoObjectType = selectStatement.column_string(6);

		return new MLasGotoObject(id, description, timestamp, gotoGeometry, visible, objectNumber, MLasGotoObjectType.valueOf(gotoObjectType));
	}

	/**
	 * Runs an UPDATE with no WHERE clause on each type table in turn, setting visible on every row
	 * to 1 or 0.
	 */
	public void updateAllObjectsVisible( boolean isVisible) {
		AMLDatabase.acquireLock();
		final AMLDatabase amlDatabase = AMLDatabase.getInstance();
		try {
			Stmt updateStm = null;
			try {
				for (int i = 0; i < MLasGotoObjectType.values().length; i++) {
					updateStm = amlDatabase.prepare(
							"UPDATE " + MLasGotoObjectType.values()[i].tableName + " SET " + KEY_VISIBLE + "= ? "
							);

					updateStm.bind(1, isVisible ? 1 : 0);

					updateStm.step();
					updateStm.close();
					// Cleared after each close so that the finally block closes only a statement
					// left open when an exception interrupts the loop.
					updateStm = null;
				}
			} finally {
				if (updateStm != null) {
					updateStm.close();
				}
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("updateObjectVisible - DorvoZaException: " + e.getMessage(), e);
		} finally {
			AMLDatabase.releaseLock();
		}

	}

	/**
	 * A null description is rejected before any SQL is prepared. The update targets the row with
	 * PK_UID = id in objType's table, and this method takes no AMLDatabase lock itself.
	 */
	public void updateObjectDescription(MLasGotoObjectType objType, int id, String description) {
		if ( description == null ) {
			throw new IllegalArgumentException("Description cannot be a null reference") ;
		}

		final String sqlc = "UPDATE " + objType.tableName + " SET " + KEY_DESCRIPTION + " = ? WHERE " + KEY_ID
				+ " = ?; ";


		Stmt updateStm = null;
		final AMLDatabase amlDatabase = AMLDatabase.getInstance();
		try {
			updateStm = amlDatabase.prepare(sqlc);
			try {
				updateStm.bind(1, description) ;
				updateStm.bind(2, id);
				updateStm.step();
			} finally {
				if (updateStm != null) {
					updateStm.close();
				}
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("updateObjectDescription - DorvoZaException: " + e.getMessage(), e);
		}

	}

	/**
	 * Sets visible to 1 or 0 on the single row whose PK_UID equals the selection's id in its
	 * type's table, without taking the AMLDatabase lock.
	 */
	public void updateObjectVisible(MLasGotoObjectSelection selectedObjectId, boolean isVisible) {
		final String sqlc = "UPDATE " + selectedObjectId.type.tableName + " SET " + KEY_VISIBLE + "= ? WHERE " + KEY_ID
				+ " = ?; ";


		Stmt updateStm = null;
		final AMLDatabase amlDatabase = AMLDatabase.getInstance();
		try {
			updateStm = amlDatabase.prepare(sqlc);
			try {
				final int intVal = isVisible ? 1: 0;
				updateStm.bind(1, intVal) ;
				updateStm.bind(2, selectedObjectId.id);

				updateStm.step();

			} finally {
				if (updateStm != null) {
					updateStm.close();
				}
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("updateObjectVisible - DorvoZaException: " + e.getMessage(), e);
		}

	}

	/**
	 * Reads the first row of the config table. It returns null when the database is not opened,
	 * the table has no row, or the stored id is null, for example after deleteAllObjects has
	 * cleared it.
	 */
	public MLasGotoObjectSelection getSelectedObjectId() {
		AMLDatabase.acquireLock();
		try {
			final AMLDatabase amlDatabase = AMLDatabase.getInstance();
			if (amlDatabase != null && amlDatabase.isOpened()) {
				final Stmt selectStatement = amlDatabase.prepare(
						"SELECT " + KEY_SELECTED_ID + "," + KEY_SELECTED_TYPE
								+ " FROM " + SELECTION_TABLE_NAME + ";"
				);
				try {
					if (selectStatement.step() && selectStatement.column(0)!=null) {
						return new MLasGotoObjectSelection(selectStatement.column_int(0), MLasGotoObjectType.valueOf(selectStatement.column_string(1)));
					}
				} finally {
					selectStatement.close();
				}
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("getSelectedObjectId() - DorvoZaException", e);
		} finally {
			AMLDatabase.releaseLock();
		}

		return null;
	}

	/**
	 * Stores a selected object id.
	 *
	 * @param objectId The id of the object to store
	 */
	public void setSelectedObjectId(final MLasGotoObjectSelection objectId) {
		final AMLDatabase amlDatabase = AMLDatabase.getInstance();
		setSelectedObjectId(amlDatabase, objectId);
	}

	/**
	 * Issues an UPDATE with no WHERE clause, so it changes every row already present in the config
	 * table and stores nothing if that table is empty.
	 */
	private void setSelectedObjectId(final AMLDatabase amlDatabase, final MLasGotoObjectSelection gotoObjectSelection) {

		try {
			final String deleteAllCommand = "UPDATE " + SELECTION_TABLE_NAME + " SET " + KEY_SELECTED_ID + " = ? ," + KEY_SELECTED_TYPE + " = ?;";

			Stmt updateStatement = amlDatabase.prepare(deleteAllCommand);
			try {
				// For a null selection only parameter 1 is bound, through the one-argument form,
				// and parameter 2 for the type is left unbound.
				if (gotoObjectSelection != null) {
					updateStatement.bind(1, gotoObjectSelection.id);
					updateStatement.bind(2, gotoObjectSelection.type.toString());
				} else {
					updateStatement.bind(1);
				}
				updateStatement.step();
			} finally {
				updateStatement.close();
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("setSelectedObject - DorvoZaException: " + e.getMessage(), e);
		}
	}

}
