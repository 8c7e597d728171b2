package com.melsania.xpath;

import com.melsania.utils.DOMUtilities;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.xpath.NodeSet;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.NodeIterator;

/**
 * A simple XPath evaluator working directly on DOM nodes.
 *
 * It supports child paths, attributes (@name), the parent step (..), the wildcard (*)
 * and predicates that are either a position, last() or an (in)equality test such as
 * [@attr = 'value'] or [@attr != 'value'].
 * When looking for a single node we can 'match on first name', or otherwise match on all
 * of the node name siblings at a specific level in the structure.
 */


public class MelsaNiaXPathAPI
{

	private static Logger cat = Logger.getLogger(MelsaNiaXPathAPI.class);
	private static boolean debug = cat.isDebugEnabled();

	private static final String ALL_NODES_NAME = "*";

	/**
	 * Return a clone of a node passed into the method
	 *
	 * @param node		Node to clone
	 *
	 * @return			Cloned Node
	 */
	public static Node getClonedNode(Node node)
	{
		try
		{
			if (node == null)
			{
				if (debug)
					cat.debug("Node passed to getClonedNode is null");
				return null;
			}

			// make a deep clone of this
			Node newNode = node.cloneNode(true);

			return newNode;
		}
		catch (Exception e)
		{
			cat.error("Error cloning node: " + e.getMessage(), e);
			return null;

		}
	}

	/**
	 * Returns the value of a node as a string
	 *
	 * @param n			Input node
	 *
	 * @return			Input nodes value as a string. If we cant find any value, or the node is null, return an empty string not null
	 */
	public static String getNodeValueAsString(Node n)
	{
		if (n == null)
		{
			return "";
		}

		// get the nodes value
		String value = n.getNodeValue();
		if (value != null)
			return value;

		// otherwise, buld the string by looking at the text nodes
		StringBuffer buf = new StringBuffer();
		if (n.getNodeType() == Node.ELEMENT_NODE)
		{
			NodeList nl = n.getChildNodes();
			for (int j = 0; j < nl.getLength(); j++)
			{
				if (nl.item(j).getNodeType() == Node.TEXT_NODE)
					buf.append(nl.item(j).getNodeValue());
				else
					if (nl.item(j).getNodeType() == Node.CDATA_SECTION_NODE)
						buf.append(nl.item(j).getNodeValue());
			}
		}
		return buf.toString();

	}

