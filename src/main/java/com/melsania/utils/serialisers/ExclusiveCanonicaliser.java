package com.melsania.utils.serialisers;

import com.melsania.utils.DOMUtilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Writes a node as canonical XML text. Attributes are sorted by namespace URI and then by local
 * name. Namespace declarations are rebuilt from the namespace stack rather than copied from xmlns
 * attributes. Every element gets an explicit end tag, even when it is empty.
 */
public class ExclusiveCanonicaliser extends SerialiserBase {

   /**
    * When true, each text value is trimmed of leading and trailing whitespace before escaping, so
    * that whitespace does not reach the output or its digest.
    */
   private boolean trim;

   public ExclusiveCanonicaliser(boolean trim) {
      this.trim = trim;
   }

   public ExclusiveCanonicaliser() {
      this.trim = false;
   }

   /**
    * Cannonicalise a node
    * @param node the node
    * @return the canonicalised node
    */
   public String canonicalise(Node node) {
      try {
         return serialise(node);
      }
      catch (IOException x) {
         // An I/O failure is reported as null rather than thrown.
         return null;
      }
   }

   /**
    * Encode a node using utf8
    * @param node the node
    * @return the encoded bytes
    */
   public byte[] encode(Node node) {
      try {
         String cannonicalXML = canonicalise(node);
         // The bytes are always UTF-8, so the digest does not depend on the platform's default
         // charset.
         byte[] bytes = cannonicalXML.getBytes("utf-8");
         return bytes;
      }
      catch (UnsupportedEncodingException x) {
         return null;
      }
   }

   /**
    * Calculate message digest of a node
    * @param node the node
    * @return the message digest
    */
   public byte[] digest(Node node) {
      try {
         byte[] encoded = encode(node);
         // A new MessageDigest is created on every call, so no digest state is shared between
         // calls; SHA-1 yields 20 bytes.
         MessageDigest sha = MessageDigest.getInstance("SHA-1");
         byte[] digested = sha.digest(encoded);
         return digested;
      }
      catch (NoSuchAlgorithmException x) {
         return null;
      }
   }

   /**
    * Output a Node
    * @param node the node
    * @throws IOException
    */
   @Override
   protected void output(Node node) throws IOException {
      switch (node.getNodeType()) {
         case Node.DOCUMENT_NODE:
            output((Document)node);
            break;
         case Node.ELEMENT_NODE:
            output((Element)node);
            break;
         case Node.TEXT_NODE:
         case Node.CDATA_SECTION_NODE:
            output((Text)node);
            break;
         // Comments, processing instructions and other node types are left out of the canonical
         // output.
         default:
            break;
      }
   }

   /**
    * Output a document
    * @param doc the document
    * @throws IOException
    */
   private void output(Document doc) throws IOException {
      output(doc.getDocumentElement());
   }

   /**
    * Output an Element
    * @param element the element
    * @throws IOException
    */
   private void output(Element element) throws IOException {
      String prefix = element.getPrefix();
      if (prefix == null) prefix = "";
      String local = DOMUtilities.getLocalName(element);

      String namespace = element.getNamespaceURI();

      // Opens a namespace scope that namespaces.up() closes after the end tag, so bindings pushed
      // for this element do not reach its siblings.
      namespaces.down();

      writer.write('<');
      if (prefix.length() > 0) {
         writer.write(prefix);
         writer.write(':');
      }
      writer.write(local);
      // The element's own binding is pushed before the attribute prefixes; an empty prefix stands
      // for the default namespace.
      namespaces.push(prefix, namespace);

      // The xmlns attributes are dropped by sort; their declarations come from the namespace stack
      // instead.
      Attr[] attributes = sort(element.getAttributes());

      // Push declarations first
      for (int i=0; i<attributes.length && attributes[i] != null; i++) {
         String aprefix = attributes[i].getPrefix();
         if (aprefix == null) aprefix = "";
         // The reserved xml prefix is bound by definition and is never declared.
         if (aprefix.length() > 0 && !aprefix.equals("xml")) {
            // Attribute prefixes must be pushed before getVisiblePrefixes is read, so that their
            // declarations are written on this element ahead of the attributes.
            namespaces.push(aprefix, attributes[i].getNamespaceURI());
         }
      }

      // Output namespaces
      output(namespaces.getVisiblePrefixes());

      // Now output attributes
      for (int i=0; i<attributes.length && attributes[i] != null; i++) {
         output(attributes[i]);
      }

      writer.write('>');
      NodeList children = element.getChildNodes();
      for (int i=0; i<children.getLength(); i++) {
         output(children.item(i));
      }

      writer.write("</");
      if (prefix.length() > 0) {
         writer.write(prefix);
         writer.write(':');
      }
      writer.write(local);
      writer.write('>');

      namespaces.up();
   }

