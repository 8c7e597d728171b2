package com.melsania.common;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Ordering;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.ServiceLoader;

import org.apache.commons.lang.ArrayUtils;

/**
 * Class to scan version information from ArtifactVersion implementations
 */
public class VersionScanner {

	private static final String FILE_PROTOCOL = "file:";
	private static final String JAR_EXT = ".jar";

	/**
	 * A module counts as common only when getModuleName matches one of these names exactly, e.g.
	 * Version.ModuleName "Common - Utilities".
	 */
	private static final String[] COMMON_MODULES = {"Common - Ant Tasks", "Common - Utilities", "Common - Database Utilities", "Common - Statistics", "Common - Struts XML Framework", "Common - XML Encryption"};

	/**
	 * @deprecated This constructor does nothing
	 */
	@Deprecated
	public VersionScanner(String jarfile) throws VersionException {
	}

	/**
	 * Gets versions from ArtifactVersion implementations
	 */
	public static Collection<ArtifactVersion> getAvailableVersions() {
		// ServiceLoader.load uses the thread context class loader and creates fresh provider
		// instances on every call.
		ServiceLoader<ArtifactVersion> serviceLoader = ServiceLoader.load(ArtifactVersion.class);

		return FluentIterable.from(serviceLoader)
							 .toSortedList(new Ordering<ArtifactVersion>() {
								 @Override
								 public int compare(ArtifactVersion first, ArtifactVersion second) {
									 // Results are sorted by module name. A null module name
									 // throws NullPointerException.
									 return first.getModuleName().compareTo(second.getModuleName());
								 }
							 });
	}

	public static Collection<ArtifactVersion> getAvailableCommonVersions() {
		return FluentIterable.from(getAvailableVersions())
				             .filter(new Predicate<ArtifactVersion>() {
				            	 @Override
				            	 public boolean apply(ArtifactVersion artifactVersion) {
				            		 // Only modules named in COMMON_MODULES are kept, in the same
				            		 // sorted order.
				            		 return ArrayUtils.contains(COMMON_MODULES, artifactVersion.getModuleName());
				            	 }
				             })
				             .toList();
	}

	/**
	 * Gets the version of an ArtifactVersion implementation by module name
	 */
	public static Optional<ArtifactVersion> getVersionByProductName(final String productName) {
		// Returns the first module whose name equals productName exactly, or Optional.absent()
		// when none does.
		return FluentIterable.from(getAvailableVersions())
							 .firstMatch(new Predicate<ArtifactVersion>() {
				                 @Override
				                 public boolean apply(ArtifactVersion artifactVersion) {
				                     return artifactVersion.getModuleName().equals(productName);
				                 }
			                 });
	}

	/**
	 * Looks up a jar file in the classpath given a class that is loadable from that jar file
	 */
	public static String getJarLocation(Class klazz) {
		// Turns the class name into a resource path, e.g. com.melsania.common.Version becomes
		// com/melsania/common/Version.class.
		String classResource = klazz.getCanonicalName().replaceAll("\\.", "/") + ".class";
		ClassLoader cl = Thread.currentThread().getContextClassLoader();

		URL url = cl.getResource(classResource);
		if (url != null) {
			// The URI decodes percent escapes such as %20; for a jar: URL its scheme-specific part
			// is what getPath gives, e.g. "file:/tmp/my mods/a.jar!/x/Y.class".
			String location = URI.create(url.toString()).getSchemeSpecificPart();
			// indexOf returns -1 when there is no ".jar", which makes endPos exactly 3, so the
			// check below fails. For "file:/C:/lib/a.jar!/x/Y.class", the cut ends right after
			// "a.jar".
			int endPos = location.indexOf(JAR_EXT) + JAR_EXT.length();
			if (endPos > JAR_EXT.length()) {

				int startPos = 0;

				if (location.startsWith(FILE_PROTOCOL)) {
					// Strips the "file:" prefix, e.g. "file:/tmp/lib/a.jar" becomes
					// "/tmp/lib/a.jar".
					startPos += FILE_PROTOCOL.length();
				}

				return location.substring(startPos, endPos);
			}
		}

		// Returned when the class resource is missing or not inside a jar. Callers get this text,
		// never null.
		return "Not Found";
	}

	/**
	 * @deprecated Returns the jar file names of the available common modules
	 */
	@Deprecated
	public static String[] getJARNames() {
		return FluentIterable.from(getAvailableCommonVersions())
							 .transform(new Function<ArtifactVersion, String>() {
								 @Override
								 public String apply(ArtifactVersion artifactVersion) {
									 File jar = new File(getJarLocation(artifactVersion.getClass()));
									 // "Not Found" and any path that is not an existing file map
									 // to null, and the notNull filter then drops them.
									 return jar.isFile() ? jar.getName() : null;
								 }
							 })
							 .filter(Predicates.notNull())
							 .toArray(String.class);
	}

	/**
	 * @deprecated Always returns an empty string
	 */
	@Deprecated
	public String getVersion() {
		return "";
	}

	/**
	 * @deprecated Always returns false
	 */
	@Deprecated
	public boolean isRelease() {
		return false;
	}

	/**
	 * @deprecated Always returns an empty string
	 */
	@Deprecated
	public String getJARPath() {
		return "";
	}

	/**
	 * @deprecated Always returns an empty string
	 */
	@Deprecated
	public String getMajor() {
		return "";
	}
	
	/**
	 * @deprecated Always returns an empty string
	 */
	@Deprecated
	public String getMinor() {
		return "";
	}
	
	/**
	 * @deprecated Always returns an empty string
	 */
	@Deprecated
	public String getMinorMinor() {
		return "";
	}
}
