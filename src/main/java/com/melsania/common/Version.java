/*
 * Holds compile-time version constants that OJCommonVersion returns.
 */
package com.melsania.common;

public class Version {

	public static final String MajorVersion = "3";

	public static final String MinorVersion = "48";

	public static final String MinorMinorVersion = "1";

	/**
	 * VersionChecker treats a build date containing "Development" as a non-release build.
	 */
	public static final String BuildDate = "Aug 03, 2018 12:04:25 IST (Development)";

	public static final String BranchName = "team_customer_main_feature_xhotel_upgrade_4_68_2";

	public static final String ModuleName = "Common - Utilities";
	
}
