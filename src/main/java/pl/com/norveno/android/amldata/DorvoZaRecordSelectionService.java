/*
 * Stores and reads record selections in a dorvoza database: one head row per selection in
 * mlas_selection, plus one row per referenced id in mlas_selection_integer_item linked by
 * selection_id. addSelection writes the head, reads back its generated id, then writes the items
 * under the AMLDatabase lock. The read queries join heads to items and count items per head.
 * getSelection merges every head into a single result, and getSelectionList returns one result per
 * head for a given CRS. removeSelection and clearSelection delete item rows before head rows, and
 * dorvoza errors are mostly rethrown as IllegalStateException.
 */
package pl.com.norveno.android.amldata;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import dorvoza.Database;
import dorvoza.Stmt;

/**
 * RecordSelectionService on a dorvoza database. Selection heads live in mlas_selection, and their
 * referenced ids live in mlas_selection_integer_item, keyed by selection_id.
 */
public class DorvoZaRecordSelectionService implements RecordSelectionService {

    private static final String TAG = DorvoZaRecordSelectionService.class.getSimpleName();
    /**
     * Timestamps are stored as text in this pattern and parsed back with it, so writes and reads
     * must keep the same format string.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DB_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");


    /**
     * addSelection writes this value into every head it inserts, and getLastSelectionId leaves out
     * heads that carry it.
     */
    private static final String ADDRESS_FOREST_SEARCH_TYPE = "address_forest_search_form_dialog";

    /**
     * referencedIds must not be null, because its size() is read. The returned info carries the
     * new id and the timestamp actually stored, with null for the items count, search type and
     * filters.
     */
    @Override
    public RecordSelectionInfo addSelection(
            RecordSelectionInfo selectionInfo,
            Collection<Long> referencedIds) {

        AMLDatabase db = AMLDatabase.getInstance();
        try {
            // The lock is taken inside the try, so the finally block releases it even when a later
            // step throws.
            AMLDatabase.acquireLock();
            Date selectionTimestamp = selectionInfo.selectionTimestamp;
            if (selectionTimestamp == null) {
                // A missing timestamp is replaced by the current time, and that same value is
                // stored and returned.
                selectionTimestamp = Calendar.getInstance().getTime();
            }

            // The head has to be inserted first, because the items need its generated
            // selection_id.
            Long newSelectionId = insertSelectionHead(db, selectionInfo,
                    selectionTimestamp);

            // With an empty collection no item statement is prepared and only the head row exists.
            if (referencedIds.size() > 0) {
                insertSelectionItems(db, newSelectionId, referencedIds);
            }

            return new RecordSelectionInfo(newSelectionId,
                    selectionInfo.referencedTable,
                    selectionInfo.referencedColumn,
                    selectionInfo.referencedCrs,
                    selectionTimestamp,
                    selectionInfo.description,
                    null,
                    null,
                    null);
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            // dorvoza errors surface as unchecked IllegalStateException with the original as
            // cause.
            throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
        } finally {
            AMLDatabase.releaseLock();
        }
    }

