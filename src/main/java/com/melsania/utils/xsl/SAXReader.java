/*
 * An XMLReader that hands every setting and both parse calls straight to the wrapped reader, with
 * one exception. setContentHandler keeps the caller's handler and installs a new ContentHandler
 * built from root and that handler on the wrapped reader, so the parse events reach the caller
 * through that wrapper. getContentHandler returns the caller's handler rather than the installed
 * wrapper.
 */
package com.melsania.utils.xsl;

import java.io.IOException;

import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * An XMLReader that reads through the given reader and puts a
 * ContentHandler around the content handler it is given, so that the
 * oj:include/oj:import fragments of a stylesheet are expanded while it is read.
 */
public class SAXReader implements XMLReader
{
	/**
	 * Passed unchanged to every ContentHandler wrapper that setContentHandler builds.
	 */
	private String root;
	private XMLReader reader;
	/**
	 * The handler exactly as the caller gave it, so getContentHandler hands back what was set and
	 * never the wrapper.
	 */
	private org.xml.sax.ContentHandler handler;

	public SAXReader(String root, XMLReader reader)
	{
		this.root = root;
		this.reader = reader;
	}

	public void setContentHandler(org.xml.sax.ContentHandler handler)
	{
		this.handler = handler;
		// A null handler is passed on as null rather than wrapped, and each call builds a fresh
		// wrapper around the new handler.
		reader.setContentHandler(handler == null ? null : new ContentHandler(root, handler));
	}

	public org.xml.sax.ContentHandler getContentHandler()
	{
		return handler;
	}

	/**
	 * Features, properties, resolvers and the DTD and error handlers live only on the wrapped
	 * reader, so the getters report its current state.
	 */
	public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException
	{
		return reader.getFeature(name);
	}

	public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException
	{
		reader.setFeature(name, value);
	}

	public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException
	{
		return reader.getProperty(name);
	}

	public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException
	{
		reader.setProperty(name, value);
	}

	public void setEntityResolver(EntityResolver resolver)
	{
		reader.setEntityResolver(resolver);
	}

	public EntityResolver getEntityResolver()
	{
		return reader.getEntityResolver();
	}

	public void setDTDHandler(DTDHandler handler)
	{
		reader.setDTDHandler(handler);
	}

	public DTDHandler getDTDHandler()
	{
		return reader.getDTDHandler();
	}

	public void setErrorHandler(ErrorHandler handler)
	{
		reader.setErrorHandler(handler);
	}

	public ErrorHandler getErrorHandler()
	{
		return reader.getErrorHandler();
	}

	/**
	 * Parsing runs in the wrapped reader, so the content handler must be set before this call for
	 * the events to go through the wrapper.
	 */
	public void parse(InputSource input) throws IOException, SAXException
	{
		reader.parse(input);
	}

	public void parse(String systemId) throws IOException, SAXException
	{
		reader.parse(systemId);
	}
}
