/*
 * Tests RegExpHelper, UniqueNodeSetHelper and NodeIterables. The regular-expression helper returns
 * either an XML tree of matches and groups or the matched text, and the node-set helper drops
 * nodes whose key has been seen before.
 */
package com.melsania.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melsania.xml.node.iterable.NodeIterables;

import org.apache.xpath.NodeSet;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLHelpersTest {

    @Test
    public void matchesARegularExpressionIntoXml() throws Exception {
        Element match = (Element) RegExpHelper.applyRegexp("a=1, b=22", "(\\w)=(\\d+)");
        // Each match becomes one Groups element whose first Group is the whole match, followed by
        // the capture groups in order.
        assertEquals("<Match><Groups><Group>a=1</Group><Group>a</Group><Group>1</Group></Groups>"
                + "<Groups><Group>b=22</Group><Group>b</Group><Group>22</Group></Groups></Match>",
                DOMUtilities.serialise(match));
        // With the third argument "true" the matched text is returned as a string, without the
        // surrounding spaces.
        assertEquals("b=22", RegExpHelper.applyRegexp("  b=22  ", "b=\\d+", "true"));
    }

    @Test
    public void aGroupOutsideTheMatchIsAnEmptyGroup() throws Exception {
        // Group 1 takes no part in matching "b", so it appears as an empty Group element rather
        // than being left out.
        Node match = RegExpHelper.applyRegexp("b", "(a)|(b)");
        assertEquals("<Match><Groups><Group>b</Group><Group/><Group>b</Group></Groups></Match>",
                DOMUtilities.serialise(match));
        // The indent serialiser must handle this tree too; only the absence of an exception is
        // checked.
        new IndentSerialiser().serialise(match);
    }

    @Test
    public void dedupesNodesByKeyAndIteratesLists() throws Exception {
        Document doc = DOMUtilities.parse("<r><a k=\"1\"/><a k=\"2\"/><a k=\"1\"/></r>");
        UniqueNodeSetHelper helper = new UniqueNodeSetHelper();
        NodeSet set = new NodeSet();
        int count = 0;
        for (Node a : NodeIterables.<Node>toIterable(doc.getDocumentElement().getChildNodes())) {
            // The key is the k attribute, so the third child repeats the first one's key.
            helper.addNode(set, a, ((Element) a).getAttribute("k"));
            count++;
        }
        NodeList unique = helper.getNodeList(set);
        assertEquals(3, count);
        assertEquals(2, unique.getLength());
        // The first node of each key is kept in its original order, so the second surviving node
        // has key 2.
        assertEquals("2", ((Element) unique.item(1)).getAttribute("k"));
        // A null NodeList gives an empty iterable instead of throwing.
        assertFalse(NodeIterables.toIterable(null).iterator().hasNext());
    }
}
