package com.melsania.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class TemplateCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opening tag shared by every stylesheet; it declares the oj namespace and excludes it from
     * the output so results carry no extra xmlns.
     */
    private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
            + " xmlns:oj=\"http://www.openjawtech.com/xslt\" exclude-result-prefixes=\"oj\">";

    private String root;

    private void write(String name, String text) throws Exception {
        // Creates missing parent folders so names such as "inc/a.xsl" can be written directly.
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    @Before
    public void stylesheets() throws Exception {
        root = tmp.getRoot().getPath();
        write("inc/a.xsl", XSL + "<xsl:template match=\"a\">A<xsl:value-of select=\".\"/></xsl:template></xsl:stylesheet>");
        write("inc/b.xsl", XSL + "<xsl:template match=\"b\">B<xsl:value-of select=\".\"/></xsl:template></xsl:stylesheet>");
        // The parameter p defaults to 'none', which shows up in the output when no parameter is
        // passed.
        write("main.xsl", XSL + "<oj:include href=\"inc/*.xsl\"/><xsl:output method=\"xml\"/><xsl:param name=\"p\" select=\"'none'\"/>"
                + "<xsl:template match=\"/r\"><out p=\"{$p}\"><xsl:apply-templates/></out></xsl:template></xsl:stylesheet>");
        write("sub/up.xsl", XSL + "<oj:import href=\"../inc/*.xsl\"/>"
                + "<xsl:template match=\"/r\"><up><xsl:apply-templates/></up></xsl:template></xsl:stylesheet>");
    }

    @Test
    public void cachesByNameUntilReset() throws Exception {
        TemplateCache cache = new TemplateCache(root);
        Templates first = cache.getTemplates("main.xsl");
        // A second request by the same name returns the very same compiled object.
        assertSame(first, cache.getTemplates("main.xsl"));
        cache.disableCache();
        // With the cache disabled every request compiles again; re-enabling brings back the object
        // cached earlier.
        assertNotSame(first, cache.getTemplates("main.xsl"));
        cache.enableCache();
        assertSame(first, cache.getTemplates("main.xsl"));

        write("main.xsl", XSL + "<xsl:template match=\"/\"><changed/></xsl:template></xsl:stylesheet>");
        // The file has changed on disk, but the cached compilation of the old text still runs
        // until reset is called.
        assertTrue(cache.transform2String("<r/>", "main.xsl").endsWith("<out p=\"none\"/>"));
        cache.reset();
        assertTrue(cache.transform2String("<r/>", "main.xsl").endsWith("<changed/>"));
        // A cache built with false compiles its own object instead of sharing the one cached
        // above.
        assertNotSame(first, new TemplateCache(root, false).getTemplates("main.xsl"));
    }

    @Test
    public void transformsEverySourceAndExpandsWildcards() throws Exception {
        TemplateCache cache = new TemplateCache(root);
        Hashtable params = new Hashtable();
        params.put("p", "v");
        Properties props = new Properties();
        props.setProperty("omit-xml-declaration", "yes");
        String xml = "<r><a>1</a><b>2</b></r>";
        String expected = "<out p=\"v\">A1B2</out>";

        assertEquals(expected, cache.transform2String(xml, "main.xsl", params, props));
        assertEquals(expected, cache.transform2String(DOMUtilities.parse(xml), "main.xsl", params, props));
        // The transform writes the stylesheet's output properties back into the caller's
        // Properties, so "method" is now set though only the declaration option was given.
        assertEquals("xml", props.getProperty("method"));
        Document out = cache.transform(DOMUtilities.parse(xml), "main.xsl", params, props);
        assertEquals(expected, DOMUtilities.serialise(out));
        // A null Properties is accepted.
        assertEquals("v", cache.transform(xml, "main.xsl", params, null).getDocumentElement().getAttribute("p"));

        File file = tmp.newFile("in.xml");
        FileWriter w = new FileWriter(file);
        w.write(xml);
        w.close();
        assertEquals(expected, cache.transform2String(file, "main.xsl", params, props));
        for (int i = 0; i < 2; i++) {
            try {
                // Both the file-to-document and the file-to-string forms must throw
                // TransformerException when the stylesheet is missing.
                if (i == 0) cache.transform(file, "missing.xsl"); else cache.transform2String(file, "missing.xsl", null, null);
                fail();
            }
            catch (TransformerException expectedFailure) {
            }
        }
        // On Linux each open descriptor of this process is a link in /proc/self/fd; none may still
        // point at in.xml after the failed transforms. On other systems the listing is null and
        // the check is skipped.
        File[] handles = new File("/proc/self/fd").listFiles();
        for (int i = 0; handles != null && i < handles.length; i++) {
            try {
                assertNotEquals(file.toPath(), Files.readSymbolicLink(handles[i].toPath()));
            }
            catch (IOException closedMeanwhile) {
            }
        }
        StringWriter result = new StringWriter();
        cache.transform(new StreamSource(new StringReader(xml)), new StreamResult(result), "main.xsl", params, props);
        assertEquals(expected, result.toString());

        // The result must be the same with compiled templates turned off.
        cache.disableCompiled();
        assertEquals(expected, cache.transform2String(xml, "main.xsl", params, props));
        cache.enableCompiled();

        // The relative wildcard in up.xsl is resolved against the sub folder that the cache is
        // rooted at.
        assertTrue(new TemplateCache(root + "/sub").transform2String(xml, "up.xsl").endsWith("<up>A1B2</up>"));
    }

    @Test
    public void preProcessesUnderAnotherRoot() throws Exception {
        TemplateCache cache = new TemplateCache(tmp.newFolder("elsewhere").getPath());
        // The cache's own root is an empty folder, so the stylesheet can only be found through the
        // root passed to preProcess; its output is a source that a plain TransformerFactory
        // compiles.
        Templates templates = TransformerFactory.newInstance().newTemplates(cache.preProcess("up.xsl", root + "/sub"));
        StringWriter out = new StringWriter();
        templates.newTransformer().transform(new StreamSource(new StringReader("<r><a>1</a></r>")), new StreamResult(out));
        assertTrue(out.toString(), out.toString().endsWith("<up>A1</up>"));
    }

    @Test
    public void stylesheetErrorsNameTheStylesheet() throws Exception {
        // broken.xsl omits the required select attribute and badpath.xsl has an XPath that does
        // not parse.
        write("broken.xsl", XSL + "<xsl:template match=\"/\"><xsl:value-of/></xsl:template></xsl:stylesheet>");
        write("badpath.xsl", XSL + "<xsl:template match=\"/\"><xsl:value-of select=\"((\"/></xsl:template></xsl:stylesheet>");
        TemplateCache cache = new TemplateCache(root);
        // broken.xsl is listed twice so that a second request for a stylesheet that failed to
        // compile must also report its name.
        for (String xsl : new String[] {"broken.xsl", "broken.xsl", "badpath.xsl"}) {
            try {
                cache.transform2String("<r/>", xsl);
                fail(xsl);
            }
            catch (TransformerException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("'" + xsl + "'"));
            }
        }
    }
}