    // In database we can have selections of several tables, so after joins we can have
    // 'wrong' data thus we will search for latest timestamp.
    @Override
    public RecordSelectionInfo getSelection() {
        Stmt stmt = null;
        try {
            AMLDatabase db = AMLDatabase.getInstance();
            // The LEFT OUTER JOIN keeps heads that have no items, and COUNT(item.selection_id)
            // gives 0 for them because it counts only non-null item ids.
            stmt = db.prepare("SELECT" +
                    " head.selection_id," +
                    " head.referenced_table," +
                    " head.referenced_column," +
                    " head.referenced_crs," +
                    " head.selection_timestamp," +
                    " head.description," +
                    " COUNT(item.selection_id) AS items_count," +
                    " head.search_type," +
                    " head.search_filters" +
                    " FROM mlas_selection head LEFT OUTER JOIN mlas_selection_integer_item item ON item.selection_id = head.selection_id" +
                    " GROUP BY head.selection_id, head.referenced_table, head.referenced_column, head.selection_timestamp, head.description" +
                    " ;");

            if(!db.isOpened()) return null;

            // Unlike the other public methods, a dorvoza error here is logged and turned into null
            // instead of being rethrown.
            return getRecordSelectionInfoFromStmt(stmt);
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                if(stmt!=null)stmt.close();
            } catch (dorvoza.Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Steps through every row and collects each selection_id. It sums the per-head items_count and
     * keeps the latest selection_timestamp by comparing milliseconds. For example, rows with
     * counts 2, 0 and 5 give three ids and itemsCount 7. No rows gives null. A timestamp that
     * cannot be parsed aborts the whole read with an IllegalStateException.
     */
    private RecordSelectionInfo getRecordSelectionInfoFromStmt(Stmt stmt)
            throws dorvoza.Exception {
        List<Long> selectionIds = new ArrayList<>();
        int itemsCount = 0;
        Date selectionTimestamp = null;
        try {
            while (stmt.step()) {
                // The first row seeds the timestamp, and each later row replaces it only if it is
                // strictly later.
                if (selectionTimestamp == null) {
                    selectionTimestamp = DB_DATETIME_FORMAT.parse(stmt.column_string(4));
                } else if (selectionTimestamp.getTime() < DB_DATETIME_FORMAT.parse(stmt.column_string(4)).getTime()) {
                    selectionTimestamp = DB_DATETIME_FORMAT.parse(stmt.column_string(4));
                }
                selectionIds.add(stmt.column_long(0));
                itemsCount = itemsCount + stmt.column_int(6);
            }
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
            throw new IllegalStateException("ParseException: " + e.getMessage(), e);
        }
        if (selectionIds.isEmpty()) {
            return null;
        } else if (stmt.column_count() > 0 && stmt.step()) {
            return new RecordSelectionInfo(
                    selectionIds.toArray(new Long[selectionIds.size()]),
                    stmt.column_string(1),
                    stmt.column_string(2),
                    stmt.column_int(3),
                    selectionTimestamp,
                    stmt.column_string(5),
                    itemsCount,
                    stmt.column_string(7),
                    stmt.column_string(8));
        }
        return null;
    }

    /**
     * Maps each row to one RecordSelectionInfo using columns 0 to 8 in the query's order. When
     * withItemsCounter is false, the items_count column is not read and the count is null. A row
     * whose timestamp fails to parse is skipped, not returned, so the list can be shorter than the
     * row count.
     */
    private List<RecordSelectionInfo> getRecordSelectionItemInfoFromStmt(Stmt stmt, boolean withItemsCounter)
            throws dorvoza.Exception {
        List<RecordSelectionInfo> selectionInfoItems = new ArrayList<>();

        while (stmt.step()) {
            try {
                RecordSelectionInfo selectionInfoItem = new RecordSelectionInfo(
                        stmt.column_long(0),
                        stmt.column_string(1),
                        stmt.column_string(2),
                        stmt.column_int(3),
                        DB_DATETIME_FORMAT.parse(stmt.column_string(4)),
                        stmt.column_string(5),
                        withItemsCounter ? stmt.column_int(6) : null,
                        stmt.column_string(7),
                        stmt.column_string(8));
                selectionInfoItems.add(selectionInfoItem);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return selectionInfoItems;
    }

    @Override
    public Collection<RecordSelectionInfo> getSelectionList(int referencedCrs) {
        try {
            AMLDatabase db = AMLDatabase.getInstance();
            Stmt stmt = db.prepare("SELECT" +
                    " head.selection_id," +
                    " head.referenced_table," +
                    " head.referenced_column," +
                    " head.referenced_crs," +
                    " head.selection_timestamp," +
                    " head.description," +
                    " COUNT(item.selection_id) AS items_count," +
                    " head.search_type," +
                    " head.search_filters" +
                    " FROM mlas_selection head LEFT OUTER JOIN mlas_selection_integer_item item ON item.selection_id = head.selection_id" +
                    " WHERE head.referenced_crs = ? " +
                    "GROUP BY head.selection_id, head.referenced_table, head.referenced_column, head.selection_timestamp, head.description" +
                    " ORDER BY selection_timestamp;");

            // The inner finally closes the statement whether binding or stepping succeeds or
            // throws, and the outer catch still converts the error.
            try {
                stmt.bind(1, referencedCrs);
                return getRecordSelectionItemInfoFromStmt(stmt, false);
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
        }

    }

    @Override
    public void removeSelection(long selectionId) {
        try {
            AMLDatabase db = AMLDatabase.getInstance();
            Stmt stmt = db.prepare("DELETE FROM mlas_selection_integer_item WHERE selection_id = ?");
            try {
                stmt.bind(1, selectionId);
                stmt.step();
            } finally {
                stmt.close();
            }

            stmt = db.prepare("DELETE FROM mlas_selection WHERE selection_id = ?");
            try {
                stmt.bind(1, selectionId);
                stmt.step();
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Reuses one prepared statement for all ids. It runs one step per id in iteration order, so n
     * ids cause n inserts.
     */
    private void insertSelectionItems(Database db, Long selectionId, Collection<Long> referencedIds) throws dorvoza.Exception {
        Stmt stmt = db.prepare("INSERT OR REPLACE INTO mlas_selection_integer_item (selection_id, referenced_id) VALUES (?, ?)");
        try {
            boolean firstIteration = true;
            for (Long referencedId : referencedIds) {
                // A statement that has already been stepped must be reset, and its old values
                // cleared, before it can be bound and run again. The first pass skips this because
                // the statement is fresh.
                if (!firstIteration) {
                    stmt.reset();
                    stmt.clear_bindings();
                }

                stmt.bind(1, selectionId);
                stmt.bind(2, referencedId);
                stmt.step();

                firstIteration = false;
            }
        } finally {
            stmt.close();
        }

    }

    /**
     * Inserts the head row and returns the row id generated for it. search_type is always set to
     * the address-forest constant, and search_filters is not written.
     */
    private Long insertSelectionHead(Database db, RecordSelectionInfo selectionInfo,
                                     Date selectionTimestamp) throws dorvoza.Exception {
        Stmt stmt = db.prepare("INSERT INTO mlas_selection " +
                        "(referenced_table, referenced_column, referenced_crs, selection_timestamp, description, search_type)" +
                        " VALUES (?, ?, ?, ?, ?, ?);");

        try {
            stmt.bind(1, selectionInfo.referencedTable);
            stmt.bind(2, selectionInfo.referencedColumn);
            stmt.bind(3, selectionInfo.referencedCrs);
            stmt.bind(4, DB_DATETIME_FORMAT.format(selectionTimestamp));
            stmt.bind(5, selectionInfo.description);
            stmt.bind(6, ADDRESS_FOREST_SEARCH_TYPE);
            stmt.step();
        } finally {
            stmt.close();
        }

        // The id is read back after the insert statement is closed. A null or 0 result is treated
        // as a failed insert and throws, so callers never get a selection id of 0.
        Long newSelectionId = DorvoZaDatabaseHelper.selectLastInsertRowId(db);
        if (newSelectionId == null || newSelectionId == 0L)
            throw new IllegalStateException(
                    "Illegal value of new selection row id=" + newSelectionId);
        return newSelectionId;
    }

    /**
     * Deletes every item row and then every head row, for all selections. The dorvoza error is
     * logged, but it is not attached to the thrown exception.
     */
    @Override
    public void clearSelection() {
        try {
            Database db = AMLDatabase.getInstance();
            db.exec("DELETE FROM mlas_selection_integer_item", null);
            db.exec("DELETE FROM mlas_selection", null);
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error while cleaning selection: " + e.getMessage());
            throw new IllegalStateException("Database error");
        }
    }

    @Override
    public Long getLastSelectionId() {
        Stmt stmt = null;
        try {
            AMLDatabase db = AMLDatabase.getInstance();
            if(db == null) {
                Log.w(TAG, "Too early to get db access");
                return null;
            }
            try {
                stmt = db.prepare("SELECT selection_id FROM mlas_selection WHERE search_type !='" + ADDRESS_FOREST_SEARCH_TYPE + "' ORDER BY selection_timestamp DESC LIMIT 1;");
                // The constant is concatenated straight into the SQL text instead of being bound,
                // so it must stay free of quote characters.
                if (stmt.step() && stmt.column_count() > 0) {
                    return stmt.column_long(0);
                } else {
                    return null;
                }
            } finally {
                if(stmt!=null) stmt.close();
            }
        } catch (dorvoza.Exception e) {
            Log.w(TAG, e.toString());
        }
        return null;
    }
}
