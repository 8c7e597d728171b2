package com.melsania.common;

import org.apache.log4j.Logger;

/**
 * Class for comparing module versions with the expected version
 */
public abstract class VersionChecker {


	private static final Logger cat = Logger.getLogger(VersionChecker.class);

	/**
	 * Constructor that verifies the runtime version of dependent modules with the expected version. Expected version
	 * is the version the dependent modules were in when this library was compiled
	 * @param product Name of the library, which is used for logging purposes
	 */
	public VersionChecker(String product) {

		// The version this library expected, i.e., the version it was compiled with
		ParsedVersion expectedVersion = new ParsedVersion(getVersion());

		// Walk through the available modules to check that their runtime versions
		// match this library's expected version
		for (ArtifactVersion artifactVersion : VersionScanner.getAvailableCommonVersions()) {
			// The runtime version also records whether the module is a release build, taken from
			// its build date.
			ParsedVersion runtimeVersion = new ParsedVersion(artifactVersion);

			// A mismatch is only logged and construction always continues. The patch number is
			// compared only when major and minor already match.
			if (!runtimeVersion.isMajorMinorEqual(expectedVersion)) {
				cat.error(product + " was built with " + artifactVersion.getModuleName() + " version " + expectedVersion
						+ " but is running with " + runtimeVersion);
			} else if (runtimeVersion.isMinorMinorEarlier(expectedVersion)) {
				cat.error(product + " was built with later " + artifactVersion.getModuleName() + " version " + expectedVersion
						+ " but is running with " + runtimeVersion);
			}
			
			// This is checked separately from the version comparison. this.isRelease() runs inside
			// the superclass constructor, before subclass fields are set, so it must not depend on
			// them.
			if( this.isRelease() && !runtimeVersion.isRelease() ) {
				cat.error(product + " was built with a release version " + expectedVersion
						+ " but is running with development version " + runtimeVersion);
			}
		}
	}

	/**
	 *	Returns the version of the built module
	 */
	protected abstract String getVersion();

	/**
	 *	Returns if the version represents a release build
	 */
	protected abstract boolean isRelease();

	/**
	 * Class to parse versions
	 */
	private class ParsedVersion {

		/**
		 * Major and minor are compared as text, so "03" does not equal "3". Only minorMinor is
		 * compared as a number.
		 */
		private final String major;
		private final String minor;
		private final String minorMinor;
		private boolean release;

		private ParsedVersion(String version) {
			// The version needs at least three dot-separated parts; "3.48" throws
			// ArrayIndexOutOfBoundsException. Any parts after the third are ignored.
			String[] tokens = version.split("\\.");
			major = tokens[0];
			minor = tokens[1];
			minorMinor = tokens[2];
			release = false;
		}

		public ParsedVersion(ArtifactVersion artifactVersion) {
			this(artifactVersion.getVersion());
			// This is a release build unless the build date contains "Development". A null build
			// date throws NullPointerException.
			release = !artifactVersion.getBuildDate().contains("Development") ;
		}

		boolean isMajorMinorEqual(ParsedVersion other) {
			return major.equals(other.major) && minor.equals(other.minor);
		}

		boolean isMinorMinorEarlier(ParsedVersion other) {
			// The comparison is numeric, so "10" counts as later than "9". A non-numeric part
			// throws NumberFormatException.
			return Integer.valueOf(minorMinor) < Integer.valueOf(other.minorMinor);
		}

		@Override
		public String toString() {
			return major + "." + minor + "." + minorMinor;
		}

		boolean isRelease() {
			return release;
		}
	}
    
}
