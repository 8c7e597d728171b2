/*
 * Keeps IndentSerialiser's protocol: the close flag carries a still-open start tag to the first
 * child that writes something, the boolean results and lastWasElement choose between "/>", an
 * inline end tag or an indented one, and depth sets indentation. Element, text and attribute
 * output are overridden to emit escaped, colour-tagged markup, while comments, indentation and
 * dispatch come from the parent. Unlike the parent, attributes are written here directly, followed
 * by one xmlns declaration for each prefix returned by namespaces.getCurrentPrefixes().
 */
package com.melsania.utils.serialisers;

import com.melsania.utils.DOMUtilities;

import java.io.IOException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Uses the same indented layout as IndentSerialiser but writes HTML. Markup characters become &lt;
 * and &gt;, and each part is wrapped in a coloured font tag: brackets blue, names brown, attribute
 * names and xmlns red, values black.
 */
public class PrettyPrintSerialiser extends IndentSerialiser {

   @Override
   protected boolean output(Element element, boolean close) throws IOException {
      if (close) {
         // Closes the parent's pending start tag, written as an escaped '>' because the output is
         // HTML text.
         writer.write("<font color=\"blue\">&gt;</font>");
      }
      namespaces.down();

      String prefix = element.getPrefix();
      if (prefix == null) prefix = "";
      String local = DOMUtilities.getLocalName(element);
      String namespace = element.getNamespaceURI();

      namespaces.push(prefix, namespace);
      indent(depth);
      depth++;

      writer.write("<font color=\"blue\">&lt;</font><font color=\"brown\">");
      if (prefix.length() > 0) {
         writer.write(prefix);
         writer.write(':');
      }
      writer.write(local);
      writer.write("</font>");

      // Attributes are written in document order; those in the xmlns namespace are skipped, and a
      // prefixed attribute's namespace is pushed after writing so the declaration loop below can
      // include it.
      NamedNodeMap attributes = element.getAttributes();
      for (int i=0; i<attributes.getLength(); i++) {
         Attr attr = (Attr)attributes.item(i);
         if (attr != null) {
            String pre = attr.getPrefix();
            String uri = attr.getNamespaceURI();
            if (uri == null || !uri.equals("http://www.w3.org/2000/xmlns/")) {
               output(attr);
               if (pre != null && pre.length() > 0) {
                  namespaces.push(pre, attr.getNamespaceURI());
               }
            }
         }
      }

      // A null prefix is treated as the default namespace and gives a plain xmlns declaration;
      // each URI comes from namespaces.peek.
      String [] prefixes = namespaces.getCurrentPrefixes();
      for (int i=0; i<prefixes.length; i++) {
         String pre = prefixes[i];
         if (pre == null) pre = "";

         String uri = namespaces.peek(pre);
         writer.write("<font color='red'>");
         writer.write(" xmlns");
         if (pre != null && pre.length() > 0) {
            writer.write(':');
            writer.write(pre);
         }
         writer.write("</font><font color='blue'>=\"</font><font color=\"black\">");
         escapeAttributeValue(uri);
         writer.write("</font><font color=\"blue\">\"</font>");
      }

      // The first child that writes anything emits the blue '>'; if none does, the tag ends with
      // an escaped "/>".
      close = true;
      NodeList children = element.getChildNodes();
      for (int i=0; i<children.getLength(); i++) {
         if (output(children.item(i), close)) {
            close = false;
         }
      }
      depth--;

      if (close) {
         writer.write("<font color=\"blue\">/&gt;</font>");
      }
      else {
         // Only after a child element does the end tag start a new indented line; after text it
         // follows inline.
         if (lastWasElement) {
            indent(depth);
         }

         writer.write("<font color=\"blue\">&lt;/</font><font color=\"brown\">");
         if (prefix.length() > 0) {
            writer.write(prefix);
            writer.write(':');
         }
         writer.write(local);
         writer.write("</font><font color=\"blue\">&gt;</font>");
      }
      namespaces.up();
      return true;
   }

   @Override
   protected boolean output(Text text, boolean close) throws IOException {
      // Whitespace-only text returns false so it cannot open the parent's tag; the rest has <, &,
      // " and carriage return escaped and is wrapped in a black font tag.
      String value = text.getNodeValue().trim();
      char[] chars = value.toCharArray();
      int length = chars.length;
      if (length == 0) {
         return false;
      }
      
      if (close) {
         writer.write("<font color=\"blue\">&gt;</font>");
      }

      writer.write("<font color=\"black\">");
      for (int i=0; i<length; i++) {
         switch (chars[i]) {
            case '<':
               writer.write("&lt;");
               break;
            case '&':
               writer.write("&amp;");
               break;
            case '\"':
               writer.write("&quot;");
               break;
            case '\r':
               writer.write("&#xD;");
               break;
            default:
               writer.write(chars[i]);
         }
      }
      writer.write("</font>");
      return true;
   }

   @Override
   protected void output(Attr attr) throws IOException {
      String prefix = attr.getPrefix();
      if (prefix == null) prefix = "";
      String local = attr.getLocalName();
      if (local == null) local = attr.getName();
      attr.getNamespaceURI();

      // Prefix and local name are red and the value black; the local name falls back to getName
      // when the DOM gives none.
      writer.write(" <font color=\"red\">");
      if (prefix.length() > 0) {
         writer.write(prefix);
         writer.write(':');
      }
      writer.write(local);
      writer.write("</font><font color=\"blue\">=\"</font><font color=\"black\">");
      escapeAttributeValue(attr.getValue());
      writer.write("</font><font color=\"blue\">\"</font>");
   }
}
