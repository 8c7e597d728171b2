package com.melsania.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A collection of common utility methods to manage DOMs (Document Object Models).
 */
public class DOMUtilities {

    private static final Logger cat
        = Logger.getLogger(DOMUtilities.class);

    private static final boolean debug
        = cat.isDebugEnabled();

    /**
     * SOAP 1.1 namespace.
     */
    public static final String SOAP_1_1_NAMESPACE
        = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * SOAP 1.2 namespace.
     */
    public static final String SOAP_1_2_NAMESPACE
        = "http://www.w3.org/2003/05/soap-envelope";

    // Private constructor
    private DOMUtilities() {
    }

    /**
     * A factory from which DocumentBuilder objects are obtained
     * The objects retrieved are not cached
     * @throws ParserConfigurationException
     *             Throws ParserConfigurationException
     * @return DocumentBuilder
     *            Returns a DocumentBuilder
     */
    public static DocumentBuilder getBuilder() throws ParserConfigurationException
    {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        return dbf.newDocumentBuilder();
    }

    /**
     * A factory from which DocumentBuilder objects are obtained
     * The object retrieved is associated to the current thread
     * @throws ParserConfigurationException
     *             Throws ParserConfigurationException
     * @return DocumentBuilderCache
     *            Returns a DocumentBuilderCache
     */
    static DocumentBuilderCache getBuilderCached()
        throws ParserConfigurationException {

        return DocumentBuilderCache.getCachedBuilder();
    }

    /**
     * Builds a Transformer Object.
     * @throws TransformerConfigurationException
     *             Throws TransformerConfigurationException
     * @return Transformer
     *            Returns a Transformer
     */
    public static Transformer getTransformer()
        throws TransformerConfigurationException {

        return (TransformerFactory.newInstance()).newTransformer();
    }

    /**
     * Appends an Element to the SOAP header of a Document. If there is no SOAP
     * header already, a new one is created.
     * @param document
     *            the document to which the element will be added
     * @param element
     *            the Element to add
     * @throws Exception
     *             Throws Exception
     * @return Element
     *            Returns an Element
     */
    public static Element appendToHeader(Document document, Element element)
        throws Exception {

        if (document == null) {
            throw new Exception("No document supplied.");
        }

        if (element == null) {
            throw new Exception("No element supplied.");
        }

        Element env = document.getDocumentElement();

        if (env == null) {
            throw new Exception("Supplied document is empty.");
        }

        String localname = getLocalName(env);

        if (localname == null || !localname.equals("Envelope")) {
            throw new Exception("Root element is not a SOAP Envelope.");
        }

        // Get the SOAP Header.
        Element header = (Element) getChildNode(env, "Header");

        if (header == null) {
            // If it doesn't yet exist, make it.
            String namespace = env.getNamespaceURI();
            String prefix    = env.getPrefix();

            header = document.createElementNS(namespace, prefix == null ? "Header" : prefix + ":Header");
            // The Header goes before the Body, as the first child of the Envelope.
            Node first = env.getFirstChild();
            env.insertBefore(document.createTextNode("\n  "), first);
            env.insertBefore(header, first);
        }

        // Add the element as a child.
        header.appendChild(document.createTextNode("\n    "));
        header.appendChild(element);
        header.appendChild(document.createTextNode("\n  "));

        return header;
    }

    /**
     * get the local name of a node. Returns the local name of a Node or Element
     * regardless of namespace awareness.
     * @param node
     *            node of which to return the local name
     * @return localName
     *            Returns the localName of a Node.
     */
    public static String getLocalName(Node node) {

        if(node == null)
            return null;

        String localName = node.getLocalName();

        if (localName != null && localName.length() > 0) {
            return localName;
        } else {
            // DOM is not namespace aware. Use element name.
            String qname   = node.getNodeName();
            int    colonPos = qname.indexOf((int) ':');

            if (colonPos < 0) {
                return qname;
            } else {
                return qname.substring(colonPos + 1);
            }
        }
    }

    /**
     * get the Child Node of a node as a Node object, aware of namespace.   May  be null
     * @param node
     *            the parent node
     * @param localName
     *            the localName to get
     * @return Node
     *            Returns a Node
     */
    public static Node getChildNode(Node node, String localName) {

        if (debug) {
            cat.debug("Looking for child node with name: " + localName);
        }

        NodeList children = node.getChildNodes();
        int      count    = children.getLength();

        for (int i = 0; i < count; i++) {
            Node child = children.item(i);

            if (child instanceof Element) {
                // Only interested in elements.

                if (localName == null) {
                    return child;
                }

                String name = getLocalName(child);

                if (debug) {
                    cat.debug("Found child node with name: " + name);
                }

                if (name != null && name.equals(localName)) {
                    // match !
                    return child;
                }
            }
        }

        // No match.
        return null;
    }

