/*
 * Implements ArtifactVersion by returning the constants inherited from Version.
 */
package com.melsania.common;

public class OJCommonVersion extends Version implements ArtifactVersion {

    @Override
    public String getVersion() {
        // Joins the three number parts with dots, so the current constants give "3.48.1".
        return String.format("%s.%s.%s", MajorVersion, MinorVersion, MinorMinorVersion);
    }

	@Override
	public String getModuleName() {
		return ModuleName;
	}

	@Override
	public String getBranchName() {
		return BranchName;
	}

	@Override
	public String getBuildDate() {
		return BuildDate;
	}

}
