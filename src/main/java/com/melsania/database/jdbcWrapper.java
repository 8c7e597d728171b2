package com.melsania.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Wraps one database connection named by a URI: "jdbc:..." through
 * DriverManager, "tomcat:NAME" through the JNDI DataSource java:comp/env/NAME
 * and "jboss:NAME" through java:/NAME. The methods whose names start with an
 * underscore throw; the others log the failure and report it in their result.
 */
public class jdbcWrapper
{
	private static final Logger cat = Logger.getLogger(jdbcWrapper.class);

	private final String uri;
	private Connection connection = null;

	private jdbcWrapper(String uri)
	{
		this.uri = uri;
	}

	/**
	 * Returns a new, unconnected wrapper for the URI.
	 */
	public static jdbcWrapper getJdbcWrapper(String uri)
	{
		return new jdbcWrapper(uri);
	}

	public void _connect(boolean autoCommit) throws SQLException
	{
		if (uri.startsWith("tomcat:"))
			connection = lookup("java:comp/env/" + uri.substring("tomcat:".length())).getConnection();
		else if (uri.startsWith("jboss:"))
			connection = lookup("java:/" + uri.substring("jboss:".length())).getConnection();
		else
			connection = DriverManager.getConnection(uri);
		connection.setAutoCommit(autoCommit);
	}

	private DataSource lookup(String name) throws SQLException
	{
		try
		{
			return (DataSource) new InitialContext().lookup(name);
		}
		catch (NamingException e)
		{
			throw new SQLException("Unable to look up data source " + name + ": " + e.getMessage(), e);
		}
	}

	public PreparedStatement _prepareStatement(String sql) throws SQLException
	{
		return connection.prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return _prepareStatement(sql);
	}

	/**
	 * Commits or rolls back, then closes the connection; does nothing when
	 * not connected.
	 */
	public void _disconnect(boolean commit) throws SQLException
	{
		if (connection == null)
			return;
		try
		{
			if (!connection.getAutoCommit())
			{
				if (commit)
					connection.commit();
				else
					connection.rollback();
			}
		}
		finally
		{
			connection.close();
			connection = null;
		}
	}

	public boolean connect(boolean autoCommit)
	{
		try
		{
			_connect(autoCommit);
			return true;
		}
		catch (SQLException e)
		{
			cat.error("Unable to connect to " + uri + ": " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Inserts one row, binding the values as parameters.
	 */
	public boolean executeInsert(String table, String[] columns, Object[] values, String[] types)
	{
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
		StringBuilder params = new StringBuilder();
		for (int i = 0; i < columns.length; i++)
		{
			sql.append(i == 0 ? "" : ",").append(columns[i]);
			params.append(i == 0 ? "?" : ",?");
		}
		sql.append(") VALUES (").append(params).append(')');

		try
		{
			PreparedStatement insert = _prepareStatement(sql.toString());
			try
			{
				for (int i = 0; i < values.length; i++)
					insert.setObject(i + 1, values[i]);
				return insert.executeUpdate() == 1;
			}
			finally
			{
				insert.close();
			}
		}
		catch (SQLException e)
		{
			cat.error("Unable to insert into " + table + ": " + e.getMessage(), e);
			return false;
		}
	}

	public void disconnect(boolean commit)
	{
		try
		{
			_disconnect(commit);
		}
		catch (SQLException e)
		{
			cat.error("Unable to disconnect from " + uri + ": " + e.getMessage(), e);
		}
	}
}
