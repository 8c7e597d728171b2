package com.melsania.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A static utility class to apply a regular expression to an input
 * string and return the first matching text.  Also implements
 * a regular expression matcher which matches lines of text, and returns
 * (in a DOM structure) the groups of every match found.
 *
 * Regular Expressions (regexp) are cached, and thus reused when possible.
 */

public class RegExpHelper {

	private final static Logger cat = Logger.getLogger(RegExpHelper.class);
	private final static boolean debug = cat.isDebugEnabled();

	//Map of regexp strings to java.util.regex.Pattern objects.
	private static volatile Map compiledPatternsCache = new ConcurrentHashMap();

    /**
     * Replaces the whole map rather than clearing it, so a thread still reading the old map is not
     * disturbed.
     */
    public void clearCache()
	{
		compiledPatternsCache = new ConcurrentHashMap();
	}


	/**
	 * Two threads can both compile the same missing pattern; the later put wins and both Patterns
	 * are equivalent. A pattern with bad syntax throws before anything is cached.
	 */
	private static Pattern _findOrCompileAndCachePattern(String regexp) {
		Pattern p = (Pattern) compiledPatternsCache.get(regexp);
		if (p == null) {
			p = Pattern.compile(regexp);
			synchronized(compiledPatternsCache) {
				compiledPatternsCache.put(regexp, p);
			}
		}
		return p;
	}


	public static String _applyRegexpCached(String input,String regexp)
	{
		String result=null;

		Pattern p = _findOrCompileAndCachePattern(regexp);

		Matcher m = p.matcher(input);

		if (m.find())
		{
		    result = m.group();
		}

		return result;
	}


	public static String _applyRegexp(String input,String regexp, boolean trim )
	{
		String result = _applyRegexpCached(input, regexp);

		// A null result, meaning no match, is passed through even when trim is requested.
		return (result == null || !trim) ? result : result.trim();
	}


	/**
	 * Apply the regular expression to the input, and return the first matched
     * string, or an empty string if nothing matched.
     * trim is "true" if you want the result trimmed.
     */
	public static String applyRegexp(String input,String regexp,String trim)
	{
	    String result=null;

	    try
		{
	        // Only the exact string "true" trims. A null trim throws inside the try, so the caller
	        // gets "".
	        result = (_applyRegexp(input,regexp,trim.equals("true")));
	    }
	    catch (Exception e)
		{
			if ( debug ) {
				cat.debug("Exception applying regular expression: '" + regexp + "' to '" + input + "': " +e.getMessage(), e);
			}
	        cat.error("Exception applying regular expression " +e.getMessage());
	    }

	    // No match and a failure both return "", so the two cases cannot be told apart here.
	    if (result==null)result="";

	    return result;
	}




    public static void _applyRegexp(String input,String regexp,Element ematch) throws IOException
	{
        Document theDocument = ematch.getOwnerDocument();

		StringReader sreader = new StringReader(input);
		BufferedReader breader = new BufferedReader(sreader);
		StringBuffer buf = new StringBuffer();

		String line = null;
		// Lines are rejoined with '\n', so "\r\n" endings are normalised and a final newline is
		// always present: "a\r\nb" is matched as "a\nb\n".
		while ( (line = breader.readLine()) != null )
		{
			buf.append(line);
			buf.append ('\n');
		}

		Pattern pattern = _findOrCompileAndCachePattern(regexp);
		Matcher match = pattern.matcher(buf.toString());

		while ( match.find() )
		{

			Element egroups = theDocument.createElement("Groups");
			ematch.appendChild(egroups);

			// Group 0 is the whole match, so each Groups element has groupCount()+1 Group children
			// in group order.
			for (int i=0;i<match.groupCount()+1;i++)
			{
	            Element egroup = theDocument.createElement("Group");

	            egroups.appendChild(egroup);

				// A group that took no part in the match leaves its Group element empty.
				if (match.group(i) != null)
				{
					egroup.appendChild(theDocument.createTextNode(match.group(i)));
				}
	        }
		}
	}




    public static Node applyRegexp(String input,String regexp)
	{
		try {
			// The Match element is never attached to its document. A regexp error leaves it empty;
			// only a failure to create it returns null.
			Element ematch = DOMUtilities.newDocument().createElement("Match");

			try
			{
				_applyRegexp(input,regexp,ematch);
			}
			catch (Exception e)
			{
				if ( cat.isDebugEnabled() )
				{
	    			cat.debug("Exception applying regular expression '" + regexp + "' to '" + input + "': ",e);
				}

    			cat.error("Exception applying regular expression");
			}

			return ematch;

		} catch (Throwable t) {
			cat.error ( "(Swallowing) Throwable applying regular expression '" + regexp + "' to '" + input + "': ", t);
		}

		return null;
	}


}//class
