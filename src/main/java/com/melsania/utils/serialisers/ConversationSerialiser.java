/*
 * Writes HTML from SAX events and splices client-side conversation tracking into the page. Most
 * elements are copied with escaped attributes and text. An opening body tag is followed by a
 * hidden form and a script whose functions read a conversation ID from window.name, and which set
 * window.name to this serialiser's ID when it lacks one. Each form gets a hidden ConversationID
 * input that is filled in from script, and each link with a real href gets an onClick that posts
 * through conversationLink. Calls must start with startDocument, which creates the namespace
 * stack; every startElement opens a namespace level that the matching endElement closes.
 */
package com.melsania.utils.serialisers;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class ConversationSerialiser implements ContentHandler, LexicalHandler {
    
    private static final Logger cat   = Logger.getLogger(ConversationSerialiser.class);
    /**
     * Read once when the class loads, so a log level changed later does not turn the debug
     * messages on or off.
     */
    private static final boolean debug = cat.isDebugEnabled();
    
    /**
     * Emitted right after the body start tag. conversationLink posts the link's href through the
     * hidden form, carrying the ID and the link's target. getConversationURL puts the parameter
     * before any '#': for 'page#top' it yields 'page?ConversationID=' + cid + '#top'. The final
     * statement opens a JavaScript string literal that body() fills with the escaped ID before the
     * suffix closes it. This runs when window.name is empty, null or does not start with OJ.
     */
    private static final String CONVERSATION_SCRIPT_PREFIX =
      "<form name=\"ConversationLinkForm\" "+
             "id=\"ConversationLinkForm\" "+
             "method=\"POST\" action=\"\">" +
      "<input type=\"hidden\" name=\"ConversationID\" value=\"\">" +
      "</form>" +
      "<script language=\"javascript\" type=\"text/javascript\">\n" +
      "  function conversationLink(link) {\n" +
      "      var form = document.getElementById('ConversationLinkForm');\n" +
      "      form.action = link.href;\n" +
      "      form.ConversationID.value = getConversationID();\n" +
      "      if (typeof(link.target) != \"undefined\") { \n" +
      "             form.target = link.target;\n" +
      "       }" +
      "      form.submit();\n" +
      "      return false;\n" +
      "  }\n" +
      "  function getConversationID() {\n" +
      "      return window.name;\n" +
      "  }\n" +
      "  function getConversationURL(url) {\n" +
      "      var cid = getConversationID();\n" +
      "      if (url.indexOf('?') == -1) {\n" +
      "          if (url.indexOf('#') == -1) {\n" +
      "              return url + '?ConversationID=' + cid;\n" +
      "          }\n" +
      "          else {\n" +
      "              var buf = '';\n" +
      "              var x = url.split('#');\n" +
      "              for (var i=0; i<x.length; i++) {\n" +
      "                  if (i == x.length - 1) {\n" +
      "                      buf += '?ConversationID=';\n" +
      "                      buf += cid;\n" +
      "                      buf += '#';\n" +
      "                  }\n" +
      "                  buf += x[i];\n" +
      "              }\n" +
      "              return buf;\n" +
      "          }\n" +
      "      }\n" +
      "      else {\n" +
      "          if (url.indexOf('#') == -1) {\n" +
      "              return url + '&ConversationID=' + cid;\n" +
      "          }\n" +
      "          else {\n" +
      "              var buf = '';\n" +
      "              var x = url.split('#');\n" +
      "              for (var i=0; i<x.length; i++) {\n" +
      "                  if (i == x.length - 1) {\n" +
      "                      buf += '&ConversationID=';\n" +
      "                      buf += cid;\n" +
      "                      buf += '#';\n" +
      "                  }\n" +
      "                  buf += x[i];\n" +
      "              }\n" +
      "              return buf;\n" +
      "          }\n" +
      "      }\n" +
      "  }\n" +
      "  var conversationID = getConversationID();\n" +
      "  if ((conversationID == null) || (conversationID == '') || (conversationID == 'null') || (conversationID.match('^\\OJ') != 'OJ')) {\n" +
      "      conversationID = '";
    
    /**
     * Closes the string literal opened by the prefix and stores the ID in window.name, so later
     * pages in the same window read it back through getConversationID.
     */
    private static final String CONVERSATION_SCRIPT_SUFFIX =
      "';\n" +
      "      window.name = conversationID;\n" +
      "  }\n" +
      "</script>";
    
    private static final char[] linebreak = System.getProperty("line.separator").toCharArray();
    private static final int linebreaklen = linebreak.length;
    
    /**
     * Created anew in startDocument and dropped in endDocument.
     */
    private NamespaceStack namespaces;
    private String         conversationID;
    private Writer         writer;
    /**
     * Makes the ids of the hidden inputs unique within one document; reset for each document.
     */
    private int            counter = 0;
    
    /**
     * A null ID, or one not starting with OJ, is replaced by an empty string, so only an OJ value
     * can reach the page script.
     */
    public ConversationSerialiser(String conversationID, Writer writer) {
        this.writer         = writer;
        this.conversationID = conversationID;
        if (this.conversationID == null) {
            this.conversationID = "";
        }
        if (!this.conversationID.startsWith("OJ")) {
            this.conversationID = "";
        }
    }

    /**
     * Must run before any element callback, because namespaces is null until this point. The
     * down() here is paired with the up() in endDocument.
     */
    public void startDocument() throws SAXException {
        this.namespaces = new NamespaceStack();
        namespaces.down();
        counter = 0;
    }
    
    /**
     * A failed flush is swallowed so the namespace level is still closed. After this a new
     * startDocument is needed before the object is reused.
     */
    public void endDocument() throws SAXException {
        try {
            writer.flush();
        }
        catch (Throwable ignored) {
            // Ignore
        }
        namespaces.up();
        namespaces = null;
    }
    
    /**
     * SAX reports a mapping before the startElement it belongs to, so the push lands on the level
     * that is current before that element calls down().
     */
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        
        namespaces.push(prefix, uri);
    }
    
    public void endPrefixMapping(String prefix) throws SAXException {
    }
    
    /**
     * Dispatches on the lower-cased qName, so BODY, Form and A are treated like body, form and a.
     * Write failures are rethrown as SAXException.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        
        try {
            
            namespaces.down();
            
            String name = qName.toLowerCase();
            if (name.equals("body")) {
                body(uri, localName, qName, atts);
            }
            else if (name.equals("form")) {
                form(uri, localName, qName, atts);
            }
            else if (name.equals("a")) {
                anchor(uri, localName, qName, atts);
            }
            else {
                html(uri, localName, qName, atts);
            }
        }
        catch (IOException e) {
            
            throw new SAXException(e.getMessage(), e);
        }
    }
    
    /**
     * Escapes the double quote, angle brackets and ampersand, and writes tab, LF and CR as
     * character references so they survive inside a double-quoted value; a"b becomes a&quot;b.
     */
    private void escapeAttributeValue(String value) throws IOException {
        
        char[] chars  = value.toCharArray();
        int    length = chars.length;
        
        for (int i=0; i<length; i++) {
            
            switch (chars[i]) {
                
                case '"' :
                    writer.write("&quot;");
                    break;
                    
                case '>' :
                    writer.write("&gt;");
                    break;
                    
                case '<' :
                    writer.write("&lt;");
                    break;
                    
                case '&' :
                    writer.write("&amp;");
                    break;
                    
                case 0x9 :
                    writer.write("&#x9;");
                    break;
                    
                case 0xA :
                    writer.write("&#xA;");
                    break;
                    
                case 0xD :
                    writer.write("&#xD;");
                    break;
                    
                default :
                    writer.write(chars[i]);
                    break;
            }
        }
    }
    
    /**
     * Copies attributes in the order the parser gives, then lets the namespace stack write its
     * output before the tag is closed. br is written self-closed, and endElement skips its end tag
     * to match.
     */
    private void html(String uri, String localName, String qName, Attributes atts) throws IOException {
        // Write the Element
        writer.write('<');
        writer.write(qName);
        for (int i=0; i<atts.getLength(); i++) {
            String name = atts.getQName(i);
            String value = atts.getValue(i);
            writer.write(' ');
            writer.write(name);
            writer.write('=');
            writer.write('"');
            escapeAttributeValue(value);
            writer.write('"');
        }
        
        namespaces.output(writer);
        
        if (qName.toLowerCase().equals("br")) {
            writer.write('/');
            writer.write('>');
        }
        else {
            writer.write('>');
        }
    }
    
    
    /**
     * The script comes straight after the body start tag, so its functions exist before any later
     * form or link script calls them.
     */
    private void body(String uri, String localName, String qName, Attributes atts) throws IOException {
        
        // Write the Body Element
        html(uri, localName, qName, atts);
        
        // Write the Conversation Script
        writer.write(CONVERSATION_SCRIPT_PREFIX);
        writeScriptStringValue(conversationID);
        writer.write(CONVERSATION_SCRIPT_SUFFIX);
    }
    
    private void writeScriptStringValue(String value) throws IOException {
        
        char[] chars  = value.toCharArray();
        int    length = chars.length;
        
        for (int i=0; i<length; i++) {
            
            char c = chars[i];
            
            if ((c < 0x20) || (c == '\'') || (c == '"') || (c == '\\') ||
                (c == '<') || (c == '>') || (c == '&') ||
                (c == 0x2028) || (c == 0x2029)) {
                
                writer.write("\\u");
                writer.write(Integer.toHexString(0x10000 | c).substring(1));
            }
            else {
                writer.write(c);
            }
        }
    }
    
    /**
     * Keeps the form's own tag and attributes, then adds a hidden ConversationID input whose value
     * is set by script once the page runs.
     */
    private void form(String uri, String localName, String qName, Attributes atts) throws IOException {
        // Write the Element
        html(uri, localName, qName, atts);
        
        // Generate a uniqueId for element name
        String id = Long.toString(System.currentTimeMillis()) + Integer.toString(counter++);
        
        // Write the Conversation Input Element
        writer.write("<input type=\"hidden\" name=\"ConversationID\" id=\"ConversationID");
        // The id is the current millisecond time followed by the counter, so two forms written in
        // the same millisecond still differ, as T0 and T1 would.
        writer.write(id);
        writer.write("\" value=\"\"/>");
        
        // Write the Conversation Script
        writer.write("<script language=\"javascript\" type=\"text/javascript\">\n");
        // Runs as the page is parsed and copies window.name into this form's input through
        // getConversationID, which the body script defines.
        writer.write("  document.getElementById('ConversationID");
        writer.write(id);
        writer.write("').value = getConversationID();\n");
        writer.write("</script>");
    }
    
    /**
     * Writes every attribute except onclick, which is held back so it can be rebuilt after the
     * loop.
     */
    private void anchor(String uri, String localName, String qName, Attributes atts) throws IOException {
        
        writer.write('<');
        writer.write(qName);
        
        String href    = null;
        String onClick = null;
        
        for (int i=0; i<atts.getLength(); i++) {
            
            String name  = atts.getQName(i);
            String value = atts.getValue(i);
            String lower = name.toLowerCase();
            
            if (lower.equals("onclick")) {
                
                onClick = value;
            }
            else {
                if (lower.equals("href")) {
                    
                    href = value;
                }
                writer.write(' ');
                writer.write(name);
                writer.write('=');
                writer.write('"');
                escapeAttributeValue(value);
                writer.write('"');
            }
        }
        
        // Leaves the link as it is, with its original onClick if there was one, when href is
        // missing, has at most one character (such as "/" or "#") or starts with '#'.
        if ((href == null) || (href.length() <= 1) || (href.indexOf("#") == 0)) {
            
            if ((onClick != null) && (onClick.length() > 0)) {
                writer.write(" onClick=\"");
                escapeAttributeValue(onClick);
                writer.write('"');
            }
        }
        else {
            if ((onClick == null) || (onClick.length() == 0)) {
                // A link with no handler of its own is routed through conversationLink, which
                // posts it and returns false.
                writer.write(" onClick=\"return conversationLink(this);\"");
            }
            else {
                
                writer.write(" onClick=\"");
                escapeAttributeValue(onClick);
                // Adds a semicolon where needed before the added call: "track()" becomes "track();
                // return conversationLink(this);". The added call's false result is returned from
                // the handler.
                if (!onClick.trim().endsWith(";")) {
                    writer.write(";");
                }
                writer.write(" return conversationLink(this);");
                writer.write('"');
                if (debug) {
                    cat.debug("Rewriting <a href='" + href + "' onClick='" + onClick + "'/>");
                    cat.debug("Rewritten to <a href='" + href + "' onClick='" + onClick + " return conversationLink(this);'/>");
                }
            }
        }
        
        // Any namespace output comes after all attributes, including the added onClick, and before
        // the tag closes.
        namespaces.output(writer);
        writer.write('>');
    }
    
    
    /**
     * Writes an end tag for every element but br, whose start tag was already self-closed. The
     * up() pairs with the down() in startElement.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        
        try {
            
            if (!qName.toLowerCase().equals("br")) {
                
                writer.write('<');
                writer.write('/');
                writer.write(qName);
                writer.write('>');
            }
        }
        catch (IOException e) {
            throw new SAXException(e.getMessage(), e);
        }
        
        namespaces.up();
    }
    
    /**
     * Only <, > and & are escaped in text; quotes are left alone because text is not inside an
     * attribute.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        
        try {
            
            // Text is escaped, so "a &lt; b" in the page stays escaped.
            for (int i=start; i<start+length; i++) {
                switch (ch[i]) {
                    case '<' :
                        writer.write("&lt;");
                        break;
                    case '>' :
                        writer.write("&gt;");
                        break;
                    case '&' :
                        writer.write("&amp;");
                        break;
                    default :
                        writer.write(ch[i]);
                        break;
                }
            }
        }
        catch (IOException e) {
            throw new SAXException(e.getMessage(), e);
        }
    }
    /**
     * Treated as ordinary text, so whitespace the parser reports this way is written through
     * unchanged.
     */
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        
        characters(ch, start, length);
    }
    public void processingInstruction(String target, String data) throws SAXException {
        
        // Ignore
    }
    
    public void setDocumentLocator(Locator locator) {
        // Ignore locator
    }
    
    public void skippedEntity(String name) {
        
        // Do nothing
    }
    public void startDTD(String name, String publicId, String systemId) {
        
        // Do nothing
    }
    public void endDTD() {
        
        // Do nothing
    }
    public void startEntity(String name) {
        
        // Do nothing
    }
    public void endEntity(String name) {
        
        // Do nothing
    }
    public void startCDATA() {
        
        // Do nothing
    }
    public void endCDATA() {
        
        // Do nothing
    }
    /**
     * The comment body is written as received, with nothing escaped.
     */
    public void comment(char[] ch, int start, int length) throws SAXException {
        
        try {
            
            writer.write("<!--");
            writer.write(ch, start, length);
            writer.write("-->");
        }
        catch (IOException e) {
            throw new SAXException(e.getMessage(), e);
        }
    }
}
