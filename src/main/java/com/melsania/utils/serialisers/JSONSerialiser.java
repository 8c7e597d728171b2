/*
 * Writes an element tree as nested JSON-style "name" : value members, with the header turned off
 * in the constructor. Only element and document nodes are handled. Each element's local name is
 * followed by an object built from its non-xmlns attributes, its child elements and, when it has
 * no child elements, its trimmed text. A count of those members decides whether a brace is opened,
 * and depth sets the indentation of nested members and closing braces.
 */
package com.melsania.utils.serialisers;

import com.melsania.utils.DOMUtilities;

import java.io.IOException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JSONSerialiser extends SerialiserBase {

   protected boolean includeComments = true;

   protected int depth = 0;

   private String indentString = "    ";

   public JSONSerialiser() {
      super();
      super.setIncludeHeader(false);
   }
   
   public void setIncludeComments(boolean include) {
      this.includeComments = include;
   }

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
      switch (node.getNodeType()) {
         case Node.ELEMENT_NODE:
            output((Element)node);
            break;
         case Node.DOCUMENT_NODE:
            output((Document)node);
            break;
         default:
             break;
      }
   }

   protected void output(Document doc) throws IOException {
      output(doc.getDocumentElement());
   }

   protected void indent(int depth) throws IOException {
      writer.write("\r\n");
      for (int i=0; i<depth; i++) {
         writer.write(indentString);
      }
   }

   protected void output(Element element) throws IOException {
      String local = DOMUtilities.getLocalName(element);
      // The root starts on the current line; nested elements each begin on a new line at their
      // depth.
      if (depth > 0) {
         indent(depth);
      }
   	
      writer.write('\"');
      writer.write(local);
      writer.write("\" : ");

      // count adds non-xmlns attributes, child elements and one for non-empty text, so zero means
      // the name is followed by no value at all.
      int count = countAttributes(element);
      
      boolean hasChildren = false;
      NodeList children = element.getChildNodes();
      for (int i=0; i<children.getLength(); i++) {
         Node child = children.item(i);
         if (child.getNodeType() == Node.ELEMENT_NODE) {
            hasChildren = true;
            count++;
         }
      }
      // getTextContent gathers text from all descendants, but it is only written in the branch
      // where there are no child elements.
      String text = element.getTextContent().trim();
      boolean hasText = text.length() > 0;
      if (hasText) {
         count++;
      }
      
      if (count > 0) {
         writer.write('{');
      }
      
      // first comes back true only when no attribute was written, so the first child gets no
      // leading comma; e.g. <p a="1"><q/></p> gives count 2, the attribute, then ',' before q.
      boolean first = outputAttributes(element);

      if (hasChildren) {
         depth++;
         for (int i=0; i<children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
               if (first) {
                  first = false;
               }
               else {
                  writer.write(',');
               }
               output((Element)child);
            }
         }
         depth--;
         indent(depth);
         writer.write('}');
      }
      else if (hasText) {
         // When text is the only member it goes inline as { "text" }; alongside attributes it
         // becomes an extra value member on its own line.
         if (count == 1) {
            writer.write(" \"");
            escapeAttributeValue(text);
            writer.write("\" }");
         }
         else {
            writer.write(',');
            indent(depth+1);
            writer.write("value : \"");
            escapeAttributeValue(text);
            writer.write('\"');
            indent(depth);
            writer.write('}');
         }
      }
      else if (count > 0) {
         // attributes only: close the object opened above
         indent(depth);
         writer.write('}');
      }
   }

   /**
    * Uses the same xmlns-namespace filter as outputAttributes; the two must agree or count will
    * not match what is written.
    */
   private int countAttributes(Element element) {
      NamedNodeMap attributes = element.getAttributes();
      int count = 0;
      for (int i=0; i<attributes.getLength(); i++) {
         Attr attr = (Attr)attributes.item(i);
         if (attr != null) {
            String uri = attr.getNamespaceURI();
            if (uri == null || !uri.equals("http://www.w3.org/2000/xmlns/")) {
               count++;
            }
         }
      }
      return count;
   }
   
   private boolean outputAttributes(Element element) throws IOException {
      NamedNodeMap attributes = element.getAttributes();
      boolean first = true;
      for (int i=0; i<attributes.getLength(); i++) {
         Attr attr = (Attr)attributes.item(i);
         if (attr != null) {
            String uri = attr.getNamespaceURI();
            if (uri == null || !uri.equals("http://www.w3.org/2000/xmlns/")) {
               if (first) {
                  first = false;
               }
               else {
                  writer.write(',');
               }
               output(attr);
            }
         }
      }
      return first;
   }
   
   @Override
   protected void output(Attr attr) throws IOException {
      String local = attr.getLocalName();
      if (local == null) local = attr.getName();

      // Each attribute sits on its own line one level deeper than its element, named by local name
      // without prefix.
      indent(depth+1);
      writer.write('\"');
      writer.write(local);
      writer.write("\" : \"");
      escapeAttributeValue(attr.getValue());
      writer.write('\"');
   }
}
