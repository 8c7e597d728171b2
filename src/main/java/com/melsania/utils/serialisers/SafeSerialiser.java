/*
 * Serialises a DOM tree as indented XML, and masks any text or attribute value made of 10 to 20
 * digits so that only its last four digits show. Each private output overload returns whether it
 * wrote anything. An element leaves its start tag open and passes close=true to its children, so
 * the first child that writes something emits '>' first; if no child writes anything, the element
 * ends with "/>". depth sets the indentation and lastWasElement decides whether an end tag goes on
 * a new line. Output goes through the inherited writer, with the inherited namespaces scope.
 */
package com.melsania.utils.serialisers;

import com.melsania.utils.DOMUtilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SafeSerialiser extends SerialiserBase
{
	private int depth = 0;
	private boolean lastWasElement = false;

	public SafeSerialiser()
	{
	}

	/**
	 * Builds a fresh instance on each call, so depth and lastWasElement start at their initial
	 * values.
	 */
	public static String serialize(Node node) throws IOException
	{
		return new SafeSerialiser().serialise(node);
	}

	public static void serialize(Node node, OutputStream ostr) throws IOException
	{
		new SafeSerialiser().serialise(node, ostr);
	}

	protected void output(Node node) throws IOException
	{
		output(node, false);
	}

	/**
	 * Returns true only when something was written; callers use that to know the pending start tag
	 * has been closed. Node types other than element, text, CDATA, comment and document write
	 * nothing and return false.
	 */
	private boolean output(Node node, boolean close) throws IOException
	{
		switch(node.getNodeType())
		{
			case Node.ELEMENT_NODE:
				boolean rc = output((Element)node, close);
				// Set after the child element is fully written, so a following end tag of the
				// parent goes on its own indented line.
				lastWasElement = true;
				return rc;

			case Node.CDATA_SECTION_NODE:
			case Node.TEXT_NODE:
				rc = output((Text)node, close);			
				// Changed only when text was actually written; whitespace-only text leaves the
				// flag as the previous sibling set it.
				if (rc) lastWasElement = false;
				return rc;

			case Node.COMMENT_NODE:
				rc = output((Comment)node, close);
				if (rc) lastWasElement = false;
				return rc;

			case Node.DOCUMENT_NODE:
				return output((Document)node, close);
		}
		return false;
	}

	private boolean output(Document doc, boolean close) throws IOException
	{
		return output(doc.getDocumentElement(), close);
	}

	/**
	 * Each line break is CRLF plus four spaces per level; for example, depth 2 gives "\r\n"
	 * followed by eight spaces.
	 */
	private void indent(int depth) throws IOException
	{
		writer.write("\r\n");
		for (int i=0; i < depth; i++)
			writer.write("    ");
	}

	private boolean output(Element element, boolean close) throws IOException
	{
		// close means the parent's start tag is still open, so '>' ends it before this element
		// begins.
		if (close)
			writer.write('>');
	
		// down here pairs with up at the end of the method, so prefixes pushed for this element
		// are scoped to it.
		namespaces.down();
		String prefix = element.getPrefix();
		if (prefix == null)
			prefix = "";

		String local = DOMUtilities.getLocalName(element);
		String namespace = element.getNamespaceURI();
		namespaces.push(prefix, namespace);
	
		// Every element, including the root, starts on a new line, so the output begins with a
		// line break.
		indent(depth);
		depth++;
		
		writer.write('<');
		if (prefix.length() > 0)
		{
			writer.write(prefix);
			writer.write(':');
		}
		writer.write(local);

		super.outputAttributes(element, namespaces, false);

		// From here on, close means this element's start tag is still open; the first child that
		// writes returns true and clears it.
		close = true;
		NodeList children = element.getChildNodes();
	
		for (int i=0; i < children.getLength(); i++)
		{		
			if (output(children.item(i), close))
				close = false;
		}

		depth--;
		
		// No child wrote anything, for example only whitespace text, so the tag self-closes: <a>
		// </a> becomes <a/>.
		if (close)
		{
			writer.write("/>");
		}
		else
		{
			// After text content, the end tag follows it directly, as in <a>x</a>; after a child
			// element, it goes on its own line.
			if (lastWasElement)
				indent(depth);
			
			writer.write("</");
			if (prefix.length() > 0)
			{
				writer.write(prefix);
				writer.write(':');
			}
			writer.write(local);
			writer.write('>');
		}
	
		namespaces.up();
		return true;
	}

	// Writes values of 10 to 20 digits masked except for the last four digits
	private boolean creditCard(char[] chars) throws IOException
	{
		int length = chars.length;

		// A 13-digit value "1234567890123" passes and is written as nine '*' then "0123"; a 9- or
		// 21-digit value returns false with nothing written.
		if ((length < 10) || (length > 20))
			return false;

		// Any non-digit, such as a space or dash, rejects the value before anything is written, so
		// the caller can still write it normally.
		for (int i=0; i < length; i++)
			if ((chars[i] < '0') || (chars[i] > '9'))
				return false;

		for (int i=0; i < length-4; i++)
			writer.write('*');
			
		for (int i=length-4; i < length; i++)
			writer.write(chars[i]);

		return true;
	}

	protected void output(Attr attr) throws IOException
	{
		String prefix = attr.getPrefix();
		if (prefix == null)
			prefix = "";

		// getLocalName is null for attributes created without namespace support, so the qualified
		// name is used instead.
		String local = attr.getLocalName();
		if (local == null)
			local = attr.getName();

		writer.write(' ');
		if (prefix.length() > 0)
		{
			writer.write(prefix);
			writer.write(':');
		}
		writer.write(local);
	
		writer.write('=');
		writer.write('"');
		String value = attr.getValue();
		char[] chars = value.toCharArray();

		// creditCard has already written a masked value, so only the closing quote remains; other
		// values go through the inherited attribute escaping.
		if (creditCard(chars))
		{		
			writer.write('"');
		}
		else
		{
			escapeAttributeValue(value);
			writer.write('"');
		}
	}

	private boolean output(Text text, boolean close) throws IOException
	{
		// Trimming drops the source's indentation; whitespace-only text returns false and writes
		// nothing, not even the pending '>'.
		String value = text.getNodeValue().trim();		
		
		char[] chars = value.toCharArray();
		int length = chars.length;
		
		if (length == 0)
			return false;

		if (close)
			writer.write('>');

		// A masked value is digits and '*' only, so it needs no escaping.
		if (creditCard(chars)) return true;
		
		// Only carriage return, '<', '&' and '"' are replaced; '>' and all other characters pass
		// through.
		for (int i=0; i < length; i++)
		{
			switch (chars[i])
			{
				case '\r': writer.write("&#xD;");	break;
				case '<': writer.write("&lt;"); break;					
				case '&': writer.write("&amp;"); break;		
				case '"': writer.write("&quot;"); break;
				default: writer.write(chars[i]); break;
			}
		}
		return true;
	}

	private boolean output(Comment comment, boolean close) throws IOException
	{
		String value = comment.getNodeValue().trim();		
		
		char[] chars = value.toCharArray();
		int length = chars.length;

		if (length == 0)
			return false;
		
		if (close)
			writer.write('>');

		// Comments always start on their own indented line.
		indent(depth);
			
		// Written as it stands: references are not expanded inside comments, so escaping would
		// change the text that readers see.
		writer.write("<!--");
		writer.write(chars, 0, length);
		writer.write("-->");
		return true;
	}
	
	public static void main(String[] args)
	{
		try {
			// Parses the file named by the first argument and prints its serialised form to
			// standard output; any failure, including a missing argument, only prints a stack
			// trace.
			Document doc = DOMUtilities.parse(new FileInputStream(args[0]));
			serialize(doc, System.out);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
}
