/*
 * Turns off indentation: it sets an empty indent string and overrides indent to write nothing.
 */
package com.melsania.utils.serialisers;

import java.io.IOException;

public class StrippedSerialiser extends IndentSerialiser
{
	public StrippedSerialiser()
	{
		super.setIndentString("");
	}

	protected void indent(int depth) throws IOException
	{
	}
}
