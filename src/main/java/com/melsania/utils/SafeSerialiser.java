package com.melsania.utils;

/**
 * Serialises a Node into an indented XML String without modifying the Node.
 *
 * The implementation lives in com.melsania.utils.serialisers.SafeSerialiser.
 */
public class SafeSerialiser extends com.melsania.utils.serialisers.SafeSerialiser { }
