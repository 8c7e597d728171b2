/*
 * Shares one XPathFactory per thread while a context is open. The first context built on a thread
 * installs itself in a thread-local, and later ones reuse its factory without replacing it. Only
 * closing the installed context ends the sharing.
 */
package com.melsania.xpath;

import com.google.common.base.Supplier;

import javax.xml.xpath.XPathFactory;

public class OJXPathContext implements AutoCloseable, Supplier<XPathFactory> {

	private static final ThreadLocal<OJXPathContext> intalled = new ThreadLocal<OJXPathContext>();

	private final XPathFactory factory;

	public OJXPathContext() {
		factory = install(this);
	}

	@Override
	public void close() throws Exception {
		if (intalled.get() == this) {
			intalled.remove();
		}
	}

	@Override
	public XPathFactory get() {
		return factory;
	}

	public static XPathFactory getFactory() {
		// With nothing installed, each call makes a fresh factory.
		return intalled.get() == null ? XPathFactory.newInstance() : intalled.get().get();
	}

	private static XPathFactory install(OJXPathContext ctx) {
		XPathFactory factoryInstance = getFactory();
		if (intalled.get() == null) {
			intalled.set(ctx);
		}
		return factoryInstance;
	}
}
