/*
 * Tracks XML namespace prefix bindings as a stack of prefix-to-URI maps, one per element scope.
 * Callers enter a scope with down(), record declarations with push(), write them with output() and
 * leave with up(). Lookups search innermost first, so inner bindings shadow outer ones.
 */
package com.melsania.utils.serialisers;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

public class NamespaceStack
{
	private Stack stack = new Stack();

	public NamespaceStack()
	{
		// Seeds a base scope binding the empty prefix to the empty URI, so an empty default
		// namespace pushed later is not declared again.
		down();
		push("", "");
	}

	public int getDepth()
	{
		return stack.size();
	}

	public void down()
	{
		stack.push(new HashMap());
	}

	public void up()
	{
		stack.pop();
	}

	public boolean push(String prefix, String uri)
	{
		if(prefix == null)
			prefix = "";

		if(uri == null)
			uri = "";

		// A binding already in effect from any enclosing scope is skipped and reported as false;
		// e.g. pushing ("a","u") where a already maps to u adds nothing, so output() doesn't
		// redeclare it.
		String current = peek(prefix);
		if(current != null && current.equals(uri))
			return false;
		else
		{
			HashMap mapping = (HashMap) stack.peek();
			mapping.put(prefix, uri);
			return true;
		}
	}

	public String peek(String prefix)
	{
		int depth = stack.size();

		for(int i = depth - 1; i >= 0; i--)
		{
			HashMap mapping = (HashMap) stack.elementAt(i);
			String uri = (String) mapping.get(prefix);
			if(uri != null)
				return uri;
		}
		return null;
	}

	public String[] getCurrentPrefixes()
	{
		int depth = stack.size();
		if(depth <= 0)
			return new String[0];

		HashMap mapping = (HashMap) stack.elementAt(depth - 1);
		Set keys = mapping.keySet();
		return (String[])(String[])keys.toArray(new String[keys.size()]);
	}

	public String[] getVisiblePrefixes()
	{
		HashMap mapping = (HashMap) stack.peek();

		if(mapping == null)
			return new String[0];

		Set keys = mapping.keySet();
		int count = keys.size();
		String[] prefixes = new String[count];
		Iterator iter = keys.iterator();

		for(int n = 0; iter.hasNext(); n++)
			prefixes[n] = (String) iter.next();

		// Bubble sort into ascending compareTo order.
		for(int i = 0; i < count - 1; i++)
		{
			for(int j = 0; j < count - 1; j++)
			{
				if(prefixes[j].compareTo(prefixes[j + 1]) > 0)
				{
					String tmp = prefixes[j];
					prefixes[j] = prefixes[j + 1];
					prefixes[j + 1] = tmp;
				}
			}
		}
		return prefixes;
	}

	public void output(Writer writer)
		throws IOException
	{
		String[] prefixes = getCurrentPrefixes();

		for(int i = 0; i < prefixes.length; i++)
		{
			String pre = prefixes[i];
			if(pre == null)
				pre = "";

			// The prefix is a key of the top scope, so this returns that scope's own binding,
			// which push() stored non-null.
			String uri = peek(pre);

			writer.write(" xmlns");
			if(pre != null && pre.length() > 0)
			{
				writer.write(':');
				writer.write(pre);
			}
			writer.write('=');
			writer.write('\"');
			// Escapes the URI for a double-quoted attribute; & is replaced first so the entities
			// added afterwards aren't escaped again.
			writer.write(uri.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
			writer.write('\"');
		}
	}
}
