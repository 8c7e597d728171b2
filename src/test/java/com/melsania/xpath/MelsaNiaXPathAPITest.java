/*
 * Exercises the static XPath helper facade over small parsed documents: selection by path,
 * position, predicate, parent step and wildcard, typed value reads, tree edits, child reordering
 * and the command-line entry point. Each test parses its own documents with DOMUtilities, so only
 * System.out is shared, and the command-line test swaps it and puts it back. Edits are checked by
 * serialising the whole document and comparing the exact text.
 */
package com.melsania.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsania.utils.DOMUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

public class MelsaNiaXPathAPITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Three a elements with ids 1 to 3; only the second and third have a b child, and the n values
	 * are a word, a decimal and an integer, giving each typed reader a fitting target.
	 */
	private static final String XML = "<r><a id=\"1\"><n>one</n></a><a id=\"2\"><b>v2</b><n>2.5</n></a>"
			+ "<a id=\"3\"><b>v3</b><n>7</n></a></r>";

	/**
	 * Joins the id attributes in list order, so "123" means all three a elements came back in
	 * document order; each listed node must be an Element or the cast fails.
	 */
	private static String ids(NodeList list) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < list.getLength(); i++) {
			ids.append(((Element) list.item(i)).getAttribute("id"));
		}
		return ids.toString();
	}

	@Test
	public void selectsNodes() throws Exception {
		Document doc = DOMUtilities.parse(XML);
		assertEquals("123", ids(MelsaNiaXPathAPI.selectNodeList(doc, "r/a")));
		assertEquals("2", ids(MelsaNiaXPathAPI.selectNodeList(doc, "r/a[2]")));
		assertEquals("3", ids(MelsaNiaXPathAPI.selectNodeList(doc, "r/a[last()]")));
		assertEquals("2", ids(MelsaNiaXPathAPI.selectNodeList(doc, "r/a[b='v2']")));
		assertEquals("123", ids(MelsaNiaXPathAPI.selectNodeList(doc, "r/*")));
		assertEquals("2", MelsaNiaXPathAPI.selectSingleNode(doc, "r/a[2]/@id").getNodeValue());
		// The .. step climbs from b back to its parent, so the name is a and not b.
		assertEquals("a", MelsaNiaXPathAPI.selectSingleNode(doc, "r/a/b/..").getNodeName());
		assertEquals(3, MelsaNiaXPathAPI.selectNodeSet(doc, "r/a/n").getLength());
		// The iterator yields the two b elements in document order, then null once it is
		// exhausted.
		NodeIterator it = MelsaNiaXPathAPI.selectNodeIterator(doc, "r/a/b");
		assertEquals("v2", it.nextNode().getTextContent());
		assertEquals("v3", it.nextNode().getTextContent());
		assertNull(it.nextNode());
	}

	@Test
	public void selectsPastEmptyBranchesAndSets() throws Exception {
		Document doc = DOMUtilities.parse("<r><a/><a><b/></a></r>");
		// The first a has no b, so the match must come from the second a rather than ending at the
		// first empty branch.
		assertEquals("b", MelsaNiaXPathAPI.selectSingleNode(doc, "/r/a/b").getNodeName());
		assertEquals("b", MelsaNiaXPathAPI.selectSingleNode(doc, "r/a/b/../b").getNodeName());
		// last() on a step that matches nothing must give an empty list, not an error.
		assertEquals(0, MelsaNiaXPathAPI.selectNodeList(doc, "r/zz[last()]").getLength());
		doc = DOMUtilities.parse(XML);
		// The expected "13" keeps id 1, which has no b at all, so a missing child counts as not
		// equal to v2 here.
		assertEquals("13", ids(MelsaNiaXPathAPI.selectNodeList(doc, "r/a[b != 'v2']")));
	}

	@Test
	public void starSelectsElementChildrenOnly() throws Exception {
		// The newlines and indentation are text nodes under shop, so a count of two shows that *
		// returns elements only.
		Document doc = DOMUtilities.parse("<shop>\n  <item/>\n  <misc/>\n</shop>");
		NodeList all = MelsaNiaXPathAPI.selectNodeList(doc, "shop/*");
		assertEquals(2, all.getLength());
		assertEquals("misc", all.item(1).getNodeName());
		assertEquals("item", MelsaNiaXPathAPI.selectSingleNode(doc, "shop/*").getNodeName());
	}

	@Test
	public void readsValues() throws Exception {
		Document doc = DOMUtilities.parse(XML);
		assertEquals("one", MelsaNiaXPathAPI.selectSingleNodeAsString(doc, "r/a/n"));
		// r/a[3]/n is "7", read as an int; an exact float check of 2.5 on the next line works
		// because 2.5 is exact in binary.
		assertEquals(7, MelsaNiaXPathAPI.selectSingleNodeAsInt(doc, "r/a[3]/n"));
		assertEquals(2.5f, MelsaNiaXPathAPI.selectSingleNodeAsFloat(doc, "r/a[2]/n"), 0f);
		Node id = MelsaNiaXPathAPI.selectSingleNode(doc, "r/a[3]/@id");
		assertEquals("3", MelsaNiaXPathAPI.getNodeValueAsString(id));
		assertEquals(3, MelsaNiaXPathAPI.getNodeValueAsInt(id));
		// The x prefix is dropped from x:n, leaving n.
		assertEquals("n", MelsaNiaXPathAPI.getNameNoNS(DOMUtilities.parse("<x:n xmlns:x=\"urn:x\"/>").getDocumentElement()));
	}

	@Test
	public void editsTheTree() throws Exception {
		Document doc = DOMUtilities.parse(XML);
		Element r = doc.getDocumentElement();
		assertTrue(MelsaNiaXPathAPI.setNodeValue(doc, "r/a[1]/n", "uno"));
		MelsaNiaXPathAPI.createNode(r, "c", "new");
		// The added and inserted nodes come from separately parsed documents, so the helpers are
		// expected to bring them into doc before attaching them.
		assertTrue(MelsaNiaXPathAPI.addNode(doc, r, DOMUtilities.parse("<d/>").getDocumentElement()));
		Node before = DOMUtilities.parse("<first/>").getDocumentElement();
		assertTrue(MelsaNiaXPathAPI.insertNode(doc, "r/a[1]", before, "before"));
		assertTrue(MelsaNiaXPathAPI.insertNode(MelsaNiaXPathAPI.selectSingleNode(doc, "r/a[3]"),
				DOMUtilities.parse("<after/>").getDocumentElement(), "after"));
		// first and after are not a elements, so a[2] is still id 2 here.
		assertTrue(MelsaNiaXPathAPI.deleteNode(doc, "r/a[2]"));
		Node clone = MelsaNiaXPathAPI.getClonedNode(MelsaNiaXPathAPI.selectSingleNode(doc, "r/c"));
		assertNotSame(clone, MelsaNiaXPathAPI.selectSingleNode(doc, "r/c"));
		// The new node comes first and the node it takes the place of second: z replaces first.
		MelsaNiaXPathAPI.replaceNode(doc, DOMUtilities.parse("<z/>").getDocumentElement(),
				MelsaNiaXPathAPI.selectSingleNode(doc, "r/first"));
		assertTrue(MelsaNiaXPathAPI.deleteNode(MelsaNiaXPathAPI.selectSingleNode(doc, "r/a[1]/n")));
		// Trace: c and d are appended, first goes in before a1 and after goes in after a3, then a2
		// is deleted, first becomes z, and a1 loses its n, "uno" included.
		assertEquals("<r><z/><a id=\"1\"/><a id=\"3\"><b>v3</b><n>7</n></a><after/><c>new</c><d/></r>",
				DOMUtilities.serialise(doc));
		// The clone was detached before the edits and keeps its text.
		assertEquals("new", clone.getTextContent());
	}

	@Test
	public void reordersChildren() throws Exception {
		Document doc = DOMUtilities.parse("<o><P/><X/><X/><Y/></o>");
		// The list gives the new group order, Y then X; unnamed children, here P, follow the
		// groups.
		MelsaNiaXPathAPI.reOrderXml(doc.getDocumentElement(), "Y;X");
		assertEquals("<o><Y/><X/><X/><P/></o>", DOMUtilities.serialise(doc));
		// the first child is itself in a group: each group keeps its document order
		doc = DOMUtilities.parse("<o><X id=\"1\"/><X id=\"2\"/><P/><Y/></o>");
		MelsaNiaXPathAPI.reOrderXml(doc.getDocumentElement(), "Y;X");
		assertEquals("<o><Y/><X id=\"1\"/><X id=\"2\"/><P/></o>", DOMUtilities.serialise(doc));
	}

	@Test
	public void commandLinePrintsTheMatch() throws Exception {
		File file = tmp.newFile("r.xml");
		FileWriter out = new FileWriter(file);
		out.write(XML);
		out.close();
		PrintStream before = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured as UTF-8 with autoflush, so each printed line reaches the buffer.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			MelsaNiaXPathAPI.main(new String[] {file.getPath(), "r/a[3]/b"});
			MelsaNiaXPathAPI.main(new String[] {file.getPath(), "r/q"});
		}
		finally {
			System.setOut(before);
		}
		// One line per call: the serialised match, then No match! for a path that finds nothing.
		// Carriage returns are stripped so the check holds with either line ending.
		assertEquals("<b>v3</b>\nNo match!\n", printed.toString("UTF-8").replace("\r", ""));
	}
}
