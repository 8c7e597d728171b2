/*
 * Drives the coverage proxy through a full cycle against the tool class it loads by name: check
 * availability, start, stop, restart, then dump once to standard output and once to a file. The
 * file dump must match exactly. A reset must then succeed once and fail when nothing is left to
 * clear. Finally, a class name that cannot be loaded must make the proxy report the tool as
 * unavailable.
 */
package com.melsania.utils.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XSLCodeCoverageProxyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void switchesCoverageThroughTheTool() throws Exception {
		assertTrue(XSLCodeCoverageProxy.available());
		assertTrue(XSLCodeCoverageProxy.startCoverage());
		assertFalse(XSLCodeCoverageProxy.isSuspend());
		assertTrue(XSLCodeCoverageProxy.stopCoverage());
		assertTrue(XSLCodeCoverageProxy.isSuspend());
		assertTrue(XSLCodeCoverageProxy.startCoverage());
		assertTrue(XSLCodeCoverageProxy.logCache());

		File dump = new File(tmp.getRoot(), "coverage.txt");
		assertTrue(XSLCodeCoverageProxy.logCache(dump.getPath()));
		// The dump holds the suspended flag, then the event counts in name order. One each of
		// enable, initialise and suspend means the two starts and one stop must reach the tool as
		// three separate events, and the isSuspend checks must count nothing.
		assertEquals("suspended=false\nenable=1\ninitialise=1\nsuspend=1\n",
				new String(Files.readAllBytes(dump.toPath()), "UTF-8").replace("\r", ""));
		assertTrue(XSLCodeCoverageProxy.resetCache(false));
		assertFalse(XSLCodeCoverageProxy.resetCache(false));

		XSLCodeCoverageProxy.setClassName("com.example.NoSuchTool");
		try {
			assertFalse(XSLCodeCoverageProxy.available());
		}
		finally {
			// setClassName is a static call, so the name outlives this test; restoring it in
			// finally keeps a failed assertion from leaving later tests with no tool.
			XSLCodeCoverageProxy.setClassName("com.cakupan.xslt.util.XSLTCakupanUtil");
		}
	}
}
