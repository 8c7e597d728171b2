/*
 * Writes a DOM tree as indented XML, one element per line, with `depth` setting how far each line
 * is indented. A start tag is left open ("<name attrs" with no '>') and the close flag passes it
 * to the first child that actually writes something. Each output method returns whether it wrote
 * anything, so the parent knows when that '>' has been emitted; if no child wrote, the element
 * ends with "/>". lastWasElement then decides whether an end tag starts a new indented line or
 * follows text inline.
 */
package com.melsania.utils.serialisers;

import com.melsania.utils.DOMUtilities;

import java.io.FileInputStream;
import java.io.IOException;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class IndentSerialiser extends SerialiserBase {

   protected boolean includeComments = true;

   protected int depth = 0;
   /**
    * Set after every element and cleared only after text or a comment that wrote something; it
    * chooses between an indented and an inline end tag.
    */
   protected boolean lastWasElement = false;

   private String indentString = "    ";

   public IndentSerialiser() {
   }

   public void setIncludeComments(boolean include) {
      this.includeComments = include;
   }

   /**
    * Only runs of spaces and tabs are accepted; null or any other character falls back to four
    * spaces, e.g. "\t" is kept but " x" is replaced, while "" is kept and gives line breaks with
    * no indentation.
    */
   public void setIndentString(String indent) {
      if (indent == null) {
         indentString = "    ";
         return;
      }
      char[] chars = indent.toCharArray();
      for (int i=0; i<chars.length; i++) {
         if (chars[i] != ' ' && chars[i] != '\t') {
            indentString = "    ";
            return;
         }
      }
      indentString = indent;
   }

   @Override
   protected void output(Node node) throws IOException {
      // depth is instance state, so it is reset for each top-level call and every call starts at
      // column zero.
      depth = 0;
      output(node, false);
   }

   /**
    * Returns whether anything was written, which the caller uses to clear its pending '>'; other
    * node types such as processing instructions write nothing and return false.
    */
   protected boolean output(Node node, boolean close) throws IOException {
      switch (node.getNodeType()) {
         case Node.ELEMENT_NODE:
            boolean result = output((Element)node, close);
            lastWasElement = true;
            return result;
         case Node.TEXT_NODE:
         case Node.CDATA_SECTION_NODE:
            result = output((Text)node, close);
            if (result) {
               lastWasElement = false;
            }
            return result;
         case Node.COMMENT_NODE:
            result = output((Comment)node, close);
            if (result) {
               lastWasElement = false;
            }
            return result;
         case Node.DOCUMENT_NODE:
            return output((Document)node, close);
         default:
             return false;
      }
   }

   protected boolean output(Document doc, boolean close) throws IOException {
      return output(doc.getDocumentElement(), close);
   }

   protected void indent(int depth) throws IOException {
      writer.write("\r\n");
      for (int i=0; i<depth; i++) {
         writer.write(indentString);
      }
   }

   protected boolean output(Element element, boolean close) throws IOException {
      if (close) {
         writer.write('>');
      }
      namespaces.down();
      
      String prefix = element.getPrefix();
      if (prefix == null) prefix = "";
      String local = DOMUtilities.getLocalName(element);
      String namespace = element.getNamespaceURI();

      namespaces.push(prefix, namespace);
      indent(depth);
      depth++;
   	
      writer.write('<');
      if (prefix.length() > 0) {
         writer.write(prefix);
         writer.write(':');
      }
      writer.write(local);
      super.outputAttributes(element, namespaces, false);

      // From here close means this element's own start tag is still open; e.g. for <a><b/></a>, a
      // writes "<a", b gets close=true and writes '>', then "<b" and "/>", and a ends with an
      // indented "</a>".
      close = true;
      NodeList children = element.getChildNodes();
      for (int i=0; i<children.getLength(); i++) {
         if (output(children.item(i), close)) {
            close = false;
         }
      }
      depth--;

      if (close) {
         writer.write("/>");
      }
      else {
         // After a child element the end tag goes on its own line; after text it follows inline,
         // as in <t>x</t>.
         if (lastWasElement) {
            indent(depth);
         }

         writer.write("</");
         if (prefix.length() > 0) {
            writer.write(prefix);
            writer.write(':');
         }
         writer.write(local);
         writer.write('>');
      }
      namespaces.up();
      return true;
   }

   @Override
   protected void output(Attr attr) throws IOException {
      String prefix = attr.getPrefix();
      if (prefix == null) prefix = "";
      String local = attr.getLocalName();
      if (local == null) local = attr.getName();
      attr.getNamespaceURI();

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

   protected boolean output(Text text, boolean close) throws IOException {
      // Text is trimmed; whitespace-only text returns false so it neither closes the parent's tag
      // nor prevents "/>".
      String value = text.getNodeValue().trim();
      char[] chars = value.toCharArray();
      int length = chars.length;
      if (length == 0) {
         return false;
      }
      
      if (close) {
         writer.write('>');
      }
      
      // Escapes <, &, " and carriage return as entities; other characters, including '>', are
      // written as they are.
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
      return true;
   }

   protected boolean output(Comment comment, boolean close) throws IOException {
      // Disabled or empty comments return false and leave the parent's pending '>' untouched.
      if (!includeComments) {
         return false;
      }
      
      String value = comment.getNodeValue();
      char[] chars = value.toCharArray();
      int length = chars.length;
      if (length == 0) {
         return false;
      }
      
      if (close) {
         writer.write('>');
      }
      
      indent(depth);
      writer.write("<!--");
      writer.write(chars, 0, length);
      writer.write("-->");
      return true;
   }

   public static void main(String[] args) {
      try {
         Document doc = DOMUtilities.parse(new FileInputStream(args[0]));
         IndentSerialiser ser = new IndentSerialiser();
         ser.setIndentString(new String(new char[] {'\t'} ));
         ser.serialise(doc, System.out);
      }
      catch (Throwable x) {
         x.printStackTrace();
      }
   }
}
