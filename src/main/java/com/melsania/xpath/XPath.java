package com.melsania.xpath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML namespace aware XPath query processor
 */
public class XPath implements NamespaceContext {

	/**
	 * The XPath object to perform the query
	 */
	private javax.xml.xpath.XPath xpath;
	
	/**
	 * The execution context. Normally an instance of a Document or Element instance.
	 */
	private Object context;
	
	/**
	 * The XPath expression to be evaluated
	 */
	private String expression;
	
	/**
	 * A mapping of namespace prefixes to their respective URIs
	 */
	private Map uris = new HashMap();
	
	/**
	 * A mapping of namespace URIs to it's respective prefixes
	 */
	private Map prefixes = new HashMap();
	
	/**
	 * Constructs an instance of the XPath helper class using the provided execution context and expression
	 * @param context The execution context. Normally an instance of a Document or Element instance.
	 * @param expression The XPath expression to be evaluated
	 */
	public XPath(Object context, String expression) {
		this.context = context;
		this.expression = expression;
		XPathFactory f = XPathFactory.newInstance();
		xpath = f.newXPath();
		// The factory XPath resolves prefixes through this object, and lookups read the maps live,
		// so mappings added after construction still apply to later queries.
		xpath.setNamespaceContext(this);
	}
	
	/**
	 * Adds a namespace prefix to namespace URI mapping
	 * @param prefix The namespace prefix
	 * @param uri The namespace URI
	 */
	public void addNamespace(String prefix, String uri) {
		// Re-adding a prefix replaces the URI it resolves to.
		uris.put(prefix, uri);
		ArrayList l = (ArrayList)prefixes.get(uri);
		if (l == null) {
			// Each URI keeps its prefixes in insertion order, and adding the same prefix twice
			// lists it twice.
			prefixes.put(uri, l = new ArrayList());			
		}
		l.add(prefix);
	}
	
	/**
	 * @see javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String)
	 */
	public String getNamespaceURI(String prefix) {

		// An unregistered prefix yields null.
		return (String)uris.get(prefix);
	}

	/**
	 * @see javax.xml.namespace.NamespaceContext#getPrefix(java.lang.String)
	 */
	public String getPrefix(String uri) {
		ArrayList l = (ArrayList)prefixes.get(uri);
		if (l == null) return null;
		if (l.size() == 0) return null;
		// When several prefixes share a URI, the first one added is returned.
		return (String)l.get(0);
	}

	/**
	 * @see javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
	 */
	public Iterator getPrefixes(String uri) {
		ArrayList l = (ArrayList)prefixes.get(uri);
		if (l == null) {
			return null;
		} else {
			return l.iterator();
		}
	}
	
	/**
	 * Evaluates and returns the result of the XPath expression as a NodeList
	 * @return The NodeList result the resulting NodeList from the query
	 * @throws XPathExpressionException
	 */
	public NodeList getNodeList() throws XPathExpressionException {
		// Each getter compiles the expression afresh, so prefixes must be added before the getter
		// is called, and the same instance can be evaluated repeatedly.
		javax.xml.xpath.XPathExpression exp = xpath.compile(expression);
		return (NodeList)exp.evaluate(context, XPathConstants.NODESET);
	}
	
	/**
	 * Evaluates and returns the result of the XPath expression as a Node
	 * @return The Node result the resulting Node from the query
	 * @throws XPathExpressionException
	 */
	public Node getNode() throws XPathExpressionException {
		javax.xml.xpath.XPathExpression exp = xpath.compile(expression);
		return (Node)exp.evaluate(context, XPathConstants.NODE);
	}
	
	/**
	 * Evaluates and returns the result of the XPath expression as a String
	 * @return The String result the resulting string from the query
	 * @throws XPathExpressionException
	 */
	public String getString() throws XPathExpressionException {
		javax.xml.xpath.XPathExpression exp = xpath.compile(expression);
		return (String)exp.evaluate(context, XPathConstants.STRING);
	}
	
	/**
	 * Evaluates and returns the result of the XPath expression as a Double
	 * @return The Double result the resulting Double from the query
	 * @throws XPathExpressionException
	 */
	public Double getNumber() throws XPathExpressionException {
		javax.xml.xpath.XPathExpression exp = xpath.compile(expression);
		// Expressions that do not produce a number come back as NaN under standard XPath number
		// conversion.
		return (Double)exp.evaluate(context, XPathConstants.NUMBER);
	}
	
	/**
	 * Evaluates and returns the result of the XPath expression as a boolean
	 * @return boolean The value of the Boolean result from the query
	 * @throws XPathExpressionException
	 */
	public boolean getBoolean() throws XPathExpressionException {
		javax.xml.xpath.XPathExpression exp = xpath.compile(expression);
		Boolean val = (Boolean)exp.evaluate(context, XPathConstants.BOOLEAN);
		// A null result is reported as false rather than throwing.
		if (val == null) return false;
		return val.booleanValue();
	}
}
