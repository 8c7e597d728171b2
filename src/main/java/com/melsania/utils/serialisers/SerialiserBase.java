package com.melsania.utils.serialisers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The base of the serialisers: it gives each call a fresh writer and namespace
 * stack and hands the node to output(Node). One instance may be shared between
 * threads; calls on it run one at a time. The XML declaration is written when
 * the serialiser encodes the bytes itself (to a stream or file, as UTF-8).
 */
public abstract class SerialiserBase implements Serialiser {

   protected Writer writer;

   protected NamespaceStack namespaces;

   private boolean includeHeader = true;

   public void setIncludeHeader(boolean include) {
      this.includeHeader = include;
   }

   /**
    * Writes the node and its descendants to writer.
    */
   protected abstract void output(Node node) throws IOException;

   /**
    * Writes one attribute, with its leading space, to writer.
    */
   protected abstract void output(Attr attr) throws IOException;

   public synchronized void serialise(Node node, Writer writer) throws IOException {
      this.writer = writer;
      this.namespaces = new NamespaceStack();
      try {
         output(node);
      }
      finally {
         this.writer = null;
         this.namespaces = null;
      }
   }

   public void serialise(Node node, OutputStream ostr) throws IOException {
      Writer out = new OutputStreamWriter(ostr, "UTF-8");
      if (includeHeader) {
         out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      }
      serialise(node, out);
      out.flush();
   }

   public String serialise(Node node) throws IOException {
      StringWriter out = new StringWriter();
      serialise(node, out);
      return out.toString();
   }

   public void serialise(Node node, File file) throws IOException {
      OutputStream ostr = new FileOutputStream(file);
      try {
         serialise(node, ostr);
      }
      finally {
         ostr.close();
      }
   }

   /**
    * Writes the element's attributes, leaving out the xmlns ones, and the
    * namespace declarations of the current level of the stack, after the
    * attributes or, with namespacesFirst, before them.
    */
   protected void outputAttributes(Element element, NamespaceStack namespaces, boolean namespacesFirst) throws IOException {
      NamedNodeMap attributes = element.getAttributes();
      int length = attributes.getLength();
      for (int i=0; i<length; i++) {
         Attr attr = (Attr)attributes.item(i);
         String prefix = attr.getPrefix();
         if (!isNamespaceDeclaration(attr) && prefix != null && prefix.length() > 0) {
            namespaces.push(prefix, attr.getNamespaceURI());
         }
      }
      if (namespacesFirst) {
         namespaces.output(writer);
      }
      for (int i=0; i<length; i++) {
         Attr attr = (Attr)attributes.item(i);
         if (!isNamespaceDeclaration(attr)) {
            output(attr);
         }
      }
      if (!namespacesFirst) {
         namespaces.output(writer);
      }
   }

   private boolean isNamespaceDeclaration(Attr attr) {
      return "http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI());
   }

   /**
    * Writes an attribute value escaped for a double-quoted attribute.
    */
   protected void escapeAttributeValue(String value) throws IOException {
      char[] chars = value.toCharArray();
      for (int i=0; i<chars.length; i++) {
         switch (chars[i]) {
            case '&':
               writer.write("&amp;");
               break;
            case '<':
               writer.write("&lt;");
               break;
            case '\"':
               writer.write("&quot;");
               break;
            case '\t':
               writer.write("&#x9;");
               break;
            case '\n':
               writer.write("&#xA;");
               break;
            case '\r':
               writer.write("&#xD;");
               break;
            default:
               writer.write(chars[i]);
         }
      }
   }
}
