package com.melsania.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionScannerTest {

	@Test
	public void findsThisModuleThroughTheServiceLoader() {
		ArtifactVersion version = VersionScanner.getVersionByProductName("Common - Utilities").get();
		assertEquals("3.48.1", version.getVersion());

		boolean listed = false;
		for (ArtifactVersion v : VersionScanner.getAvailableCommonVersions()) {
			listed |= "Common - Utilities".equals(v.getModuleName());
		}
		assertTrue(listed);
	}
}
