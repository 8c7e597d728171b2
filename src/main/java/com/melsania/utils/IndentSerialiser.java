package com.melsania.utils;

/**
 * Serialises an XML document to a pretty indented format.
 *
 * The implementation lives in com.melsania.utils.serialisers.IndentSerialiser.
 */
public class IndentSerialiser extends com.melsania.utils.serialisers.IndentSerialiser { }
