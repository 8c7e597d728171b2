/*
 * Acts as a SAX filter that forwards each event to the wrapped handler, except include/import
 * elements in the class's own namespace that are direct children of the root element. Each such
 * element is replaced by one xsl:include or xsl:import per file that Ant's DirectoryScanner
 * matches against its href pattern, relative to root. level counts open elements, and modified
 * marks a replaced element so that its end tag is not forwarded. Leading "../" segments are moved
 * from the pattern onto the base directory and then added back to each match. startDocument resets
 * level.
 */
package com.melsania.utils.xsl;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.tools.ant.DirectoryScanner;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class is used to pre-process MelsaNia proprietary XSLT
 * include/import nodes.
 * 
 * It works by intercepting any oj:import or oj:include fragments in
 * the XSL file, expanding the pattern defined in the href={pattern}
 * attribute into a set of matched filenames, and emitting vanilla
 * xsl:include/xsl:import fragments for each matched file.
 */
public class ContentHandler implements org.xml.sax.ContentHandler
{
	private static final Logger cat = Logger.getLogger(ContentHandler.class);
	/**
	 * Read once, when the class loads; changing the log level later does not switch these debug
	 * messages on or off.
	 */
	private static boolean debug = cat.isDebugEnabled();

	private static final String OJ_XSLT_NS = "http://www.openjawtech.com/xslt";
	private static final String XSL_NS = "http://www.w3.org/1999/XSL/Transform";

	/**
	 * Base directory that href patterns are resolved against.
	 */
	private String root;
	private org.xml.sax.ContentHandler handler;

	/**
	 * Depth of the current element; the document element is 1.
	 */
	private int level = 0;
	/**
	 * Set when the current start tag was replaced, telling the next endElement not to forward an
	 * end tag.
	 */
	private boolean modified = false;

	private static final String[] OJ_IncludeTags = { "include", "import" };
	
	public ContentHandler(String root, org.xml.sax.ContentHandler handler)
	{
		this.root = root;
		this.handler = handler;		
	}
	
	public void startDocument() throws SAXException
	{
		handler.startDocument();
		level = 0;		
	}

	public void endDocument() throws SAXException
	{
		handler.endDocument();
	}	
	
	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		handler.startPrefixMapping(prefix, uri);
	}
	
	public void endPrefixMapping(String prefix) throws SAXException
	{
		handler.endPrefixMapping(prefix);
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException
	{
		level++;
		
		// Only level 2 is rewritten; matching elements nested deeper are passed through unchanged.
		// A matched element is consumed even when it has no href or matches no files, in which
		// case nothing is emitted for it.
		if ((level == 2) && OJ_XSLT_NS.equals(namespaceURI) && isOJIncludeTag(localName))
		{
			modified = true;
			String base = root;
			String[] files = new String[0];

			String value = attributes.getValue("href");
			boolean rewrite = false;
			
			// Finds which of the two tag names matched, so that the emitted xsl element has the
			// same name.
			for (int i=0; i < OJ_IncludeTags.length; i++)
			{
				if (localName.equals(OJ_IncludeTags[i]) && (value != null))
				{
					// The included path may start with ../ so we need to fix this before passing it to the path matcher
					StringBuffer baseDir = new StringBuffer(base.replace('\\', '/'));
					StringBuffer valueBuf = new StringBuffer(value.replace('\\', '/'));
					
					int depth = fixRelativePaths(baseDir, valueBuf);
					
					String relativeValue = valueBuf.toString();

					DirectoryScanner ds = new DirectoryScanner();
					 
					String[] includes = new String[] { relativeValue };
					ds.setIncludes(includes);
					ds.setBasedir(new File(baseDir.toString()));
					ds.setCaseSensitive(true);
					ds.scan();
					 
					files = ds.getIncludedFiles();
					// Makes each match relative to root again: with depth 1, "common/a.xsl"
					// becomes "../common/a.xsl".
					files = returnRelativePaths(files, depth);
					
					if (files.length > 0)
					{
						if (debug)
						{
							StringBuilder sb = new StringBuilder(100);						
							sb.append(value + " resolves to: ");						
							
							for (int k=0; k < files.length; k++)
								sb.append(files[k]).append(";");						
							
							cat.debug(sb.toString());
						}
						
						for (int k=0; k < files.length; k++)
						{
							AttributesImpl attribs = new AttributesImpl();
							// Backslashes from the platform file separator become '/', so the href
							// is a URI path.
							attribs.addAttribute(null, "href", "href", "String", files[k].replace('\\', '/'));								
							handler.startElement(XSL_NS, OJ_IncludeTags[i], "xsl:" + OJ_IncludeTags[i], attribs);
							handler.endElement(XSL_NS, OJ_IncludeTags[i], "xsl:" + OJ_IncludeTags[i]);
						}
						rewrite = true;						
						// Returns once the files have been emitted; modified is already set, so
						// the matching endElement is suppressed.
						return;
					}
					else
					{
						if (debug)
							cat.debug("Found oj:" + OJ_IncludeTags[i] + " tag with value " + value + ", but matched no files relative to basedir " + base);						
					}
				}
			}			
		}
		else
		{
			handler.startElement(namespaceURI, localName, qName, attributes);			
		}		
	}
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		level--;
		
		// Only elements whose start tag was forwarded get an end tag; the flag is cleared after
		// every end.
		if (!modified)
			handler.endElement(namespaceURI, localName, qName);
		
		modified = false;			
	}
	
	public void characters(char[] chars, int start, int length) throws SAXException 
	{
		handler.characters(chars, start, length);
	}
	
	public void ignorableWhitespace(char[] chars, int start, int length) throws SAXException
	{
		handler.ignorableWhitespace(chars, start, length);
	}
	
	public void processingInstruction(String target, String data) throws SAXException
	{
		handler.processingInstruction(target, data);
	}
	
	public void setDocumentLocator(Locator locator)
	{
		handler.setDocumentLocator(locator);
	}
	
	public void skippedEntity(String name) throws SAXException
	{
		handler.skippedEntity(name);
	}
	
	private boolean isOJIncludeTag(String localName)
	{
		for (int i=0; i < OJ_IncludeTags.length; i++)
			if (localName.equals(OJ_IncludeTags[i]))
				return true;
		
		return false;
	}
	
	private int fixRelativePaths(StringBuffer baseDir, StringBuffer inc)
	{
		int stepBack=0;	
		while (inc.toString().startsWith("../") || inc.toString().startsWith("./"))
		{
			if (inc.toString().startsWith("../"))
			{
				stepBack++;
				inc.delete(0, 3);
			}			
			
			if (inc.toString().startsWith("./"))
			{
				inc.delete(0, 2);
			}
		}
		for (int i=0; i < stepBack; i++)
			baseDir.append("/..");
		return stepBack;
	}
	
	/**
	 * Prefixes each path with depth copies of "../", changing the given array in place and
	 * returning it.
	 */
	private String[] returnRelativePaths(String[] files, int depth)
	{
		for (int i=0; i < files.length; i++)
		{
			StringBuilder tmp = new StringBuilder(files[i]);
			for (int j=0; j < depth; j++)
				tmp.insert(0, "../");			
			files[i] = tmp.toString();
		}
		return files;
	}	
}
