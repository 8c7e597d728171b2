/*
 * Builds XPath compilers bound to a namespace context. Callers chain addNamespace calls, then
 * build() takes a new XPath from the thread's OJXPathContext factory and attaches the collected
 * mappings, or the two default ones if none were added. It returns a compiler with its own cache.
 */
package com.melsania.xpath;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;

import javax.xml.namespace.NamespaceContext;

public class OJXPathFactory {

    private static final Multimap<String, String> DEFAULT_NAMESPACE_MAPPING = ImmutableSetMultimap.of(
            "http://www.opentravel.org/OTA/2003/05", "ota",
            "http://www.iata.org/IATA/EDIST", "ndc");

    private final ImmutableMultimap.Builder<String, String> builder =
            ImmutableSetMultimap.builder();

    private OJXPathFactory() {

    }

    public OJXPathFactory addNamespace(final String prefix,
            final String namespace) {
        // The pair is stored URI first to match OJNamespaceContext's key order. A repeated pair
        // collapses into one, while a blank part fails later in build() with
        // IllegalArgumentException.
        builder.put(namespace, prefix);
        return this;
    }

    public OJXPathCompiler build() {
        javax.xml.xpath.XPath xpath = OJXPathContext.getFactory().newXPath();
        xpath.setNamespaceContext(buidNamespaceContext());
        return new OJXPathCompilerImpl(xpath);
    }

    public OJXPathExpression build(final String xpathExpression) {
        // The compiler and its cache are discarded after this one compile, so repeated calls
        // recompile every time.
        return build().compile(xpathExpression);
    }

    public static OJXPathFactory newInstance() {
        return new OJXPathFactory();
    }

    public static OJXPathCompiler newCompiler() {
        return new OJXPathFactory().build();
    }

    public static OJXPathExpression newExpression(final String xpathExpression) {
        return new OJXPathFactory().build(xpathExpression);
    }

    private NamespaceContext buidNamespaceContext() {
        Multimap<String, String> namespaces = builder.build();
        return new OJNamespaceContext(namespaces.isEmpty()
                ? DEFAULT_NAMESPACE_MAPPING
                : namespaces);

    }
}
