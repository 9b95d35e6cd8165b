/*
 * Reads the file as pairs of lines, a group code and then its value, and collects entities only
 * inside the ENTITIES section. It then chooses one geometry type for the whole set. In one
 * transaction it creates the table and its geometry column, inserts one row per fitting entity as
 * WKT, and builds the spatial index. After the commit it registers the layer's metadata and
 * reports the result to the delegate.
 */
package pl.com.norveno.android.services;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Imports the entities of an ASCII DXF file (POINT, LINE, LWPOLYLINE, POLYLINE) into a new
 * table of the vector database and registers it as a layer. Lines and open polylines make a
 * line layer, closed polylines alone a polygon layer, points alone a point layer.
 */
public class DxfImporter {

	private static final String TAG = DxfImporter.class.getSimpleName();

	/** One entity: its DXF layer, vertices and whether it is closed. */
	static class Entity {
		final String kind;
		/**
		 * An entity with no group code 8 is stored with an empty layer name.
		 */
		String layer = "";
		/**
		 * Each vertex is {x, y}; z coordinates are never read.
		 */
		final List<double[]> points = new ArrayList<double[]>();
		boolean closed = false;

		Entity(String kind) {
			this.kind = kind;
		}
	}

	public DxfImporter() {
	}

	/**
	 * Opens and closes the database on each call; false also means the database could not be
	 * opened.
	 */
	public boolean tableExists(String tableName) {
		VectorDatabase db = new VectorDatabase();
		try {
			db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);
			return db.table_exists(tableName);
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Cannot open the vector database: " + e.getMessage());
			return false;
		} finally {
			closeQuietly(db);
		}
	}

	public void importDxf(ImporterDelegate delegate, String layerName, String tableName, File dxfFile, int epsg) {
		VectorDatabase db = new VectorDatabase();
		boolean success = false;
		try {
			List<Entity> entities = readEntities(dxfFile);
			String geometryType = geometryTypeOf(entities);
			// No valid entity means no type, so nothing is created and the database is not opened.
			if (geometryType == null) {
				delegate.onImportFinished(false);
				return;
			}
			db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);
			// The transaction lets a failed step roll back the table created before it.
			db.beginTransaction();
			try {
				db.exec("CREATE TABLE \"" + tableName + "\" (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, dxf_layer TEXT)", null);
				Stmt add = db.prepare("SELECT AddGeometryColumn(?, 'Geometry', ?, ?, 'XY')");
				add.bind(1, tableName);
				add.bind(2, epsg);
				add.bind(3, geometryType);
				add.step();
				add.close();
				Stmt insert = db.prepare("INSERT INTO \"" + tableName + "\" (dxf_layer, Geometry) VALUES (?, GeomFromText(?, ?))");
				try {
					for (Entity e : entities) {
						// Null marks an entity that does not fit the chosen type, such as a LINE
						// in a POINT layer; no row is written for it.
						String wkt = toWkt(e, geometryType);
						if (wkt == null)
							continue;
						// One prepared statement serves every row, so it is reset and its bindings
						// cleared first.
						insert.reset();
						insert.clear_bindings();
						insert.bind(1, e.layer);
						insert.bind(2, wkt);
						insert.bind(3, epsg);
						insert.step();
					}
				} finally {
					insert.close();
				}
				Stmt index = db.prepare("SELECT CreateSpatialIndex(?, 'Geometry')");
				try {
					index.bind(1, tableName);
					index.step();
				} finally {
					index.close();
				}
				db.commitTransaction();
			} catch (dorvoza.Exception e) {
				// The exception is rethrown after the rollback, so the outer catch logs it and
				// reports failure.
				db.rollbackTransaction();
				throw e;
			}
			// This runs after the commit, outside the rollback, so a failure here leaves the table
			// in place.
			ImporterServiceHelper.createVectorMetabaseEntries(db, tableName, layerName, false, null, epsg,
					delegate.getHelper(), null, null, true);
			success = true;
		} catch (IOException | dorvoza.Exception | SQLException e) {
			Log.e(TAG, "DXF import failed: " + e.getMessage());
		} finally {
			closeQuietly(db);
		}
		delegate.onImportFinished(success);
	}

	/**
	 * Reads the entities of the ENTITIES section.
	 */
	static List<Entity> readEntities(File file) throws IOException {
		List<Entity> entities = new ArrayList<Entity>();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1))) {
			boolean inEntities = false;
			Entity current = null;
			Entity polyline = null;
			double[] pending = null;
			boolean inVertex = false;
			String codeLine;
			while ((codeLine = reader.readLine()) != null) {
				String valueLine = reader.readLine();
				// A last code line with no value line is dropped.
				if (valueLine == null)
					break;
				int code;
				try {
					code = Integer.parseInt(codeLine.trim());
				} catch (NumberFormatException e) {
					// A code line that is not a number drops the whole pair.
					continue;
				}
				String value = valueLine.trim();
				if (code == 2 && "ENTITIES".equals(value)) {
					inEntities = true;
					continue;
				}
				if (!inEntities)
					continue;
				if (code == 0) {
					// A code 0 line closes the previous entity. An open POLYLINE is not stored
					// here; it is stored only at SEQEND.
					if (current != null && current != polyline)
						entities.add(current);
					current = null;
					inVertex = "VERTEX".equals(value);
					if ("ENDSEC".equals(value)) {
						inEntities = false;
					} else if ("VERTEX".equals(value) && polyline != null) {
						current = polyline;
					} else if ("SEQEND".equals(value) && polyline != null) {
						entities.add(polyline);
						polyline = null;
					} else if ("POLYLINE".equals(value)) {
						polyline = new Entity("POLYLINE");
						current = polyline;
					} else if ("POINT".equals(value) || "LINE".equals(value) || "LWPOLYLINE".equals(value)) {
						// Any other entity type leaves current null, so its groups are ignored.
						current = new Entity(value);
					}
					// Clearing the x prevents a half-read coordinate from joining the next entity.
					pending = null;
					continue;
				}
				if (current == null)
					continue;
				switch (code) {
					case 8:
						// The layer comes only from the entity header, before any vertex, and
						// never from a VERTEX record.
						if (current.points.isEmpty() && !inVertex)
							current.layer = value;
						break;
					case 70:
						// Bit 1 of the flags means closed; for example, 1 or 129 closes the entity
						// and 128 does not.
						if (!"LINE".equals(current.kind) && (Integer.parseInt(value) & 1) == 1)
							current.closed = true;
						break;
					case 10:
					case 11:
						// The POLYLINE header's own coordinate group is not a vertex; only its
						// VERTEX records add points.
						if (current == polyline && !inVertex)
							break;
						// The x is held until its y arrives. LINE sends 10/20 and then 11/21,
						// giving two points.
						pending = new double[] { Double.parseDouble(value), 0 };
						break;
					case 20:
					case 21:
						if (pending != null) {
							pending[1] = Double.parseDouble(value);
							current.points.add(pending);
							pending = null;
						}
						break;
					default:
						break;
				}
			}
		}
		List<Entity> valid = new ArrayList<Entity>();
		for (Entity e : entities) {
			// A POINT must have exactly one vertex and any other entity at least two; entities
			// failing this are dropped.
			if ("POINT".equals(e.kind) ? e.points.size() == 1 : e.points.size() >= 2)
				valid.add(e);
		}
		return valid;
	}

	/**
	 * Lines outrank polygons and polygons outrank points, so one LINE makes a MULTILINESTRING even
	 * when the rest are closed polylines. A closed entity with only two vertices counts as a line.
	 * Null is returned only for an empty list.
	 */
	static String geometryTypeOf(List<Entity> entities) {
		boolean points = false, lines = false, polygons = false;
		for (Entity e : entities) {
			if ("POINT".equals(e.kind))
				points = true;
			else if (e.closed && e.points.size() >= 3)
				polygons = true;
			else
				lines = true;
		}
		if (lines)
			return "MULTILINESTRING";
		if (polygons)
			return "MULTIPOLYGON";
		if (points)
			return "POINT";
		return null;
	}

	static String toWkt(Entity e, String geometryType) {
		StringBuilder sb = new StringBuilder();
		if ("POINT".equals(geometryType)) {
			if (!"POINT".equals(e.kind))
				return null;
			double[] p = e.points.get(0);
			return String.format(Locale.ENGLISH, "POINT(%s %s)", p[0], p[1]);
		}
		if ("POINT".equals(e.kind))
			return null;
		// The list is copied so that closing the ring does not change the entity.
		List<double[]> pts = new ArrayList<double[]>(e.points);
		if (e.closed)
			pts.add(pts.get(0));
		for (double[] p : pts) {
			if (sb.length() > 0)
				sb.append(", ");
			// %s prints each value in Double.toString form, for example 12.5 as 12.5.
			sb.append(String.format(Locale.ENGLISH, "%s %s", p[0], p[1]));
		}
		if ("MULTIPOLYGON".equals(geometryType))
			return "MULTIPOLYGON(((" + sb + ")))";
		return "MULTILINESTRING((" + sb + "))";
	}

	/**
	 * Close errors are only logged, so they cannot replace the import's result.
	 */
	private static void closeQuietly(VectorDatabase db) {
		try {
			db.close();
		} catch (dorvoza.Exception e) {
			Log.w(TAG, e.getMessage());
		}
	}
}
