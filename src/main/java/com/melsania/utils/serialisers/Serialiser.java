/*
 * Declares three ways to serialise a DOM node: to a byte stream, to a character writer, or
 * returned as a String.
 */
package com.melsania.utils.serialisers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.w3c.dom.Node;

public interface Serialiser
{
	void serialise(Node node, OutputStream ostr)
		throws IOException;
	String serialise(Node node)
		throws IOException;
	public void serialise(Node node, Writer writer)
		throws IOException;
}
