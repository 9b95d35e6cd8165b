/*
 * Converts three-dimensional coordinates between geodetic datums using data stored in the AML
 * database. A datum EPSG code is read from a CRS's WKT in spatial_ref_sys. Seven-parameter rows in
 * transf_params drive SRSTransformation steps built from proj strings. pointDatumShift first tries
 * a direct row between the two datums, in either direction, and then a two-step route through one
 * intermediate datum. The current epoch is also given as a decimal year.
 */
package pl.com.norveno.android.libs.mlasextension.datum;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.SRSTransformation;

public class DatumHelper {
  /**
   * Group 1 is the first run of digits after the AUTHORITY that follows the datum name. When
   * present, the optional SPHEROID part consumes the spheroid's own AUTHORITY up to its first ']'.
   * For example, with a spheroid AUTHORITY of 7019 and a datum AUTHORITY of 6180, the group is
   * 6180.
   */
  private static final String DATUM_REGEX = "DATUM\\[\"[^\"]+\".+?(?:SPHEROID\\[[^\\]]+\\])?.+?AUTHORITY\\[[^0-9]+([0-9]+)";
  private static final Pattern PATTERN = Pattern.compile(DATUM_REGEX);

  public static class NoDatumForCrsException extends Exception {
  }

  /**
   * Reads only the first row. A missing row, WKT without a match, or a database error all raise
   * NoDatumForCrsException.
   */
  public static int getDatumEpsgForCrs(int crsEpsg, AMLDatabase amlDatabase) throws NoDatumForCrsException {
    String sql = "SELECT srtext FROM spatial_ref_sys WHERE srid = " + crsEpsg;
    dorvoza.Stmt stmt;
    try {
      stmt = amlDatabase.prepare(sql);
      try {
        if (stmt.step()) {
          String srtext = stmt.column_string(0);
          Matcher matcher = PATTERN.matcher(srtext);
          if (matcher.find() && matcher.groupCount() > 0) {
            return Integer.valueOf(matcher.group(1));
          }
        }

      } finally {
        // Runs even when a value is returned from inside the try, so the statement is always
        // released.
        stmt.close();
      }
    } catch (dorvoza.Exception e) {
      throw new NoDatumForCrsException();
    }

    throw new NoDatumForCrsException();
  }

  /**
   * Decimal year computed as year + dayOfYear / daysInYear, in the default time zone. For example,
   * day 73 of a 365-day year Y gives Y + 0.2, and the last day gives Y + 1.0.
   */
  public static double getCurrentEpoch() {
    Calendar calender = Calendar.getInstance();
    calender.setTime(new Date());
    int daysInYear = calender.getActualMaximum(Calendar.DAY_OF_YEAR);
    return calender.get(Calendar.YEAR) + (double) calender.get(Calendar.DAY_OF_YEAR) / (double) daysInYear;
  }

  /**
   * Columns 1 to 7 of the row give the seven parameters. Column 0 (t0) is selected but not read.
   */
  private static Coordinate transformPointWithParams(int srcDatumEpsg, int dstDatumEpsg, Coordinate coord, Stmt stmt) throws dorvoza.Exception {
    String srcProjTransf = extractSrcTransformParams(stmt);
    String dstProjTransf = prepareDstTransformParams();
    SRSTransformation transf = new SRSTransformation(srcProjTransf, srcDatumEpsg, dstProjTransf, dstDatumEpsg);

    return transf.transform(coord);
  }

  /**
   * The first leg goes from the source to the intermediate datum using columns 1 to 7. The second
   * leg goes from the intermediate datum to the destination using columns 9 to 15. Column 16 gives
   * the intermediate EPSG code.
   */
  private static Coordinate transformPointWithProxyParams(int srcDatumEpsg, int dstDatumEpsg, Coordinate coord, Stmt stmt) throws dorvoza.Exception {
    int proxyCrs = extractProxyEpsg(stmt);
    SRSTransformation transf1 = new SRSTransformation(extractSrcTransformParams(stmt), srcDatumEpsg, prepareDstTransformParams(), proxyCrs);
    SRSTransformation transf2 = new SRSTransformation(extractSrcProxyTransformParams(stmt), proxyCrs, prepareDstTransformParams(), dstDatumEpsg);

    Coordinate proxyCoord = transf1.transform(coord);
    return transf2.transform(proxyCoord);
  }

  private
  static Coordinate performSimpleTransform(Coordinate coord, int srcDatumEpsg, int dstDatumEpsg, AMLDatabase amlDatabase)
          throws dorvoza.Exception {
    // The second SELECT turns a row stored for the reverse direction into a forward one by
    // negating all seven parameters. Only the first row is used.
    String sql = "SELECT t0, tx, ty, tz, rx, ry, rz, ds " +
            "FROM transf_params WHERE from_epsg=" + srcDatumEpsg + " AND to_epsg=" + dstDatumEpsg + " " +
            "UNION " +
            "SELECT t0, -tx, -ty, -tz, -rx, -ry, -rz, -ds " +
            "FROM transf_params WHERE to_epsg=" + srcDatumEpsg + " AND from_epsg=" + dstDatumEpsg;
    Stmt stmt = amlDatabase.prepare(sql);
    try {
      if (stmt.step()) {
        return transformPointWithParams(srcDatumEpsg, dstDatumEpsg, coord, stmt);
      }
    } finally {
      stmt.close();
    }
    // Null means there is no direct row, which tells the caller to try the two-step route.
    return null;
  }

