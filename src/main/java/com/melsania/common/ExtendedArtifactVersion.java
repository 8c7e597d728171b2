/*
 * Wraps another ArtifactVersion, forwarding all four version getters to it, and adds a location
 * string that stays null until setLocation is called.
 */
package com.melsania.common;

public class ExtendedArtifactVersion implements ArtifactVersion {

	private ArtifactVersion version;
	private String location;

	/**
	 * The wrapped instance must be non-null, because every getter dereferences it.
	 */
	public ExtendedArtifactVersion(ArtifactVersion version) {
		this.version = version;
	}

	@Override
	public String getVersion() {
		return version.getVersion();
	}

	@Override
	public String getModuleName() {
		return version.getModuleName();
	}

	@Override
	public String getBranchName() {
		return version.getBranchName();
	}

	@Override
	public String getBuildDate() {
		return version.getBuildDate();
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