    /**
     * insert a new node before an existing node
     * @param node
     *            the parent node
     * @param afterName
     *            the localName of the children to insert after
     * @param beforeName
	 *            the localName of the child to insert before
     * @param newNode
     *            The node to be inserted
     */
    public static void insertChildNode(Node node, String afterName, String beforeName, Node newNode) {

        if (debug) {
            cat.debug("Looking for child node with name: " + afterName);
        }

        NodeList children = node.getChildNodes();
        int      count    = children.getLength();
        boolean  found    = false;

        if (afterName != null) {
            for (int i = 0; i < count; i++) {
                Node child = children.item(i);

                if (child instanceof Element) {
                    // Only interested in elements.
                    String name = getLocalName(child);

                    if (debug) {
                        cat.debug("After Loop - Found child node with name: " + name);
                    }

                    if (name != null && name.equals(afterName)) {
                        // match !
                        found = true;
                    } else if (name != null && !name.equals(afterName) && found == true) {
                            node.insertBefore(newNode, child);
                            return;
                    }
                }
            }
        }

        if (beforeName != null) {
            for (int i = 0; i < count; i++) {
                Node child = children.item(i);

                if (child instanceof Element) {
                    // Only interested in elements.

                    String name = getLocalName(child);

                    if (debug) {
                        cat.debug("Before Loop - Found child node with name: " + name);
                    }

                    if (name != null && name.equals(beforeName)) {
                        // match !
                        node.insertBefore(newNode, child);
                        return;
                    }
                }
            }
        }

        // No match.
        node.appendChild(newNode);
        return;
    }

    /**
     * get the Child Elements of a node as a NodeList object, A list of the
     * direct child elements matching the localName passed
     * as an argument (as String)
     * @param node
     *            the parent node
     * @param localName
     *            the localName to get
     * @return NodeList
     *            Returns a NodeList
     */
    public static DOMNodeList getChildElementsByTagName(Node node, String localName) {

        NodeList children = node.getChildNodes();
        int      count    = children.getLength();
        DOMNodeList fathers = new DOMNodeList();

        for (int i = 0; i < count; i++) {
            Node child = children.item(i);

            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // Only interested in elements.

                String name = getLocalName(child);

                if(localName==null||(name!=null && name.equals(localName))) {
                    // match, add to the list !
                    fathers.addNode(child);
                }
            }
        }

