/*
 * Writes small DXF drawings to temporary files and checks three steps of DxfImporter. readEntities
 * parses the ENTITIES section into entities with their layer names, geometryTypeOf picks one
 * geometry type for a whole list, and toWkt renders one entity as WKT of a given type, or returns
 * null when the entity does not fit that type. The constants each hold one entity as alternating
 * group-code and value lines.
 */
package pl.com.norveno.android.services;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A DXF drawing is read into geometries of one layer type (the DXF branch of the import, job 29).
 */
public class DxfImporterTest {

	/**
	 * Puts the given entities after an empty HEADER section, inside an ENTITIES section, and ends
	 * the file with EOF, one code or value per line; with no arguments, the ENTITIES section is
	 * empty.
	 */
	private static File dxf(String... entities) throws IOException {
		File f = File.createTempFile("drawing", ".dxf");
		try (FileWriter w = new FileWriter(f)) {
			w.write("0\nSECTION\n2\nHEADER\n0\nENDSEC\n0\nSECTION\n2\nENTITIES\n");
			for (String e : entities)
				w.write(e);
			w.write("0\nENDSEC\n0\nEOF\n");
		}
		return f;
	}

	private static final String LINE = "0\nLINE\n8\ndrogi\n10\n500000.0\n20\n300000.0\n30\n0.0\n11\n500100.0\n21\n300050.0\n31\n0.0\n";
	/**
	 * A lightweight polyline with 3 vertices (code 90) and flag 70 = 1, closed; toWkt repeats the
	 * first vertex (1.0 1.0) at the end to close the ring.
	 */
	private static final String CLOSED = "0\nLWPOLYLINE\n8\noddzialy\n90\n3\n70\n1\n10\n1.0\n20\n1.0\n10\n2.0\n20\n1.0\n10\n2.0\n20\n2.0\n";
	private static final String POINT = "0\nPOINT\n8\nslupki\n10\n5.5\n20\n6.5\n30\n0.0\n";
	/**
	 * An old-style polyline: its own 10/20/30 point (0, 0, 0) is not a vertex, the three VERTEX
	 * entities are, and SEQEND ends the run.
	 */
	private static final String POLYLINE = "0\nPOLYLINE\n8\ngranice\n66\n1\n10\n0.0\n20\n0.0\n30\n0.0\n"
			+ "0\nVERTEX\n8\ngranice\n10\n10.0\n20\n20.0\n30\n0.0\n"
			+ "0\nVERTEX\n8\ngranice\n10\n30.0\n20\n40.0\n30\n0.0\n"
			+ "0\nVERTEX\n8\ngranice\n10\n50.0\n20\n20.0\n30\n0.0\n"
			+ "0\nSEQEND\n8\ngranice\n";

	@Test
	public void linesMakeALineLayerAndClosedPolylinesBecomeRings() throws IOException {
		List<DxfImporter.Entity> entities = DxfImporter.readEntities(dxf(LINE, CLOSED, POINT));
		assertEquals(3, entities.size());
		assertEquals("drogi", entities.get(0).layer);
		// A mix of a line, a closed polyline and a point resolves to a line type.
		assertEquals("MULTILINESTRING", DxfImporter.geometryTypeOf(entities));
		assertEquals("MULTILINESTRING((500000.0 300000.0, 500100.0 300050.0))",
				DxfImporter.toWkt(entities.get(0), "MULTILINESTRING"));
		assertEquals("MULTILINESTRING((1.0 1.0, 2.0 1.0, 2.0 2.0, 1.0 1.0))",
				DxfImporter.toWkt(entities.get(1), "MULTILINESTRING"));
		// points do not go into a line layer
		assertNull(DxfImporter.toWkt(entities.get(2), "MULTILINESTRING"));
	}

	@Test
	public void closedPolylinesAloneMakePolygonsAndPointsAlonePoints() throws IOException {
		List<DxfImporter.Entity> polygons = DxfImporter.readEntities(dxf(CLOSED));
		assertEquals("MULTIPOLYGON", DxfImporter.geometryTypeOf(polygons));
		assertEquals("MULTIPOLYGON(((1.0 1.0, 2.0 1.0, 2.0 2.0, 1.0 1.0)))",
				DxfImporter.toWkt(polygons.get(0), "MULTIPOLYGON"));
		List<DxfImporter.Entity> points = DxfImporter.readEntities(dxf(POINT));
		assertEquals("POINT", DxfImporter.geometryTypeOf(points));
		assertEquals("POINT(5.5 6.5)", DxfImporter.toWkt(points.get(0), "POINT"));
		// An empty ENTITIES section gives no type at all.
		assertNull(DxfImporter.geometryTypeOf(DxfImporter.readEntities(dxf())));
	}

	@Test
	public void oldStylePolylineTakesOnlyItsVertices() throws IOException {
		List<DxfImporter.Entity> entities = DxfImporter.readEntities(dxf(POLYLINE));
		// The POLYLINE, its VERTEX records and SEQEND together make one entity, not five.
		assertEquals(1, entities.size());
		assertEquals("granice", entities.get(0).layer);
		assertEquals("MULTILINESTRING((10.0 20.0, 30.0 40.0, 50.0 20.0))",
				DxfImporter.toWkt(entities.get(0), DxfImporter.geometryTypeOf(entities)));
	}
}
