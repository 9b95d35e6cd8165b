package pl.com.norveno.android.libs.mlasextension.multimedia.cache;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.activities.utils.MultimediaLimiterHelper;

/**
 * Deletes the multimedia files named in the multimedia columns of a survey data table. Thumbnails
 * in the cache are not touched here.
 */
public class MultimediaRemover {

    /**
     * Remove all multimedia related to rows in given table.
     * 
     * @param surveyDatabase
     *            Survey database.
     * @param dictionaryDatabaseHelper
     *            Dictionary database helper. Need to load list of multimedia
     *            fields.
     * @param tableName
     *            Table from which multimedia should be removed.
     * @throws SQLException
     */
    public static void removeAllMultimedia(VectorDatabase surveyDatabase, MetaDatabaseHelper dictionaryDatabaseHelper,
            String tableName) throws SQLException {
        // A null condition selects every row of the table.
        removeMultimedia(surveyDatabase, dictionaryDatabaseHelper, tableName, null);
    }

    /**
     * Remove all multimedia related to concrete object identified by uuid value.
     * 
     * @param surveyDatabase
     *            Survey database.
     * @param dictionaryDatabaseHelper
     *            Dictionary database helper. Need to load list of multimedia
     *            fields.
     * @param tableName
     *            Data table in which row exists.
     * @param uuid
     *            Unique identifier of the object.
     * @throws SQLException
     */
    public static void removeMultimediaByObject(VectorDatabase surveyDatabase, MetaDatabaseHelper dictionaryDatabaseHelper,
            String tableName, String uuid) throws SQLException {
        // Quotes in the value are doubled so it stays a single SQL string literal
        removeMultimedia(surveyDatabase, dictionaryDatabaseHelper, tableName, LayerVectorAttributeType.UUID.defaultName
                + "='" + (uuid == null ? null : uuid.replace("'", "''")) + "'");
    }

    /**
     * Remove all multimedia related to table rows matched by condition in
     * whereClause parameter.
     * 
     * @param surveyDatabase
     *            Survey database.
     * @param dictionaryDatabaseHelper
     *            Dictionary database helper. Need to load list of multimedia
     *            fields.
     * @param tableName
     *            data table name
     * @param whereClause
     *            SQL where clause, condition match rows for which multimedia
     *            should be removed.
     * @throws SQLException
     */
    public static void removeMultimediaByWhere(VectorDatabase surveyDatabase, MetaDatabaseHelper dictionaryDatabaseHelper,
            String tableName, String whereClause) throws SQLException {
        // The clause goes into the query unescaped, so callers must build a valid SQL condition.
        removeMultimedia(surveyDatabase, dictionaryDatabaseHelper, tableName, whereClause);
    }

    /**
     * Remove multimedia related to rows filtered by rawSql statement.
     * 
     * @param surveyDatabase
     *            Survey database.
     * @param dictionaryDatabaseHelper
     *            Dictionary database helper. Need to load list of multimedia
     *            fields.
     * @param tableName
     *            data table name.
     * @param rawSql
     *            raw sql statement needed to filter records. In case if you
     *            don't need exactly raw sql, you can use method
     *            removeMultimediaByWhere.
     * @throws SQLException
     */
    private static void removeMultimedia(VectorDatabase surveyDatabase, MetaDatabaseHelper dictionaryDatabaseHelper,
            String tableName, String rawSql) throws SQLException {
        List<String> multimediaColumns = getMultimediaColumns(dictionaryDatabaseHelper, tableName);

        // A table with no photo, movie or record attributes has nothing to delete. This check also
        // prevents building a query with an empty column list.
        if (multimediaColumns != null && multimediaColumns.size() > 0) {
            removeMultimediaFiles(getFilesToRemove(surveyDatabase, prepareQuery(multimediaColumns, tableName, rawSql)));
        }

    }

