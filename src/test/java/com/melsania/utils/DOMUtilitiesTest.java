/*
 * Exercises DOMUtilities across parsing, copying, serialising and tree edits. Parsing from a
 * string, reader, stream, InputSource and file must keep namespaces; with SimpleEntityResolver, an
 * external DTD is read from a local folder. Serialising must give back the input with no
 * declaration added. Edits cover text, insertion next to named siblings, path-based addNode with
 * "$n$" indexes and "@" attributes, SOAP header insertion, and fragment parsing into an element.
 */
package com.melsania.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMUtilitiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The default namespace lets the tests check both local names and that the namespace survives
     * parsing and serialising.
     */
    private static final String XML = "<r xmlns=\"urn:x\"><a>1</a><b>2</b></r>";

    /**
     * FileWriter uses the platform default charset; every text written here is ASCII.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }

    @Test
    public void parsesFromEverySource() throws Exception {
        assertEquals("urn:x", DOMUtilities.parse(XML).getDocumentElement().getNamespaceURI());
        // The second argument, null, means no entity resolver is given.
        assertEquals("r", DOMUtilities.parse(new StringReader(XML), null).getDocumentElement().getLocalName());
        assertEquals("r", DOMUtilities.parse(new ByteArrayInputStream(XML.getBytes("UTF-8"))).getDocumentElement().getLocalName());
        assertEquals("r", DOMUtilities.parse(new InputSource(new StringReader(XML))).getDocumentElement().getLocalName());
        assertEquals("r", DOMUtilities.parse(write("r.xml", XML)).getDocumentElement().getLocalName());
        assertEquals("a", ((Document) DOMUtilities.parseNode("<a>1</a>")).getDocumentElement().getNodeName());

        write("r.dtd", "<!ENTITY e \"expanded\">");
        // The DTD is named by a remote system id; the resolver built on the temp folder path below
        // supplies r.dtd, so &e; expands to "expanded".
        File doc = write("d.xml", "<!DOCTYPE r SYSTEM \"http://example.invalid/r.dtd\"><r>&e;</r>");
        Document parsed = DOMUtilities.parse(doc, new DOMUtilities.SimpleEntityResolver(tmp.getRoot().getPath()));
        assertEquals("expanded", parsed.getDocumentElement().getTextContent());
    }

    @Test
    public void reportsAMalformedDocumentThroughItsErrorHandler() throws Exception {
        PrintStream before = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Captures anything printed to System.err while the malformed text is parsed.
        System.setErr(new PrintStream(err, true));
        try {
            DOMUtilities.parse("<r><a></r>");
            fail("parsed");
        }
        catch (SAXException expected) {
        }
        finally {
            System.setErr(before);
        }
        // The error reaches the caller only through the SAXException; nothing is printed to
        // standard error.
        assertEquals("", err.toString());
    }

    @Test
    public void makesAndCopiesDocuments() throws Exception {
        Document doc = DOMUtilities.parse(XML);
        Document copy = DOMUtilities.copyDoc(doc);
        Document clone = DOMUtilities.clone(doc);
        // r's first child is a, since XML has no whitespace, and it is copied into a document of
        // its own.
        Document part = DOMUtilities.toDocument((Element) doc.getDocumentElement().getFirstChild());
        assertNotSame(doc, copy);
        assertEquals(DOMUtilities.serialise(doc), DOMUtilities.serialise(copy));
        assertEquals(DOMUtilities.serialise(doc), DOMUtilities.serialise(clone));
        assertEquals("a", part.getDocumentElement().getLocalName());
        // A new document has no root element yet.
        assertNull(DOMUtilities.newDocument().getDocumentElement());
    }

    @Test
    public void serialisesThroughTheIdentityTransformer() throws Exception {
        Document doc = DOMUtilities.parse(XML);
        // The output equals the input exactly: no XML declaration is added and the default
        // namespace is kept.
        assertEquals(XML, DOMUtilities.serialise(doc));
        StringWriter writer = new StringWriter();
        DOMUtilities.serialise(doc, writer);
        assertEquals(XML, writer.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DOMUtilities.serialise(doc, out);
        assertEquals(XML, out.toString("UTF-8"));
        assertEquals("<a xmlns=\"urn:x\">1</a>", DOMUtilities.serialise(doc.getDocumentElement().getChildNodes()));
        // No child is named zz, so the list is empty: item(0) gives null instead of throwing, and
        // the list serialises to "".
        DOMNodeList none = DOMUtilities.getChildElementsByTagName(doc.getDocumentElement(), "zz");
        assertNull(none.item(0));
        assertEquals("", DOMUtilities.serialise(none));
    }

    @Test
    public void walksAndEditsTheTree() throws Exception {
        Document doc = DOMUtilities.parse("<r><a>x<c>y</c><![CDATA[z]]></a><b/><b/></r>");
        Element r = doc.getDocumentElement();
        Element a = (Element) DOMUtilities.getChildNode(r, "a");
        // Only a's direct text and CDATA children count, "x" and "z", not the "y" inside c; a null
        // element gives "".
        assertEquals("xz", DOMUtilities.getTextContent(a));
        assertEquals("", DOMUtilities.getTextContent(null));
        assertEquals("xz", DOMUtilities.getFullTextContent(a));
        assertEquals(2, DOMUtilities.getChildElements(r, "b").length);
        assertEquals(2, DOMUtilities.getChildElementsByTagName(r, "b").getLength());

        DOMUtilities.setTextContent(a, "new");
        DOMUtilities.addTextNode(DOMUtilities.addElement(r, "d"), "t");
        // Naming a in the third argument puts the new element right after a; naming b in the
        // fourth puts it before the first b, as the string below shows.
        DOMUtilities.insertChildNode(r, "a", null, doc.createElement("after-a"));
        DOMUtilities.insertChildNode(r, null, "b", doc.createElement("before-b"));
        assertEquals("<r><a>new</a><after-a/><before-b/><b/><b/><d>t</d></r>", DOMUtilities.serialise(r));

        Element e = DOMUtilities.parse("<e/>").getDocumentElement();
        // In a path, "/" steps down, "$2$" picks the b whose index attribute is 2 and creates it
        // with index="2" when it is missing, and "@att" names an attribute. Later calls reuse the
        // existing a and b.
        DOMUtilities.addNode(e, "a/b$2$/c", "v");
        DOMUtilities.addNode(e, "a/@att", "w", "urn:n");
        Map<String, String> namespaces = new HashMap<String, String>();
        DOMUtilities.addNode(e, "a/b$2$/d", "z", namespaces);
        assertEquals("<e><a att=\"w\"><b index=\"2\"><c>v</c><d>z</d></b></a></e>", DOMUtilities.serialise(e));
        Node b = DOMUtilities.getChildNodeByIndex(DOMUtilities.getChildNode(e, "a"), "b", 2);
        assertEquals("vz", b.getTextContent());
        // Empty values leave the existing c text and att value as they were, as the unchanged
        // output below shows.
        DOMUtilities.addNode(e, "a/b$2$/c", new String(""));
        DOMUtilities.addNode(e, "a/@att", new String(""));
        assertEquals("<e><a att=\"w\"><b index=\"2\"><c>v</c><d>z</d></b></a></e>", DOMUtilities.serialise(e));
    }

    @Test
    public void appendsToTheSoapHeaderBeforeTheBody() throws Exception {
        // The envelope holds only a Body; appendToHeader creates a Header with the envelope's s
        // prefix, puts Token in it and returns the header.
        Document doc = DOMUtilities.parse("<s:Envelope xmlns:s=\"" + DOMUtilities.SOAP_1_1_NAMESPACE
                + "\"><s:Body/></s:Envelope>");
        Element header = DOMUtilities.appendToHeader(doc, doc.createElement("Token"));
        Node first = doc.getDocumentElement().getFirstChild().getNextSibling();
        assertEquals(header, first);
        assertEquals("s:Header", first.getNodeName());
        assertEquals(1, DOMUtilities.getChildElements(header, "Token").length);

        // With no prefix on the envelope, the header is created as a plain "Header".
        doc = DOMUtilities.parse("<Envelope xmlns=\"" + DOMUtilities.SOAP_1_1_NAMESPACE + "\"><Body/></Envelope>");
        assertEquals("Header", DOMUtilities.appendToHeader(doc, doc.createElement("Token")).getNodeName());
    }

    @Test
    public void parsesAFragmentIntoAnElement() throws Exception {
        Document doc = DOMUtilities.parse("<r/>");
        // parseInto parses the fragment, appends it to the given element and returns the new
        // element; the comment is kept.
        Element added = DOMUtilities.parseInto(doc.getDocumentElement(), "<a x=\"1\"><!--c--><b>t</b></a>");
        assertEquals("a", added.getNodeName());
        assertEquals("<r><a x=\"1\"><!--c--><b>t</b></a></r>", DOMUtilities.serialise(doc));

        Element host = DOMUtilities.parse("<host/>").getDocumentElement();
        XMLFragmentParser parser = new XMLFragmentParser(host);
        try {
            // An unclosed fragment throws SAXException, and the same parser is still used
            // successfully afterward.
            parser.parse("<a><b>");
            fail();
        }
        catch (SAXException expected) {
        }
        // Each parsed fragment is attached to the host given to the constructor.
        assertEquals(host, parser.parse("<c/>").getParentNode());
        // The DOCTYPE names a DTD file that does not exist, yet parsing succeeds.
        assertEquals("d", parser.parse("<!DOCTYPE d SYSTEM \"no-such.dtd\"><d/>").getNodeName());
    }

    @Test
    public void commandLineParsesAFile() throws Exception {
        PrintStream before = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // main reports a parse failure on System.err instead of throwing; a good file prints
        // nothing there.
        System.setErr(new PrintStream(err, true));
        try {
            DOMUtilities.main(new String[] {write("ok.xml", XML).getPath()});
            assertEquals("", err.toString());
            DOMUtilities.main(new String[] {write("bad.xml", "<r>").getPath()});
            assertTrue(err.toString().contains("SAXParseException"));
        }
        finally {
            System.setErr(before);
        }
    }
}
