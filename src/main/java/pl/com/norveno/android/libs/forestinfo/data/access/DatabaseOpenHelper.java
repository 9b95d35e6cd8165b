package pl.com.norveno.android.libs.forestinfo.data.access;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.j256.ormlite.support.ConnectionSource;

/*
 * Helps with opening a database at the appropriate time. When
 * {@link getConnectionSource()} is called, a connection is established and
 * is valid until {@link close()} is called. If this is not called on shutdown,
 * resources will be leaked.
 * 
 */
public class DatabaseOpenHelper
{
	/**
	 * Logger to used
	 */
	protected static Logger logger = LoggerFactory.getLogger(DatabaseOpenHelper.class);
	/**
	 * Connection source used
	 */
	protected AndroidConnectionSource connectionSource = null;
	/**
	 * Currently opened database
	 */
	private SQLiteDatabase database;
	/**
	 * Flag indicating if database is opened
	 */
	private volatile boolean isOpen = true;
	/**
	 * Path to database file
	 */
	private String dbPath = null;
	/**
	 * Mode used to open database (see {@link SQLiteDatabase} or more precisely {@link android.database.sqlite.SQLiteDatabase}) 
	 *   
	 */
	private int openMode;
	
	/**
	 * Initializes new database objects
	 * 
	 * @param dbPath path to database file
	 * @param openMode database open flags (see {@link SQLiteDatabase} or more precisely {@link android.database.sqlite.SQLiteDatabase})
	 */
	public DatabaseOpenHelper(String dbPath, int openMode) 
	{
		// Nothing is opened here. The file is opened by the first getConnectionSource call.
		this.dbPath = dbPath;
		this.openMode = openMode;
	}
	
	/**
	 * Returns path to database file
	 * 
	 * @return path to database file
	 */
	public String getPath()
	{
		return dbPath;
	}

	/**
	 * Sets path to database file
	 * 
	 * @param dbPath path to database file
	 */
	public void setPath(String dbPath)
	{
		// The database is opened only once, so changing the path or mode after the first
		// getConnectionSource call does not affect the database already in use.
		this.dbPath = dbPath;
	}
	
	/**
	 * Returns open mode of database (see {@link SQLiteDatabase} or more precisely {@link android.database.sqlite.SQLiteDatabase})
	 * 
	 * @return open mode
	 */
	public int getOpenMode()
	{
		return openMode;
	}
	
	/**
	 * Sets open mode of database (see {@link SQLiteDatabase} or more precisely {@link android.database.sqlite.SQLiteDatabase})
	 * 
	 * @param openMode open mode
	 */
	public void setOpenMode(int openMode)
	{
		this.openMode = openMode;
	}
	
	/**
	 * Returns reference to opened database
	 * 
	 * @return database reference opened using path 
	 * ({@link DatabaseOpenHelper#getPath()}) and mode ({@link DatabaseOpenHelper#getOpenMode()})
	 */
	public SQLiteDatabase getSQLiteDatabase()
	{
		// This is null until getConnectionSource has opened the database successfully.
		return database;
	}

	/**
	 * Returns a connection to the database. The source is created on the first call to this. It must be
	 * closed by calling the {@link DatabaseOpenHelper#close()} method when you are done with the database (from
	 * your activity onDestroy() typically).
	 * 
	 * @return connection to the database
	 */
	public ConnectionSource getConnectionSource()
	{
		// isOpen starts true and only close() sets it false. A call after close only logs a
		// warning and carries on.
		if (!isOpen)
		{
			// we've been closed before so print a warning
			logger.warn(new IllegalStateException(), "Getting connectionSource was called after closed");
		}

		// The database is opened once, on the first call, and the same source is returned after
		// that.
		if (connectionSource == null) 
		{
			try
			{
				// openMode takes SQLiteDatabase open flags. If opening fails, the error is logged,
				// null is returned and connectionSource stays null, so the next call tries to open
				// again.
				database = SQLiteDatabase.openDatabase(dbPath, null, openMode);
				connectionSource = new AndroidConnectionSource(database);
			}
			catch (SQLException e)
			{
				logger.error(e, "Getting database " + dbPath +  " failed");
			}	
		}
		
		return connectionSource;
	}

	/**
	 * Close any connections held to the database. This should only be called when you are done with the
	 * database or else any future database accesses will have to re-open a connection.
	 * 
	 */
	public void close()
	{
		if (connectionSource != null)
		{
			connectionSource.close();
		}

		isOpen = false;
	}
	
	/**
	 * Checks if database is opened.
	 * 
	 * @return <code>true</code> if database is opened
	 */
	public boolean isOpen()
	{
		// This is true from construction until close(), even before the database file has been
		// opened.
		return isOpen;
	}

	/**
	 * Get a Dao for a class. If this class has already been created the old version will be returned. This
	 * is used by internal methods to get Daos which provide access to the database. Users should call
	 * methods on the Dao to access the database.
	 * 
	 * @return Dao for class
	 * @param clazz Class for dao
	 * @throws java.sql.SQLException
	 */
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws java.sql.SQLException
	{
		// The first DAO request opens the database through getConnectionSource.
		return DaoManager.createDao(getConnectionSource(), clazz);
	}

	/**
	 * Get a RutimeExceptionDao for a class. If this class has already been created the old version will be
	 * returned. This is used by internal methods to get Daos which provide access to the database. Users
	 * should call methods on the Dao to access the database.
	 * 
 	 * @return RuntimeExceptionDao for class
 	 * @param clazz Class for dao 
	 */
	public <D extends RuntimeExceptionDao<T, ?>, T> D getRuntimeExceptionDao(Class<T> clazz) 
	{
		try
		{
			Dao<T, Object> dao = getDao(clazz);
			// The cast to D is unchecked, so the caller's declared type is not verified.
			return (D) new RuntimeExceptionDao<T, Object>(dao);
		}
		catch (java.sql.SQLException e)
		{
			// A creation failure is rethrown unchecked, with the class named in the message.
			throw new RuntimeException("Could not create RuntimeExcepitionDao for class " + clazz, e);
		}
	}

}