        return fathers;
    }

    /**
     * Return the names children of a parent node
     *
     * @param parent the parent node
     * @param name the name of the children to return
     * @return Element[] children of the parent node with name 'name'
     */
    public static Element[] getChildElements(Node parent, String name) {
        ArrayList<Element> elements = new ArrayList<Element>();
        if (parent != null) {
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // Only interested in elements.
                    Element element = (Element) node;
                    String local = DOMUtilities.getLocalName(element);
                    if (local.equals(name)) {
                        elements.add(element);
                    }
                }
            }
        }
        return (Element[]) elements.toArray(new Element[elements.size()]);
    }
    /**
     * Parse a Document from a File.
     *
     * @param file
     *            The file to parse
     * @param er
     *            The EntityResolver to parse with
     * @throws IOException
     *             Throws IOException
     * @throws SAXException
     *             Throws SAXException
     * @throws ParserConfigurationException
     *             Throws ParserConfigurationException
     *
     * @return Document A Document.
     */
    public static Document parse(File file, EntityResolver er)
        throws IOException, SAXException, ParserConfigurationException {

        FileInputStream      istream  = new FileInputStream(file);
        BufferedInputStream bistream = new BufferedInputStream(istream);
        Document            result   = null;

        try {
            result = parse(bistream, er);
        } finally {
            bistream.close();
        }

        return result;
    }

    /**
     * Parse a Document from a File.
     *
     * @param file
     *            The file to parse
     * @throws IOException
     *             Throws IOException
     * @throws SAXException
     *             Throws SAXException
     * @throws ParserConfigurationException
     *             Throws ParserConfigurationException
     *
     * @return Document A Document.
     */
    public static Document parse(File file)
        throws IOException, SAXException, ParserConfigurationException {

        return parse(file, null);
    }

    /**
     * Parse an XML Document from an input stream.
     *
     * @param istream
     *            The inputstream to parse
     * @param er
     *            The EntityResolver to parse with
     * @throws IOException
     *             Throws IOException
     * @throws SAXException
     *             Throws SAXException
     * @throws ParserConfigurationException
     *             Throws Parser Configuration Exception
     * @return Document A Document.
     */
    public static Document parse(InputStream istream, EntityResolver er)
        throws IOException, SAXException, ParserConfigurationException {

        return getParser(er).parse(istream);
    }

    /**
     * Parse an XML Document from an input stream.
     *
     * @param istream
     *            The inputstream to parse
     * @throws IOException
     *             Throws IOException
     * @throws SAXException
     *             Throws SAXException
     * @throws ParserConfigurationException
     *             Throws Parser Configuration Exception
     * @return Document A Document.
     */
    public static Document parse(InputStream istream)
        throws IOException, SAXException, ParserConfigurationException {

        return parse(istream, null);
    }

    /**
     * Parse an XML Document from an input source.
     *
     * @param source
     *            The input source to parse
     * @throws IOException
     *             Throws IOException
     * @throws SAXException
     *             Throws SAXException
     * @throws ParserConfigurationException
     *             Throws Parser Configuration Exception
     * @return Document A Document.
     */
    public static Document parse(InputSource source)
        throws IOException, SAXException, ParserConfigurationException {

        return getParser(null).parse(source);
    }

    /**
     * Parse an XML Document from a Reader.
     *
     * @param reader
     *            The reader to parse
     * @param er
     *            The EntityResolver to parse with
     * @throws IOException
     *             Throws IOException
     * @throws SAXException
     *             Throws SAXException
     * @throws ParserConfigurationException
     *             Throws Parser Configuration Exception
     * @return Document A Document.
     */
    public static Document parse(Reader reader, EntityResolver er)
        throws IOException, SAXException, ParserConfigurationException {

        return getParser(er).parse(reader);
    }

    /**
     * Parse an XML Document from a string.
     *
     * @param xml
     *            The String to parse
     * @param er
     *            The EntityResolver to parse with
     * @throws IOException
     *             Throws IOException
     * @throws SAXException
     *             Throws SAXException
     * @throws ParserConfigurationException
     *             Throws Parser Configuration Exception
     * @return Document A Document.
     */
    public static Document parse(String xml, EntityResolver er)
        throws IOException, SAXException, ParserConfigurationException {

        return getParser(er).parse(xml);
    }

    /**
     * Parse an XML Document from a string.
     *
     * @param xml
     *            The String to parse
     * @throws IOException
     *             Throws IOException
     * @throws SAXException
     *             Throws SAXException
     * @throws ParserConfigurationException
     *             Throws Parser Configuration Exception
     * @return Document A Document.
     */
    public static Document parse(String xml)
        throws IOException, SAXException, ParserConfigurationException {

        return parse(xml, null);
    }

    /**
     * Parse an XML Document.
     *
     * @param xml
     *            The xml string
     * @return Document A Document
     * @throws IOException
     *             Throws IOException
     * @throws SAXException
     *             Throws SAXException
     * @throws ParserConfigurationException
     *             Throws Parser Configuration Exception
     */
    public static Node parseNode(String xml)
        throws IOException, SAXException, ParserConfigurationException {

        return parse(xml);
    }

    /**
     * Serialise the node to the output stream as an XML document.
     *
     * @param node
     *            node to serialize
     * @param ostr
     *            output stream to write to
     * @param prop
     *            properties to be used
     * @throws IOException
     *             Throws IOException
     * @throws TransformerException
     *             Throws TransformerException
     *             Exception to indicate catastrophic transformer failure.
     *
     * @deprecated write your own generic method using <asx:CallTemplate/> fo
     *             example
     */
    @Deprecated
    public static void serialise(Node node, OutputStream ostr, Properties prop)
        throws IOException, TransformerException
    {
        getParser().serialise(node, new StreamResult(ostr), prop);
        ostr.flush();
    }

    /**
     * Serialise the node to the writer as an XML document.
     *
     * @param node
     *            node to serialize
     * @param writer
     *            writer to write to
     * @param prop
     *            properties to be used
     * @throws IOException
     *             Throws IOException
     * @throws TransformerException
     *             Throws TransformerException
     *             Exception to indicate catastrophic transformer failure.
     * @deprecated write your own generic method using <asx:CallTemplate/> fo
     *             example
     */
    @Deprecated
    public static void serialise(Node node, Writer writer, Properties prop)
        throws IOException, TransformerException
    {
        getParser().serialise(node, new StreamResult(writer), prop);
        writer.flush();
    }

    /**
     * Serialise the node to a string.
     *
     * @param node
     *            node to serialize
     * @param prop
     *            properties to be used
     * @throws IOException
     *             Throws IOException
     * @throws TransformerException
     *             Throws TransformerException
     *             Exception to indicate catastrophic transformer failure.
     * @return String .
     * @deprecated write your own generic method using <asx:CallTemplate/> fo
     *             example
     */
    @Deprecated
    public static String serialise(Node node, Properties prop)
        throws IOException, TransformerException
    {
        try {
            StringWriter writer = new StringWriter();

            serialise(node, writer, prop);

            return writer.toString();
        }
        catch (TransformerException e) {
            cat.error("Exception in DOMUtilities.serialise", e);
            throw e;
        } catch (IOException e) {
            cat.error("Exception in DOMUtilities.serialise", e);
            throw e;
        } catch (Throwable e) {
            cat.error("Exception in DOMUtilities.serialise", e);
        }
        return null;
    }

    /**
     * Serialise the first node of the nodelist to a string.
     *
     * @param nodes
     *            node list to serialize
     * @param prop
     *            properties to be used
     * @throws IOException
     *             Throws IOException
     * @throws TransformerException
     *             Throws TransformerException
     *             Exception to indicate catastrophic transformer failure.
     * @return String .
     * @deprecated write your own generic method using <asx:CallTemplate/> fo
     *             example
     */
    @Deprecated
    public static String serialise(NodeList nodes, Properties prop)
        throws IOException, TransformerException
    {
        nodes.getLength();
        Node     n   = nodes.item(0);
        String   s   = serialise(n, prop);
        return s;
    }

    /**
     * Serialise the node to the output stream as an XML document.
     *
     * @param node
     *            node to serialize
     * @param ostr
     *            output stream to write to
     * @throws IOException
     *             Throws IOException
     * @throws TransformerException
     *             Throws TransformerException
     *             Exception to indicate catastrophic transformer failure.
     * @deprecated write your own generic method using <asx:CallTemplate/> fo
     *             example
     */
    @Deprecated
    public static void serialise(Node node, OutputStream ostr)
        throws IOException, TransformerException
    {
        serialise(node, ostr, null);
    }

    /**
     * Serialise the node to the writer as an XML document.
     *
     * @param node
     *            node to serialize
     * @param writer
     *            writer to write to
     * @throws IOException
     *             Throws IOException
     * @throws TransformerException
     *             Throws TransformerException
     *             Exception to indicate catastrophic transformer failure.
     * @deprecated write your own generic method using <asx:CallTemplate/> fo
     *             example
     */
    @Deprecated
    public static void serialise(Node node, Writer writer)
        throws IOException, TransformerException
    {
        serialise(node, writer, null);
    }

    /**
     * Serialise the node to a string.
     *
     * @param node
     *            node to serialize
     * @throws IOException
     *             Throws IOException
     * @throws TransformerException
     *             Throws TransformerException
     *             Exception to indicate catastrophic transformer failure.
     * @return String .
     * @deprecated write your own generic method using <asx:CallTemplate/> fo
     *             example
     */
    @Deprecated
    public static String serialise(Node node)
        throws IOException, TransformerException
    {
        return serialise(node, (Properties) null);
    }

    /**
     * Serialise the first node of the nodelist to a string.
     *
     * @param nodes
     *            node list to serialize
     * @throws IOException
     *             Throws IOException
     * @throws TransformerException
     *             Throws TransformerException
     *             Exception to indicate catastrophic transformer failure.
     * @return String .
     * @deprecated write your own generic method using <asx:CallTemplate/> fo
     *             example
     */
    @Deprecated
    public static String serialise(NodeList nodes)
        throws IOException, TransformerException
    {
        return serialise(nodes, null);
    }
    
	/**
     * Creates a new Document from a give element.
     *
     * @param el
     *            the Element to convert into a Document
     * @throws FactoryConfigurationError
     *             Throws FactoryConfigurationError
     * @throws ParserConfigurationException
     *             Throws ParserConfigurationException
     * @return Document A Document.
     */
    public static Document toDocument(Element el)
        throws FactoryConfigurationError, ParserConfigurationException {

        Document doc  = newDocument();
        Element rootel = (Element) doc.importNode(el, true);
        doc.appendChild(rootel);
        return doc;
    }

    /**
     * Creates a new Document.
     *
     * @throws FactoryConfigurationError
     *             Throws FactoryConfigurationError
     * @throws ParserConfigurationException
     *             Throws ParserConfigurationException
     * @return Document A Document.
     */
    public static Document newDocument()
        throws FactoryConfigurationError, ParserConfigurationException {

        DocumentBuilderCache   cb  = getBuilderCached();
        try {
            DocumentBuilder b 	= cb.getDocumentBuilder();
	        Document d = b.newDocument();
	        return d;
        }
        finally {
        	if (cb != null ) cb.release();
        }
    }

    /**
     * Get the text content for a Node.
     *
     * @param node
     *            The node to get the text from
     * @return String The text
     */
    public static String getTextContent(Node node)
    {
        if (node == null)
        	return "";
        NodeList nl = node.getChildNodes();
        StringBuilder   buf = new StringBuilder();

        int len = nl.getLength();

        for (int i = 0; i < len; i++) {
            Node curr = nl.item(i);

            if (curr instanceof Text) {
                buf.append(((Text)curr).getData());
            }
        }

        return buf.toString();
    }

    /**
     * Get the full text content for an Element, get all the childs now.
     *
     * @param el
     *            The Element to get the content from
     * @return String The text
     */
    public static String getFullTextContent(Element el)
    {
        StringBuilder   bf = new StringBuilder();
        try {
	        NodeList nl = el.getChildNodes();
	        for (int j=0;j < nl.getLength();j++)
	        {
	        	if ( nl.item(j).getNodeType() == Node.TEXT_NODE ||
	        			nl.item(j).getNodeType() == Node.CDATA_SECTION_NODE) {
	        		bf.append(nl.item(j).getNodeValue());
	        	}
	        }
	    }
        catch (Exception  e)
        {
        	cat.error("Exception reading Element " + el.getNodeName() + " Content " + e.getMessage());
        }
        return bf.toString();
    }

    /**
     * Set the text content for a Node.
     *
     * @param node
     *            The node to set the text in
     * @param Content
     *            The text content.
     */
    public static void setTextContent(Node node, String Content)
    {
    	NodeList nodelist = node.getChildNodes();

    	// First remove all child nodes.
    	while (nodelist.getLength() > 0)
    		node.removeChild(nodelist.item(0));

    	// Now insert text.
    	addTextNode(node, Content);
    }

    /**
     * Add a new TextNode to an Element.
     *
     * @param parent
     *            Add a Text Node to this Element
     * @param Content
     *            The text content.
     */
    public static void addTextNode(Node parent, String Content)
    {
    	Document doc = parent.getOwnerDocument();
    	parent.appendChild(doc.createTextNode(Content)); // throws DOMException
    }

    /**
     * Create a new Element under an Element.  Sets the namespace for the new element to given namespace.
     *
     * @param parent
     *            Add this Element to the child Element
     * @param Name
     *            The new element name
     * @param namespace
     *            The namespace
     * @return the element added
     */
    public static Element addElement(Element parent, String Name, String namespace)
    {
    	Document doc = parent.getOwnerDocument();
    	Element newElement = null;
    	if (namespace != null) {
    		newElement = doc.createElementNS(namespace, Name);  // throws DOMException
    	}
    	else {
    		newElement = doc.createElement(Name);
    	}
    	parent.appendChild(newElement);
    	return newElement;
    }

    /**
     * Create a new Element under an Element.  Uses the namespace of the parent element.
     *
     * @param parent
     *            Add this Element to the child Element
     * @param Name
     *            The new element name
     * @return the element added
     */
    public static Element addElement(Element parent, String Name)
    {
    	return DOMUtilities.addElement(parent, Name, parent.getNamespaceURI());
    }

    /**
     * Parses XML documents with a cached builder and serialises nodes.
     */
    private class Parser implements ErrorHandler
    {
        private SAXParseException saxerr = null;
        private EntityResolver er        = null;

        public Parser() {}

        public Parser(EntityResolver er) {
            this.er = er;
        }

        public Document parse(String xml)
            throws IOException, SAXException, ParserConfigurationException
        {
            return parse(new StringReader(xml));
        }

        public Document parse(Reader reader)
            throws IOException, SAXException, ParserConfigurationException
        {
            saxerr   = null;

        	DocumentBuilderCache	cb = getBuilderCached();
        	try {
            	// Reuse the cached builder
                DocumentBuilder                 b  = cb.getDocumentBuilder();
                if (er != null) {
                    b.setEntityResolver(er);
                }
                b.setErrorHandler(this);

                InputSource source = new InputSource(reader);
                Document 		d    = b.parse(source);

                if (saxerr != null) {
                    throw saxerr;
                }

                return d;
            }
            finally {
            	if (cb != null ) cb.release();
            }
        }

        public Document parse(InputStream istream)
            throws IOException, SAXException, ParserConfigurationException {

            saxerr   = null;
            DocumentBuilderCache cb = getBuilderCached();
            try {
            	// Reuse the cached builder
                DocumentBuilder                 b  = cb.getDocumentBuilder();
                if (er != null) {
                    b.setEntityResolver(er);
                }
                b.setErrorHandler(this);

                Document d = b.parse(istream);

                if (saxerr != null) {
                    throw saxerr;
                }

                return d;
            }
        	finally {
        		if (cb != null ) cb.release();
        	}

        }

        public Document parse(InputSource source)
            throws IOException, SAXException, ParserConfigurationException {

            saxerr   = null;
            DocumentBuilderCache cb = getBuilderCached();
            try {
            	// Reuse the cached builder
                DocumentBuilder b = cb.getDocumentBuilder();
                if (er != null) {
                    b.setEntityResolver(er);
                }
                b.setErrorHandler(this);

                Document d = b.parse(source);

                if (saxerr != null) {
                    throw saxerr;
                }

                return d;
            }
            finally {
            	if (cb != null ) cb.release();
            }

        }

        public void serialise(Node node, Result result, Properties pars)
            throws TransformerException, TransformerConfigurationException
        {
            DOMSource source = new DOMSource(node);
            Transformer                tr     = (getTransformer());

            if(pars==null)
            {
                tr.setOutputProperty("omit-xml-declaration","yes");
            }
            else
            {
                tr.setOutputProperties(pars);

            }

            tr.transform(source, result);
        }

        public void serialise(Node node, Result result)
            throws TransformerException, TransformerConfigurationException
        {
            serialise(node, result, null);
        }

        @Override
        public void warning(SAXParseException e) {}

        @Override
        public void error(SAXParseException e) { saxerr = e; }

        @Override
        public void fatalError(SAXParseException e) { saxerr = e; }
    }

    /**
     * Gets a parser.
     *
     * @param er
     *            The EntityResolver to parse with
     *
     * @return Parser The parser.
     */
    private static Parser getParser(EntityResolver er) {

        DOMUtilities util = new DOMUtilities();

        return util.getParserNonstat(er);
    }

    /**
     * Gets a parser.
     *
     * @return Parser The parser.
     */
    private static Parser getParser() {

        DOMUtilities util = new DOMUtilities();

        return util.getParserNonstat();
    }

    /**
     * Gets a parser.
     *
     * @return Parser The parser.
     */
    private Parser getParserNonstat() {

        return new Parser();
    }

    /**
     * Gets a parser.
     *
     * @param er
     *            The EntityResolver to parse with
     *
     * @return Parser The parser.
     */
    private Parser getParserNonstat(EntityResolver er) {

        return new Parser(er);
    }

    /**
     * Copy a document's root element, with its whole subtree, into a new document.
     *
     * @param input
     *            The document to copy
     *
     * @return Document The copy
     *
     * @throws Exception if the new document cannot be created
     */
    public static Document copyDoc(Document input) throws Exception {
         Document dest   = DOMUtilities.newDocument();
         Node    source = input.getDocumentElement();
         source	=dest.importNode(source,true);
         dest.appendChild(source);
         return dest;

    }

    /**
     * Create a new Element under an Element.  Sets the namespace for the new element to given namespace.
     *
     * @param parent
     *            Add this Element to the child Element
     * @param Name
     *            The new element name
     * @param namespace
     *            The namespace
     * @return the element added
     *
     * @deprecated Use {@link #addElement(Element,String,String)}
     */
    @Deprecated
    public static Element createElementUnderElement(Element parent, String Name, String namespace)
    {
        return DOMUtilities.addElement(parent, Name, namespace);
    }

    /**
     * Add a new TextNode to an Element.
     *
     * @param parent
     *            Add a Text Node to this Element
     * @param Content
     *            The text content.
     *
     * @deprecated Use {@link #addTextNode(Node,String)}
     */
    @Deprecated
    public static void createTextNodeUnderElement(Element parent, String Content)
    {
        DOMUtilities.addTextNode(parent, Content);
    }

    public static Document clone(Document properties) throws ParserConfigurationException {
        Document returnProperties = DOMUtilities.newDocument();
		Element root = null;

		synchronized (properties) {
			root = properties.getDocumentElement();
			root = (Element) returnProperties.importNode(root, true);
		}
		returnProperties.appendChild(root);
		return returnProperties;
    }
    /**
     * Adds an Node to the parent Element, parent Elements and the Element are automatically created if needed.
     *
     * @param parent
     *            Add this Element to the child Element
     * @param xPath
     *            The xPath to travel down to get to the new Element location, in the parent.
     * @param value
     *            The value of the new element.
     * @param nameSpace
     *            The namespace for any Elements that are created.
     * @return the element added
     */
    public static Node addNode(Element parent, String xPath, String value, String nameSpace)
    {
        int numTokens = 1;
        String[] tokens = xPath.split("/");
        Element rootElement=parent;
        Node currentNode=rootElement;

        numTokens=tokens.length;

        for(int token=0;token<numTokens;token++) {

            if (( tokens[token]).startsWith("@")) {
                // Attribute
                String attribute=tokens[token];

                if (!"".equals(value)) {
                    rootElement.setAttribute(attribute.substring(1),value);
                }
                break;
            }
            else {
                int conditional=isCondition( tokens[token]);

                if(conditional>=0) {
                    String rxpathToken=parseConditionalxPath(tokens[token]);
                    currentNode = getChildNodeByIndex(rootElement, rxpathToken, conditional);
                    Element newElement=null;

                    if (currentNode==null) {
                        Document doc = rootElement.getOwnerDocument();

                        newElement = doc.createElementNS(nameSpace, rxpathToken);

                        newElement.setAttribute("index", Integer.toString(conditional));

                        rootElement.appendChild(newElement);

                        rootElement=newElement;
                    } else
                        rootElement=(Element)currentNode;
                }
                else {
                    // Find the node, if it does not exist, create it
                    currentNode = getChildNode(rootElement  , tokens[token]);

                    Element newElement=null;

                    if (currentNode==null) {
                        Document doc = rootElement.getOwnerDocument();

                        newElement = doc.createElementNS(nameSpace, tokens[token]);

                        rootElement.appendChild(newElement);
                        rootElement=newElement;
                    }
                    else {
                        rootElement=(Element)currentNode;
                    }
                }

                /* If the node is the last item in the path, set it to the value */
                if (token==numTokens-1 && !"".equals(value)) {
                    setTextContent(rootElement,value);
                }
            }
        }


        return rootElement;
    }

    /**
     * Adds an Node to the parent Element, parent Elements and the Element are automatically created if needed.
     *
     * @param parent
     *            Add this Element to the child Element
     * @param xPath
     *            The xPath to travel down to get to the new Element location, in the parent.
     * @param value
     *            The value of the new element.
     * @param namespaceMap
     *            The namespace for any Elements that are created.
     * @return the element added
     */
    public static Node addNode(Element parent, String xPath, String value, Map namespaceMap)
    {
        int numTokens = 1;
        String[] tokens = xPath.split("/");
        Element rootElement=parent;
        Node currentNode=rootElement;
        String nameSpace=null;
        String mappedNS=null;

        numTokens=tokens.length;

        for(int token=0;token<numTokens;token++) {

            if (( tokens[token]).startsWith("@")) {
                // Attribute
                String attribute=tokens[token];
                rootElement.setAttribute(attribute.substring(1),value);
                break;
            }
            else {
                int conditional=isCondition( tokens[token]);

                if(conditional>=0) {
                    String rxpathToken=parseConditionalxPath(tokens[token]);
                    currentNode = getChildNodeByIndex(rootElement, rxpathToken, conditional);
                    Element newElement=null;

					mappedNS=(String)namespaceMap.get(rxpathToken);

					if (mappedNS != null) {
						nameSpace=mappedNS;
					}

                    if (currentNode==null) {
                        Document doc = rootElement.getOwnerDocument();

                        newElement = doc.createElementNS(nameSpace, rxpathToken);

                        newElement.setAttribute("index", Integer.toString(conditional));

                        rootElement.appendChild(newElement);

                        rootElement=newElement;
                    } else
                        rootElement=(Element)currentNode;
                }
                else {
                    // Find the node, if it does not exist, create it
                    currentNode = getChildNode(rootElement  , tokens[token]);

                    Element newElement=null;

					mappedNS=(String)namespaceMap.get(tokens[token]);

					if (mappedNS != null) {
						nameSpace=mappedNS;
					}

                    if (currentNode==null && !isxPathExpression(tokens[token])) {
                        Document doc = rootElement.getOwnerDocument();

                        newElement = doc.createElementNS(nameSpace, tokens[token]);

                        rootElement.appendChild(newElement);
                        rootElement=newElement;
                    }
                    else {
                        rootElement=(Element)currentNode;
                    }

                }

                /*  If the node is the last item in the path,
                set it to the value */
                if (token==numTokens-1) {
                    setTextContent(rootElement,value);
                }
            }
        }


        return rootElement;
    }
    /**
     * Adds an Node to the parent Element, parent Elements and the Element are automatically created if needed.
     *
     * @param parent
     *            Add this Element to the child Element
     * @param xPath
     *            The xPath to travel down to get to the new Element location, in the parent.
     * @param value
     *            The value of the new element.
     * @return the element added
     */
    public static Node addNode(Element parent, String xPath, String value)
    {
        return addNode(parent, xPath, value, (String)null);
    }

	public static boolean isxPathExpression(String xPathexpression) {

		int openingBracket = xPathexpression.indexOf('$');

		int closingBracket = xPathexpression.lastIndexOf('$');

		int slash = xPathexpression.indexOf('/');

		int attribute = xPathexpression.indexOf('@');

		if (openingBracket >= 0 || closingBracket >= 0 || slash >= 0 || attribute >= 0 ) {

			return true;

		}

		return false;

	}

	/**
     * Returns Condition index if there is a condition.
     *
     * @param rxpathToken
     *
     * @return the index between the '$' signs, or -1 if there is no condition
     */
    private static int isCondition(String rxpathToken) {
        int startIndex=rxpathToken.indexOf('$');
        int endIndex = 0;
        String tempString = "";

        if(startIndex>0) {
            endIndex=rxpathToken.lastIndexOf('$');
            tempString=rxpathToken.substring(startIndex+1,endIndex);
            endIndex=Integer.parseInt(tempString);
            return endIndex;
        }
        else
            return -1;
    }
    /**
     * String the attribute token name minus '@'.
     *
     * @param rxpathToken
     *
     * @return the attribute name, or null if the token is not an attribute
     */
    public static String isAttribute(String rxpathToken) {
        if (!rxpathToken.startsWith("@")) {
             return null;
        }
        else
            return rxpathToken.substring(1);
    }

    /**
     * Returns token if there is a condition.
     *
     * @param rxpathToken
     *
     * @return the token name before the '$', or null if there is no condition
     */
    private static String parseConditionalxPath(String rxpathToken) {
        int endIndex=0;

        endIndex=rxpathToken.indexOf('$');

        if(endIndex>0) {
            return rxpathToken.substring(0,endIndex);
        }
        else
            return null;
    }

    /**
     * Loops through children of root node searching for the first instance of Node with index.
     *
     * @param rootNode
     *            Node to iterate.
     * @param nodeName
     *            child node name
     * @param index
     *            node index
     * @return found element, null if not found
     */
    public static Node getChildNodeByIndex( Node rootNode, String nodeName, int index ) {

        NodeList children = rootNode.getChildNodes();
        int      count    = children.getLength();

        for( int i = 0; i < count; i++ ) {

            if( children.item( i ).getNodeName().equals( nodeName ) ){
                Element node = (Element) children.item( i );
                if( node.getAttribute("index").equals(Integer.toString(index)) ){
                    return node;
                }
            }
        }

        // No match.
        return null;
    }

    public static Element parseInto(Element parent, InputStream xml)
    throws ParserConfigurationException, SAXException, IOException
    {
        XMLFragmentParser parser = new XMLFragmentParser(parent);
        return parser.parse(new InputSource(xml));
    }

    public static Element parseInto(Element parent, String xml)
    throws ParserConfigurationException, SAXException, IOException
    {
        XMLFragmentParser parser = new XMLFragmentParser(parent);
        return parser.parse(xml);
    }

    public static Element parseInto(Element parent, Reader xml)
    throws ParserConfigurationException, SAXException, IOException
    {
        XMLFragmentParser parser = new XMLFragmentParser(parent);
        return parser.parse(xml);
    }

    public static class SimpleEntityResolver 
    implements EntityResolver
    {
        private String root;

        public SimpleEntityResolver(String root)
        {
            this.root = root;
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId)
        {
            try {
                int last = systemId.lastIndexOf(File.separator);
                if (last > -1) {
                    systemId = systemId.substring(last);
                }
                StringBuilder buf = new StringBuilder();
                buf.append(root);
                buf.append(File.separator);
                buf.append(systemId);
                String path = buf.toString();
                return new InputSource(new FileInputStream(path));
            }
            catch (Throwable t) {
                cat.error(t.getMessage(), t);
            }
            return null;
        }
    }


    // For testing XML outside of a client/server environment.
    public static void main(String[] args) {
        try {
            FileInputStream istr = new FileInputStream(args[0]);
            EntityResolver er = null;
            if (args.length > 1) {
                er = new SimpleEntityResolver(args[1]);
            }
            DOMUtilities.parse(istr, er);
        }
        catch (Throwable x) {
            x.printStackTrace();
        }
    }

}
