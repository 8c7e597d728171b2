/*
 * Compiles XPath strings with one XPath object and memoizes the wrapped results in a small cache,
 * so repeated calls with the same string reuse one expression.
 */
package com.melsania.xpath;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

class OJXPathCompilerImpl implements OJXPathCompiler {

	private final javax.xml.xpath.XPath xpath;
	private final LoadingCache<String, OJXPathExpression> cache;

	public OJXPathCompilerImpl(javax.xml.xpath.XPath xpath) {
		Preconditions.checkArgument(xpath != null);
		this.xpath = xpath;
		// Holds at most 10 expressions, each dropped 5 seconds after its last use; a miss compiles
		// the string and keeps its source text for toString.
		this.cache = CacheBuilder.newBuilder().initialCapacity(1).maximumSize(10)
				.expireAfterAccess(5, TimeUnit.SECONDS).build(new CacheLoader<String, OJXPathExpression>() {
					@Override
					public OJXPathExpression load(String xpathExpression) throws Exception {
						return new OJXPathExpressionImpl(OJXPathCompilerImpl.this.xpath.compile(xpathExpression), xpathExpression);
					}
				});
	}

	@Override
	public OJXPathExpression compile(String xpathExpression) {
		Preconditions.checkArgument(xpathExpression != null);
		try {
			return cache.get(xpathExpression);
		} catch (Exception e) {
			// Any failure from the cache, including a wrapped compile error, reaches the caller as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}
}
