/*
 * Tests ConfigurationLoaderFactory and its loaders. File-folder stores and in-memory H2 stores are
 * built with the same data by fileStore and jdbcStore, so checkStore can run the same reads,
 * writes and cross-loader refresh checks on either kind. Further tests cover loader choice by URI
 * prefix, failures on broken files or missing tables, a caller-written refreshing store,
 * JNDI-reached stores, parent chaining, and dumping or migrating one store into another.
 */
package com.melsania.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsania.utils.DOMUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class ConfigurationStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One shared factory is used for every loader in these tests.
	 */
	private static final ConfigurationLoaderFactory FACTORY = ConfigurationLoaderFactory.getInstance();

	/**
	 * Any existing file of the same name is overwritten, which the broken-file test relies on.
	 */
	private File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
		return file;
	}

	/**
	 * Three files are written: the default context with host and port, an empty system-context
	 * file, and a hotel context that overrides host. The folder becomes a "file:" URI.
	 */
	private String fileStore() throws Exception {
		write("default.xml", "<Configuration><Parameter Name=\"host\" Value=\"db1\"/><Parameter Name=\"port\" Value=\"5432\"/></Configuration>");
		write("system.xml", "<Configuration Context=\"##SYSTEM##CONTEXT##\"/>");
		write("hotel-settings.xml", "<Configuration Context=\"hotel\"><Parameter Name=\"host\" Value=\"db2\"/></Configuration>");
		return "file:" + tmp.getRoot().getPath();
	}

	/** A fresh H2 database holding the shipped schema. */
	static String jdbcStore(String name) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// loaders opened later still see the data. NON_KEYWORDS=VALUE lets H2 take VALUE as a
		// plain identifier. The name gives each test its own database.
		String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
		Connection con = DriverManager.getConnection(url);
		Reader schema = new InputStreamReader(ConfigurationJDBCLoader.class.getResourceAsStream("configuration.sql"), "UTF-8");
		StringBuilder sql = new StringBuilder();
		for (int c; (c = schema.read()) != -1;) sql.append((char) c);
		// "--" line comments are removed before the shipped script is run as one statement.
		con.createStatement().execute(sql.toString().replaceAll("--[^\n]*", ""));
		// The rows match fileStore's files, plus a lastModified entry in the system context.
		con.createStatement().execute("INSERT INTO configuration VALUES ('##DEFAULT##CONTEXT##', 'host', 'db1')");
		con.createStatement().execute("INSERT INTO configuration VALUES ('##DEFAULT##CONTEXT##', 'port', '5432')");
		con.createStatement().execute("INSERT INTO configuration VALUES ('hotel', 'host', 'db2')");
		con.createStatement().execute("INSERT INTO configuration VALUES ('##SYSTEM##CONTEXT##', 'lastModified', '1000')");
		con.close();
		return url;
	}

	/**
	 * Both loaders open the same store. isLocalParameter is true only when the context itself
	 * holds the value, and calls without a context act on the default context.
	 */
	private static void checkStore(ConfigurationLoader loader, ConfigurationLoader other) throws Exception {
		assertFalse(loader.isRefreshRequired());
		assertFalse(other.isRefreshRequired());
		assertEquals("db2", loader.getParameter("hotel", "host"));
		assertEquals("5432", loader.getParameter("hotel", "port"));
		assertEquals("db1", loader.getParameter("host"));
		assertTrue(loader.isLocalParameter("host", "hotel"));
		assertFalse(loader.isLocalParameter("port", "hotel"));

		loader.setParameter("hotel", "rooms", "12");
		loader.removeParameter("port");
		assertEquals("12", loader.getParameter("hotel", "rooms"));
		assertNull(loader.getParameter("hotel", "port"));

		// The pause lets the clock move on before the second write, so the change that other must
		// detect is not stamped at the moment it loaded.
		Thread.sleep(20);
		loader.setParameter("hotel", "rooms", "14");
		assertTrue(other.isRefreshRequired());
		// The other loader sees the new value and the removed port only after reload.
		other.reload();
		assertEquals("14", other.getParameter("hotel", "rooms"));
		assertNull(other.getParameter("port"));
	}

	@Test
	public void factoryPicksTheLoaderByPrefix() throws Exception {
		// The "file:" and "conf:" prefixes give file loaders and "jdbc:" gives a JDBC loader. A
		// null URI and an unknown prefix both raise ConfigurationException.
		assertTrue(FACTORY.getConfigurationLoader(fileStore()) instanceof ConfigurationFileLoader);
		assertTrue(FACTORY.getConfigurationLoader(jdbcStore("factory")) instanceof ConfigurationJDBCLoader);
		assertTrue(FACTORY.getConfigurationLoader("conf:" + tmp.getRoot().getPath()) instanceof ConfigurationFileLoader);
		for (String uri : new String[] {null, "ldap:whatever"}) {
			try {
				FACTORY.getConfigurationLoader(uri);
				fail(uri);
			}
			catch (ConfigurationException expected) {
			}
		}
	}

	@Test
	public void fileStoreReadsWritesAndSeesOtherWriters() throws Exception {
		String uri = fileStore();
		checkStore(FACTORY.getConfigurationLoader(uri), FACTORY.getConfigurationLoader(uri));
		// The writes go into the existing files: there are still three files, and rooms lands in
		// the hotel file.
		assertEquals(3, tmp.getRoot().list().length);
		String hotel = new String(Files.readAllBytes(new File(tmp.getRoot(), "hotel-settings.xml").toPath()), "UTF-8");
		assertTrue(hotel, hotel.contains("<Parameter Name=\"rooms\" Value=\"14\"/>"));

		ConfigurationLoader loader = FACTORY.getConfigurationLoader(uri);
		// The hotel file is rewritten without its closing root tag. A write must then fail, and
		// the broken file must keep its old content rather than be replaced.
		File broken = write("hotel-settings.xml", "<Configuration Context=\"hotel\"><Parameter Name=\"rooms\" Value=\"14\"/>");
		try {
			loader.setParameter("hotel", "beds", "2");
			fail();
		}
		catch (ConfigurationException expected) {
		}
		assertTrue(new String(Files.readAllBytes(broken.toPath()), "UTF-8").contains("rooms"));
	}

	@Test
	public void jdbcStoreReadsWritesAndSeesOtherWriters() throws Exception {
		String uri = jdbcStore("store");
		checkStore(FACTORY.getConfigurationLoader(uri), FACTORY.getConfigurationLoader(uri));
	}

	@Test
	public void jdbcStoreWithoutItsTableFailsToLoad() throws Exception {
		try {
			// A database without the configuration table must fail as soon as the loader is built.
			FACTORY.getConfigurationLoader("jdbc:h2:mem:notable;DB_CLOSE_DELAY=-1");
			fail();
		}
		catch (ConfigurationException expected) {
		}
	}

	/** A caller's refreshing store, counting its loads. */
	static class CountingStore extends ConfigurationLoaderRefresh {
		/**
		 * Counts the calls to load.
		 */
		int loads;

		CountingStore() throws ConfigurationException {
			// The "counting:" URI is handled only by this subclass's load method.
			super(FACTORY, "counting:");
		}

		/**
		 * Returns a map from context to a map of name to value, with only the default context
		 * holding configStoreReload.
		 */
		protected Map<String, Map<String, String>> load(String uri) {
			loads++;
			Map<String, Map<String, String>> data = new HashMap<String, Map<String, String>>();
			data.put("##DEFAULT##CONTEXT##", new HashMap<String, String>(Collections.singletonMap("configStoreReload", "60")));
			return data;
		}

		public boolean isReadOnly() {
			return true;
		}
	}

	@Test
	public void aRefreshingStoreLoadsOnceWhenBuilt() throws Exception {
		CountingStore store = new CountingStore();
		assertEquals("60", store.getParameter("configStoreReload"));
		// Building the store loads it exactly once, and the read that follows does not load again.
		assertEquals(1, store.loads);
	}

	@Test
	public void jdbcStoreTakesTheEmptyContextAsTheDefault() throws Exception {
		ConfigurationLoader loader = FACTORY.getConfigurationLoader(jdbcStore("empty"));
		// The empty context string writes to the default context. getContexts then lists only
		// hotel, with neither the default nor the system context.
		loader.setParameter("", "lang", "en");
		assertEquals("en", loader.getParameter("lang"));
		Set<String> contexts = new HashSet<String>();
		for (Iterator<String> it = loader.getContexts(); it.hasNext();) contexts.add(it.next());
		assertEquals(java.util.Collections.singleton("hotel"), contexts);
	}

	@Test
	public void storesWithoutDefaultsDumpAndMigrateAfterAReload() throws Exception {
		// Only a hotel file exists, with no default.xml. After a reload, migration and the
		// document export must still carry the hotel parameters.
		write("hotel.xml", "<Configuration Context=\"hotel\"><Parameter Name=\"rooms\" Value=\"12\"/></Configuration>");
		ConfigurationLoader loader = FACTORY.getConfigurationLoader("file:" + tmp.getRoot().getPath());
		loader.reload();
		ConfigurationLoader copy = FACTORY.getConfigurationLoader("file:" + tmp.newFolder("copy").getPath());
		loader.migrateTo(copy);
		assertEquals("12", copy.getParameter("hotel", "rooms"));
		String doc = DOMUtilities.serialise(loader.getConfigurationAsDocument());
		assertTrue(doc, doc.contains("<Context Name=\"hotel\"><Parameter Name=\"rooms\" Value=\"12\"/></Context>"));
	}

	@Test
	public void containerUrisReachTheStoreThroughJndi() throws Exception {
		// simple-jndi's in-memory context is used. It is shared so that each new InitialContext
		// sees these bindings, and '/' splits names such as java:comp/env/ConfigDS. The properties
		// are cleared in finally.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		System.setProperty("org.osjava.sj.delimiter", "/");
		try {
			JdbcDataSource ds = new JdbcDataSource();
			ds.setURL(jdbcStore("jndi"));
			InitialContext ctx = new InitialContext();
			// The data source is bound under both names that jdbcWrapper looks up, java:comp/env/
			// for "tomcat:" URIs and java:/ for "jboss:" URIs.
			ctx.createSubcontext("java:comp").createSubcontext("env").bind("ConfigDS", ds);
			ctx.createSubcontext("java:").bind("ConfigDS", ds);
			assertEquals("db2", FACTORY.getConfigurationLoader("tomcat:ConfigDS").getParameter("hotel", "host"));
			assertEquals("db1", FACTORY.getConfigurationLoader("jboss:ConfigDS").getParameter("host"));
		}
		finally {
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
			System.clearProperty("org.osjava.sj.jndi.shared");
			System.clearProperty("org.osjava.sj.delimiter");
		}
	}

	@Test
	public void chainsParentsAndCopiesStores() throws Exception {
		String parentUri = jdbcStore("parent");
		File childDir = tmp.newFolder("child");
		// The child is a file store with its own values for own and port. Its parent becomes the
		// JDBC store.
		ConfigurationLoader child = FACTORY.getConfigurationLoader("file:" + childDir.getPath());
		child.setParameter("own", "yes");
		child.setParameter("port", "6000");
		child.setParent(parentUri);
		assertEquals(parentUri, child.getParent().getURI());
		// The parent link is persisted, so a fresh loader on the child folder finds the same
		// parent.
		assertEquals(parentUri, FACTORY.getConfigurationLoader("file:" + childDir.getPath()).getParent().getURI());
		// Hotel's host comes from the parent, and the default map from getMap(null) includes the
		// parent's host.
		assertEquals("db2", child.getParameter("hotel", "host"));
		assertEquals("db1", child.getMap(null).get("host"));

		Set<String> contexts = new HashSet<String>();
		for (Iterator<String> it = child.getContexts(); it.hasNext();) contexts.add(it.next());
		// Contexts and parameter names are merged from child and parent: own and port from the
		// child, host and hotel from the parent.
		assertEquals(java.util.Collections.singleton("hotel"), contexts);
		Set<String> names = new HashSet<String>();
		for (Iterator<String> it = child.getParameters(); it.hasNext();) names.add(it.next());
		assertTrue(names.containsAll(java.util.Arrays.asList("own", "host", "port")));

		Document doc = child.getConfigurationAsDocument();
		assertTrue(DOMUtilities.serialise(doc).contains("<Parameter Name=\"own\" Value=\"yes\"/>"));

		ConfigurationLoader flat = FACTORY.getConfigurationLoader("file:" + tmp.newFolder("flat").getPath());
		// dumpTo writes the merged view, with the child's values overriding the parent's, so port
		// is 6000 rather than 5432.
		child.dumpTo(flat);
		assertEquals("db2", flat.getParameter("hotel", "host"));
		assertEquals("yes", flat.getParameter("own"));
		assertEquals("6000", flat.getParameter("port"));

		ConfigurationLoader copy = FACTORY.getConfigurationLoader(jdbcStore("copy"));
		child.migrateTo(copy);
		assertEquals("yes", copy.getParameter("own"));

		// Once the parent is cleared, no inherited value remains visible.
		child.setParent(null);
		assertNull(child.getParent());
		assertNull(child.getParameter("hotel", "host"));
	}
}
