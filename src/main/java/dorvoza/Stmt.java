/*
 * Runs SQL text one statement at a time over the Database's JDBC connection. The constructor
 * compiles the first statement and prepare() moves to the next. Bind calls set parameters, step()
 * executes on its first call and then walks the rows, and the column accessors read the current
 * row. State is shared through statement, resultSet, executed and bound, and a bind after a step
 * resets the run. Execution and row stepping lock on the Database, so they do not interleave with
 * its other synchronized queries.
 */
package dorvoza;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * A compiled SQL statement. SQL of several statements is run one statement at a time:
 * {@link #prepare()} moves on to the next one.
 */
public class Stmt {

	private final Database db;

	private final List<String> statements;

	/**
	 * Starts at -1 so that the constructor's first prepare() lands on statement 0.
	 */
	private int index = -1;

	private PreparedStatement statement;

	private ResultSet resultSet;

	private boolean executed;

	/**
	 * Set when the statement executes, so column_count can still answer after the result set has
	 * been closed at its end.
	 */
	private int columns = -1;

	/** Parameters set since the statement was compiled or its bindings cleared. */
	private final java.util.Set<Integer> bound = new java.util.HashSet<>();

	Stmt(Database db, List<String> statements) throws Exception {
		this.db = db;
		this.statements = statements;
		// SQL that is empty or holds only comments leaves no statement, so construction fails.
		if (!prepare()) {
			throw new Exception("No SQL statement to prepare");
		}
	}

	/**
	 * Compiles the next statement of the SQL text.
	 *
	 * @return false when there is none left
	 */
	public boolean prepare() throws Exception {
		// The previous statement and its result are closed before moving on, so each Stmt keeps at
		// most one JDBC statement open.
		finishStatement();
		index++;
		if (index >= statements.size()) {
			return false;
		}
		try {
			statement = db.connection().prepareStatement(statements.get(index));
			// Bindings do not carry over, so each compiled statement starts with no parameter
			// marked as bound.
			bound.clear();
		} catch (SQLException e) {
			throw db.error(e);
		}
		return true;
	}

	/**
	 * Runs the statement or steps to its next row.
	 *
	 * @return true while a row is available
	 */
	public boolean step() throws Exception {
		PreparedStatement ps = current();
		try {
			synchronized (db) {
				if (!executed) {
					executed = true;
					// Unbound parameters are set to NULL only before an execution, not on later
					// row steps.
					bindUnboundToNull(ps);
					if (ps.execute()) {
						resultSet = ps.getResultSet();
						columns = resultSet.getMetaData().getColumnCount();
					} else {
						// A statement with no result set, such as an INSERT, yields no row.
						// Because executed stays true, a second step returns false at the
						// resultSet check without running the statement again.
						return false;
					}
				}
				if (resultSet == null) {
					return false;
				}
				if (resultSet.next()) {
					return true;
				}
				// After the last row the result is closed and executed is cleared, so the next
				// step runs the statement again with the same bindings.
				resultSet.close();
				resultSet = null;
				executed = false;
				return false;
			}
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	/**
	 * Lets the statement run again with its bindings kept.
	 */
	public void reset() throws Exception {
		closeResult();
		executed = false;
	}

	public void clear_bindings() throws Exception {
		try {
			current().clearParameters();
			bound.clear();
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	public void bind(int pos, int value) throws Exception {
		bind(pos, (long) value);
	}

	public void bind(int pos, long value) throws Exception {
		beforeBind(pos);
		try {
			statement.setLong(pos, value);
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	public void bind(int pos, double value) throws Exception {
		beforeBind(pos);
		try {
			statement.setDouble(pos, value);
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	public void bind(int pos, byte[] value) throws Exception {
		beforeBind(pos);
		try {
			if (value == null) {
				statement.setNull(pos, Types.BLOB);
			} else {
				statement.setBytes(pos, value);
			}
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	public void bind(int pos, String value) throws Exception {
		beforeBind(pos);
		try {
			if (value == null) {
				statement.setNull(pos, Types.VARCHAR);
			} else {
				statement.setString(pos, value);
			}
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	/**
	 * Binds NULL.
	 */
	public void bind(int pos) throws Exception {
		beforeBind(pos);
		try {
			statement.setNull(pos, Types.NULL);
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	public int bind_parameter_count() throws Exception {
		try {
			return current().getParameterMetaData().getParameterCount();
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	/**
	 * Value of a column of the current row: Long, Double, String, byte[] or null.
	 */
	public Object column(int col) throws Exception {
		try {
			// Column numbers are zero-based here and one-based in JDBC, hence col + 1.
			Object value = row().getObject(col + 1);
			// Widened so numbers always come back as Long or Double; an Integer 5 is returned as
			// Long 5.
			if (value instanceof Integer) {
				return Long.valueOf((Integer) value);
			}
			if (value instanceof Float) {
				return Double.valueOf((Float) value);
			}
			return value;
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	public int column_int(int col) throws Exception {
		try {
			return row().getInt(col + 1);
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	public long column_long(int col) throws Exception {
		try {
			return row().getLong(col + 1);
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	public double column_double(int col) throws Exception {
		try {
			return row().getDouble(col + 1);
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	public byte[] column_bytes(int col) throws Exception {
		try {
			return row().getBytes(col + 1);
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	public String column_string(int col) throws Exception {
		try {
			return row().getString(col + 1);
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	public int column_count() throws Exception {
		try {
			// Once the rows are exhausted, the cached count answers; before execution, the
			// statement's own metadata is used.
			if (resultSet == null && columns >= 0) {
				return columns;
			}
			ResultSetMetaData md = resultSet != null ? resultSet.getMetaData() : current().getMetaData();
			return md == null ? 0 : md.getColumnCount();
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	public String column_name(int col) throws Exception {
		try {
			ResultSetMetaData md = resultSet != null ? resultSet.getMetaData() : current().getMetaData();
			return md.getColumnLabel(col + 1);
		} catch (SQLException e) {
			throw db.error(e);
		}
	}

	public void close() throws Exception {
		finishStatement();
		// Moving index past the end makes any later prepare() return false instead of compiling
		// another statement.
		index = statements.size();
	}

	private void beforeBind(int pos) throws Exception {
		current();
		// Binding after a step resets the run, so the new value applies on the next step and
		// leaves the rows already read unchanged.
		if (executed) {
			reset();
		}
		// Recorded so that bindUnboundToNull leaves this position alone; prepare and
		// clear_bindings empty the set.
		bound.add(pos);
	}

	/**
	 * As in SQLite, a parameter never bound is NULL.
	 */
	private void bindUnboundToNull(PreparedStatement ps) throws SQLException {
		int count = ps.getParameterMetaData().getParameterCount();
		for (int i = 1; i <= count; i++) {
			if (!bound.contains(i)) {
				ps.setNull(i, Types.NULL);
			}
		}
	}

	private PreparedStatement current() throws Exception {
		if (statement == null) {
			throw new Exception("stmt already closed");
		}
		return statement;
	}

	private ResultSet row() throws Exception {
		if (resultSet == null) {
			throw new Exception("no row available");
		}
		return resultSet;
	}

	private void closeResult() {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException e) {
				// nothing more to release
			}
			resultSet = null;
		}
	}

	private void finishStatement() {
		closeResult();
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				// nothing more to release
			}
			statement = null;
		}
		executed = false;
	}
}
