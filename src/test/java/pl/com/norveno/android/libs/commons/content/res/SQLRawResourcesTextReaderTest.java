/*
 * Checks SQLRawResourcesTextReader, which splits a raw resource into SQL statements, and
 * CachedRawResourcesTextReader, which returns a resource's text or lines and keeps what it has
 * read. Both read through a Resources subclass whose openRawResource ignores the id and serves a
 * fixed string, so no resource file is needed.
 */
package pl.com.norveno.android.libs.commons.content.res;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Splitting of the SQL scripts the meta-database converters and imports run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SQLRawResourcesTextReaderTest {

	private static Resources resourcesWith(final String script) {
		Resources base = RuntimeEnvironment.getApplication().getResources();
		// The copy shares the application's assets, display metrics and configuration; only
		// openRawResource is replaced.
		return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				return new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8));
			}
		};
	}

	@Test
	public void splitsScriptIntoStatementsSkippingCommentsAndKeepingQuotedSemicolons() {
		// The script opens with a UTF-8 byte order mark, which must not end up in the first
		// statement.
		String script = "\uFEFFCREATE TABLE t (a TEXT);\n"
				+ "-- a comment line\n"
				+ "\n"
				+ "INSERT INTO t (a)\n"
				+ "  VALUES ('x');\n"
				+ "INSERT INTO t VALUES (1,\n"
				+ "'a;\n"
				+ "b');\n"
				+ "DROP TABLE u;\n";
		// On this reader readLines returns whole statements, one per entry, with comment and empty
		// lines dropped.
		List<String> statements = new SQLRawResourcesTextReader(resourcesWith(script), "UTF-8").readLines(1);

		assertEquals(4, statements.size());
		assertEquals("CREATE TABLE t (a TEXT);", statements.get(0));
		// Lines of one statement are joined with a newline after their leading spaces are trimmed.
		assertEquals("INSERT INTO t (a)\nVALUES ('x');", statements.get(1));
		assertTrue(statements.get(2).startsWith("INSERT INTO t VALUES (1,\n'a;"));
		assertTrue(statements.get(2).endsWith("b');"));
		assertEquals("DROP TABLE u;", statements.get(3));
	}

	@Test
	public void plainReaderReturnsTextAndLinesAndCachedReaderReadsOnce() {
		// A one-element array lets the anonymous subclass count opens, because it may capture only
		// effectively final locals.
		final int[] opened = {0};
		Resources base = RuntimeEnvironment.getApplication().getResources();
		Resources counting = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				opened[0]++;
				return new ByteArrayInputStream("zażółć\ngęślą".getBytes(StandardCharsets.UTF_8));
			}
		};
		CachedRawResourcesTextReader reader = new CachedRawResourcesTextReader(counting, "UTF-8");
		assertEquals("zażółć\ngęślą", reader.readText(7));
		assertEquals("zażółć\ngęślą", reader.readText(7));
		assertEquals(2, reader.readLines(7).size());
		// Clearing the returned list must not empty the cached one, so the next call still gives
		// two lines.
		reader.readLines(7).clear();
		assertEquals(2, reader.readLines(7).size());
		// Five reads open the resource only twice, so the repeated reads of the same id are served
		// from the cache.
		assertEquals(2, opened[0]);
	}
}