   /**
    * Output namespace declarations
    * @param prefixes array of prefixes
    * @throws IOException
    */
   private void output(String[] prefixes) throws IOException {
      for (int i=0; i<prefixes.length; i++) {
         String prefix = prefixes[i];
         String uri = namespaces.peek(prefix);
         writer.write(" xmlns");
         // An empty prefix writes a default declaration, xmlns="uri".
         if (prefix.length() > 0) {
            writer.write(':');
            writer.write(prefix);
         }
         writer.write('=');
         writer.write('"');
         escapeAttributeValue(uri);
         writer.write('"');
      }
   }

   /**
    * Get the local name for an attribute
    * @param attr the attribute
    * @return its local name
    */
   private String getLocalName(Attr attr) {
      String local = attr.getLocalName();
      // Falls back to the qualified name for attributes created without namespace awareness, where
      // getLocalName returns null; for example, "a:b" yields "b".
      if (local != null) return local;
      String qname = attr.getNodeName();
      int colon = qname.indexOf(':');
      if (colon < 0) return qname;
      return qname.substring(colon + 1);
   }

   /**
    * Sort the attributes by namespace then local name
    * @param attributes the attributes in any order
    * @return an array of attributes sorted by namespace then local name
    * @throws IOException
    */
   private Attr[] sort(NamedNodeMap attributes) throws IOException {
      int count = 0;
      int length = attributes.getLength();
      // The array is sized for all attributes, but xmlns attributes are skipped, so entries from
      // count onward stay null and the loops in output(Element) stop at the first null.
      Attr[] sorted = new Attr[length];

      for (int i=0; i<length; i++) {
         Attr attr = (Attr)attributes.item(i);
         String namespace = attr.getNamespaceURI();
         if (namespace == null || !namespace.equals("http://www.w3.org/2000/xmlns/")) {
            sorted[count++] = attr;
         }
      }

      // Bubble sort over the first count entries, using count-1 passes of adjacent swaps. A null
      // URI compares as "", so unqualified attributes sort first: {x:a in "u", b} becomes b, x:a.
      for (int i=0; i<count-1; i++) {
         for (int j=0; j<count-1; j++) {
            Attr one = sorted[j];
            Attr two = sorted[j+1];
            String uri1 = one.getNamespaceURI();
            if (uri1 == null) uri1 = "";
            String uri2 = two.getNamespaceURI();
            if (uri2 == null) uri2 = "";
            int c = uri1.compareTo(uri2);
            if (c == 0) {
               String local1 = getLocalName(one);
               String local2 = getLocalName(two);
               if (local1.compareTo(local2) > 0) {
                  sorted[j] = two;
                  sorted[j+1] = one;
               }
            }
            else if (c > 0) {
               sorted[j] = two;
               sorted[j+1] = one;
            }
         }
      }

      return sorted;
   }

   /**
    * Output an attribute
    * @param attr the attribute
    * @throws IOException
    */
   @Override
   protected void output(Attr attr) throws IOException {
      String prefix = attr.getPrefix();
      if (prefix == null) prefix = "";
      String local = getLocalName(attr);

      writer.write(' ');
      if (prefix.length() > 0) {
         writer.write(prefix);
         writer.write(':');
      }
      writer.write(local);
      writer.write('=');
      writer.write('\"');
      escapeAttributeValue(attr.getValue());
      writer.write('\"');
   }

   /**
    * Output text within an Element or Document
    * @param text the text
    * @throws IOException
    */
   private void output(Text text) throws IOException {
      // CDATA sections are written as escaped ordinary text, not as CDATA.
      String value = (trim)? text.getNodeValue().trim() : text.getNodeValue();
      char[] chars = value.toCharArray();
      int length = chars.length;

      for (int i=0; i<length; i++) {
         switch (chars[i]) {
            case '<':
               writer.write("&lt;");
               break;
            case '&':
               writer.write("&amp;");
               break;
            case '>':
               writer.write("&gt;");
               break;
            // Carriage returns are written as a character reference because a parser would
            // otherwise normalise them to line feeds.
            case '\r':
               writer.write("&#xD;");
               break;
            default:
               writer.write(chars[i]);
         }
      }
   }
}
