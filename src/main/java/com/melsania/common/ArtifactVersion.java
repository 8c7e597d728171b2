/*
 * Exposes a built module's version, module name, branch and build date.
 */
package com.melsania.common;

public interface ArtifactVersion {

    public String getVersion();

	public String getModuleName();

	public String getBranchName();

	public String getBuildDate();
	
}
