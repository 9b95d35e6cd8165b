/*
 * Checks MemoryMapLayer's hit test, which returns the index of the nearest stored geometry within
 * a reach of a point, or null when none is that close, and how remove and recycle change the
 * indices.
 */
package pl.com.norveno.android.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.Arrays;

import org.junit.Test;

/** Picking a handle of a memory layer: the nearest geometry within reach of the finger. */
public class MemoryMapLayerTest {

    private final GeometryFactory gf = new GeometryFactory();

    private Point p(double x, double y) {
        return gf.createPoint(new Coordinate(x, y));
    }

    @Test
    public void nearestGeometryInRangeIsPickedAndRemovalShiftsTheRest() {
        MemoryMapLayer<Point, Object> layer = new TemporalMapLayerCollection(null)
                .addMemoryLayer(GeometryType.POINT, null);
        layer.addAllGeometries(Arrays.asList(p(0, 0), p(10, 0), p(12, 0)));

        // From x 11.5 the points at 10 and 12 are 1.5 and 0.5 away, so index 2 wins.
        assertEquals(Integer.valueOf(2), layer.findNearestGeometryIndexInRange(11.5, 0, 5f));
        assertEquals(Integer.valueOf(0), layer.findNearestGeometryIndexInRange(1, 1, 5f));
        // From (5, 5) each point is at least about 7 away, beyond the reach of 3, so the result is
        // null.
        assertNull(layer.findNearestGeometryIndexInRange(5, 5, 3f));

        layer.remove(0);
        assertEquals(2, layer.getRowsCount());
        // After index 0 is removed, the point at 10 moves down to index 0.
        assertEquals(Integer.valueOf(0), layer.findNearestGeometryIndexInRange(9, 0, 5f));

        layer.recycle();
        assertEquals(0, layer.getRowsCount());
        // recycle empties the layer, so nothing is found afterwards.
        assertNull(layer.findNearestGeometryIndexInRange(9, 0, 5f));
    }
}
