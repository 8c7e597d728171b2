package com.melsania.utils;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.xpath.NodeSet;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  A helper class to produce a unique NodeSet. Nodes are added with a key
 *  which is used for de-duplication.
 *
 */
public class UniqueNodeSetHelper {

    /** A hash of Node / Key pairs */
    private HashMap hash = new HashMap();

    /**
     * Log4j Category
     */
    private static final Logger cat = Logger
            .getLogger(UniqueNodeSetHelper.class);

    /**
     * Are we in debug mode?
     */
    private static final boolean debug = cat.isDebugEnabled();

    /**
     * Counter for number of nodes added
     */
    private int nodesAdded = 0;

    /**
     * Counter for number of duplicate nodes ignored (counted in debug mode only)
     */
    private int duplicatesIgnored = 0;

    /*
     * Tracks the number of times addNode() has been called
     */
    private int addNodeCalls = 0;

    /**
     * Add a node to the nodeset - if a node with this key has already been
     * added, ignore it. The NodeSet will then contain only one instance per
     * key.
     * 
     * @param ns The nodeset
     * @param node The node to be added
     * @param key The hash key to be used to identify the node
     * @return A NodeSet containing the specified node
     */
    public NodeSet addNode(NodeSet ns, Node node, String key) {

        // Increases whenever the addNode() method is called
    	addNodeCalls = addNodeCalls + 1;  
        
    	// HashMap.put returns null when the key was not present before
        if (hash.put(key, node) == null) {
        	// The key is new, so add the node
        	ns.addNode(node);
            // A key whose previous node was null also lands here, because put() returns null in
            // that case too.
            nodesAdded = nodesAdded + 1;      // Track addNode counter
        } else {
            // Duplicate
            //We encountered a key that already exists
            if (debug) {
                // put() has already replaced the stored node with this duplicate, but the NodeSet
                // still holds the first one.
                cat.debug("Ignoring duplicate key: " + key);
                // Track node dups
                duplicatesIgnored = duplicatesIgnored + 1;
            }
        }

        // Keys are remembered across calls, so de-duplication spans every NodeSet passed to this
        // helper, not just ns.
        return ns;
    }

    /**
     * Conver a NodeSet to a NodeList
     *
     * @param ns The NodeSet to convert
     * @return A NodeList representation
     */
    public NodeList getNodeList(NodeSet ns) {
        if (debug) {
            cat.debug("Returning NodeSet with " + ns.getLength()
                    + " nodes.  AddNode() was called " + addNodeCalls
                    + " times, " + nodesAdded + " Nodes were added, " + duplicatesIgnored + " were ignored");
        }
        // The same object is returned, since a NodeSet is itself a NodeList. The ignored count is
        // only kept in debug mode.
        return ns;
    }
}
