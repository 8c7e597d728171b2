package com.melsania.xpath;

/**
 * Instances come from OJXPathFactory.build(), and each one holds its own cache of compiled
 * expressions.
 */
public interface OJXPathCompiler {
	/**
	 * Compiles or attempts to retrieves the given xPathExpression from the
	 * LoadingCache.
	 * 
	 * <BR>
	 * <BR>
	 * <b> Important: </b> The compile method should only ever be called with
	 * constant Strings. Failure to do so may result in repeated cache misses.
	 * <BR>
	 * 
	 * @param xpathExpression
	 *          - The XPath expression that should be compiled.
	 * @return the compiled XPathExpression
	 */
	public OJXPathExpression compile(String xpathExpression);
}
