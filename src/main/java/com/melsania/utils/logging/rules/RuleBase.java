/*
 * Turns one rule configuration element into masking settings and rewrites string values with them;
 * subclasses decide which names match and which document nodes to visit, then pass each node or
 * value to the shared apply methods here. The constructor reads ID, Mode, IndexFrom, IndexTo,
 * AfterToken and BeforeToken once, and every later call only reads those fields. Masking happens
 * in two steps: apply(String) finds the span to hide from the tokens or index range, and scramble
 * replaces that span with asterisks.
 */
package com.melsania.utils.logging.rules;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public abstract class RuleBase implements Rule {
    protected String element;
    private String id;
    /**
     * A value of -1 means the bound is not set; IndexFrom and IndexTo are used only when neither
     * token is configured.
     */
    private int from = -1;
    private int to   = -1;
    private String after;
    private String before;
    private String mode;
    public RuleBase( Element config, final int index )
    throws Exception
    {
        id = config.getAttribute( "ID" );
        // DOM getAttribute returns an empty string for an absent attribute, so the empty check is
        // what applies the positional default ID.
        if( id == null || id.length() == 0 ) {
            id = "#"+index;
        }
        mode = config.getAttribute( "Mode" );
        if( mode == null || mode.length()==0 ) mode = "Scramble";
        // Any Mode other than the two accepted words fails construction, so the factory logs the
        // error and skips the rule.
        if( !( mode.equals("Scramble") || mode.equals("Delete") )  ) {
            StringBuilder buf = new StringBuilder();
            buf.append("The @Mode attribute of log scrambling rule ");
            buf.append(id);
            buf.append(" is invalid. The value is " );
            buf.append(mode);
            buf.append(" but must be either 'Scramble' or 'Delete'!");
            throw new Exception(buf.toString());
        }
        String from = config.getAttribute( "IndexFrom" );
        if( from != null && from.length() > 0 ) {
            // A non-numeric IndexFrom falls back to -1, which means unset, so no error is raised.
            try {
                this.from = Integer.parseInt( from );
            } catch( Throwable t ) {
                this.from = -1;
            }
        }
        String to = config.getAttribute( "IndexTo" );
        if( to != null && to.length() > 0 ) {
            try {
                this.to = Integer.parseInt( to );
            } catch( Throwable t ) {
                this.to = -1;
            }
        }
        after = config.getAttribute( "AfterToken" );
        // Empty tokens become null so that later steps test only for null.
        if( after == null || after.length()==0 ) after = null;
        before = config.getAttribute( "BeforeToken" );
        if( before == null || before.length() == 0 ) before = null;
    }
    
    public String getID() { return id; }
    
    protected void setElementName( String element ) {
        this.element = element;
    }
    
    protected String getElementName() { return element; }
    
    protected String getMode() { return mode; }
    
    public abstract void apply( Document doc );
    public abstract boolean match( String name );
    public abstract int getMatchMode();
    
    /**
     * Returns null when the name does not match, which callers read as no change.
     */
    public String apply( String name, String value ) {
        if( !match( name ) ) return null;
        return apply( value );
    }
    
    /**
     * Element, attribute and text nodes are rewritten; nodes of any other type are left unchanged.
     */
    public void apply( Node node ) {
        if( node.getNodeType() == Node.ELEMENT_NODE ) {
            Element element = (Element)node;
            String before = element.getTextContent();
            String after = apply( before );
            // setTextContent replaces all child nodes with one text node, so any markup nested in
            // the element is replaced by the masked text.
            element.setTextContent( after );
        } else if( node.getNodeType() == Node.ATTRIBUTE_NODE ) {
            Attr attr = (Attr)node;
            String before = attr.getValue();
            String after = apply( before );
            attr.setValue( after );
        } else if( node.getNodeType() == Node.TEXT_NODE ) {
            Text text = (Text)node;
            String before = text.getNodeValue();
            String after = apply( before );
            text.setNodeValue( after );
        }
    }
    
    public String apply( String string ) {
        // Delete mode empties the whole value and ignores the tokens and the index range.
        if( mode.equals("Delete") ) return "";
        // The checks run in a fixed order: AfterToken first, then BeforeToken alone, then the
        // index range, and the whole value last.
        if( after != null ) {
            int start = string.indexOf( after );
            // If the AfterToken is missing, the value comes back unchanged.
            if( start == -1 ) return string;
            start += after.length();
            if( before != null ) {
                // The BeforeToken is looked for after the AfterToken only.
                int end = string.indexOf( before, start );
                // For "card=1234;x" with AfterToken "card=" and BeforeToken ";", start is 5 and
                // end is 9, which gives "card=****;x". If the BeforeToken is not found, end is -1
                // and everything after the AfterToken is masked.
                return scramble( string, start, end );
            }
            return scramble( string, start, -1 );
        } else if( before != null ) {
            int end = string.indexOf( before );
            // If the BeforeToken is missing, end is -1 and scramble returns the value unchanged.
            return scramble( string, -1, end );
        } else if( from > -1 || to > -1 ) {
            return scramble( string, from, to );            
        }
        return scramble( string );
    }
    
    private String scramble( String string, int start, int end ) {
        // A start of -1 means the span begins at 0, and an end of -1 means it runs to the end of
        // the string. If both are -1, nothing is masked.
        if( start > -1 ) {
            String prefix = string.substring( 0, start );
            if( end > -1 ) {
                String suffix = string.substring( end );
                String data   = string.substring( start, end );
                return prefix + scramble( data ) + suffix;
            } 
            String data   = string.substring( start );
            return prefix + scramble( data );
        } else if( end > -1 ) {
            String suffix = string.substring( end );
            String data   = string.substring( 0, end );
            return scramble( data ) + suffix;
        }
        return string;
    }

    private String scramble( String string ) {
        char[] chars = string.toCharArray();
        // all-digit values longer than 10 characters are treated as card numbers and keep their last 4 digits
        boolean creditcard = chars.length > 10;
        for(int i=0;i<chars.length;i++) {
            if( chars[i] < '0' || chars[i] > '9' ) creditcard=false;
        }
        int length = creditcard ? chars.length-4 : chars.length;
        for( int i=0; i<length; i++ ) {
            chars[i] = '*';
        }
        return new String( chars );
    }
}
