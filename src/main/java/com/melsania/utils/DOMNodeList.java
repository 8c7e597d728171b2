package com.melsania.utils;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of NodeList
 *
 */
public class DOMNodeList
    implements NodeList
{
    /**
     * Vector is synchronized, so single adds and reads are thread-safe.
     */
    private Vector list = new Vector();

    public void addNode(Node node)
    {
        // Nodes keep insertion order, and duplicates and nulls are stored as given.
        this.list.add(node);
    }

    @Override
    public int getLength()
    {
        return this.list.size();
    }

    @Override
    public Node item(int i)
    {
        // Out of range gives null, as the NodeList contract says.
        return (i >= 0 && i < this.list.size()) ? (Node)this.list.elementAt(i) : null;
    }
}
