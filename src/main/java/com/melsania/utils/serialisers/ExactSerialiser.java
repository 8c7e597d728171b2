/*
 * Writes a DOM tree back out as markup with its text exactly as stored. The node dispatcher sends
 * the document, elements, text, CDATA and comments to typed methods and ignores other node types.
 * An element does not close its start tag itself: it passes close=true to its children, and the
 * first child that writes something emits the '>'. If none does, the element is self-closed.
 * lastWasElement records whether the last child that wrote something was an element, and depth
 * counts open elements.
 */
package com.melsania.utils.serialisers;

import com.melsania.utils.DOMUtilities;

import java.io.FileInputStream;
import java.io.IOException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ExactSerialiser extends SerialiserBase {
    
    /**
     * Open-element depth and the kind of the last node that wrote something; used by subclasses
     * for indentation.
     */
    protected int     depth = 0;
    protected boolean lastWasElement = false;
    
    /**
     * Resets depth and starts with close=false, because no start tag is open above the root.
     */
    protected void output(Node node) throws IOException {
        
        depth = 0;
        output(node, false);
    }
    
    /**
     * Element output sets lastWasElement every time, while text, CDATA and comments set it to
     * false only when they wrote something, so empty nodes leave it unchanged.
     */
    protected boolean output(Node node, boolean close) throws IOException {
        
        switch (node.getNodeType()) {
            
            case Node.DOCUMENT_NODE :
                return output((Document)node, close);
                
            case Node.ELEMENT_NODE :
                boolean result = output((Element)node, close);
		lastWasElement = true;
                return result;
                
            case Node.TEXT_NODE :
                boolean rc = output((Text)node, close);
                if (rc) {
                    lastWasElement = false;
                }
                return rc;
                
            case Node.CDATA_SECTION_NODE :
                rc = output((CDATASection)node, close);
                if (rc) {
                    lastWasElement = false;
                }
                return rc;
                
            case Node.COMMENT_NODE :
                rc = output((Comment)node, close);
                if (rc) {
                    lastWasElement = false;
                }
                return rc;
        }
        
        // Other node types, such as processing instructions and entity references, write nothing
        // and return false, so they do not close a pending start tag.
        return false;
    }
    
    /**
     * Only the document element is written; nodes beside it at document level are not visited.
     */
    protected boolean output(Document doc, boolean close) throws IOException {
        
        return output(doc.getDocumentElement(), close);
    }
    
    /**
     * For <a><b/>x</a>: a writes "<a" and its attributes. b writes "><b" and, having no children,
     * "/>". x is then written with no '>' because close is already false, and a ends with "</a>".
     */
    protected boolean output(Element element, boolean close) throws IOException {
        
        if (close) {
            writer.write('>');
        }
        
        namespaces.down();
        
        String prefix       = element.getPrefix();
        if (prefix == null) {
            
            prefix = "";
        }
        
        String localName    = DOMUtilities.getLocalName(element);
        String namespaceURI = element.getNamespaceURI();
        
        namespaces.push(prefix, namespaceURI);
        
        depth++;
        
        writer.write('<');
        
        if (prefix.length() > 0) {
            writer.write(prefix);
            writer.write(':');
        }
        writer.write(localName);
        
        // Attribute and namespace writing is left to the base class, with the current namespace
        // stack.
        super.outputAttributes(element, namespaces, false);
        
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
            writer.write("</");
            if (prefix.length() > 0) {
                writer.write(prefix);
                writer.write(':');
            }
            writer.write(localName);
            writer.write('>');
        }
        
        namespaces.up();
        
        return true;
    }
    
    protected void output(Attr attr) throws IOException {
        
        String prefix       = attr.getPrefix();
        if (prefix == null) {
            
            prefix = "";
        }
        
        String localName = attr.getLocalName();
        if (localName == null) {
            
            localName = attr.getName();
        }
        
        String nsURI = attr.getNamespaceURI();
        
        writer.write(' ');
        if (prefix.length() > 0) {
            writer.write(prefix);
            writer.write(':');
        }
        writer.write(localName);
        writer.write('=');
        writer.write('"');
        escapeAttributeValue(attr.getValue());
        writer.write('"');
    }
    
    /**
     * Unlike the trimmed debug form, text keeps all its whitespace; only empty text returns false.
     */
    protected boolean output(Text text, boolean close) throws IOException {
        
        String value  = text.getNodeValue();
        char[] chars  = value.toCharArray();
        int    length = chars.length;
        
        if (length == 0) {
            
            return false;
        }
        
        if (close) {
            writer.write('>');
        }
        
        // Escapes quote, ampersand, < and CR; > is written as is.
        for (int i=0; i<length; i++) {
            switch (chars[i]) {
                case '"' :
                    writer.write("&quot;");
                    break;
                case '&' :
                    writer.write("&amp;");
                    break;
                case '<' :
                    writer.write("&lt;");
                    break;
                case 0xD :
                    writer.write("&#xD;");
                    break;
                default :
                    writer.write(chars[i]);
                    break;
            }
        }
        return true;
    }
    
    /**
     * The content is written between the CDATA markers without escaping; an empty section returns
     * false and writes nothing.
     */
    protected boolean output(CDATASection text, boolean close) throws IOException {
        
        String value  = text.getNodeValue();
        char[] chars  = value.toCharArray();
        int    length = chars.length;
        
        if (length == 0) {
            
            return false;
        }
        
        if (close) {
            writer.write('>');
        }
        
        writer.write("<![CDATA[");
        writer.write(value);
        writer.write("]]>");
        
        return true;
    }
    
    /**
     * Copied verbatim between comment markers; an empty comment is skipped so it does not close a
     * pending start tag.
     */
    protected boolean output(Comment comment, boolean close) throws IOException {
        
        String value  = comment.getNodeValue();
        char[] chars  = value.toCharArray();
        int    length = chars.length;
        
        if (length == 0) {
            
            return false;
        }
        
        if (close) {
            writer.write('>');
        }
        
        writer.write("<!--");
        writer.write(chars, 0, length);
        writer.write("-->");
        
        return true;
    }
    
    /**
     * Parses the file named in the first argument and writes it to standard output; any failure,
     * including a missing argument, is printed.
     */
    public static void main(String args[]) {
        
        try {
            
            Document                doc         = DOMUtilities.parse(new FileInputStream(args[0]));
            ExactSerialiser         serialiser  = new ExactSerialiser();
            
            serialiser.serialise(doc, System.out);
        }
        catch (Throwable e) {

            e.printStackTrace();
        }
    }
}
