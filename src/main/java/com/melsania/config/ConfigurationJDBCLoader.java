/*
 * Keeps configuration parameters in a database table of context, name and value rows, loading them
 * into a per-context map cache and writing changes straight back to the table. load reads every
 * row and groups it by context, while setParameter and removeParameter each change one row and
 * rewrite a stamp row, held under the system context, with the current time. After each load the
 * stamp is read and kept in lastModifiedTimeStamp, and isRefreshRequired compares it with a fresh
 * read, so any write to the stamp row makes this loader report a refresh. Every database method
 * fetches the wrapper for the inherited uri, connects with _connect(false) and releases it with
 * _disconnect(true) in its finally block.
 */
package com.melsania.config;

import com.melsania.database.jdbcWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConfigurationJDBCLoader
	extends ConfigurationLoaderBase
{
	private static final Logger logger;
	private static final boolean debug;
	/**
	 * Stamp read right after the last load(), which the base constructor runs, so it has no
	 * initialiser. It is 0 if the stamp row is missing or cannot be read.
	 */
	public long lastModifiedTimeStamp;

	/**
	 * load reads the context, name and value columns by name, so any other columns the table has
	 * are ignored.
	 */
	private static final String READ_QUERY =
			"SELECT * from configuration";

	private static final String UPDATE_QUERY =
			"UPDATE configuration SET value=? WHERE context=? AND name=?";

	private static final String INSERT_QUERY =
			"INSERT INTO configuration (context,name,value)VALUES (?,?,?)";

	private static final String REMOVE_QUERY =
			"DELETE FROM configuration WHERE context=? and name=?";

	/**
	 * The stamp row is found by its context and name, which are bound as the system-context key
	 * and "lastModified".
	 */
	private static final String LASTMODIFIED_READ_QUERY =
			"SELECT value from configuration where context =? AND name=?";

	private static final String LASTMODIFIED_UPDATE_QUERY =
			"UPDATE configuration SET value=? WHERE context=? AND name=?";

	private static final String LASTMODIFIED_INSERT_QUERY =
			"INSERT INTO configuration (context,name,value)VALUES (?,?,?)";

	static
	{
		logger = Logger.getLogger(ConfigurationJDBCLoader.class);
		debug = ConfigurationJDBCLoader.logger.isDebugEnabled();
	}

	public ConfigurationJDBCLoader(final ConfigurationLoaderFactory factory, final String uri)
		throws ConfigurationException
	{
		super(factory, uri);
	}

	@Override
	protected Map<String, Map<String, String>> load(final String uri)
		throws ConfigurationException
	{
		// Only the outer map is synchronized; each per-context map created below is a plain
		// HashMap.
		final Map<String, Map<String, String>> cache = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
		final jdbcWrapper database = jdbcWrapper.getJdbcWrapper(uri);
		PreparedStatement query = null;
		ResultSet rs = null;

		try
		{
			database._connect(false);
			query = database._prepareStatement(ConfigurationJDBCLoader.READ_QUERY);
			rs = query.executeQuery();

			while (rs.next())
			{
				String context = rs.getString("context");

				// Rows with a null or empty context are filed under the default-context key, the
				// same key that setParameter and removeParameter substitute, so both spellings
				// address one entry.
				if (context == null || context.length() == 0)
				{
					context = "##DEFAULT##CONTEXT##";
				}

				Map<String, String> map = cache.get(context);

				if (map == null)
				{
					map = new HashMap<String, String>();
					cache.put(context, map);
				}

				final String name = rs.getString("name");
				String value = rs.getString("value");

				// A null column value is cached as an empty string, so later reads of that
				// parameter return "" rather than null.
				if (value == null)
				{
					value = "";
				}

				// If two rows share a context and name, the one read last wins; the query has no
				// ORDER BY, so which row that is depends on the database.
				map.put(name, value);
			}
		}
		catch (final Throwable e)
		{
			ConfigurationJDBCLoader.logger.error("Error reading configuration data: " + e.getMessage(), e);
			throw new ConfigurationException("Error reading configuration data from '" + uri + "': " + e.getMessage(), e);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (final SQLException e)
				{
					ConfigurationJDBCLoader.logger.error("Failed to close the DB Result Set: " + e.getMessage(), e);
				}
			}
			if (query != null)
			{
				try
				{
					query.close();
				}
				catch (final SQLException e)
				{
					ConfigurationJDBCLoader.logger.error("Failed to close the DB query Set: " + e.getMessage(), e);
				}
			}
			try
			{
				database._disconnect(true);
			}
			catch (final Throwable e)
			{
				// This is thrown from the finally block, so it also fires after a successful read,
				// and it replaces any ConfigurationException already leaving the try block.
				throw new ConfigurationException("Unable to close connection to database with URI '" + uri + "' : "
					+ e.getMessage(), e);
			}
		}

		lastModifiedTimeStamp = getLastModifiedTimeStamp(); //we are setting the lastModifiedTimeStamp here so that we know when the last time load() was executed

		return cache;
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}

	/**
	 * Returns the stored stamp, or 0 when the row is absent, when the value is not a decimal long
	 * (for example "abc" makes Long.parseLong fail), or when any database error occurs; errors are
	 * logged and never propagate.
	 */
	private long getLastModifiedTimeStamp()
	{
		final jdbcWrapper database = jdbcWrapper.getJdbcWrapper(uri);
		PreparedStatement query = null;
		ResultSet rs = null;
		String database_timestamp_string = "";
		long database_timestamp = 0;

		try
		{
			database._connect(false);
			query = database.prepareStatement(ConfigurationJDBCLoader.LASTMODIFIED_READ_QUERY);

			query.setString(1, "##SYSTEM##CONTEXT##");
			query.setString(2, "lastModified");

			rs = query.executeQuery();

			if (rs.next())
			{
				database_timestamp_string = rs.getString("value");
				database_timestamp = Long.parseLong(database_timestamp_string);
			}
			else
			{
				ConfigurationJDBCLoader.logger.debug("No matching rows found for SYSTEM_CONTEXT lastModified.");
			}
		}
		catch (final Throwable e)
		{
			ConfigurationJDBCLoader.logger.error("Error reading the SYSTEM_CONTEXT configuration data from the DB: " + e.getMessage(), e);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (final SQLException e)
				{
					ConfigurationJDBCLoader.logger.error("Failed to close the DB Result Set " + e);
				}
			}
			if (query != null)
			{
				try
				{
					query.close();
				}
				catch (final SQLException e)
				{
					ConfigurationJDBCLoader.logger.error("Failed to close the DB read query " + e);
				}
			}
			try
			{
				database._disconnect(true);
			}
			catch (final Throwable e)
			{
				ConfigurationJDBCLoader.logger.error("Unable to close connection to database with URI '" + uri + "' : " + e.getMessage(), e);

			}
		}
		return database_timestamp;
	}

	@Override
	public boolean isRefreshRequired()
	{
		boolean refreshRequired = false;

		// Each call opens a connection and runs a query. With no stamp row both sides are 0, so no
		// refresh is reported. A write through this loader changes the stamp in the database but
		// not the field, so this returns true until the next load.
		if (getLastModifiedTimeStamp() != lastModifiedTimeStamp)
		{
			refreshRequired = true;
		}
		return refreshRequired;
	}

	/**
	 * Upserts the stamp: it tries UPDATE first and, when no row matched, runs INSERT. It reuses
	 * the caller's open connection, SQL errors propagate to the caller, and an insert that affects
	 * zero rows is only logged. The update and the insert each call System.currentTimeMillis()
	 * separately.
	 */
	private void updateLastModifiedTimeStamp(final jdbcWrapper database)
		throws SQLException

	{
		PreparedStatement updateLastModified = null;
		PreparedStatement insertLastModified = null;

		updateLastModified = database.prepareStatement(ConfigurationJDBCLoader.LASTMODIFIED_UPDATE_QUERY);
		updateLastModified.setLong(1, System.currentTimeMillis());
		updateLastModified.setString(2, "##SYSTEM##CONTEXT##");
		updateLastModified.setString(3, "lastModified");

		if (updateLastModified.executeUpdate() < 1)
		{
			updateLastModified.close();
			updateLastModified = null;
			insertLastModified = database.prepareStatement(ConfigurationJDBCLoader.LASTMODIFIED_INSERT_QUERY);
			insertLastModified.setString(1, "##SYSTEM##CONTEXT##");
			insertLastModified.setString(2, "lastModified");
			insertLastModified.setLong(3, System.currentTimeMillis());

			if (insertLastModified.executeUpdate() < 1)
			{
				ConfigurationJDBCLoader.logger.error("Unable to insert lastModified value into the Database for##SYSTEM##CONTEXT##");
			}
			insertLastModified.close();
		}
		if (updateLastModified != null) updateLastModified.close();
	}

	@Override
	public void setParameter(String context, final String name, final String value)
		throws ConfigurationException
	{
		if (context == null || context.length() == 0)
		{
			context = "##DEFAULT##CONTEXT##";
		}

		// The in-memory cache is updated first, under the normalised context, before the database
		// write.
		super.setParameter(context, name, value);

		final jdbcWrapper database = jdbcWrapper.getJdbcWrapper(uri);
		PreparedStatement update = null;
		PreparedStatement insert = null;

		try
		{
			database._connect(false);
			update = database.prepareStatement(ConfigurationJDBCLoader.UPDATE_QUERY);
			update.setString(1, value);
			update.setString(2, context);
			update.setString(3, name);

			// The stamp is written before the value update runs, and again before an insert, so
			// adding a new parameter rewrites the stamp twice on the same connection.
			updateLastModifiedTimeStamp(database);

			// Zero rows updated means no row exists for this context and name. The update
			// statement is closed and nulled so the finally block does not close it again, and an
			// insert is tried instead.
			if (update.executeUpdate() < 1)
			{
				update.close();
				update = null;
				insert = database.prepareStatement(ConfigurationJDBCLoader.INSERT_QUERY);

				insert.setString(1, context);
				insert.setString(2, name);
				insert.setString(3, value);

				updateLastModifiedTimeStamp(database);

				if (insert.executeUpdate() < 1)
				{
					throw new ConfigurationException("Unable to insert value '" + value + "' for " + context + "/"
						+ name);
				}
			}
		}
		catch (final ConfigurationException e)
		{
			// Rethrown as is so that the insert-failure message is not wrapped a second time by
			// the Throwable handler below.
			throw e;
		}
		catch (final Throwable e)
		{
			ConfigurationJDBCLoader.logger.error("Error updating configuration data: " + e.getMessage(), e);
			throw new ConfigurationException("Unable to insert value '" + value + "' for " + context + "/" + name
				+ ": " + e.getMessage(), e);
		}
		finally
		{
			try
			{
				if (update != null)
				{
					update.close();
				}
			}
			catch (final SQLException e)
			{
				ConfigurationJDBCLoader.logger.error("Unable to close DB update statement: " + e.getMessage(), e);
			}
			try
			{
				if (insert != null)
				{
					insert.close();
				}
			}
			catch (final SQLException e)
			{
				ConfigurationJDBCLoader.logger.error("Unable to close DB insert statement: " + e.getMessage(), e);
			}
			try
			{
				database._disconnect(true);
			}
			catch (final Throwable e)
			{
				// Thrown from finally, so a disconnect failure takes the place of any exception
				// raised earlier in this method.
				throw new ConfigurationException("Unable to commit update/insert of value '" + value + "' for " + context
					+ "/" + name + ": " + e.getMessage(), e);
			}
		}
	}

	@Override
	public void removeParameter(String context, final String name)
		throws ConfigurationException
	{
		if (context == null || context.length() == 0)
		{
			context = "##DEFAULT##CONTEXT##";
		}

		final jdbcWrapper database = jdbcWrapper.getJdbcWrapper(uri);
		PreparedStatement remove = null;

		try
		{
			database._connect(false);
			remove = database.prepareStatement(ConfigurationJDBCLoader.REMOVE_QUERY);

			remove.setString(1, context);
			remove.setString(2, name);
			// The number of deleted rows is ignored, so removing a parameter that does not exist
			// still succeeds and still rewrites the stamp.
			remove.executeUpdate();

			updateLastModifiedTimeStamp(database);

			// Unlike setParameter, the cache entry is removed only after the delete and the stamp
			// update succeed; a database failure leaves the cache unchanged.
			super.removeParameter(context, name);
		}
		catch (final Throwable e)
		{
			ConfigurationJDBCLoader.logger.error("Error updating configuration data: " + e.getMessage(), e);
			throw new ConfigurationException("Unable to remove configuration parameter " + context + "/" + name
				+ ": " + e.getMessage(), e);
		}
		finally
		{
			try
			{
				if (remove != null)
				{
					remove.close();
				}
			}
			catch (final SQLException e)
			{
				ConfigurationJDBCLoader.logger.error("Unable to close DB remove statement: " + e.getMessage(), e);
			}
			try
			{
				database._disconnect(true);
			}
			catch (final Throwable e)
			{
				throw new ConfigurationException("Unable to commit removal of " + context
					+ "/" + name + ": " + e.getMessage(), e);
			}
		}
	}
}
