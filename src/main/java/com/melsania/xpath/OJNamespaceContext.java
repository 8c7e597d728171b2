/*
 * Resolves XPath namespace prefixes from URI-to-prefix pairs given once at construction. The pairs
 * are checked for blank parts and copied into two immutable lookups: a URI-to-prefixes set
 * multimap and its inverse, a prefix-to-URI map. The three lookup methods only read these copies.
 */
package com.melsania.xpath;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

class OJNamespaceContext implements NamespaceContext {

	private final SetMultimap<String, String> uriToPrefix;
	private final Map<String, String> prefixToUri;

	public OJNamespaceContext(Multimap<String, String> mappings) {
		Preconditions.checkArgument(isValidMapping(mappings));
		this.uriToPrefix = ImmutableSetMultimap.copyOf(mappings);
		// Inverting into an ImmutableMap means a prefix bound to two different URIs makes build()
		// throw IllegalArgumentException.
		ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
		for (Map.Entry<String, String> mapping : uriToPrefix.entries()) {
			builder.put(mapping.getValue(), mapping.getKey());
		}
		this.prefixToUri = builder.build();
	}

	@Override
	public String getNamespaceURI(String prefix) {
		return prefixToUri.get(prefix);
	}

	@Override
	public String getPrefix(String namespaceURI) {
		// Returns null for an unknown URI, otherwise the first prefix in the copied multimap's
		// order.
		return Iterables.getFirst(uriToPrefix.get(namespaceURI), null);
	}

	@Override
	public Iterator getPrefixes(String namespaceURI) {
		return uriToPrefix.get(namespaceURI).iterator();
	}

	/**
	 * Rejects a null or empty multimap, and any entry whose URI or prefix is null, empty or
	 * whitespace only; for example ("  ", "ota") fails.
	 */
	private static boolean isValidMapping(Multimap<String, String> mappings) {
		if (mappings == null || mappings.isEmpty()) {
			return false;
		}
		for (Map.Entry<String, String> mapping : mappings.entries()) {
			if (!isValidMapping(mapping)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isValidMapping(Map.Entry<String, String> mapping) {
		return !Strings.nullToEmpty(mapping.getKey()).trim().isEmpty()
				&& !Strings.nullToEmpty(mapping.getValue()).trim().isEmpty();
	}

}
