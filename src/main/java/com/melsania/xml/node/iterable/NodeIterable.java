/*
 * Adapts a DOM NodeList to a read-only Iterable whose iterators each walk the list by index from
 * zero, reading the live list on every step.
 */
package com.melsania.xml.node.iterable;

import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class NodeIterable<T extends Node> implements Iterable<T> {

	private class NodeIterator implements Iterator<T> {

		private int offset = 0;

		@Override
		public boolean hasNext() {
			return offset < list.getLength();
		}

		@SuppressWarnings("unchecked")
		@Override
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			// The cast is unchecked, so a node of another type only surfaces as a
			// ClassCastException where the caller uses it.
			return (T) list.item(offset++);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Node removal is not allowed.");
		}
	}

	private final NodeList list;

	public NodeIterable(NodeList list) {
		this.list = Preconditions.checkNotNull(list);
	}

	@Override
	public Iterator<T> iterator() {
		return new NodeIterator();
	}
}
