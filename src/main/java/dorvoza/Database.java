package dorvoza;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.sqlite.SQLiteException;

/**
 * SQLite database handle. The SQL runs in SQLite through sqlite-jdbc, with the SpatiaLite
 * extension (mod_spatialite) loaded on every connection.
 */
public class Database {

	private static final String SPATIALITE_MODULE = "mod_spatialite";

	/** Open flags SQLite accepts here; shared cache (0x20000) is left out. */
	private static final int OPEN_FLAGS_MASK = Constants.SQLITE_OPEN_READONLY | Constants.SQLITE_OPEN_READWRITE
			| Constants.SQLITE_OPEN_CREATE;

	private Connection connection;

	private String fileName;

	private int lastError = Constants.SQLITE_OK;

	private String lastErrorMessage;

	/**
	 * Opens an existing database file.
	 *
	 * @param filename path of the file
	 * @param mode SQLite open flags (read-only 1, read-write 2, create 4)
	 */
	public void open(String filename, int mode) throws Exception {
		synchronized (this) {
			if (connection != null) {
				close();
			}
			int flags = mode & OPEN_FLAGS_MASK;
			if ((flags & (Constants.SQLITE_OPEN_READONLY | Constants.SQLITE_OPEN_READWRITE)) == 0) {
				flags |= Constants.SQLITE_OPEN_READONLY;
			}
			if ((flags & Constants.SQLITE_OPEN_CREATE) == 0 && !new File(filename).exists()) {
				throw error(14, "unable to open database file: " + filename);
			}
			Properties properties = new Properties();
			properties.setProperty("open_mode", String.valueOf(flags));
			properties.setProperty("enable_load_extension", "true");
			try {
				connection = new org.sqlite.JDBC().connect("jdbc:sqlite:" + filename, properties);
				try (Statement statement = connection.createStatement()) {
					statement.execute("SELECT load_extension('" + SPATIALITE_MODULE + "')");
				}
			} catch (SQLException e) {
				closeQuietly();
				throw error(e);
			}
			fileName = filename;
			enableTransactionWorkaround(filename, (int) Math.min(Integer.MAX_VALUE, new File(filename).length()));
		}
	}

	/**
	 * Opens the database file, creating it when it does not exist.
	 */
	public void openOrCreate(String filename, int mode) throws Exception {
		open(filename, mode | Constants.SQLITE_OPEN_CREATE | Constants.SQLITE_OPEN_READWRITE);
	}

	/**
	 * Hook run after every open. Waits up to 5 s for locks of other connections.
	 *
	 * @param dbName path of the opened file
	 * @param mainDataSize size of the main file in bytes at open
	 */
	protected void enableTransactionWorkaround(String dbName, int mainDataSize) throws Exception {
		_exec("PRAGMA busy_timeout = 5000;", null);
	}

