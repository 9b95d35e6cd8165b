/*
 * Shifts GPS coordinates from the receiver's datum to the datum of the project CRS. The source
 * code comes from a GPS preference, and the destination is derived once from the project EPSG
 * through DatumHelper. Both are cached until reset. Coordinates come back unchanged when the
 * source is 0 or equals the destination, and lookup or transform failures become
 * CannotPerformDatumShift.
 */
package pl.com.norveno.android.libs.mlasextension.datum;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.gps.GpsMapComponent.DatumShiftDelegate;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.mlasextension.datum.DatumHelper.NoDatumForCrsException;
import pl.com.norveno.android.libs.properties.AppProperties;

public class DatumShifter extends DatumShiftDelegate {
  public final static int DEFAULT_DATUM_EPSG = 1061;
  private final static int INVALID_EPSG = -2;
  private final static int NO_EPSG = -1;
  private final static int NO_TRANSFORM_EPSG = 0;
  /**
   * Null means the preference has not been read yet.
   */
  private Integer srcDatumEpsg = null;
  /**
   * -1 means not looked up yet, -2 means the lookup failed, and any other value is the cached
   * datum code.
   */
  private int dstDatumEpsg = NO_EPSG;

  private int getSrcDatumEpsg() {
    if (srcDatumEpsg == null) {
      srcDatumEpsg = GpsProperties.getInstance().getIntPreference("gpsDatumEpsg", -1);
      // Unset or negative preferences fall back to DEFAULT_DATUM_EPSG, so 0 remains the only value
      // that turns shifting off.
      if (srcDatumEpsg < 0) srcDatumEpsg = DEFAULT_DATUM_EPSG;
    }
    return srcDatumEpsg;
  }

  private int getDstDatumEpsg() throws NoDatumForCrsException {
    if (INVALID_EPSG == dstDatumEpsg) {
      throw new NoDatumForCrsException();
    }
    if (NO_EPSG == dstDatumEpsg) {
      int projectEpsg = AppProperties.getInstance().getProjectEpsg();
      try {
        dstDatumEpsg = DatumHelper.getDatumEpsgForCrs(projectEpsg, AMLDatabase.getInstance());
      } catch (NoDatumForCrsException e) {
        // Caches the failure, so later calls throw at once without querying until reset is called.
        dstDatumEpsg = INVALID_EPSG;
        throw e;
      }
    }

    return dstDatumEpsg;
  }

  @Override
  public void reset() {
    this.srcDatumEpsg = null;
    this.dstDatumEpsg = NO_EPSG;
  }

  @Override
  public Coordinate performDatumShift(Coordinate coord)
          throws CannotPerformDatumShift {
    int srcDatumEpsg = getSrcDatumEpsg();
    if (srcDatumEpsg == NO_TRANSFORM_EPSG) return coord;
    try {
      int dstDatumEpsg = getDstDatumEpsg();
      if (srcDatumEpsg == dstDatumEpsg) return coord;
      // An IllegalArgumentException for a NaN altitude is not caught here and reaches the caller.
      return DatumHelper.pointDatumShift(coord, srcDatumEpsg, dstDatumEpsg, AMLDatabase.getInstance());
    } catch (DatumHelper.NoTransformForDatums e) {
      throw new CannotPerformDatumShift();
    } catch (NoDatumForCrsException e) {
      throw new CannotPerformDatumShift();
    }
  }
}