    /**
     * A dorvoza error is only printed and not rethrown. The names collected before the error are
     * still returned, so a failed query deletes fewer files or none.
     */
    private static List<String> getFilesToRemove(VectorDatabase surveyDatabase, String rawSql) {
        List<String> filesToRemove = new ArrayList<String>();
        Stmt preparedStatement = null;

        try {
            preparedStatement = surveyDatabase.prepare(rawSql);

            // Every column of every matching row is read. Each value may hold several file names
            // joined by the separator character with code 59.
            while (preparedStatement.step()) {
                for (int i = 0; i < preparedStatement.column_count(); i++) {
                    // Multimedia files in given row
                    filesToRemove.addAll(StringUtils.splitStringByChar(preparedStatement.column_string(i), MultimediaLimiterHelper.MULTIMEDIA_VALUE_SEPARATOR));

                }
            }
        } catch (dorvoza.Exception e1) {
            e1.printStackTrace();
        } finally {
            // The statement is closed even when stepping fails, and a failure to close is only
            // printed.
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (dorvoza.Exception e2) {
                e2.printStackTrace();
            }
        }
        return filesToRemove;
    }

    /**
     * For example, columns [photo, movie], table "t" and condition "uuid='a'" give "SELECT
     * photo,movie FROM t WHERE uuid='a'".
     */
    private static String prepareQuery(List<String> multimediaColumns, String tableName, String condition) {
        StringBuilder rawSql = new StringBuilder();

        rawSql.append("SELECT ");
        for (int i = 0; i < multimediaColumns.size(); i++) {
            rawSql.append(multimediaColumns.get(i));
            if (i < multimediaColumns.size() - 1) {
                rawSql.append(',');
            }
        }

        rawSql.append(" FROM ");
        rawSql.append(tableName);

        if (!StringUtils.isNullOrEmpty(condition)) {
            rawSql.append(" WHERE ");
            // The upper-case word WHERE is removed from the condition, so callers may pass it with
            // or without its own keyword.
            rawSql.append(condition.replace("WHERE", ""));
        }

        return rawSql.toString();
    }

    /**
     * Joins the attribute definitions with their layer and keeps only PHOTO, MOVIE and RECORD
     * attributes of the layer stored in tableName. The result is empty, not null, when none match.
     */
    private static List<String> getMultimediaColumns(MetaDatabaseHelper dictionaryDatabaseHelper, String tableName)
            throws SQLException {
        Dao<LayerVectorAttribute, Object> layerAttributesDao = dictionaryDatabaseHelper.getDaoFor(LayerVectorAttribute.class);
        Dao<LayerVector, Object> layerVectorDao = dictionaryDatabaseHelper.getDaoFor(LayerVector.class);

        QueryBuilder<LayerVectorAttribute, Object> attributeQb = layerAttributesDao.queryBuilder();
        QueryBuilder<LayerVector, Object> vectorQb = layerVectorDao.queryBuilder();

        Where<LayerVectorAttribute, Object> whereAttribute = attributeQb.where();
        whereAttribute.in("type", LayerVectorAttributeType.PHOTO, LayerVectorAttributeType.MOVIE,
                LayerVectorAttributeType.RECORD);

        Where<LayerVector, Object> whereVector = vectorQb.where();
        whereVector.eq("data_table_name", tableName);

        List<LayerVectorAttribute> multimediaColumns = attributeQb.join(vectorQb).query();

        List<String> colsNames = new ArrayList<String>();
        for (LayerVectorAttribute attr : multimediaColumns) {
            colsNames.add(attr.getColumnName());
        }
        return colsNames;
    }

    /**
     * Names are resolved against the multimedia directory. A file that is already missing is
     * skipped without error because the delete result is ignored.
     */
    private static void removeMultimediaFiles(List<String> sqlRowsWithMultimedia) {
        File multimediaDir = MultimediaStorage.getInstance().getMultimediaDir();
        for (String fileName : sqlRowsWithMultimedia) {
            File f = new File(multimediaDir, fileName);
            f.delete();
        }
    }
}
