/*
 * Covers the namespace-aware XPath layer: expressions built from the factory with its default
 * prefixes, a compiler built with added prefixes, typed results, bad syntax, the thread-bound
 * context, and the older XPath wrapper that takes its document and expression up front. The OTA
 * document binds ota and m, and the compiler queries it through the different prefixes o and x, so
 * matching depends on the namespace URI and not on the prefix text.
 */
package com.melsania.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsania.utils.DOMUtilities;

import org.junit.Test;
import org.w3c.dom.Document;

public class OJXPathTest {

	private static final String OTA = "<ota:R xmlns:ota=\"http://www.opentravel.org/OTA/2003/05\" xmlns:m=\"urn:m\">"
			+ "<ota:N>2.9</ota:N><ota:N>4</ota:N><m:T>yes</m:T></ota:R>";

	@Test
	public void evaluatesWithDefaultAndAddedPrefixes() throws Exception {
		Document doc = DOMUtilities.parse(OTA);
		// ota resolves without any addNamespace call, so the factory must already bind it to the
		// OpenTravel namespace.
		assertEquals(2, OJXPathFactory.newExpression("/ota:R/ota:N").getNodeList(doc).getLength());
		assertEquals("2.9", OJXPathFactory.newExpression("/ota:R/ota:N[1]").getString(doc));

		OJXPathCompiler compiler = OJXPathFactory.newInstance().addNamespace("x", "urn:m")
				.addNamespace("o", "http://www.opentravel.org/OTA/2003/05").build();
		assertEquals("T", compiler.compile("//x:T").getNode(doc).getLocalName());
		// sum adds 2.9 and 4 to 6.9; the 1e-9 delta absorbs the binary rounding of 2.9.
		assertEquals(6.9, compiler.compile("sum(//o:N)").getNumber(doc), 1e-9);
		// The first N holds 2.9 and the expected result is 2, so getInteger drops the fraction.
		assertEquals(Integer.valueOf(2), compiler.compile("//o:N[1]").getInteger(doc));
		assertTrue(compiler.compile("//x:T = 'yes'").getBoolean(doc));
		// A path with no match gives an empty string, not null.
		assertEquals("", compiler.compile("//o:Missing").getString(doc));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesABadExpression() {
		// An unbalanced bracket must fail when the expression is built, as an
		// IllegalArgumentException.
		OJXPathFactory.newExpression("/ota:R[");
	}

	@Test
	public void contextPinsOneFactoryToTheThread() throws Exception {
		try (OJXPathContext outer = new OJXPathContext()) {
			try (OJXPathContext inner = new OJXPathContext()) {
				// A nested context on the same thread gives back the outer context's factory, and
				// after the inner one closes the static getFactory still returns it.
				assertSame(outer.get(), inner.get());
			}
			assertSame(outer.get(), OJXPathContext.getFactory());
		}
	}

	@Test
	public void olderWrapperEvaluates() throws Exception {
		Document doc = DOMUtilities.parse(OTA);
		XPath xpath = new XPath(doc, "count(/o:R/o:N)");
		xpath.addNamespace("o", "http://www.opentravel.org/OTA/2003/05");
		assertEquals(2.0, xpath.getNumber(), 0);
		xpath = new XPath(doc, "/o:R/o:N");
		xpath.addNamespace("o", "http://www.opentravel.org/OTA/2003/05");
		assertEquals(2, xpath.getNodeList().getLength());
		assertEquals("2.9", xpath.getNode().getTextContent());
		assertEquals("2.9", xpath.getString());
		assertTrue(xpath.getBoolean());
		// An empty node-set reads as false.
		assertFalse(new XPath(doc, "/nothing").getBoolean());
	}
}
