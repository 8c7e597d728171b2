package com.melsania.utils.logging.rules;

import com.melsania.xpath.MelsaNiaXPathAPI;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RuleXPath extends RuleBase {
    private static final Logger cat = Logger.getLogger( RuleXPath.class );
    private static final boolean debug = cat.isDebugEnabled(); 
    private String xpath = null;
    /**
     * Rule applying to all nodes matching the configured XPath expression.
     * @param config the rule configuration element
     * @param index the position of the rule in the configuration
     */
    public RuleXPath( Element config, final int index )
    throws Exception
    {
        super( config, index );
        xpath = config.getAttribute( "XPath" );
        if( xpath == null || xpath.length() == 0 ) {
            throw new Exception( "Missing @XPath attribute." );
        }
        String element = xpath;
        while( element.charAt( 0 ) == '/' ) element = element.substring( 1 );
        int slash = element.indexOf( '/' );
        if( slash > -1 ) element = element.substring( 0, slash );
        super.setElementName( element );
    }
    /**
     * Check if the rule matches the given path, comparing steps from the end; "*" matches any step.
     */
    public boolean match( String xpath ) { // xpath=/a/b/c, this.xpath=/a/b/c
        String want[] = this.xpath.split( "/" );
        String have[] = xpath.split( "/" );
        // A rule path with more steps than the given path can never match.
        if( want.length > have.length ) return false;
        int h = have.length - 1;
        int w = want.length - 1;
        while( w > 0 ) {
            if( !( want[w].equals("*") || have[h].equals(want[w]) ) ) return false;
            w--;
            h--;
        }
        return true;
    }
    /**
     * Check if the rule applies to an element, attribute or Xpath expression?
     * @return {@link Rule#MATCH_XPATH}
     */
    public int getMatchMode() {
        return MATCH_XPATH;
    }
    /**
     * Apply the rule to all nodes selected by the XPath expression.
     */
    public void apply( final Document doc ) {
        NodeList nodes = MelsaNiaXPathAPI.selectNodeList( doc, xpath );
        // When no nodes are selected, the document is left unchanged.
        if( nodes == null || nodes.getLength() == 0 ) {
            cat.debug("No nodes found using XPath expression "+xpath+", bypassing logging rule.");
            return;
        }
        for( int i=0; i<nodes.getLength(); i++ ) {
            super.apply( nodes.item(i) );
        }
    }
}
