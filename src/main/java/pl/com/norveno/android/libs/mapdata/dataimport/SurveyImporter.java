/*
 * Imports survey shapefile data into a spatial vector database through a temporary SQLite file in
 * the app's external cache directory. A SurveyDbCreator first loads the shapefiles into that
 * temporary database. The importer then attaches it to the main database, opens a transaction,
 * copies or syncs rows, commits, detaches, and deletes the temporary directory. The temp file path
 * is shared state across all calls, and cleanUp wipes its whole directory, so two imports on one
 * instance must not overlap. Most database failures roll the transaction back and are reported
 * through a boolean or SurveySyncResult rather than thrown.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import android.content.Context;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dorvoza.EncodingException;
import dorvoza.InvalidShapeException;
import dorvoza.InvalidShapeExceptionMultigeometry;
import dorvoza.TableResult;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.SurveyDbCreator;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;

public class SurveyImporter {

    private final SurveyImporterFeedback feedback;

    private static final String TEMP_DB_NAME = "vectors_temp.sqlite";

    private static final String TAG = "SurveyImporter";
    private static final String TEMP_DIR_NAME = "surveyimporter";

    private VectorDatabase mainVectorDb;
    /**
     * Despite its name this holds the full path of the temporary database file; its parent is the
     * directory that cleanUp deletes.
     */
    private File tempDbName;
    private static final String SHP_FILE_EXT = ".shp";

    /**
     * String.matches anchors the whole string, so this accepts any value whose first character is
     * a digit, such as "3 plots".
     */
    private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";

    public SurveyImporter(Context context, VectorDatabase db, SurveyImporterFeedback feedback) throws dorvoza.Exception {
        this.mainVectorDb = db;
        this.feedback = feedback;
        //create dir for temporary files
        tempDbName = new File(context.getExternalCacheDir(), TEMP_DIR_NAME);
        tempDbName = new File(tempDbName, TEMP_DB_NAME);
        // Deleting leftovers before recreating the directory gives each instance an empty
        // temporary directory, with no file from an earlier run.
        cleanUp();
        if (!tempDbName.getParentFile().exists()) {
            tempDbName.getParentFile().mkdirs();
        }
    }

    /**
     * Removes the temporary database together with its directory, so it should only run once the
     * file is detached from the main database.
     */
    public void cleanUp() {
        if (this.tempDbName.getParentFile().exists()) {
            FileHelper.deleteDirectoryWithContent(this.tempDbName.getParentFile());
        }
    }

    public SurveySyncResult syncSurveyFeatures(Context context, MetaDatabaseHelper metaDatabaseHelper, List<String> syncDefList,
                                               File[] sourceShpFiles, int dstSrs, String uniqueIdColumnName, File multimediaFile) throws EncodingException, InvalidShapeException {
        // With no shapefiles there is nothing to sync, so it reports success with no inserted
        // layers.
        if (sourceShpFiles == null || sourceShpFiles.length == 0) {
            return new SurveySyncResult(true, null);
        }

        SurveySyncHelper syncHelper = new SurveySyncHelper(syncDefList);
        SurveyDbCreator surveyDbCreator = new SurveyDbCreator(this.tempDbName);

        Map<String, List<LayerVectorAttribute>> surveyDataMap = surveyDbCreator.prepareDbForSurveySync(metaDatabaseHelper,
                sourceShpFiles, dstSrs, uniqueIdColumnName, syncHelper, feedback);
        // A null map means the shapefile structure did not match, and the message then names every
        // source file.
        if (surveyDataMap == null) {
            StringBuilder names = new StringBuilder();
            for (File shpFile : sourceShpFiles) {
                names.append(normalizeString(FileHelper.getFileWithoutExtension(shpFile).getName()));
                names.append(", ");
            }
            // Trims the trailing ", ". The array is non-empty here, so at least one name was
            // appended; "a, b, " becomes "a, b".
            names.setLength(names.length() - 2);
            // The plural count is the comma count plus one, so "a, b" selects the two-item form.
            String msg = String.format(context.getResources().getQuantityString(R.plurals.survey_import_missmatch_structure,
                    StringUtils.countOccurrences(names.toString(), ",") + 1), names);
            cleanUp();
            return new SurveySyncResult(false, null, msg);
        }

        boolean status = true;
        List<String> insertedLayers = new ArrayList<>();

        try {
            // open connection to temp db
            mainVectorDb.attach_other_db(tempDbName.getAbsolutePath());
            // The transaction starts after the attach so that every table synced from the attached
            // database is committed or rolled back as a unit.
            mainVectorDb.beginTransaction();

            Set<String> layersToCheck = surveyDataMap.keySet();

            for (String tableName : layersToCheck) {
                List<LayerVectorAttribute> attributes = surveyDataMap.get(tableName);
                // The multimedia directory is resolved next to the first shapefile for every
                // table, so all shapefiles are expected to share one folder.
                File multimediaPath = new File(sourceShpFiles[0].getParentFile(), context.getString(R.string.multimedia_dir));
                // Only tables for which sync reports an insertion are returned as inserted layers.
                if (syncHelper.sync(context, mainVectorDb, tableName, attributes, multimediaPath)) {
                    insertedLayers.add(tableName);
                }
            }

            // check "multimedia attachments from scnd XML exists in db"
            syncHelper.validateMultimedia(mainVectorDb, surveyDataMap, new File(sourceShpFiles[0].getParentFile(), context.getString(R.string.multimedia_dir)), multimediaFile);
        } catch (dorvoza.Exception | SQLException | ParseException e) {
            e.printStackTrace();
            // A false status here skips the commit and sends control to the rollback block below.
            status = false;
        } finally {
            // anything but a handled failure is committed before the temp db is detached
            if (status) {
                try {
                    mainVectorDb.commitTransaction();
                    mainVectorDb.detach_other_db();
                    cleanUp();
                } catch (dorvoza.Exception e) {
                    e.printStackTrace();
                    // A failed commit or detach also flips status, so the rollback block still
                    // runs.
                    status = false;
                }
            }
        }
        if (!status) {
            try {
                mainVectorDb.rollbackTransaction();
                mainVectorDb.detach_other_db();
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
            // On failure no layer list is returned.
            return new SurveySyncResult(false, null);
        }
        String msg = null;
        // Fewer tables than source files means some shapefiles were skipped. Each file whose
        // normalized name matches no table key, compared case-insensitively, is listed in the
        // warning, while the result still reports success.
        if (surveyDataMap.keySet().size() != sourceShpFiles.length) {
            StringBuilder names = new StringBuilder();
            for (File sourceShpFile : sourceShpFiles) {
                boolean contains = false;
                for (String key : surveyDataMap.keySet()) {
                    if (key.equalsIgnoreCase(normalizeString(FileHelper.getFileWithoutExtension(sourceShpFile).getName()))) {
                        contains = true;
                    }
                }
                if (!contains) {
                    names.append(normalizeString(FileHelper.getFileWithoutExtension(sourceShpFile).getName()));
                    names.append(", ");
                }
            }
            names.setLength(names.length() - 2);
            msg = String.format(context.getResources().getQuantityString(R.plurals.survey_import_missmatch_structure,
                    StringUtils.countOccurrences(names.toString(), ",") + 1), names);
        }

        return new SurveySyncResult(status, insertedLayers, msg);
    }

    /**
     * Strips diacritical marks, then normalizes whitespace and capitalization. The digit test uses
     * the raw input, and a leading digit adds a "v" prefix, so "3 plots" becomes "v" followed by
     * the normalized text.
     */
    private static String normalizeString(String src) {
        String normalized = StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(src));

        if (src.matches(STARTS_WITH_DIGIT_PATTERN)) {
            //add prefix if title starts with the digit
            return "v" + normalized;
        }
        return normalized;
    }


    /**
     * Loads one shapefile into the temporary database, rejects multi-part geometries, then creates
     * the table in the main database and copies the rows over with their geometries transformed to
     * dstSrid.
     */
    public boolean importNewSurveyLayer(File shpFile, String tableName, int srcSrid, int dstSrid,
                                        String srsCode) throws EncodingException, InvalidShapeException {
        SurveyDbCreator surveyDbCreator = new SurveyDbCreator(this.tempDbName);
        List<LayerVectorAttribute> attributes = surveyDbCreator.prepareDbForNewSurveys(shpFile, tableName, srcSrid, dstSrid,
                srsCode);

        // A null attribute list means the temporary database could not be prepared; the temp files
        // are removed and false is returned.
        if (attributes == null) {
            cleanUp();
            return false;
        }
        try {
            // This runs on the temp database before anything is attached or begun, so it is
            // cleaned up and rethrown with no transaction open.
            checkMultiGeometry(tableName);
        } catch (InvalidShapeExceptionMultigeometry e) {
            cleanUp();
            throw e;
        }
        boolean status = true;
        try {
            // open connection to temp db
            mainVectorDb.attach_other_db(tempDbName.getAbsolutePath());
            mainVectorDb.beginTransaction();

            // The table must exist before the copy. columnNames[1] holds the target column list
            // and columnNames[0] the matching SELECT expressions.
            createGeometryTable(mainVectorDb, tableName, dstSrid, attributes);
            String[] columnNames = prepareColumnsString(attributes, dstSrid);
            mainVectorDb.copy_table_from_attached_db(tableName, columnNames[1], columnNames[0]);
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
            status = false;
        } finally {
            if (status) {
                try {
                    mainVectorDb.commitTransaction();
                    mainVectorDb.detach_other_db();
                    cleanUp();
                } catch (dorvoza.Exception e) {
                    e.printStackTrace();
                    status = false;
                }
            }
        }
        if (!status) {
            try {
                mainVectorDb.rollbackTransaction();
                mainVectorDb.detach_other_db();
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
                // If the rollback itself fails it returns false right away; otherwise the false
                // status is returned below.
                return false;
            }
        }

        return status;
    }

    /**
     * Opens the temporary database on its own connection and throws when any feature has more than
     * one geometry part.
     */
    private void checkMultiGeometry(String tableName) throws InvalidShapeExceptionMultigeometry {
        TableResult result = new TableResult(1);
        try {
            VectorDatabase db = new VectorDatabase();
            try {
                db.open(tempDbName.getAbsolutePath(), dorvoza.Constants.SQLITE_OPEN_READWRITE);
                // The table name is quoted because it is concatenated straight into the SQL.
                db.exec("SELECT MAX(NumGeometries(Geometry)) FROM " + quoteIdentifier(tableName), result);
            } finally {
                db.close();
            }
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        }
        // A query error is only printed, so the check then depends on whatever the result holds.
        String maxGeoms = ((String[]) result.rows.firstElement())[0];
        try {
            int int_maxGeoms = Integer.valueOf(maxGeoms);
            // A maximum of 2 or more means at least one multi-part feature, for example a polygon
            // with two separate parts.
            if (int_maxGeoms > 1) {
                throw new InvalidShapeExceptionMultigeometry();
            }
        } catch (NumberFormatException e) {
            // A value that does not parse as an integer is printed and ignored, so the check
            // passes.
            e.printStackTrace();
        }
    }

    /**
     * Returns the SELECT expressions and the column names, in the same order. For attributes name
     * (text) and geom (POINT) with dstSrid 4326 it gives
     * "name",Transform(CastToXY(CastToSingle("geom")),4326) and "name","geom".
     */
    private String[] prepareColumnsString(List<LayerVectorAttribute> attributes, int dstSrid) {
        StringBuilder sbColumns = new StringBuilder();
        StringBuilder sbColumnNames = new StringBuilder();
        for (int i = 0; i < attributes.size(); i++) {
            if (LayerVectorAttributeType.isGeometryAttribute(attributes.get(i).getTypeEnum())) {
                sbColumns.append("Transform(");
                // Points are forced to single-part 2D geometries and every other geometry type to
                // multi-part 2D, matching the two-dimension column declared in
                // createGeometryTable.
                if (attributes.get(i).getTypeEnum().equals(LayerVectorAttributeType.POINT)) {
                    sbColumns.append(String.format("CastToXY(CastToSingle(%1$s))", quoteIdentifier(attributes.get(i).getColumnName())));
                } else {
                    sbColumns.append(String.format("CastToMulti(CastToXY(%1$s))", quoteIdentifier(attributes.get(i).getColumnName())));
                }
                sbColumns.append(',');
                sbColumns.append(dstSrid);
                sbColumns.append(')');
            } else {
                sbColumns.append(quoteIdentifier(attributes.get(i).getColumnName()));
            }
            sbColumnNames.append(quoteIdentifier(attributes.get(i).getColumnName()));
            // Separators go between items only, so neither list ends with a comma.
            if (i < attributes.size() - 1) {
                sbColumns.append(',');
                sbColumnNames.append(',');
            }
        }
        return new String[]{sbColumns.toString(), sbColumnNames.toString()};
    }

    /**
     * Passed to SurveyDbCreator so it can report progress messages during preparation.
     */
    public static interface SurveyImporterFeedback {
        void onImportProgress(String message);
    }

    private static String quoteIdentifier(String name) {
        // Inner double quotes are doubled, so my"t becomes "my""t".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Doubles single quotes only; callers add the surrounding quotes of the literal.
     */
    private static String escapeLiteral(String value) {
        return value.replace("'", "''");
    }


    /**
     * Builds three statements and runs them in one exec call: the table definition, then the
     * geometry column registration, then its spatial index. The first geometry attribute becomes
     * the registered geometry column, while any later geometry attribute gets a plain column. At
     * least one geometry attribute is required.
     */
    public void createGeometryTable(VectorDatabase db, String tableName, int srsId,
                                    List<LayerVectorAttribute> attributes) throws dorvoza.Exception {
        StringBuilder sbCreateTable = new StringBuilder();
        sbCreateTable.append("CREATE TABLE ");
        sbCreateTable.append(quoteIdentifier(tableName));
        // PK_UID gives each row an auto-increment key; it is not among the copied columns, so its
        // values are assigned fresh on insert.
        sbCreateTable.append(" ('PK_UID' INTEGER PRIMARY KEY AUTOINCREMENT");
        LayerVectorAttribute geomAttribute = null;
        for (LayerVectorAttribute att : attributes) {
            if (geomAttribute == null && LayerVectorAttributeType.isGeometryAttribute(att.getTypeEnum())) {
                geomAttribute = att;
            } else {
                sbCreateTable.append(',');
                sbCreateTable.append(quoteIdentifier(att.getColumnName()));
                sbCreateTable.append(' ');
                sbCreateTable.append(LayerVectorAttributeValue.getAttributeDbType(att.getTypeEnum()));
            }
        }
        sbCreateTable.append(");");

        sbCreateTable.append(" SELECT AddGeometryColumn('");
        sbCreateTable.append(escapeLiteral(tableName));
        sbCreateTable.append("', '");
        sbCreateTable.append(escapeLiteral(geomAttribute.getColumnName()));
        sbCreateTable.append("', ");
        sbCreateTable.append(srsId);
        sbCreateTable.append(", '");
        sbCreateTable.append(LayerVectorAttributeValue.getAttributeDbType(geomAttribute.getTypeEnum()));
        // The 2 declares XY coordinates, matching the CastToXY applied when the rows are copied.
        sbCreateTable.append("', 2, 0);");

        sbCreateTable.append(" SELECT CreateSpatialIndex('");
        sbCreateTable.append(escapeLiteral(tableName));
        sbCreateTable.append("', '");
        sbCreateTable.append(escapeLiteral(geomAttribute.getColumnName()));
        sbCreateTable.append("');");

        db.exec(sbCreateTable.toString(), null);
    }

}