	public void close() throws Exception {
		synchronized (this) {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					throw error(e);
				} finally {
					connection = null;
				}
			}
		}
	}

	private void closeQuietly() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			// nothing more to release
		}
		connection = null;
	}

	public boolean is3() {
		return true;
	}

	/**
	 * Runs one or more SQL statements; the rows of each go to cb (may be null).
	 */
	public void exec(String sql, Callback cb) throws Exception {
		_exec(sql, cb);
	}

	/**
	 * Runs SQL after substituting the args for its %q (quoted text), %Q (quoted or NULL) and %s
	 * (raw text) markers.
	 */
	public void exec(String sql, Callback cb, String[] args) throws Exception {
		_exec(substitute(sql, args), cb);
	}

	protected void _exec(String sql, Callback cb) throws Exception {
		synchronized (this) {
			Connection c = connection();
			for (String single : SqlSplitter.split(sql)) {
				try (Statement statement = c.createStatement()) {
					if (statement.execute(single)) {
						try (ResultSet rs = statement.getResultSet()) {
							if (deliver(rs, cb)) {
								return;
							}
						}
					}
				} catch (SQLException e) {
					throw error(e);
				}
			}
		}
	}

	/**
	 * @return true when the callback asked to stop
	 */
	private static boolean deliver(ResultSet rs, Callback cb) throws SQLException {
		if (cb == null) {
			while (rs.next()) {
				// the rows are stepped through for their side effects only
			}
			return false;
		}
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		String[] names = new String[n];
		String[] types = new String[n];
		for (int i = 0; i < n; i++) {
			names[i] = md.getColumnLabel(i + 1);
			types[i] = md.getColumnTypeName(i + 1);
		}
		cb.columns(names);
		cb.types(types);
		while (rs.next()) {
			String[] row = new String[n];
			for (int i = 0; i < n; i++) {
				row[i] = rs.getString(i + 1);
			}
			if (cb.newrow(row)) {
				return true;
			}
		}
		return false;
	}

	static String substitute(String sql, String[] args) {
		if (args == null) {
			return sql;
		}
		StringBuilder sb = new StringBuilder();
		int arg = 0;
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			if (ch == '%' && i + 1 < sql.length()) {
				char f = sql.charAt(i + 1);
				if (f == '%') {
					sb.append('%');
					i++;
					continue;
				}
				if (f == 'q' || f == 'Q' || f == 's') {
					String value = arg < args.length ? args[arg] : null;
					arg++;
					i++;
					if (f == 'Q') {
						sb.append(value == null ? "NULL" : "'" + value.replace("'", "''") + "'");
					} else if (f == 'q') {
						sb.append(value == null ? "(NULL)" : value.replace("'", "''"));
					} else {
						sb.append(value == null ? "(NULL)" : value);
					}
					continue;
				}
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Compiles the SQL; with several statements the Stmt starts at the first and
	 * {@link Stmt#prepare()} moves on.
	 */
	public Stmt prepare(String sql) throws Exception {
		return new Stmt(this, SqlSplitter.split(sql));
	}

	public long last_insert_rowid() {
		return longQuery("SELECT last_insert_rowid()");
	}

	public long changes() {
		return longQuery("SELECT changes()");
	}

	private long longQuery(String sql) {
		synchronized (this) {
			try (Statement statement = connection().createStatement(); ResultSet rs = statement.executeQuery(sql)) {
				return rs.next() ? rs.getLong(1) : 0;
			} catch (SQLException | Exception e) {
				return 0;
			}
		}
	}

	public int last_error() {
		return lastError;
	}

	public String error_message() {
		return lastErrorMessage;
	}

	public String getFileName() {
		return fileName;
	}

	Connection connection() throws Exception {
		if (connection == null) {
			throw error(21, "database not open");
		}
		return connection;
	}

	Exception error(SQLException e) {
		int code = e instanceof SQLiteException ? ((SQLiteException) e).getResultCode().code : e.getErrorCode();
		String message = e.getMessage();
		return error(code, message);
	}

	private Exception error(int code, String message) {
		lastError = code;
		lastErrorMessage = message;
		return new Exception(message);
	}

	/**
	 * Splits SQL text into single statements, keeping quoted text, comments and trigger bodies
	 * whole.
	 */
	static final class SqlSplitter {
		private SqlSplitter() {
		}

		static List<String> split(String sql) {
			List<String> result = new ArrayList<>();
			StringBuilder current = new StringBuilder();
			int n = sql.length();
			for (int i = 0; i < n; i++) {
				char ch = sql.charAt(i);
				if (ch == '\'' || ch == '"' || ch == '`' || ch == '[') {
					char close = ch == '[' ? ']' : ch;
					int j = sql.indexOf(close, i + 1);
					if (j < 0) {
						j = n - 1;
					}
					current.append(sql, i, j + 1);
					i = j;
				} else if (ch == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
					int j = sql.indexOf('\n', i);
					i = j < 0 ? n : j;
					current.append('\n');
				} else if (ch == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
					int j = sql.indexOf("*/", i + 2);
					i = j < 0 ? n : j + 1;
					current.append(' ');
				} else if (ch == ';' && !insideTrigger(current)) {
					add(result, current);
					current.setLength(0);
				} else {
					current.append(ch);
				}
			}
			add(result, current);
			return result;
		}

		private static boolean insideTrigger(StringBuilder statement) {
			String s = statement.toString().trim().toUpperCase(java.util.Locale.ENGLISH);
			if (!s.matches("(?s)CREATE\\s+(TEMP\\s+|TEMPORARY\\s+)?TRIGGER\\b.*")) {
				return false;
			}
			String body = s.replaceAll("'[^']*'|\"[^\"]*\"|`[^`]*`|\\[[^\\]]*\\]", " ");
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b(BEGIN|CASE|END)\\b").matcher(body);
			int depth = 0;
			while (m.find()) {
				depth += m.group(1).equals("END") ? -1 : 1;
			}
			return depth > 0 || !s.matches("(?s).*\\bEND$");
		}

		private static void add(List<String> result, StringBuilder statement) {
			String s = statement.toString().trim();
			if (!s.isEmpty()) {
				result.add(s);
			}
		}
	}
}