	/**
	 * Returns the value of a node as an int
	 *
	 * @param n			Input node
	 *
	 * @return			Input nodes value as an int. If it cant be parsed to an integer, returns 0
	 */
	public static int getNodeValueAsInt(Node n)
	{
		String str = "";
		try
		{
			str = getNodeValueAsString(n);


			// do this check in case the string is already formatted
			// incorrectly (could through an invalid number format exception)
			if (str.length() == 0)
				return 0;

			return Integer.parseInt(str);
		}
		catch (Exception e)
		{
			cat.error("Error getting node value: " + e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Applys an xpath expression and then uses getNodeValueAsString on the first match
	 *
	 * @param node			Node against which the xpath is applied
	 * @param xpath			xpath expression
	 *
	 * @return 		string value of node matching the xpath, or empty string if no match
	 *
	 */
	public static String selectSingleNodeAsString(Node node, String xpath)
	{
		Node n;

		if ((xpath == null) || (xpath.length() == 0))
		{
			return getNodeValueAsString(node);
		}

		n = selectSingleNode(node, xpath);

		if (n == null)
			return "";
		return getNodeValueAsString(n);

	}

	/**
	 * Applys an xpath expression and then gets the value of the first match.
	 * Parses the value of the match as an int.
	 * Catches and logs an exception, returning 0 if no match, or it cant be
	 * parsed as an int
	 *
	 * @param node			Node against which the xpath is applied
	 * @param XPath			xpath expression
	 *
	 * @return 		int value of node matching the xpath, or 0 if no match
	 *
	 */
	public static int selectSingleNodeAsInt(Node node, String XPath)
	{
		String str = "";
		try
		{
			str = selectSingleNodeAsString(node, XPath);

			if (str.length() == 0)
				return 0;
			return Integer.parseInt(str);
		}
		catch (Exception e)
		{
			cat.error("Error applying xpath expression " + XPath + ": " + e.getMessage(), e);

		}
		return 0;
	}

	/**
	 * Applys an xpath expression and then gets the value of the first match.
	 * Parses the value of the match as an float.
	 * Catches and logs an exception, returning 0 if no match, or it cant be
	 * parsed as an float
	 *
	 * @param node			Node against which the xpath is applied
	 * @param XPath			xpath expression
	 *
	 * @return 		float value of node matching the xpath, or 0 if no match
	 *
	 */
	public static float selectSingleNodeAsFloat(Node node, String XPath)
	{
		String str = "";
		try
		{
			str = selectSingleNodeAsString(node, XPath);

			if (str.length() == 0)
				return (float) 0.0;
			return Float.parseFloat(str);
		}
		catch (Exception e)
		{
			cat.error("Error applying xpath expression " + XPath + ": " + e.getMessage(), e);

		}
		return 0;
	}

	/**
	 * Selects a single node. If there is more than one match returns the first
	 *
	 * @param node			Node against which the xpath is applied
	 * @param xpath			xpath expression
	 *
	 * @return 		node matching the xpath, or null if no match
	 *
	 */
	public static Node selectSingleNode(Node node, String xpath)
	{
		if (xpath.equals("/"))
		{
			return node;
		}
		else if (xpath.equals(""))
		{
			return node;
		}
		else if (xpath.startsWith("/"))
		{
			xpath = xpath.substring(1);
		}

		NodeSet ns = getMulIndexNodeSet(node, xpath, true);
		if ((ns == null) || (ns.getLength() == 0))
		{
			return null;
		}

		return ns.item(0);
	}

	/**
	 * Returns the nodes matching the xpath expression as a NodeList.
	 *
	 * @param node			Node against which the xpath is applied
	 * @param xpath			xpath expression
	 *
	 * @return 		node Set
	 *
	 */
	public static NodeList selectNodeList(Node node, String xpath)
	{
		if (xpath.startsWith("/"))
			xpath = xpath.substring(1);
		NodeSet ns = getMulIndexNodeSet(node, xpath, false);
		return ns;
	}

	/**
	 * Returns an iterator for the nodes addressed by xpath.
	 * The iterator is actually a NodeSet.
	 *
	 * @param node			Node against which the xpath is applied
	 * @param xpath			xpath expression
	 *
	 * @return 		NodeIterator
	 *
	 */
	public static NodeIterator selectNodeIterator(Node node, String xpath)
	{

		NodeSet ns = getMulIndexNodeSet(node, xpath, false);
		if (ns != null)
		{
			ns.reset();
		}
		return ns;
	}

	/**
	 * Returns a NodeSet for nodes matching the xpath expression
	 * FIrst sorts into possible multiple occurrences at a given level in the structure, then calls
	 * getNodeSet which actually retrieves the nodeset
	 *
	 * @param node			Node against which the xpath is applied
	 * @param XPath			xpath expression
	 *
	 * @return 		NodeSet matching the XPath
	 *
	 */
	public static NodeSet selectNodeSet(Node node, String XPath)
	{
		return getMulIndexNodeSet(node, XPath, false);
	}

	/**
	 * Returns a NodeList for nodes matching the xpath expression
	 * FIrst sorts into possible multiple occurrences at a given level in the structure
	 *
	 * @param node			Node against which the xpath is applied
	 * @param xpath			xpath expression
	 * @param singleNode	true if we're only looking for a single match
	 *
	 * @return 		Nodeset matching xpath
	 *
	 */
	private static NodeSet getMulIndexNodeSet(Node node, String xpath, boolean singleNode)
	{
		try
		{
			if (xpath.startsWith("/"))
			{
				xpath = xpath.substring(1);
			}

			String newXpath = "";
			String remainderXpath = "";

			boolean mulIndex = false;

			// if more than one index here, we will want to address mutliple nodes,
			// so we need to get the XPath from near the start of the string up to the first ]
			if (xpath.indexOf("[") != xpath.lastIndexOf("["))
			{
				mulIndex = true;
				newXpath = xpath.substring(0, xpath.indexOf("]") + 1);
				// the remainderXpath is the bit left over after the first loop
				remainderXpath = xpath.substring(xpath.indexOf("]") + 1);
			}

			if (!mulIndex)
			{
				// singleNode is true if the caller has called selectSingleNode,
				// otherwise false (have called selectNodeList or selectNodeIterator)
				return getNodeSet(node, xpath, singleNode);
			}

			NodeSet returnNodeSet = new NodeSet();

			NodeSet tempNodeSet = getNodeSet(node, newXpath, singleNode);

			// for each node in the nodeSet, get the sub parts
			for (int i = 0; i < tempNodeSet.getLength(); i++)
			{
				NodeSet ns = getMulIndexNodeSet(tempNodeSet.item(i), remainderXpath, singleNode);
				if (ns != null)
				{
					for (int j = 0; j < ns.getLength(); j++)
					{
						returnNodeSet.addNode(ns.item(j));
					}
				}
			}
			return returnNodeSet;
		}
		catch (Throwable e)
		{
			cat.warn("Error applying XPath expression " + xpath, e);
			return new NodeSet();
		}
	}

	/**
	 * Actually finds matching nodes, looks at immediate children of the current node for nodeName
	 *
	 * @param node		DOM Node. Top level node against which we're running the xpath
	 * @param XPath 	xpath expression
	 * @param singleNode	true if we're only looking for a single match
	 *
	 * @return 		NodeSet (can be null if we have a severe exception but have caught it)
	 *
	 */
	private static NodeSet getNodeSet(Node node, String XPath, boolean singleNode)
	{
		try
		{
			NodeSet returnNodeSet = new NodeSet();

			if (node == null)
			{
				return null;
			}

			String nodeName;
			String remXPath;
			Node n = node;
			remXPath = XPath;

			if (remXPath.startsWith("/"))
			{
				remXPath = XPath.substring(1, XPath.length());
			}

			// find the next node name from the Xpath.
			boolean lastNode = false;
			int nextSlash = remXPath.indexOf("/");

			if (nextSlash != -1)
			{
				// check if there is a bracket between the current
				// position and the next slash
				int indexStart = remXPath.indexOf("[");
				int indexEnd = remXPath.indexOf("]");

				if ((indexStart != -1) && (indexStart <= nextSlash) && (indexEnd >= nextSlash))
				{

					// special case, we haven't had to have any nodes after the predicate
					// eg node1/node2[@a = 'fred']
					if (remXPath.length() == indexEnd + 1)
					{
						nodeName = remXPath;
						lastNode = true;
					}
					else
					{

						nodeName = remXPath.substring(0, indexEnd + 1);	// include ]
						remXPath = remXPath.substring(indexEnd + 2, remXPath.length());	// miss the slash
					}
				}
				else
				{

					nodeName = remXPath.substring(0, nextSlash);
					remXPath = remXPath.substring(nextSlash + 1, remXPath.length());
				}
			}
			else
			{
				nodeName = remXPath;
				lastNode = true;
			}

			if (nodeName.indexOf(":") != -1)
			{
				// check we dont have an index clause [..:..] here
				int brack = nodeName.indexOf("[");
				if ((brack == -1) || (brack > nodeName.indexOf(":")))
				{
					// remove the namespace xpath prefix
					nodeName = nodeName.substring(nodeName.indexOf(":") + 1,
							nodeName.length());
				}
			}

			String index = null;
			if (nodeName.endsWith("]"))
			{
				// ok we have a [nn] on the end
				index = nodeName.substring(nodeName.indexOf("[") + 1,
						nodeName.indexOf("]"));
				nodeName = nodeName.substring(0, nodeName.indexOf("["));
			}

			// if nodename starts with @, it is the last bit of an xpath for an attribute
			// check this and then return
			if (nodeName.startsWith("@"))
			{
				NamedNodeMap attributes = n.getAttributes();
				if ((attributes == null) || (attributes.getLength() == 0))
				{
					return null;
				}
				else
				{
					String attName = nodeName.substring(1, nodeName.length());
					Node attrNode = null;
					for (int i = 0; i < attributes.getLength(); i++)
					{
						Node tempNode = attributes.item(i);
						if (attName.equals(tempNode.getNodeName()) || (attName.equals(tempNode.getLocalName())))
						{
							attrNode = tempNode;
							break;
						}
					}
					if (attrNode == null)
					{
						return null;
					}
					returnNodeSet.addNode(attrNode);
					return returnNodeSet;
				}
			}

			if (nodeName.equals(".."))
			{
				Node parent = n.getParentNode();

				if (parent == null)
				{
					return returnNodeSet;
				}

				if (lastNode)
				{
					returnNodeSet.addNode(parent);
					return returnNodeSet;
				}
				if (XPath.startsWith("/"))
				{
					// however we're already walking one level up here
					// so add 1
					remXPath = XPath.substring(nodeName.length() + 1, XPath.length());
				}

				// simpler if there is no index
				if (singleNode && (index == null))
				{
					NodeSet ns = getNodeSet(parent, remXPath, singleNode);
					if (ns != null && ns.getLength() > 0)
					{
						returnNodeSet.addNode(ns.elementAt(0));
					}
					return returnNodeSet;
				}
				else
				{

					// now put in the index stuff
					NodeSet matchingChildren = new NodeSet();
					matchingChildren.addNode(parent);

					if (index != null)
						matchingChildren = applyIndex(matchingChildren, index);

					// - add any matches to the return node set
					for (int j = 0; j < matchingChildren.getLength(); j++)
					{
						NodeSet ns = getNodeSet(matchingChildren.item(j), remXPath, singleNode);
						if (ns != null)
						{
							for (int k = 0; k < ns.getLength(); k++)
							{
								returnNodeSet.addNode(ns.elementAt(k));
							}
						}
					}
					return returnNodeSet;
				}
			}


			// look through the child nodes for matches
			NodeList nl = n.getChildNodes();

			if (nl != null)
			{
				// if there is no more xpath to use, we have finished
				if (lastNode)
				{
					// now collect all matching childNodes
					for (int j = 0; j < nl.getLength(); j++)
					{

						// --- */xxxx single last node
						if ((getNameNoNS(nl.item(j)).equals(nodeName)) || (ALL_NODES_NAME.equals(nodeName) && nl.item(j).getNodeType() == Node.ELEMENT_NODE))
						{
							returnNodeSet.addNode(nl.item(j));
						}

					}
					// OK, now if we had an index at the end, then we need to filter
					// things down now
					if (index != null)
					{
						returnNodeSet = applyIndex(returnNodeSet, index);
					}
					return returnNodeSet;
				}
				else
				{
					// now find the next of the childNodes
					if (XPath.startsWith("/"))
					{
						// check for double slash at the start
						remXPath = XPath.substring(nodeName.length() + 1, XPath.length());
					}

					if (singleNode && (index == null))
					{
						for (int j = 0; j < nl.getLength(); j++)
						{
							// --- */xxxx/is intermediate
							if ((getNameNoNS(nl.item(j)).equals(nodeName)) || (ALL_NODES_NAME.equals(nodeName) && nl.item(j).getNodeType() == Node.ELEMENT_NODE))
							{
								NodeSet ns = getNodeSet(nl.item(j), remXPath, singleNode);
								if (ns != null && ns.getLength() > 0)
								{
									returnNodeSet.addNode(ns.elementAt(0));
								}
							}
						}
						return returnNodeSet;
					}
					else
					{

						// now put in the index stuff
						NodeSet matchingChildren = new NodeSet();
						for (int j = 0; j < nl.getLength(); j++)
						{
							// --- */xxxx/ is intermediate
							if ((getNameNoNS(nl.item(j)).equals(nodeName)) || (ALL_NODES_NAME.equals(nodeName) && nl.item(j).getNodeType() == Node.ELEMENT_NODE))
							{
								matchingChildren.addNode(nl.item(j));
							}
						}

						if (index != null)
							matchingChildren = applyIndex(matchingChildren, index);

						// - add any matches to the return node set
						for (int j = 0; j < matchingChildren.getLength(); j++)
						{
							NodeSet ns = getNodeSet(matchingChildren.item(j), remXPath, singleNode);
							if (ns != null)
							{
								for (int k = 0; k < ns.getLength(); k++)
								{
									returnNodeSet.addNode(ns.elementAt(k));
								}
							}
						}
						return returnNodeSet;
					}
				}
			}
			else
			{
				if (debug)
					cat.debug("No child nodes");
				return returnNodeSet;
			}

		}
		catch (Exception e)
		{
			cat.error("Error aplying xpath expression " + XPath + ": " + e.getMessage(), e);
			return null;
		}

	}


	/**
	 * Applys an index to a nodeset: a position (nn), last(), or a test a = b / a != b
	 *
	 * @param ns	NodeSet to look through
	 * @param index  index
	 *
	 * @return 		filtered nodeset
	 *
	 */
	private static NodeSet applyIndex(NodeSet ns, String index)
	{
		int num = 0;
		index = index.trim();

		int indexOfEquals = index.indexOf("=");
		try
		{

			// - filter using nodesets instead of node lists
			NodeSet returnNs = new NodeSet();
			if (index.length() == 0)
			{
				return ns;
			}
			// so can call applyIndex on one node with index [last()] to
			// get last item in nodeset.
			if (index.equals("last()"))
			{
				num = ns.getLength() - 1;
			}
			else
				if (indexOfEquals != -1)
				{
					// select the nodes whose value at the path left of the
					// first equals sign matches the value on the right
					// eg [@attr != 'fred']
					// and we should deal with spaces around that equals sign

					String firstPart = index.substring(0, indexOfEquals);// left of first equals

					// determine if we have a a=b or a!=b
					boolean notEquals = firstPart.endsWith("!");
					if (notEquals)
						firstPart = firstPart.substring(0, firstPart.length() - 1);
					firstPart = firstPart.trim();
					if (debug)
						cat.debug("Not equals=" + notEquals + " :'" + firstPart + "'");

					String secondPart = index.substring(indexOfEquals + 1, index.length()).trim();
					if (secondPart.startsWith("'"))
						secondPart = secondPart.substring(1, secondPart.length());
					if (secondPart.endsWith("'"))
						secondPart = secondPart.substring(0, secondPart.length() - 1);

					NodeSet tempNs = new NodeSet();
					for (int i = 0; i < ns.getLength(); i++)
					{
						// determine the node set of nodes specified by the first part
						NodeSet retNs = getNodeSet(ns.elementAt(i), firstPart, false);

						if ((retNs != null) && (retNs.getLength() > 0))
						{
							for (int j = 0; j < retNs.getLength(); j++)
							{
								String nodeVal = getNodeValueAsString(retNs.elementAt(j));
								// xor: equality result inverted for !=
								boolean addIn = notEquals ^ (nodeVal.equals(secondPart));

								if (addIn)
								{
									tempNs.addNode(ns.elementAt(i));
									break;	// for j loop
								}
								else
								{
									if (debug)
										cat.debug((addIn ? "Added" : "Rejected")
												+ " nodeVal'" + nodeVal + "' secondPart '" + secondPart + "'");
								}

							}
						}
						else
						{
							// if the retns length is 0 then either we have ""=""
							// or have /something=""
							// if we are looking for /something!= "" then the else is to add it in
							// if the secondPart is blank then we'll add it in
							if (secondPart.length() == 0)
							{
								tempNs.addNode(ns.elementAt(i));
							}
							else
							{
								boolean addIn = notEquals ^ (new String("").equals(secondPart));

								if (addIn)
								{
									tempNs.addNode(ns.elementAt(i));
								}
							}
						}
					}

					return tempNs;
				}
				else
				{
					num = Integer.parseInt(index) - 1;
				}
			if (num >= 0 && num < ns.getLength())
			{
				returnNs.addNode(ns.elementAt(num));
			}

			return returnNs;
		}
		catch (Exception e)
		{
			cat.error("Error applying predicate [" + index + "] in an xpath expression: " + e.getMessage(), e);
			return ns;

		}
	}


	public static String getNameNoNS(Node n)
	{
		String nodeName = n.getNodeName();
		if (nodeName.indexOf(":") != -1)
		{
			nodeName = nodeName.substring(nodeName.indexOf(":") + 1, nodeName.length());
		}
		return nodeName;
	}

	public static boolean deleteNode(Node node)
	{
		try
		{
			if (node != null)
			{
				Node parentNode = node.getParentNode();

				if (parentNode != null)
				{
					parentNode.removeChild(node);
				}
			}
		}
		catch (Exception e)
		{
			cat.error("Error deleting node: " + e.getMessage(), e);
			return false;
		}

		return true;
	}


	/**
	 * Deletes the node at the xpath from the DOM node passed
	 *
	 * @param node		DOM node containing XPath expression
	 * @param xpath		xpath expression
	 *
	 * @return 		true if successful
	 *
	 */
	public static boolean deleteNode(Node node, String xpath)
	{
		try
		{
			if (xpath == null) return false;

			Node n = selectSingleNode(node, xpath);
			if (n == null)
			{
				cat.debug("deleteNode: No node located at " + xpath);
				return false;
			}

			if (n.getNodeType() == Node.ATTRIBUTE_NODE)
			{
				Attr a = (Attr) n;
				a.getOwnerElement().removeAttributeNode(a);
			}
			else
			{
				n.getParentNode().removeChild(n);
			}
		}
		catch (Exception e)
		{
			cat.error("Error deleting node at " + xpath + ": " + e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Adds a node to another node
	 *
	 * @param rootDoc	document
	 * @param parent		parent node
	 * @param node		new node
	 *
	 * @return 		true if node was added
	 *
	 */

	public static boolean addNode(Node rootDoc, Node parent, Node node)
	{
		try
		{
			if (parent != null)
			{
				// check that the rootDoc is the document

				Document parentDoc;
				if (rootDoc.getNodeType() == Node.DOCUMENT_NODE)
				{
					parentDoc = (Document) rootDoc;
				}
				else
				{
					parentDoc = rootDoc.getOwnerDocument();
				}

				parent.appendChild(parentDoc.importNode(node, true));
			}
			else
			{
				cat.error("addNode: no parent node found");
			}
		}
		catch (Exception e)
		{
			cat.error("Errpr adding node " + node.getNodeName() + " to parent " + parent.getNodeName() + ": " + e.getMessage(), e);
		}
		return true;
	}

	/**
	 * Creates an Element node
	 *
	 * @param parentNode  parent node
	 * @param nodeName	  name of the the node
	 * @param nodeValue	  value of the node
	 *
	 * @return 		Created Node if any
	 *
	 */
	public static Node createNode(Node parentNode, String nodeName, String nodeValue)
	{
		Document doc;

		Node createdNode = null;

		try
		{
			doc = parentNode.getOwnerDocument();
			if ((parentNode != null) && (parentNode.getNodeType() == Node.ELEMENT_NODE))
			{

				String parentNamespace = parentNode.getNamespaceURI();

				Element parentElement = (Element) parentNode;

				// if the node name starts with an @ sign then set an attribute value
				if (nodeName.startsWith("@"))
				{

					// can set value straight into parent
					nodeName = nodeName.substring(1, nodeName.length());

					if (parentElement.hasAttribute(nodeName))
					{
						parentElement.removeAttribute(nodeName);
					}

					parentElement.setAttribute(nodeName, nodeValue);
					createdNode = null;
				}
				else
				{
					// create the new node
					Element newNode = doc.createElementNS(parentNamespace, nodeName);

					if ((nodeValue != null) && (!nodeValue.equals("")))
					{
						// the node value needs to be added to a text node as a child of the new node
						Text text = doc.createTextNode(nodeValue);
						newNode.appendChild(text);
					}
					parentElement.appendChild(newNode);
					createdNode = newNode;
				}
			}
		}
		catch (Exception e)
		{
			String parentNodeName = null;
			if (parentNode != null)
				parentNodeName = parentNode.getNodeName();
			cat.error("Error creating node " + nodeName + "/" + nodeValue + " at " + parentNodeName + ": " + e.getMessage(), e);
			return null;
		}
		return createdNode;
	}

	/**
	 * Look for the node specified by xpath, below the "setNode" and if found then set it's value
	 * to "nodeValue".
	 *
	 * @param setNode		node to look for xpath under, and to set value of.
	 * @param xpath			xpath to sub node to set value of.
	 * @param nodeValue		value to set
	 *
	 * @return 		true if set OK, false if throws exceptions
	 *
	 *
	 */
	public static boolean setNodeValue(Node setNode, String xpath, String nodeValue)
	{
		if (debug)
			cat.debug("setNodeValue " + xpath + " to " + nodeValue);

		Node node = null;
		try
		{
			if (xpath != null)
			{
				try
				{
					node = selectSingleNode(setNode, xpath);
				}
				catch (Exception e)
				{
					node = null;
				}

			}

			if (node != null)
			{
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					NodeList nl = node.getChildNodes();

					for (int i = 0; i < nl.getLength(); i++)
					{
						Node n = nl.item(i);
						if (n.getNodeType() == Node.TEXT_NODE)
						{
							node.removeChild(n);
						}
					}

					if ((nodeValue != null) && (!nodeValue.equals("")))
					{
						Document doc = node.getOwnerDocument();
						Text text = doc.createTextNode(nodeValue);
						node.appendChild(text);

					}
				}
				else
					node.setNodeValue(nodeValue);
			}

		}
		catch (Exception e)
		{
			cat.error("Error setting node " + setNode.getNodeName() + " to " + nodeValue + ": " + e.getMessage(), e);

			return false;

		}
		return true;
	}

	/**
	 * Insert a new node just before or just after &quot;insertNode&quot;
	 *
	 * @param insertNode	Node relative to which we insert
	 * @param newNode		Node to insert
	 * @param insertType	&quot;before&quot; is the only thing checked for, not being before results
	 *						in an insert after
	 *
	 * @return 		true if inserted OK, false if throws exceptions
	 *
	 *
	 */
	public static boolean insertNode(Node insertNode, Node newNode, String insertType)
	{
		if (debug)
			cat.debug("INSERT NODE -  insert type = " + insertType);

		try
		{
			if (!insertType.equals("before"))
			{
				Node nextNode = insertNode.getNextSibling();
				if (nextNode == null)
				{
					if (debug)
						cat.debug("insertNode: appending the new node");

					Node parentNode = insertNode.getParentNode();
					return MelsaNiaXPathAPI.addNode(insertNode.getOwnerDocument(), parentNode, newNode);
				}
				insertNode = nextNode;
			}

			Node parentNode = insertNode.getParentNode();

			if (parentNode != null)
			{
				Node importNode = (insertNode.getOwnerDocument()).importNode(newNode, true);

				if (debug)
					cat.debug("insertNode: insert the new node");
				parentNode.insertBefore(importNode, insertNode);
			}
		}
		catch (Exception e)
		{
			cat.error("Error inserting node: " + e.getMessage(), e);

			return false;

		}
		return true;
	}

	/**
	 * Insert a new node just before or just after the node of &quot;xpath&quot;
	 *
	 * @param node		Node to look below, for the xpath
	 * @param xpath		xpath to look for insert relative to
	 * @param newNode	Node to insert
	 * @param insertType &quot;before&quot; is the only thing checked for, not being before results
	 *						in an insert after
	 *
	 * @return 		true if inserted OK, false if throws exceptions
	 *
	 *
	 */
	public static boolean insertNode(Node node, String xpath, Node newNode, String insertType)
	{
		if (debug)
			cat.debug("INSERT NODE - " + xpath + " insert type = " + insertType);

		try
		{
			Node currentNode = selectSingleNode(node, xpath);

			if (currentNode == null)
			{
				cat.error("insertNode:Failed to locate noide at: " + xpath);
				return false;
			}

			if (!insertType.equals("before"))
			{
				Node nextNode = currentNode.getNextSibling();

				// assume that if nextNode is null, we are at the end
				// therefore insert the node at the bottom

				if (nextNode == null)
				{
					if (debug)
						cat.debug("insertNode: appending the new node");

					Node parentNode = currentNode.getParentNode();
					return MelsaNiaXPathAPI.addNode(currentNode.getOwnerDocument(), parentNode, newNode);
				}
				currentNode = nextNode;
			}

			// now we now that we need to insert the new node just before the currentNode
			Node parentNode = currentNode.getParentNode();

			if (parentNode != null)
			{
				Node importNode = (currentNode.getOwnerDocument()).importNode(newNode, true);

				if (debug)
					cat.debug("insertNode: insert thew new node");
				parentNode.insertBefore(importNode, currentNode);
			}
		}
		catch (Exception e)
		{
			cat.error("Error inserting node at " + xpath + ": " + e.getMessage(), e);

			return false;

		}
		return true;
	}

	/**
	 * Replace a node in a document.
	 *
	 * @param replacedDocument     Document into which the new node is imported
	 * @param newNode    		  Node to place into the document
	 * @param replacedNode	     Node to be replaced
	 * @return 		Document with the replacement node
	 *
	 *
	 */
	public static Node replaceNode(Document replacedDocument, Node newNode, Node replacedNode)
	{
		// import the new node into the target document, then swap it in
		Node replacingNode = replacedDocument.importNode(newNode, true);
		Node replaceNodeParent = replacedNode.getParentNode();
		replaceNodeParent.replaceChild(replacingNode, replacedNode);
		return replacedDocument;
	}


	/**
	 * Re order an XML document due to element order in an interface not being dynamically configurable
	 *
	 * e.g.
	 *
	 * <carRental>
	 * 	 <pickupInformation></pickupInformation>
	 * 	 <dropoffInformation></dropoffInformation>
	 * 	 <CorpPostFinder></CorpPostFinder>
	 * </carRental>
	 * If the interface requires the CorpPostFinder first followed by the dropoffInformation we would use
	 * reOrderXml(element, "CorpPostFinder;dropoffInformation")
	 *
	 * @param elmentToOrder		   Element whose children are re ordered
	 * @param commaSeparatedOrder	   Semicolon separated list of xpaths to the nodes to re order, in the required order
	 *
	 *
	 */

	public static void reOrderXml(Node elmentToOrder, String commaSeparatedOrder)
	{
		try
		{
			if (commaSeparatedOrder != null && elmentToOrder != null)
			{
				String[] mapOrder = commaSeparatedOrder.split(";");
				Node referenceNodeBefore = elmentToOrder.getFirstChild();
				while (referenceNodeBefore != null && referenceNodeBefore.getNodeType() != Node.ELEMENT_NODE)
				{
					referenceNodeBefore = referenceNodeBefore.getNextSibling();
				}
				for (int i = mapOrder.length - 1; i >= 0; i--)
				{
					NodeList elements = selectNodeList(elmentToOrder, mapOrder[i]);
					for (int o = elements.getLength() - 1; o >= 0; o--)
					{
						Node element = elements.item(o);
						if (referenceNodeBefore != null && !referenceNodeBefore.equals(element))
						{
							elmentToOrder.removeChild(element);
							elmentToOrder.insertBefore(element, referenceNodeBefore);
						}
						referenceNodeBefore = element;
					}
				}
			}
		}
		catch (Exception e)
		{
			cat.error("Error reordering elements using " + commaSeparatedOrder + ": " + e.getMessage(), e);
		}

	}

	public static void main(String[] args)
	{
		try
		{
			if (args.length != 2)
			{
				System.err.println("USAGE: com.melsania.xpath.MelsaNiaXPathAPI <document> <xpath>");
				System.exit(-1);
			}
			Document doc = DOMUtilities.parse(new File(args[0]));
			Node node = selectSingleNode(doc, args[1]);
			if (node == null)
			{
				System.out.println("No match!");
			}
			else
			{
				System.out.println(DOMUtilities.serialise(node));
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}


}
