/*
 * Builds each stylesheet path by joining the requested name to root with the platform separator;
 * the base argument is not used. The file is read through a new namespace-aware parser wrapped in
 * SAXReader, and the joined path is set as the system id.
 */
package com.melsania.utils.xsl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Resolves stylesheet references relative to a root directory and reads
 * each one through a namespace-aware SAXReader.
 */
public class URIResolver implements javax.xml.transform.URIResolver
{
	private String root;
	
	public URIResolver(String root)
	{	
		this.root = root;
	}
	
	public Source resolve(String xsl, String base) throws TransformerException
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			// A new parser and reader are created on every call, so no parsing state is shared
			// between resolutions.
			SAXReader saxReader = new SAXReader(root, xmlReader);
			
			StringBuilder buf = new StringBuilder();
			buf.append(root);
			buf.append(File.separator);
			buf.append(xsl);
			
			String path = buf.toString();
			
			File xslFilePath = new File(path);
			// The file is opened here; any failure, including a missing file or parser setup, is
			// rethrown as a TransformerException carrying the cause.
			InputStream inStream = new FileInputStream(xslFilePath);
			InputSource inputSource = new InputSource(inStream);
			inputSource.setSystemId(path);
			
			return new SAXSource(saxReader, inputSource);
		}
		catch(Throwable e)
		{
			throw new TransformerException(e.getMessage(), e);
		}
	}	
}
