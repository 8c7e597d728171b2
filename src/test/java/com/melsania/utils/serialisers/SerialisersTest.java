/*
 * Tests the serialisers and the exclusive canonicaliser against literal expected text. Several
 * tests also run a serialiser's static main, through the main helper, on a temporary file and
 * compare what it prints. The canonicaliser is compared with Apache XML Security's exclusive C14N,
 * and the HTML and JSON writers are checked for key fragments rather than full output. The
 * conversation serialiser is driven as a SAX handler by a JAXP identity transform.
 */
package com.melsania.utils.serialisers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsania.utils.DOMUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.security.c14n.Canonicalizer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class SerialisersTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * The sample has a namespaced attribute holding an entity, a comment, a card number, text with
    * edge spaces and an empty element.
    */
   private static final String XML = "<r xmlns:p=\"urn:p\" p:a=\"x&amp;y\"><!--note--><cc>4111111111111111</cc>"
         + "<t> a &lt; b </t><e/></r>";

   /**
    * Writes the sample to a file, runs the class's static main on it with System.out redirected
    * into a buffer, and returns what was printed as UTF-8.
    */
   private String main(Class<?> serialiser) throws Exception {
      File file = tmp.newFile();
      FileWriter out = new FileWriter(file);
      out.write(XML);
      out.close();
      PrintStream before = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true, "UTF-8"));
      try {
         // The cast keeps the array as the single String[] argument instead of spreading it as
         // varargs.
         serialiser.getMethod("main", String[].class).invoke(null, (Object) new String[] {file.getPath()});
      }
      finally {
         // System.out is restored even when main throws, so later output is not lost.
         System.setOut(before);
      }
      return printed.toString("UTF-8");
   }

   @Test
   public void safeSerialiserMasksCardNumbers() throws Exception {
      Document doc = DOMUtilities.parse(XML);
      String safe = SafeSerialiser.serialize(doc);
      // Output starts with CR LF, indents by four spaces, writes attributes before namespace
      // declarations, trims text and masks all but the last four card digits.
      assertEquals("\r\n<r p:a=\"x&amp;y\" xmlns:p=\"urn:p\">\r\n    <!--note-->\r\n    <cc>************1111</cc>"
            + "\r\n    <t>a &lt; b</t>\r\n    <e/>\r\n</r>", safe);
      assertEquals(safe, new com.melsania.utils.SafeSerialiser().serialise(doc));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      SafeSerialiser.serialize(doc, out);
      // The stream form adds an XML declaration with UTF-8 and no line break before the same text.
      assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + safe, out.toString("UTF-8"));
      assertTrue(main(SafeSerialiser.class).endsWith(safe));
   }

   @Test
   public void blankCommentsLeaveWellFormedOutput() throws Exception {
      Document doc = DOMUtilities.parse("<a><!--  --><b/></a>");
      // A whitespace-only comment and an empty comment must both re-parse without error.
      DOMUtilities.parse(new SafeSerialiser().serialise(doc));
      DOMUtilities.parse(new ExactSerialiser().serialise(DOMUtilities.parse("<a><!----><b/></a>")));
   }

   @Test
   public void indentSerialiserWritesEveryTarget() throws Exception {
      Document doc = DOMUtilities.parse(XML);
      // The utils subclass is used through the serialisers type; the settings below remove
      // comments and indent with a tab.
      IndentSerialiser indent = new com.melsania.utils.IndentSerialiser();
      indent.setIndentString("\t");
      indent.setIncludeComments(false);
      String text = indent.serialise(doc);
      assertEquals("\r\n<r p:a=\"x&amp;y\" xmlns:p=\"urn:p\">\r\n\t<cc>4111111111111111</cc>\r\n\t<t>a &lt; b</t>\r\n\t<e/>\r\n</r>", text);
      StringWriter writer = new StringWriter();
      indent.serialise(doc, writer);
      assertEquals(text, writer.toString());
      File file = tmp.newFile("out.xml");
      indent.serialise(doc, file);
      // Both outputs are parsed and serialised again, so only content is compared, not line
      // endings or layout.
      assertEquals(DOMUtilities.serialise(DOMUtilities.parse(text)), DOMUtilities.serialise(DOMUtilities.parse(file)));
      assertTrue(main(IndentSerialiser.class).contains("\r\n\t<!--note-->"));
      // The stripped form has no indentation, so removing its line breaks leaves the compact
      // document.
      assertEquals("<r p:a=\"x&amp;y\" xmlns:p=\"urn:p\"><!--note--><cc>4111111111111111</cc><t>a &lt; b</t><e/></r>",
            new StrippedSerialiser().serialise(doc).replace("\r\n", ""));
   }

   @Test
   public void exactSerialiserKeepsTheDocumentAsItStands() throws Exception {
      String xml = "<r a=\"1\">  x <![CDATA[<y>]]><!--c--><e/></r>";
      // Leading spaces, CDATA and the comment all survive unchanged.
      assertEquals(xml, new ExactSerialiser().serialise(DOMUtilities.parse(xml)));
      assertTrue(main(ExactSerialiser.class).endsWith("<t> a &lt; b </t><e/></r>"));
   }

   @Test
   public void canonicaliserMatchesExclusiveC14N() throws Exception {
      String xml = "<a:r xmlns:a=\"urn:a\" xmlns:b=\"urn:b\" xmlns:unused=\"urn:u\" z=\"1\" a:y=\"2\">\n"
            + "  <b:c b:k=\"v\">\"hi\" &gt; x</b:c><d></d>\n</a:r>";
      Document doc = DOMUtilities.parse(xml);
      // Initialises the library before any Canonicalizer instance can be obtained.
      org.apache.xml.security.Init.init();
      ByteArrayOutputStream expected = new ByteArrayOutputStream();
      Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS).canonicalizeSubtree(doc, expected);

      ExclusiveCanonicaliser canonicaliser = new com.melsania.utils.ExclusiveCanonicaliser();
      assertEquals(expected.toString("UTF-8"), canonicaliser.canonicalise(doc));
      assertArrayEquals(expected.toByteArray(), canonicaliser.encode(doc));
      assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(expected.toByteArray()), canonicaliser.digest(doc));
      // With true the whitespace-only text between elements is left out, so the root's start tag
      // is followed directly by b:c; the unused namespace is dropped either way.
      assertTrue(new ExclusiveCanonicaliser(true).canonicalise(doc).startsWith("<a:r xmlns:a=\"urn:a\" z=\"1\" a:y=\"2\"><b:c"));
   }

   @Test
   public void commentsAndNamespaceUrisReadBackAsTheyStand() throws Exception {
      Document doc = DOMUtilities.parse("<r xmlns:p=\"urn:a&amp;b\" p:x=\"1\"><!--x < y & \"z\"--></r>");
      for (String text : new String[] {new IndentSerialiser().serialise(doc), new ExactSerialiser().serialise(doc),
            new SafeSerialiser().serialise(doc)}) {
         Document back = DOMUtilities.parse(text);
         // A comment holding <, & and quotes and a namespace URI holding & must read back
         // unchanged from each serialiser's output.
         assertEquals(text, "x < y & \"z\"", back.getDocumentElement().getLastChild().getNodeValue());
         assertEquals(text, "urn:a&b", back.getDocumentElement().getAttribute("xmlns:p"));
      }
      // The & in the namespace URI is escaped, and the empty element is written with an explicit
      // end tag.
      assertEquals("<p:r xmlns:p=\"urn:a&amp;b\"></p:r>",
            new ExclusiveCanonicaliser().canonicalise(DOMUtilities.parse("<p:r xmlns:p=\"urn:a&amp;b\"/>")));
      assertTrue(new PrettyPrintSerialiser().serialise(doc).contains("urn:a&amp;b"));
   }

   @Test
   public void canonicaliserLeavesTheXmlPrefixUndeclared() throws Exception {
      // Canonical order puts unqualified attributes before namespaced ones, and the xml prefix
      // gets no declaration.
      assertEquals("<a id=\"1\" xml:lang=\"en\">t</a>",
            new ExclusiveCanonicaliser().canonicalise(DOMUtilities.parse("<a xml:lang=\"en\" id=\"1\">t</a>")));
   }

   @Test
   public void jsonSerialiserWritesTheTree() throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new JSONSerialiser().serialise(DOMUtilities.parse("<r id=\"7\"><n>x</n><q>say \"hi\"</q></r>"), out);
      String json = out.toString("UTF-8");
      assertTrue(json, json.startsWith("\"r\""));
      assertTrue(json, json.contains("\"id\""));
      assertTrue(json, json.contains("\"n\" : { \"x\" }"));
      // Quotes in text are written as &quot; inside the JSON string.
      assertTrue(json, json.contains("\"q\" : { \"say &quot;hi&quot;\" }"));
   }

   @Test
   public void debugAndPrettyPrintWriteHtml() throws Exception {
      Document doc = DOMUtilities.parse("<r xmlns:p=\"urn:p\" p:a=\"1\"><t>x</t></r>");
      // The indented form is HTML-escaped so that it displays as text in a page.
      assertEquals("\r\n&lt;r p:a=\"1\" xmlns:p=\"urn:p\"&gt;\r\n    &lt;t&gt;x&lt;/t&gt;\r\n&lt;/r&gt;",
            new DebugSerialiser().serialise(doc));
      String html = new PrettyPrintSerialiser().serialise(doc);
      assertTrue(html, html.contains("<font color=\"brown\">t</font>"));
      // every <font is closed
      assertEquals((html.length() - html.replace("<font", "").length()) / 5,
            (html.length() - html.replace("</font>", "").length()) / 7);
   }

   @Test
   public void conversationSerialiserRewritesAPage() throws Exception {
      String page = "<html><body><p>a &lt; b</p><form action=\"go\"></form><a href=\"next.html\">n</a></body></html>";
      StringWriter out = new StringWriter();
      ConversationSerialiser serialiser = new ConversationSerialiser("OJ42", out);
      SAXResult result = new SAXResult(serialiser);
      // Also registering it as the lexical handler lets lexical events from the transform reach
      // the serialiser.
      result.setLexicalHandler(serialiser);
      TransformerFactory.newInstance().newTransformer().transform(new StreamSource(new StringReader(page)), result);
      String html = out.toString();
      // A hidden form is inserted straight after the body tag, and each form and link is rewritten
      // to carry the conversation id.
      assertTrue(html, html.contains("<body><form name=\"ConversationLinkForm\""));
      assertTrue(html, html.contains("conversationID = 'OJ42';"));
      assertTrue(html, html.contains("<p>a &lt; b</p>"));
      assertTrue(html, html.contains("<form action=\"go\"><input type=\"hidden\" name=\"ConversationID\""));
      assertTrue(html, html.contains("<a href=\"next.html\" onClick=\"return conversationLink(this);\">n</a>"));
   }
}
