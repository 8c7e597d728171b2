package com.melsania.utils.logging.rules;

import com.melsania.utils.DOMUtilities;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Masks one attribute on elements with a configured local name. Both names come from the Attribute
 * and Element settings.
 */
public class RuleAttribute extends RuleBase {
    private static final Logger cat = Logger.getLogger( RuleAttribute.class );
    private static final boolean debug = cat.isDebugEnabled();    
    private String attribute;

    /**
     * Rule scrambling the configured attribute of the configured element.
     * @param config the rule configuration element
     * @param index the position of the rule in the configuration
     */
    public RuleAttribute( Element config, final int index )
    throws Exception
    {
        super( config, index );
        attribute = config.getAttribute( "Attribute" );
        super.setElementName( config.getAttribute( "Element" ) );
    }
    /**
     * Check if the rule matches the given attribute name.
     * @param attribute the attribute name
     */
    public boolean match( String attribute ) {
        // Exact, case-sensitive comparison of the attribute name only; the element name plays no
        // part here.
        return this.attribute.equals( attribute );
    }
    /**
     * Check if the rule applies to an element, attribute or Xpath expression?
     * @return {@link Rule#MATCH_ATTRIBUTE}
     */
    public int getMatchMode() {
        return MATCH_ATTRIBUTE;
    }
    /**
     * Apply the attribute scrambling rule to the document.
     * @param doc the document to process
     */
    public void apply( Document doc ) {
        String element = super.getElementName();
        if( element != null && element.length() > 0 ) {
            // Walks the whole tree comparing local names, so a namespace prefix on the element
            // does not stop the match.
            traverse( element, doc.getDocumentElement() );
        } else {
            // Without an Element setting the attribute is masked on every element.
            NodeList nodes = doc.getElementsByTagName( "*" );
            for( int i=0; i<nodes.getLength(); i++ ) {
                Attr attr = ((Element)nodes.item(i)).getAttributeNode( attribute );
                if( attr != null ) super.apply( attr );
            }
        }
    }
    
    private void traverse( String name, Element element ) {
        String local = DOMUtilities.getLocalName( element );
        if( local.equals( name ) ) {
            if( debug )cat.debug("Scanning element <"+local+"/> for attribute "+attribute);
            Attr attr = element.getAttributeNode( attribute );
            if( attr != null ) {
                if( debug )cat.debug(
                    "Scrambling attribute "+attr.getName()
                );
                super.apply( attr );
            }
        }
        // Children of a matching element are still visited, so nested elements of the same name
        // have the attribute masked too.
        NodeList children = element.getChildNodes();
        for( int i=0; i<children.getLength(); i++ ) {
            Node node = children.item(i);
            if( node.getNodeType() == Node.ELEMENT_NODE ) {
                traverse( name, (Element)node );
            }
        }
    }
}
