package com.melsania.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 *         XMLFragmentParser is a generic routine that can be used to insert an
 *         XML fragment onto an XML document as a child of a specified XML
 *         element.
 * 
 *         It is generic in that it takes in either a String, InputStream,
 *         Reader or Input Source and parses it using SAX parser. It constructs
 *         the DOM fragment and link it to the specified parent document.
 * 
 */
public class XMLFragmentParser extends DefaultHandler implements
	ContentHandler, ErrorHandler, LexicalHandler {

    /**
     * Factory to use to create a new SAX parser
     */
    static final SAXParserFactory factory = SAXParserFactory.newInstance();

    static {
	// Namespace awareness is needed so startElement receives URIs and qualified names for
	// createElementNS.
	factory.setNamespaceAware(true);
	try {
	    // External general and parameter entities and external DTDs are switched off so a fragment
	    // cannot pull in outside content. A parser that rejects these features keeps its defaults.
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
	catch (Exception ex) {
	    // Parser does not support these features; keep its defaults
	}
    }

    /**
     * The parent document
     */
    private Document doc;

    /**
     * The parent element
     */
    private Element parent;

    /*
     * The current (sub) element
     */
    private Element current;

    /**
     * Exception, if any raised
     */
    private SAXParseException fatalException = null;

    /**
     * The root of the fragment we are parsing
     */
    private Element root = null;

    /**
     * Thread Local variable holding a Sax Parser object for each thread
     */
    private static ThreadLocal theSAXParserPool = new ThreadLocal();

    /**
     * Constructor
     * 
     * @param parent The parent element to which any new DOM fragment will be
     *            added
     */
    public XMLFragmentParser(Element parent) {
	// Parsing starts at the parent, so top-level fragment elements become its children.
	this.parent = parent;
	current = parent;
	// Every node is created by the parent's owner document, so it can be appended under the
	// parent.
	doc = parent.getOwnerDocument();
    }

    /**
     * Parse an InputStream containing XML
     * 
     * @param xml An InputStream containing XML to parse
     * 
     * @return The new Element if it was created successfully
     * 
     * @throws ParserConfigurationException if a Sax parser could not be
     *             instantiated.
     * @throws SAXException if there was a problem Parsing the XML
     * @throws IOException if there was a problem Parsing the XML
     */
    public Element parse(InputStream xml)
	    throws ParserConfigurationException, SAXException, IOException {
	return parse(new InputSource(xml));
    }

    /**
     * Parse a string containing XML
     * 
     * @param xml A string containing XML to parse
     * 
     * @return The new Element if it was created successfully
     * 
     * @throws ParserConfigurationException if a Sax parser could not be
     *             instantiated.
     * @throws SAXException if there was a problem Parsing the XML
     * @throws IOException if there was a problem Parsing the XML
     */
    public Element parse(String xml) throws ParserConfigurationException,
	    SAXException, IOException {
	// The string is read as characters, so an encoding declaration inside it is not used for
	// decoding.
	return parse(new StringReader(xml));
    }

    /**
     * Parse a Reader containing XML
     * 
     * @param xml A Reader containing XML to parse
     * 
     * @return The new Element if it was created successfully
     * 
     * @throws ParserConfigurationException if a Sax parser could not be
     *             instantiated.
     * @throws SAXException if there was a problem Parsing the XML
     * @throws IOException if there was a problem Parsing the XML
     */
    public Element parse(Reader xml) throws ParserConfigurationException,
	    SAXException, IOException {
	return parse(new InputSource(xml));
    }

    /**
     * 
     * This is the main routine that is used to parse an XML fragment
     * 
     * @param xml An InputSource containing XML to parse
     * 
     * @return The new Element if it was created successfully
     * 
     * @throws ParserConfigurationException if a Sax parser could not be
     *             instantiated.
     * @throws SAXException if there was a problem Parsing the XML
     * @throws IOException if there was a problem Parsing the XML
     */
    public Element parse(InputSource xml) throws ParserConfigurationException,
	    SAXException, IOException {

	// Per-parse state is cleared so one instance can parse repeatedly, though never on two threads
	// at once.
	root = null;
	fatalException = null;
	current = parent;

	// Obtain a parser for this thread
	SAXParser theSaxParser = (SAXParser) theSAXParserPool.get();

	// SAXParser instances are not thread-safe, so each thread creates one on first use and keeps
	// reusing it.
	if (theSaxParser == null) {
	    theSaxParser = factory.newSAXParser();

	    theSAXParserPool.set(theSaxParser);
	}

	// Always reset the parser, even if parsing fails
	try {
	    // Nodes are appended to the parent as events arrive, so a failed parse can leave a partial
	    // fragment attached.
	    // Comments, CDATA and DTD events come through the LexicalHandler methods below.
	    theSaxParser.setProperty("http://xml.org/sax/properties/lexical-handler", this);
	    theSaxParser.parse(xml, this);
	}
	finally {
	    // Resetting in finally puts the pooled parser back in its default state for the next call
	    // on this thread, even after a failure.
	    theSaxParser.reset();
	}

	// Check for Parsing problems
	if (fatalException != null) {
	    // Only fatal errors are recorded. Recoverable errors and warnings are ignored and do not
	    // fail the parse.
	    throw fatalException;
	}

	// This is null when the input produced no element; otherwise it is the fragment's outermost
	// element.
	return root;
    }

    // /////////////////////////////////////////////////////////
    //
    // SaxContentHandler interface
    //
    // /////////////////////////////////////////////////////////

    /**
     * SaxContentHandler method called when the parser reaches the start of the
     * XML document
     * 
     * @throws SAXException if there was a problem during parsing
     */
    @Override
    public void startDocument() throws SAXException {
	// Nothing to do
    }

    /**
     * SaxContentHandler method called when the end of the XML document is
     * reached
     * 
     * @throws SAXException if there was a problem during parsing
     */
    @Override
    public void endDocument() throws SAXException {
	// Nothing to do
    }

    /**
     * SaxContentHandler method called when the parser reaches a namespace
     * declaration.
     * 
     * @param prefix The prefix with which the namespace will be associated (may
     *            be "")
     * @param uri The URI of the namespace
     * 
     * @throws SAXException if there was a problem during parsing
     */
    @Override
    public void startPrefixMapping(String prefix, String uri)
	    throws SAXException {
	// Nothing to do
    }

    /**
     * SaxContentHandler method called when the parser reaches a namespace
     * undeclaration.
     * 
     * @param prefix The prefix with which the namespace will association (may be
     *            "")
     * 
     * @throws SAXException if there was a problem during parsing
     */
    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
	// Nothing to do
    }

    /**
     * SaxContentHandler method called when the parser reaches the start of an
     * XML element
     * 
     * @param uri The Name-space URI or an empty String if there is none.
     * @param localName The local name or an empty String if there is none.
     * @param qName The qualified name of the tag
     * @param atts An Attributes object containing a list of the attributes
     *            associated with the current tag
     * 
     * @throws SAXException if there was a problem during parsing
     */
    @Override
    public void startElement(String uri, String localName, String qName,
	    Attributes atts) throws SAXException {
	// Create the associated DOM Element
	Element element = doc.createElementNS(uri, qName);

	// Now add any associated attributes
	int count = atts.getLength();

	for (int i = 0; i < count; i++) {
	    String auri = atts.getURI(i);
	    String aname = atts.getQName(i);
	    String value = atts.getValue(i);

	    // Only attributes with a namespace URI use setAttributeNS; plain ones keep their qualified
	    // name. With default SAX features, xmlns declarations are not reported as attributes, so
	    // namespaces travel on the elements made by createElementNS.
	    if ((auri != null) && (auri.length() > 0)) {
		element.setAttributeNS(auri, aname, value);
	    }
	    else {
		element.setAttribute(aname, value);
	    }

	}

	// Tack the element onto it's parent
	current.appendChild(element);

	// This now becomes the 'current'
	current = element;

	// root is set once, at the first start tag, which is the fragment's outermost element.
	if (root == null) {
	    root = element;
	}
    }

    /**
     * SaxContentHandler method called when the parser reaches the end of an XML
     * element
     * 
     * @param uri The Name-space URI or an empty String if there is none.
     * @param localName The local name or an empty String if there is none.
     * @param qName The qualified name of the tag
     * 
     * @throws SAXException if there was a problem during parsing
     */
    @Override
    public void endElement(String uri, String localName, String qName)
	    throws SAXException {
	// The current is now the parent!!!
	current = (Element) current.getParentNode();
    }

    /**
     * Handle data between two element tags
     * 
     * @param ch An array of characters containing data between two tags
     * @param start The offset in the array of characters from which data should
     *            be taken
     * @param length The number of characters from the array that are relevant
     * 
     * @throws SAXException if there was a problem during parsing
     */
    @Override
    public void characters(char[] ch, int start, int length)
	    throws SAXException {
	// Create the element's text node...
	Text text = doc.createTextNode(new String(ch, start, length));

	// Add it to the tag...
	current.appendChild(text);
    }

    /**
     * Handle ignorable whitespace between two tags
     * 
     * @param ch An array of characters containing any ignorable whitespace data
     * @param start The offset in the array from which ignorable whitespace
     *            should be taken
     * @param length The number of characters from the array that are relevant
     * 
     * @throws SAXException if there was a problem during parsing
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
	    throws SAXException {
	// Kept as ordinary text
	characters(ch, start, length);
    }

    /**
     * Handle a processing instruction
     * 
     * @param target The target of the instruction
     * @param data Data passed to the target
     * 
     * @throws SAXException if there was a problem during parsing
     */
    @Override
    public void processingInstruction(String target, String data)
	    throws SAXException {
	// Nothing to do.
    }

    /**
     * Called by the parser when the parser starts
     * 
     * @param locator A locator object that can be used to figure out where the
     *            parser is during parsing
     */
    @Override
    public void setDocumentLocator(Locator locator) {
	// Nothing to do.
    }

    /**
     * Handle a reference to an ignored entity
     * 
     * @param name - The name of the entity
     */
    @Override
    public void skippedEntity(String name) {
	// Nothing to do.
    }

    // /////////////////////////////////////////////////////////
    //
    // Sax2 Extensions
    //
    // /////////////////////////////////////////////////////////

    /**
     * Event Notification
     * 
     * @param name The name of the document type
     * @param publicId The declared public identifier for the external DTD subset,
     *            or null if none was declared
     * @param systemId The declared system identifier for the external DTD subset,
     *            or null if none was declared
     */
    public void startDTD(String name, String publicId, String systemId) {
	// Nothing to do.
    }

    /**
     * Event Notification
     */
    public void endDTD() {
	// Nothing to do.
    }

    /**
     * Event Notification
     * 
     * @param name The name of the parameter entity, prefixed with "%," or the
     *            name of the general entity.
     */
    public void startEntity(String name) {
	// Nothing to do.
    }

    /**
     * Event Notification
     * 
     * @param name The name of the parameter entity
     */
    public void endEntity(String name) {
	// Nothing to do.
    }

    /**
     * Event Notification
     */
    public void startCDATA() {
	// Nothing to do.
    }

    /**
     * Event Notification
     */
    public void endCDATA() {
	// Nothing to do.
    }

    /**
     * Event Notification
     * 
     * @param ch An array holding the characters in the comment.
     * @param start The starting position in the array.
     * @param length The number of characters to use from the array.
     * 
     * @throws SAXException The application may raise an exception.
     */
    public void comment(char[] ch, int start, int length) throws SAXException {
	// Create the element's Comment node...
	Comment comment = doc.createComment(new String(ch, start, length));

	// Add it to the tag...
	current.appendChild(comment);
    }

    // /////////////////////////////////////////////////////////
    //
    // Error Handler Interface
    //
    // /////////////////////////////////////////////////////////

    /**
     * Error Notification
     * 
     * @param e The error as a SAXParseException
     */
    @Override
    public void error(SAXParseException e) {
	// Nothing to do.
    }

    /**
     * Fatal Error Notification
     * 
     * @param e The error as a SAXParseException
     */
    @Override
    public void fatalError(SAXParseException e) {
	// Only the last fatal error is kept. parse() rethrows it after resetting the parser.
	fatalException = e;
    }

    /**
     * Warning Notification
     * 
     * @param e The warning as a SAXParseException
     */
    @Override
    public void warning(SAXParseException e) {
	// Nothing to do.
    }
}
