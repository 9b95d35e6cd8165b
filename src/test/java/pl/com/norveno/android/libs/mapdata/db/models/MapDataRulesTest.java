/*
 * Plain JUnit tests, with no Robolectric runner, of rules the map data model keeps. They cover how
 * each attribute type is written when a survey is saved and how types are looked up. They also
 * cover how survey write modes gate editing and export, how MapExtent serializes and scales, and
 * how tile ids and ForestData codes parse.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/** Rules the map data code rests on. */
public class MapDataRulesTest {

    /**
     * AMLDatabase.saveMeasuredGeometry lists a "col = ?" for an attribute on some flags and binds a
     * value on others; every type must give as many placeholders as bound values, and an inserted
     * row must get a fixed column for every type filled in at insert.
     */
    @Test
    public void everyAttributeTypeGetsAsManyPlaceholdersAsBoundValuesWhenASurveyIsSaved() {
        // A hidden, editable, non-geometry type adds one placeholder and one bound value, so those
        // cancel. The assertion then reduces to this rule: a type is visible exactly when it is
        // neither general nor geometry.
        for (LayerVectorAttributeType t : LayerVectorAttributeType.values()) {
            String name = LayerVectorAttributeType.isGeometryAttribute(t) ? "Geometry" : "col";
            int placeholders = 0;
            int bound = 0;
            if (!t.generealAttribute && !name.equals("Geometry")) {
                placeholders++;
            }
            if (!t.visible && !name.equals("Geometry") && t.canBeEdited) {
                placeholders++;
            }
            if (t == LayerVectorAttributeType.SURVEY_METHOD) {
                placeholders++;
            }
            if (!t.visible && t.canBeEdited && !name.equals("Geometry")) {
                bound++;
            } else if (t.visible) {
                bound++;
            }
            if (t == LayerVectorAttributeType.SURVEY_METHOD) {
                bound++;
            }
            assertEquals(t.name(), placeholders, bound);
            // A type that cannot be edited and is not a point attribute needs a fixed default
            // column name and cannot be the geometry.
            if (!t.canBeEdited && !LayerVectorAttributeType.isPointAttribute(t)) {
                assertTrue(t.name(), t.defaultName != null && !LayerVectorAttributeType.isGeometryAttribute(t));
            }
        }
    }

    @Test
    public void attributeTypesAreFoundByColumnNameOrTypeNameButNotByTheGeometryColumn() {
        assertEquals(LayerVectorAttributeType.UUID, LayerVectorAttributeType.getByDefaultName("GUID"));
        assertEquals(LayerVectorAttributeType.DICTIONARY, LayerVectorAttributeType.getByDefaultName("DICTIONARY"));
        // The geometry column name matches no type, so the lookup yields null.
        assertNull(LayerVectorAttributeType.getByDefaultName("Geometry"));
        assertEquals(LayerVectorAttributeType.HASH,
                LayerVectorAttributeType.getAttibuteType(LayerVectorAttributeType.HASH.index));
        // Clearing the returned list still leaves six types on the next call, so each call hands
        // out a new list.
        LayerVectorAttributeType.getGeneralAttributes().clear();
        assertEquals(6, LayerVectorAttributeType.getGeneralAttributes().size());
    }

    @Test
    public void surveyWriteModesDecideEditingAndExport() {
        // A null write mode counts as editable. EXPORT_ONLY blocks editing but allows export, and
        // READ_ONLY blocks export.
        assertTrue(LayerVector.canBeEdited(null));
        assertFalse(LayerVector.canBeEdited(LayerVector.SurveyWriteMode.EXPORT_ONLY));
        assertTrue(LayerVector.canBeExported(LayerVector.SurveyWriteMode.EXPORT_ONLY));
        assertFalse(LayerVector.canBeExported(LayerVector.SurveyWriteMode.READ_ONLY));
        assertNull(LayerVector.SurveyWriteMode.nullableValueOf("WRITE_ONCE"));
        assertEquals(LayerVector.LayerVectorType.LINE, LayerVector.LayerVectorType.fromGeneralLayerType("MULTILINESTRING"));
    }

    @Test
    public void extentsSerializeCompareAndScaleAroundTheirCenter() {
        MapExtent extent = new MapExtent(100, 200, 300, 600);
        assertEquals(extent, MapExtent.fromString(extent.serialize()));
        assertNull(MapExtent.fromString("1;2;3"));
        // Scaling keeps the centre at (200, 400): width 200 becomes 400 and height 400 becomes
        // 800, giving (0, 0, 400, 800).
        assertEquals(new MapExtent(0, 0, 400, 800), extent.multiplyBy(2));
        // moveTo the existing centre and expandToIfSmaller(50) change nothing. Halving gives width
        // 100 and height 200 around (200, 400), which expandToIfSmaller(100) leaves as it is.
        assertEquals(new MapExtent(150, 300, 250, 500), extent.moveTo(new MapPoint(200, 400)).expandToIfSmaller(50)
                .multiplyBy(0.5).expandToIfSmaller(100));
        // Extents sharing only the corner (300, 600) intersect, while one starting at x 301 does
        // not.
        assertTrue(MapExtent.intersects(extent, new MapExtent(300, 600, 400, 700)));
        assertFalse(MapExtent.intersects(extent, new MapExtent(301, 0, 400, 700)));
        assertTrue(MapExtent.contains(extent, new MapExtent(100, 200, 150, 250)));
        assertTrue(new MapExtent().isEqualZero());
        assertTrue(new MapExtent(1, 1, 0, 0).isInvalid());
        MapExtent grown = new MapExtent();
        // Each increment widens the extent to the union, so adding (-1, 0, 0, 0) only lowers min x
        // to -1.
        grown.incrementBy(extent);
        grown.incrementBy(new MapExtent(-1, 0, 0, 0));
        assertEquals(new MapExtent(-1, 0, 300, 600), grown);
    }

    @Test
    public void tileIdsRoundTripAndOrderTiles() {
        TileUrl tile = new TileUrl(19, 287154, 173411);
        assertEquals(tile, TileUrl.getFromId(tile.getTileId()));
        // The first argument orders first, so (3, 9, 9) sorts before (4, 0, 0) whatever the other
        // two values are.
        assertTrue(new TileUrl(3, 9, 9).compareTo(new TileUrl(4, 0, 0)) < 0);
        // ForestData.of takes the part before the dash as rdlp; with no dash, nadl stays null.
        assertEquals("12", ForestData.of("12-03").rdlp);
        assertNull(ForestData.of("12").nadl);
    }
}
