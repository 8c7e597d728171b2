/*
 * Reads a rule file whose root must be LoggingConfig and builds one Rule for each Rule child
 * element, choosing the rule type from its attributes. Each rule that fails to build is logged and
 * skipped, so the others still load. The finished rules are kept in an array that getRules
 * returns.
 */
package com.melsania.utils.logging.rules;

import com.melsania.utils.DOMUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RuleFactory {
    private static final Logger cat = Logger.getLogger( RuleFactory.class );
    private static final boolean debug = cat.isDebugEnabled();  
    /**
     * This field is set once at the end of the constructor and is only read after that.
     */
    private Rule[] rules;
    /**
     * Caching and factory for log scrambling rules.
     * @param filename the name of the rule file to read
     * @throws Exception in case or errors
     */
    public RuleFactory( String filename )
    throws Exception
    {
        File file = new File( filename );
        // A missing file is fatal for the factory, unlike the parse problems below, which are only
        // logged.
        if( !file.exists() ) {
            throw new Exception( 
                "Unable to find logging configuration file "+filename+" - using default log-file credit-card masking."
            );
        }
        Document config = null;
        try {
            config = DOMUtilities.parse( file );
        } catch( IOException e ) {
            cat.info( "Unable to read logging configuration file "+filename+": "+e.getMessage()+". Using default log-file credit-card masking." );
            if( debug ) cat.debug( e.getMessage(), e );
        } catch( SAXException e ) {
            cat.error( "Error parsing logging configuration file "+filename+": "+e.getMessage()+". Using default log-file credit-card masking." );
            if( debug ) cat.debug( e.getMessage(), e );
        } catch( ParserConfigurationException e ) {
            cat.error( "Error parsing logging configuration file "+filename+": "+e.getMessage()+". Using default log-file credit-card masking." );
            if( debug ) cat.debug( e.getMessage(), e );
        } catch( Throwable e ) {
            cat.error( "Error processing logging configuration file "+filename+": "+e.getMessage()+". Using default log-file credit-card masking." );
            if( debug ) cat.debug( e.getMessage(), e );
        }
        Element root = config.getDocumentElement();
        String name  = DOMUtilities.getLocalName( root );
        // The local name is compared, so a namespace prefix on the root element is accepted.
        if( !name.equals( "LoggingConfig" ) ) {
            throw new Exception( "Invalid Root element name "+name );
        }
        // RuleBase does not override equals, so every created rule is kept. However, HashSet
        // iteration does not keep configuration order, so the returned array may list rules in any
        // order.
        Set rules = Collections.synchronizedSet( new HashSet() );
        NodeList nodes = root.getChildNodes();
        if( nodes != null && nodes.getLength() > 0 ) {
            // The index counts every element child, including wrongly named ones and rules that
            // fail, so a default ID such as "#3" always points to the third element in the file.
            int index = 1;
            for( int i=0; i<nodes.getLength(); i++ ) {
                Node node = nodes.item(i);
                if( node.getNodeType() == Node.ELEMENT_NODE ) {
                    Element rule = (Element)node;
                    String ename = DOMUtilities.getLocalName( rule );
                    if( !ename.equals( "Rule" ) ) {
                        cat.error("Invalid element name "+ename+" found in logging configuration file "+filename);
                    } else {
                        try {
                            Rule x = createRule( rule, index );
                            if( debug ) cat.debug( "Adding log scrambling rule "+x.getID()+" / "+x.getClass().getName() );
                            rules.add( x );
                        } catch( Exception e ) {
                            cat.error( e.getMessage() );
                        }
                    }
                    index++;
                }
            }
        }
        this.rules = (Rule[])rules.toArray( new Rule[ rules.size() ] );
    }
    
    /**
     * Internal method to create a logging configuration rule.
     * @param config the rule configuration element
     * @param index the position of the rule in the configuration
     * @return a logging scrambling rule
     * @throws Exception on errors
     */
    private Rule createRule( Element config, final int index )
    throws Exception
    {
        // The rule type is chosen by precedence: XPath wins over Attribute, and Attribute wins
        // over Element. A rule with both Attribute and Element becomes an attribute rule limited
        // to that element.
        String xpath    = config.getAttribute( "XPath" );
        String attr     = config.getAttribute( "Attribute" );
        String elem     = config.getAttribute( "Element" );
        Rule rule = null;
        if( xpath != null && xpath.length() > 0 ) {
            rule = new RuleXPath( config, index );
        } else if( attr != null && attr.length() > 0 ) {
            rule = new RuleAttribute( config, index );
        } else if( elem != null && elem.length() > 0 ) {
            rule = new RuleElement( config, index );
        } else throw new Exception( "Log scrambling rule #"+index+" is invalid - ignored." );
        if( debug ) cat.debug( 
          "Added log scrambling rule "+rule.getID()+" / "+rule.getClass().getName()
        );
        return rule;
    }
    /**
     * @return the rules
     */
    public Rule[] getRules() {
        // The array held by the factory is returned directly, so any change a caller makes to it
        // is seen by all other users.
        return rules;
    }
}
