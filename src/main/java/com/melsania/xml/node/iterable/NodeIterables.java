package com.melsania.xml.node.iterable;

import com.google.common.base.Objects;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class for wrapping a NodeList as an Iterable.
 */
public final class NodeIterables {

	/**
	 * Used in place of a null NodeList: getLength() is 0, so hasNext() is false at once and item()
	 * is never reached.
	 */
	private static final NodeList EMPTY_NODE_LIST = new NodeList() {

		@Override
		public Node item(int offset) {
			throw new IndexOutOfBoundsException();
		}

		@Override
		public int getLength() {
			return 0;
		}
	};

	private NodeIterables() {
	}

	/**
	 * Converts a NodeList into an Iterable. Warning: the iterable has access to the
	 * underlying NodeList. If the NodeList is modified, the iterative may report
	 * inaccurate results.
	 *
	 *
	 * @param list
	 *            - The list of nodes to iterate over.
	 * @return An Iterable that iterates over the nodes from the given NodeList.
	 */
	public static <T extends Node> Iterable<T> toIterable(NodeList list) {
		// A null list gives an empty Iterable, not an error. T is not checked against the node
		// kinds in the list.
		return new NodeIterable<T>(Objects.firstNonNull(list, EMPTY_NODE_LIST));
	}
}
