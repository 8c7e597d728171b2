/*
 * Wraps a compiled JAXP XPathExpression and evaluates it against a DOM context node. Each typed
 * getter names the Java class it wants, and one helper turns that class into the matching
 * XPathConstants result type. The source text, when given, only serves toString.
 */
package com.melsania.xpath;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class OJXPathExpressionImpl implements OJXPathExpression {

    /**
     * Every getter passes one of these five keys; getInteger reuses the Double entry rather than
     * having its own.
     */
    private static final Map<Class<?>, QName> TYPE_MAPPINGS = ImmutableMap.of(
            Node.class, XPathConstants.NODE,
            NodeList.class, XPathConstants.NODESET,
            String.class, XPathConstants.STRING,
            Double.class, XPathConstants.NUMBER,
            Boolean.class, XPathConstants.BOOLEAN);

    private final XPathExpression expression;
    private final String xPath;

    public OJXPathExpressionImpl(final XPathExpression expression) {
        this(expression, null);
    }

    public OJXPathExpressionImpl(final XPathExpression expression,
            final String xPath) {
        Preconditions.checkArgument(expression != null);
        this.expression = expression;
        this.xPath = xPath;
    }

    @Override
    public Node getNode(final Node context) {
        return evaluate(context, Node.class);
    }

    @Override
    public NodeList getNodeList(final Node context) {
        return evaluate(context, NodeList.class);
    }

    @Override
    public String getString(final Node context) {
        return evaluate(context, String.class);
    }

    @Override
    public Double getNumber(final Node context) {
        return evaluate(context, Double.class);
    }

    @Override
    public Integer getInteger(final Node context) {
        Double value = getNumber(context);
        // intValue truncates toward zero, so 3.9 gives 3 and -2.7 gives -2; a NaN result, which
        // XPath gives for non-numeric text, becomes 0.
        return value == null ? null : value.intValue();
    }

    @Override
    public Boolean getBoolean(final Node context) {
        return evaluate(context, Boolean.class);
    }

    private <T> T evaluate(final Node context, final Class<T> clazz) {
        try {
            return clazz.cast(expression.evaluate(context, TYPE_MAPPINGS.get(clazz)));
        } catch (XPathExpressionException e) {
            // The checked evaluation error is rethrown unchecked, wrapped in a RuntimeException,
            // so callers need no throws clause.
            throw Throwables.propagate(e);
        }
    }

    @Override
    public String toString() {
        // Instances from the one-argument constructor fall back to the JAXP expression's own text.
        return xPath != null ? xPath : expression.toString();
    }
}
