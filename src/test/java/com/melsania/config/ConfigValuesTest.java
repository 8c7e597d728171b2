/*
 * Tests three things against in-memory H2 databases. ConfigParamInjector replaces ${name}
 * placeholders with store values, ConfigValidatorFactory checks a value against a type spec before
 * storing it, and jdbcWrapperAppender, configured through log4j properties, turns one log message
 * into one table row.
 */
package com.melsania.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsania.config.validator.ConfigValidationException;
import com.melsania.config.validator.ConfigValidatorFactory;
import com.melsania.utils.DOMUtilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Test;
import org.w3c.dom.Document;

public class ConfigValuesTest {

	@Test
	public void injectsParameters() throws Exception {
		ConfigurationLoader loader = ConfigurationLoaderFactory.getInstance()
				.getConfigurationLoader(ConfigurationStoreTest.jdbcStore("inject"));
		ConfigParamInjector injector = new ConfigParamInjector(loader);
		// With context "hotel", host resolves to the hotel value (db2), while port falls back to
		// the default context (5432).
		assertEquals("db2:5432", injector.injectParam("${host}:${port}", "hotel"));
		Document doc = DOMUtilities.parse("<c url=\"http://${host}/\"><p>${port}</p></c>");
		// An empty context takes the default values, so host becomes db1. Placeholders in
		// attributes and in text nodes are both replaced.
		injector.injectConfigParams(doc, "");
		assertEquals("<c url=\"http://db1/\"><p>5432</p></c>", DOMUtilities.serialise(doc));
		try {
			// An unknown placeholder must raise ConfigNotFoundException rather than be left in
			// place.
			injector.injectParam("${nope}", null);
			fail();
		}
		catch (ConfigNotFoundException expected) {
		}
	}

	@Test
	public void validatesBeforeSetting() throws Exception {
		ConfigurationLoader loader = ConfigurationLoaderFactory.getInstance()
				.getConfigurationLoader(ConfigurationStoreTest.jdbcStore("validate"));
		ConfigValidatorFactory validators = ConfigValidatorFactory.getInstance();
		// Each row holds a validator spec, a value it must accept and a value it must reject. For
		// example, "list:a|b|c" accepts b and rejects d.
		String[][] cases = {
				{"boolean", "true", "yes"},
				{"double", "2.5", "two"},
				{"integer", "42", "4.2"},
				{"list:a|b|c", "b", "d"},
				{"regexp:[A-Z]{3}", "LHR", "lhr"},
				{"url", "http://example.com/x", "not a url"},
		};
		for (String[] c : cases) {
			// Non-word characters are stripped from the spec to make a distinct parameter name for
			// each case. For example, "regexp:[A-Z]{3}" becomes "regexpAZ3".
			String name = c[0].replaceAll("\\W", "");
			validators.validate(loader, c[0], "ctx", name, c[1]);
			assertEquals(c[0], c[1], loader.getParameter("ctx", name));
			try {
				validators.validate(loader, c[0], "ctx", name + "2", c[2]);
				fail(c[0] + " accepted " + c[2]);
			}
			catch (ConfigValidationException expected) {
			}
			// A rejected value must never reach the store, since validation comes before
			// setParameter.
			assertNull(c[0], loader.getParameter("ctx", name + "2"));
		}
		// The "string" type is expected to accept any value.
		validators.validate(loader, "string", "ctx", "s", "anything");
		assertEquals("anything", loader.getParameter("ctx", "s"));
	}

	@Test
	public void appenderWritesAMessageAsARow() throws Exception {
		String url = "jdbc:h2:mem:log;DB_CLOSE_DELAY=-1";
		Connection con = DriverManager.getConnection(url);
		con.createStatement().execute("CREATE TABLE events (lvl VARCHAR(10), msg VARCHAR(100), at TIMESTAMP)");
		Properties props = new Properties();
		// The audit logger writes only to appender DB, because additivity false keeps its events
		// away from the root appenders.
		props.setProperty("log4j.logger.audit", "INFO, DB");
		props.setProperty("log4j.additivity.audit", "false");
		props.setProperty("log4j.appender.DB", "com.melsania.utils.jdbcWrapperAppender");
		props.setProperty("log4j.appender.DB.URL", url);
		props.setProperty("log4j.appender.DB.TableName", "events");
		props.setProperty("log4j.appender.DB.Delimiter", "|");
		// Names and types are lists split by the configured Delimiter '|', and the two lists are
		// matched by position.
		props.setProperty("log4j.appender.DB.ColumnName", "|lvl|msg|at|");
		props.setProperty("log4j.appender.DB.ColumnType", "|varchar|varchar|timestamp|");
		PropertyConfigurator.configure(props);

		// The message is a set of name~value pairs joined by '^', and each name matches a
		// configured column. The time carries 'Z', so it is read as UTC.
		Logger.getLogger("audit").info("lvl~INFO^msg~booked^at~2024-03-05T10:20:30Z");

		ResultSet rs = con.createStatement().executeQuery("SELECT lvl, msg, at FROM events");
		rs.next();
		assertEquals("INFO", rs.getString(1));
		assertEquals("booked", rs.getString(2));
		// The stored timestamp is compared as milliseconds since the epoch.
		assertEquals(1709634030000L, rs.getTimestamp(3).getTime());

		// A blank message is logged between the rows. The test only requires that the next
		// well-formed message still becomes a row.
		Logger.getLogger("audit").info(" ");
		Logger.getLogger("audit").info("lvl~WARN^msg~next^at~2024-03-05T10:20:30Z");
		rs = con.createStatement().executeQuery("SELECT msg FROM events WHERE lvl = 'WARN'");
		assertTrue(rs.next());
		assertEquals("next", rs.getString(1));
		con.close();
	}
}
