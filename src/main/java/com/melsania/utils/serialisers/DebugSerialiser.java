/*
 * Renders a DOM tree as escaped, indented markup, so the tags come out as visible text when the
 * result is shown as HTML. Elements and attributes are written with &lt; and &gt; in place of
 * angle brackets, one indented start tag per element. Text is trimmed, and text that is only
 * whitespace is dropped. Any xmlns attributes are left out; the declarations are written instead
 * from the prefixes pushed on the namespace stack for the element.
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
 * Debugging style serializer.
 */
public class DebugSerialiser extends IndentSerialiser {
    
    /**
     * The caller's close flag means the parent's start tag is still open; the first child that
     * writes anything closes it. If no child does, the element ends with /&gt;, so <a></a> comes
     * out as &lt;a/&gt;.
     */
    protected boolean output(Element element, boolean close) throws IOException {
        
        if (close) {
            writer.write("&gt;");
        }

        namespaces.down();
        
        String prefix       = element.getPrefix();
        if (prefix == null) {
            
            prefix = "";
        }
        
        String localName    = DOMUtilities.getLocalName(element);
        String namespaceURI = element.getNamespaceURI();
        
        namespaces.push(prefix, namespaceURI);
        
        // The start tag is indented at the parent's depth, and its children are indented one level
        // deeper.
        indent(depth);
        
        depth++;
        
        writer.write("&lt;");
        
        if (prefix.length() > 0) {
            writer.write(prefix);
            writer.write(':');
        }
        writer.write(localName);
        
        // Write the attributes
        NamedNodeMap atts = element.getAttributes();
        for (int i=0; i<atts.getLength(); i++) {
            
            Attr    attr   = (Attr)atts.item(i);
            if (attr != null) {
                String pre  = attr.getPrefix();
                String uri  = attr.getNamespaceURI();
                
                // Attributes in the xmlns namespace are skipped and rebuilt below from the stack.
                // A prefixed attribute's namespace is pushed so it is declared too.
                if ((uri == null) || (!uri.equals("http://www.w3.org/2000/xmlns/"))) {
                    
                    output(attr);
                    if ((pre != null) && (pre.length() > 0)) {
                        namespaces.push(pre, attr.getNamespaceURI());
                    }
                }
            }
        }

        // Writes one declaration for each prefix current at this level; an empty prefix gives a
        // bare xmlns="...".
        String[] prefixes = namespaces.getCurrentPrefixes();

        for (int i=0; i<prefixes.length; i++) {

            String pre = prefixes[i];

            if (pre == null) {
                pre = "";
            }
            
            String uri = namespaces.peek(pre);
            
            writer.write(" xmlns");

            if ((pre != null) && (pre.length() > 0)) {
                writer.write(':');
                writer.write(pre);
            }
            writer.write('=');
            writer.write('"');
            writer.write(uri);
            writer.write('"');
        }
        
        // From here close tracks whether this element's own start tag is still open while its
        // children are written.
        close = true;
        
        NodeList children = element.getChildNodes();
        for (int i=0; i<children.getLength(); i++) {
            if (output(children.item(i), close)) {
                close = false;
            }
        }
        
        depth--;

        if (close) {
            
            writer.write("/&gt;");
        }
        else {
	    // The end tag goes on its own indented line only when lastWasElement is set; after text it
	    // follows straight on, as in &lt;b&gt;hi&lt;/b&gt;.
	    if (lastWasElement) {
	        indent(depth);
	    }
            writer.write("&lt;/");
            if (prefix.length() > 0) {
                writer.write(prefix);
                writer.write(':');
            }
            writer.write(localName);
            writer.write("&gt;");
        }
        
        namespaces.up();
        
        return true;
    }

    /**
     * Whitespace-only text returns false without writing, so it leaves the parent's start tag open
     * and does not stop the parent from being written as self-closed.
     */
    protected boolean output(Text text, boolean close) throws IOException {

        String value  = text.getNodeValue().trim();
        char[] chars  = value.toCharArray();
        int    length = chars.length;

        if (length == 0) {

            return false;
        }

        if (close) {
            writer.write("&gt;");
        }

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
     * Written with the prefix and local name, falling back to the full name when the attribute has
     * no local name.
     */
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
}
