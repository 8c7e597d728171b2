package com.melsania.utils.logging.rules;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Masks the text of every element with the configured tag name. The Element setting is required.
 */
public class RuleElement extends RuleBase {

    /**
     * Rule applying to all elements with the configured element name.
     * @param config the rule configuration element
     * @param index the position of the rule in the configuration
     */
    public RuleElement( Element config, final int index )
    throws Exception
    {
        super( config, index );
        String element = config.getAttribute( "Element" );
        if( element == null || element.length() == 0 ) {
            throw new Exception( "You cannot configure an Element-type log scrambling rule with no @Element attribute!" );
        }
        // "*" is rejected because getElementsByTagName treats it as matching every element.
        if( element.equals("*") ) {
            throw new Exception( "You cannot configure an Element-type log scrambling rule with @Element=\"*\"!" );
        }
        super.setElementName( element );
    }
    /**
     * Check if the rule matches the given element name.
     */
    public boolean match( String element ) {
        return this.element.equals( element );
    }
    /**
     * Check if the rule applies to an element, attribute or Xpath expression?
     * @return {@link Rule#MATCH_ELEMENT}
     */
    public int getMatchMode() {
        return MATCH_ELEMENT;
    }
    /**
     * Apply the element scrambling rule to the document.
     * @param doc the document to process
     */
    public void apply( Document doc ) {
        // Matches on the tag name as written, prefix included, unlike the local-name walk in
        // RuleAttribute.
        NodeList nodes = doc.getElementsByTagName( super.getElementName() );
        for( int i=0; i<nodes.getLength(); i++ ) {
            super.apply( nodes.item(i) );
        }
    }
}
