/*
 * Checks AttributeTableActivity's static filter building against an in-memory SQLite table.
 * buildFilterQuery turns a map from column to AttributesFilterValues into a FilterQuery, whose
 * where text is pasted into the statement and whose args are bound as parameters; select runs it
 * against table survey. The cases cover text, comparison, list, date and non-empty conditions, a
 * value containing quotes, and entries that yield no condition at all. pkWhereClause is checked
 * for a list of keys and for an empty list.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The attribute table filter: what AttributesFilter returns becomes a condition with bound values
 * that selects the right rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AttributeTableFilterTest {

	/**
	 * q.args are bound in order to the statement; ORDER BY PK_UID gives a stable order for
	 * comparing lists.
	 */
	private static List<Long> select(SQLiteDatabase db, AttributeTableActivity.FilterQuery q) {
		List<Long> pks = new ArrayList<>();
		try (Cursor c = db.rawQuery("SELECT PK_UID FROM survey WHERE " + q.where + " ORDER BY PK_UID", q.args.toArray(new String[0]))) {
			while (c.moveToNext())
				pks.add(c.getLong(0));
		}
		return pks;
	}

	@Test
	public void filterSelectsTheMatchingRows() {
		// Passing null creates an in-memory database that disappears on close.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE survey (PK_UID INTEGER PRIMARY KEY, nazwa TEXT, wiek INTEGER, gatunek TEXT, foto TEXT, data DATE)");
		// Four rows: row 2 has an empty foto and row 4 a NULL foto, which the non-empty case tells
		// apart.
		db.execSQL("INSERT INTO survey VALUES (1, 'Dąb szypułkowy', 120, 'DB', 'a.jpg', '2021-05-01')");
		db.execSQL("INSERT INTO survey VALUES (2, 'Sosna', 45, 'SO', '', '2019-03-02')");
		db.execSQL("INSERT INTO survey VALUES (3, 'Sosna zwyczajna', 30, 'SO', 'b.jpg', '2022-07-07')");
		db.execSQL("INSERT INTO survey VALUES (4, 'Brzoza', 60, 'BRZ', NULL, '2023-01-01')");

		HashMap<String, AttributesFilterValues> filter = new HashMap<>();
		// With an empty operator, "sosna" matches rows 2 and 3 ("Sosna", "Sosna zwyczajna")
		// whatever the letter case.
		filter.put("nazwa", new AttributesFilterValues("sosna", ""));
		assertEquals(Arrays.asList(2L, 3L), select(db, AttributeTableActivity.buildFilterQuery(filter)));

		// The second entry is combined with AND: wiek >= 40 keeps row 2 (45) and drops row 3 (30).
		filter.put("wiek", new AttributesFilterValues("40", ">="));
		assertEquals(Arrays.asList(2L), select(db, AttributeTableActivity.buildFilterQuery(filter)));

		filter.clear();
		// The list picks rows with DB or BRZ (1 and 4). The key may be an expression such as
		// date(data), and ">= 2022-01-01" drops row 1 (2021), leaving row 4.
		filter.put("gatunek", new AttributesFilterValues(new ArrayList<>(Arrays.asList("DB", "BRZ"))));
		filter.put("date(data)", new AttributesFilterValues("2022-01-01", ">="));
		assertEquals(Arrays.asList(4L), select(db, AttributeTableActivity.buildFilterQuery(filter)));

		filter.clear();
		// true selects a non-empty foto: rows 1 and 3. The empty string in row 2 and the NULL in
		// row 4 both fail.
		filter.put("foto", new AttributesFilterValues(true));
		assertEquals(Arrays.asList(1L, 3L), select(db, AttributeTableActivity.buildFilterQuery(filter)));

		// a value typed with quotes stays a value
		filter.clear();
		filter.put("nazwa", new AttributesFilterValues("x' OR '1'='1", "="));
		// No row matches, so the quotes went in as part of the bound value.
		assertEquals(Arrays.asList(), select(db, AttributeTableActivity.buildFilterQuery(filter)));
		db.close();
	}

	@Test
	public void emptyEntriesAndUnknownColumnsAreLeftOut() {
		HashMap<String, AttributesFilterValues> filter = new HashMap<>();
		// A blank value, an empty list, a false flag and a key that is not a plain column each add
		// nothing. With nothing left, buildFilterQuery returns null rather than an empty
		// condition.
		filter.put("nazwa", new AttributesFilterValues("  ", "="));
		filter.put("gatunek", new AttributesFilterValues(new ArrayList<String>()));
		filter.put("foto", new AttributesFilterValues(false));
		filter.put("wiek; DROP TABLE survey", new AttributesFilterValues("1", "="));
		assertNull(AttributeTableActivity.buildFilterQuery(filter));
		// Ids are written into the clause directly. An empty list gives IN (NULL), which matches
		// no row, because comparing with NULL is never true.
		assertEquals("PK_UID IN (3, 5)", AttributeTableActivity.pkWhereClause(Arrays.asList(3L, 5L)));
		assertEquals("PK_UID IN (NULL)", AttributeTableActivity.pkWhereClause(new ArrayList<Long>()));
	}
}
