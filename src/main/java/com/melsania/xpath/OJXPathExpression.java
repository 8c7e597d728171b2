package com.melsania.xpath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each method evaluates the same expression against the context node with a different XPath result
 * type. An empty node set gives "" for getString and NaN for getNumber. getInteger truncates
 * toward zero, so 2.9 gives 2.
 */
public interface OJXPathExpression {
	/**
	 * Evaluates the XPath expression to a DOM node and returns the resulting instance.
	 * 
	 * @param context
	 *          - The context to evaluate the expression.
	 * 
	 * @return The DOM node.
	 */
	public Node getNode(Node context);

	/**
	 * Evaluates the XPath expression to a DOM node list and returns the resulting instance.
	 * 
	 * @param context
	 *          - The context to evaluate the expression.
	 * 
	 * @return The DOM node list.
	 */
	public NodeList getNodeList(Node context);

	/**
	 * Evaluates the XPath expression to a string value.
	 * 
	 * @param context
	 *          - The context to evaluate the expression.
	 * 
	 * @return The string value.
	 */
	public String getString(Node context);

	/**
	 * Evaluates the XPath expression to a number value.
	 * 
	 * @param context
	 *          - The context to evaluate the expression.
	 * 
	 * @return The number value.
	 */
	public Double getNumber(Node context);

	/**
	 * Evaluates the XPath expression to an integer value.
	 * 
	 * @param context
	 *          - The context to evaluate the expression.
	 * 
	 * @return The integer value, or null, if the number value is null.
	 */
	public Integer getInteger(Node context);

	/**
	 * Evaluates the XPath expression to a boolean value.
	 * 
	 * @param context
	 *          - The context to evaluate the expression.
	 * 
	 * @return The boolean value.
	 */
	public Boolean getBoolean(Node context);

}