  private
  static Coordinate performProxyTransform(Coordinate coord, int srcDatumEpsg, int dstDatumEpsg, AMLDatabase amlDatabase)
          throws dorvoza.Exception {
    // sd lists the datums the source connects to, and td lists the datums connected to the
    // destination. Each is oriented by the same negation rule. The join keeps pairs that share an
    // intermediate datum. With no ORDER BY, if several intermediates exist, the one used is
    // whichever row comes first.
    String sql = "SELECT sd.t0, sd.tx, sd.ty, sd.tz, sd.rx, sd.ry, sd.rz, sd.ds, " +
            "td.t0, td.tx, td.ty, td.tz, td.rx, td.ry, td.rz, td.ds, " +
            "sd.to_epsg " +
            "FROM (SELECT to_epsg, t0, tx, ty, tz, rx, ry, rz, ds " +
            "FROM transf_params WHERE from_epsg = " + srcDatumEpsg + " " +
            "UNION SELECT from_epsg, t0, -tx, -ty, -tz, -rx, -ry, -rz, -ds " +
            "FROM transf_params WHERE to_epsg = " + srcDatumEpsg + ") AS sd " +
            "JOIN (SELECT from_epsg, t0, tx, ty, tz, rx, ry, rz, ds " +
            "FROM transf_params WHERE to_epsg = " + dstDatumEpsg + " " +
            "UNION SELECT to_epsg, t0, -tx, -ty, -tz, -rx, -ry, -rz, -ds " +
            "FROM transf_params WHERE from_epsg = " + dstDatumEpsg + ") AS td " +
            "ON sd.to_epsg = td.from_epsg";
    Stmt stmt = amlDatabase.prepare(sql);
    try {
      if (stmt.step()) {
        return transformPointWithProxyParams(srcDatumEpsg, dstDatumEpsg, coord, stmt);
      }
    } finally {
      stmt.close();
    }
    return null;
  }

  /**
   * A NaN altitude raises an unchecked IllegalArgumentException before any query runs. A database
   * error, or both routes finding no rows, raises NoTransformForDatums.
   */
  public static Coordinate pointDatumShift(Coordinate coord, int srcDatumEpsg, int dstDatumEpsg, AMLDatabase amlDatabase)
          throws NoTransformForDatums {
    Coordinate dstCoord;
    if (Double.isNaN(coord.z)) {
      throw new IllegalArgumentException("Coordinate must have non NaN altitude");
    }

    try {
      dstCoord = performSimpleTransform(coord, srcDatumEpsg, dstDatumEpsg, amlDatabase);
      if (dstCoord != null) {
        return dstCoord;
      }
      dstCoord = performProxyTransform(coord, srcDatumEpsg, dstDatumEpsg, amlDatabase);
      if (dstCoord != null) {
        return dstCoord;
      }
    } catch (dorvoza.Exception e) {
      throw new NoTransformForDatums();
    }

    throw new NoTransformForDatums();
  }

  private static int extractProxyEpsg(Stmt stmt) throws dorvoza.Exception {
    // Column 16 is sd.to_epsg, the intermediate datum shared by both legs.
    return stmt.column_int(16);
  }

  private static String extractSrcProxyTransformParams(Stmt stmt) throws dorvoza.Exception {
    // Locale.ENGLISH keeps '.' as the decimal separator in the proj string. %f writes six
    // decimals, so -33.4297 becomes -33.429700.
    return String.format(Locale.ENGLISH, "+proj=latlong +ellps=GRS80 +towgs84=%f,%f,%f,%f,%f,%f,%f",
            stmt.column_double(8 + 1),
            stmt.column_double(8 + 2),
            stmt.column_double(8 + 3),
            stmt.column_double(8 + 4),
            stmt.column_double(8 + 5),
            stmt.column_double(8 + 6),
            stmt.column_double(8 + 7));
  }

  private static String extractSrcTransformParams(Stmt stmt) throws dorvoza.Exception {
    return String.format(Locale.ENGLISH, "+proj=latlong +ellps=GRS80 +towgs84=%f,%f,%f,%f,%f,%f,%f",
            stmt.column_double(1),
            stmt.column_double(2),
            stmt.column_double(3),
            stmt.column_double(4),
            stmt.column_double(5),
            stmt.column_double(6),
            stmt.column_double(7));
  }

  private static String prepareDstTransformParams() {
    // Every step uses this target string. The destination EPSG code reaches SRSTransformation as a
    // separate argument.
    return "+proj=latlong +ellps=GRS80 +datum=WGS84";
  }

  public static class NoTransformForDatums extends Exception {
  }
}
