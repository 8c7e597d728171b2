package com.melsania.common;

/**
 * The VersionException is thrown when version information cannot be read.
 */
public class VersionException extends Exception {

	private static final long serialVersionUID = 1L;
}
