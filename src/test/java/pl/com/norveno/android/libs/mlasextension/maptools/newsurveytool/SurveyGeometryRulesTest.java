package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Polygon;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.ValidationError;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ObjectModeHelper;

/**
 * Rules a survey rests on before it is saved: a geometry is checked (vertex count first, then
 * self-intersection), and a shape inserted by area has that area.
 */
public class SurveyGeometryRulesTest {

    private static final int PL1992 = 2180;

    private static List<Coordinate> coords(double... xy) {
        Coordinate[] c = new Coordinate[xy.length / 2];
        for (int i = 0; i < c.length; i++) {
            c[i] = new Coordinate(xy[2 * i], xy[2 * i + 1]);
        }
        return Arrays.asList(c);
    }

    @Test
    public void polygonValidation() {
        // a square of manual points is accepted
        assertNull(SurveyGeometryHelper.validateGeometry(OperationMode.MEASURE_POLYGON,
                coords(0, 0, 0, 10, 10, 10, 10, 0), PL1992, PL1992));

        // two vertices are too few for a polygon: the count check comes first
        ValidationError tooFew = SurveyGeometryHelper.validateGeometry(OperationMode.MEASURE_POLYGON,
                coords(0, 0, 0, 10), PL1992, PL1992);
        assertNotNull(tooFew);
        assertEquals(R.string.measurement_invalid_geometry_vertex_count, tooFew.errorMessageResource);

        // a bow-tie crosses itself at its middle
        ValidationError bowTie = SurveyGeometryHelper.validateGeometry(OperationMode.MEASURE_POLYGON,
                coords(0, 0, 10, 10, 10, 0, 0, 10), PL1992, PL1992);
        assertNotNull(bowTie);
        assertEquals(R.string.measurement_invalid_geometry_self_intersect, bowTie.errorMessageResource);
        assertEquals(5, bowTie.nearErrorCoordinate.x, 1e-9);
        assertEquals(5, bowTie.nearErrorCoordinate.y, 1e-9);
    }

    @Test
    public void pointTakesOneVertexOnly() {
        assertNull(SurveyGeometryHelper.validateGeometry(OperationMode.MEASURE_POINT, coords(5, 5), PL1992, PL1992));
        assertEquals(R.string.measurement_invalid_geometry_vertex_count,
                SurveyGeometryHelper.validateGeometry(OperationMode.MEASURE_POINT, coords(5, 5, 6, 6), PL1992, PL1992)
                        .errorMessageResource);
    }

    @Test
    public void insertedShapeHasTheRequestedArea() {
        MapPoint center = new MapPoint(500000, 300000);
        Polygon square = ObjectModeHelper.generateGeometry(GeometryShape.RECTANGLE, center, 2500.0, PL1992);
        assertEquals(2500.0, square.getArea(), 1e-6);
        assertEquals(500000, square.getCentroid().getX(), 1e-6);

        // the circle is a polygon of many vertices, a little smaller than the true circle
        Polygon circle = ObjectModeHelper.generateGeometry(GeometryShape.CIRCLE, center, 2500.0, PL1992);
        assertEquals(2500.0, circle.getArea(), 2500.0 * 0.01);

        // a rectangle kept at its area: the other side follows the dragged one
        assertEquals(25.0, ObjectModeHelper.calcNewRectSide(2500.0, center, 100, PL1992), 1e-9);
    }
}
