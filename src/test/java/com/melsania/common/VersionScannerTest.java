/*
 * Tests VersionScanner and VersionChecker. VersionScanner is checked for finding this module by
 * product name, listing it among the available versions, locating the jar a class came from, and
 * naming the module's jar when the module runs from one. VersionChecker is checked by capturing
 * what it logs while a Checker is built.
 */
package com.melsania.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.FluentIterable;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionScannerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findsThisModuleThroughTheServiceLoader() {
		// The module's own entry must be found by product name, with the build date taken from
		// Version.BuildDate.
		ArtifactVersion version = VersionScanner.getVersionByProductName("Common - Utilities").get();
		assertEquals("3.48.1", version.getVersion());
		assertEquals(Version.BuildDate, version.getBuildDate());

		// The flag is OR-accumulated, so it stays true once any listed version carries the module
		// name.
		boolean listed = false;
		for (ArtifactVersion v : VersionScanner.getAvailableCommonVersions()) {
			listed |= "Common - Utilities".equals(v.getModuleName());
		}
		assertTrue(listed);

		// The extended version is expected to keep the wrapped version and add a location that can
		// be set.
		ExtendedArtifactVersion extended = new ExtendedArtifactVersion(version);
		extended.setLocation("here");
		assertEquals("3.48.1", extended.getVersion());
		assertEquals("here", extended.getLocation());
	}

	@Test
	public void locatesTheJarOfAClass() {
		// Guava is loaded from a jar, so a file path is expected. This test class is loaded from a
		// classes folder, for which "Not Found" is expected.
		String guava = VersionScanner.getJarLocation(FluentIterable.class);
		assertTrue(guava, guava.endsWith("guava-20.0.jar"));
		assertTrue(guava, new File(guava).isFile());
		assertEquals("Not Found", VersionScanner.getJarLocation(VersionScannerTest.class));
	}

	@Test
	public void namesTheJarOfTheModuleWhenItRunsFromOne() throws Exception {
		// The folder holding the compiled main classes, found through Version's code source. Its
		// files are copied into a new jar.
		Path classes = new File(Version.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
		// a folder whose URL is percent-escaped, and a '+' that stays a '+'
		File jar = new File(tmp.newFolder("my+mods 2"), "common.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		List<Path> files = new ArrayList<Path>();
		for (Object p : Files.walk(classes).toArray()) files.add((Path) p);
		for (Path p : files) {
			if (Files.isRegularFile(p)) {
				// Entry names are made relative to the classes folder and use '/' on every
				// platform, as jar entries require.
				out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
				out.write(Files.readAllBytes(p));
			}
		}
		out.close();

		URL[] urls = {jar.toURI().toURL(),
				new File(VersionScanner.getJarLocation(FluentIterable.class)).toURI().toURL(),
				new File(VersionScanner.getJarLocation(ArrayUtils.class)).toURI().toURL()};
		// A null parent keeps the test classpath out of this loader. VersionScanner loaded through
		// it therefore comes from the built jar, with only the guava and commons-lang jars beside
		// it.
		ClassLoader loader = new URLClassLoader(urls, null);
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		// The context loader is swapped for the call and restored in finally, so later tests see
		// the original one.
		Thread.currentThread().setContextClassLoader(loader);
		try {
			// The method is invoked by reflection because the class from the new loader is not the
			// one compiled into this test. Only the jar's file name is expected back.
			Object names = loader.loadClass(VersionScanner.class.getName()).getMethod("getJARNames").invoke(null);
			assertArrayEquals(new String[] {"common.jar"}, (String[]) names);
		}
		finally {
			Thread.currentThread().setContextClassLoader(before);
		}
	}

	/**
	 * The values are static because the check runs during construction, as check() shows. Instance
	 * fields would still be unset while the superclass constructor runs.
	 */
	private static class Checker extends VersionChecker {
		static String version;
		static boolean release;

		Checker() {
			super("Product");
		}

		protected String getVersion() {
			return version;
		}

		protected boolean isRelease() {
			return release;
		}
	}

	/**
	 * Collects the rendered message of each event that VersionChecker's logger emits while one
	 * Checker is built. The appender is removed in finally so it never collects for a later call.
	 */
	private static List<String> check(String version, boolean release) {
		final List<String> errors = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				errors.add(event.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(VersionChecker.class).addAppender(appender);
		try {
			Checker.version = version;
			Checker.release = release;
			new Checker();
		}
		finally {
			Logger.getLogger(VersionChecker.class).removeAppender(appender);
		}
		return errors;
	}

	@Test
	public void checkerReportsMismatchedVersions() {
		// A matching version logs nothing. An older build version and a later build version each
		// give their own message, and the release flag with a matching version reports a
		// development version.
		assertTrue(check("3.48.1", false).isEmpty());
		assertTrue(check("3.47.1", false).get(0).contains("was built with Common - Utilities version 3.47.1"));
		assertTrue(check("3.48.2", false).get(0).contains("was built with later"));
		assertTrue(check("3.48.1", true).get(0).contains("running with development version 3.48.1"));
	}
}
