/*
 * Keeps a set of graph nodes in a TreeSet, so elements are unique and ordered by Node's natural
 * order. Almost every operation is passed straight to that tree. The copying constructors clone
 * the tree when the source is another NodeTreeSet and otherwise add its elements one by one.
 * Iteration goes through a read-only wrapper around the tree's own iterator.
 */
package com.prilaren.graph;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class NodeTreeSet implements NodeSet {
	/**
	 * Wraps the backing tree's iterator; remove always throws UnsupportedOperationException, so
	 * the set cannot be changed through iteration.
	 */
	private class NodeIterator implements Iterator<Node> {
		Iterator<Node> iterator;
		
		public NodeIterator() {
			this.iterator = nodeset.iterator();
		}
		
		@Override
		public boolean hasNext() {
			if(iterator != null && iterator.hasNext()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public Node next() {
			return (iterator == null) ? null : iterator.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	TreeSet<Node> nodeset;
	
	public NodeTreeSet() {
		nodeset = new TreeSet<Node>();
	}

	public NodeTreeSet(Collection<? extends Node> c) {
		// Another NodeTreeSet is copied by cloning its tree, which is a shallow copy: both sets
		// share the same Node objects but can be changed independently.
		if(c instanceof NodeTreeSet)
			nodeset = (TreeSet<Node>)((NodeTreeSet) c).nodeset.clone();
		else {
			nodeset = new TreeSet<Node>();
			addAll(c);
		}
	}

	/**
	 * Calls with an argument statically typed as Set<Node> pick this overload instead of the
	 * Collection one; it builds the set the same way.
	 */
	public NodeTreeSet(Set<Node> c) {
		if(c instanceof NodeTreeSet)
			nodeset = (TreeSet<Node>)((NodeTreeSet) c).nodeset.clone();
		else {
			nodeset = new TreeSet<Node>();
			addAll(c);
		}
	}

	public NodeTreeSet(Node... nodes) {
		nodeset = new TreeSet<Node>();
		addAll(Arrays.asList(nodes));
	}

	@Override
	public int size() {
		return nodeset.size();
	}

	@Override
	public BigInteger bsize() {
		return BigInteger.valueOf(this.size());
	}

	@Override
	public boolean isEmpty() {
		if(size()==0)
			return true;
		else
			return false;
	}

	@Override
	public boolean contains(Object o) {
		// A null or non-Node argument throws here instead of being passed to the tree.
		if(o == null)
			throw new NullPointerException();
		if(!(o instanceof Node))
			throw new ClassCastException();
		return nodeset.contains(o);
	}

	@Override
	public Iterator<Node> iterator() {
		return new NodeIterator();
	}

	@Override
	public Node[] toArray() {
		Node[] ar = new Node[size()];
		int i = 0;
		for(Node n : this)
			ar[i++] = n;
		return ar;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T[] toArray(T[] a) {
		// A new array of the same component type is made only when a is too short. With size 3 and
		// a.length 5, a[0..2] are filled, a[3] becomes null and a[4] is left unchanged.
		Class<?> aCompClass = a.getClass().getComponentType();
		if(a.length < size())
			a = (T[]) Array.newInstance(aCompClass, size());
		int i = 0;
		for(Node n : this)
			a[i++] = (T) aCompClass.cast(n); //throws ClassCastException if the component type doesn't fit
		if(a.length > size())
			a[size()] = null;
		return a;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		if(c == null)
			throw new NullPointerException();
		
		//an empty c is always contained in this
		if(c.size() <= 0)
			return true;
		
		// c may repeat nodes, so a bigger c may still be contained
		if(size() <= 0)
			return false;
		
		// Each element goes through contains, so a null or non-Node element in c throws instead of
		// giving false.
		for(Iterator<?> it = c.iterator(); it.hasNext(); )
			if(!this.contains(it.next()))
				return false;
		
		return true;
	}
	

	@Override
	public boolean add(Node e) {
		return nodeset.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return nodeset.remove(o);
	}

	@Override
	public boolean addAll(Collection<? extends Node> c) {
		return nodeset.addAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return nodeset.retainAll(c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return nodeset.removeAll(c);
	}

	@Override
	public void clear() {
		nodeset.clear();
	}

	@Override
	public NodeSet clone() throws CloneNotSupportedException {
		// Starts from an empty set and then swaps in a shallow clone of the tree, so the copy
		// shares Node objects but not tree structure.
		NodeTreeSet clone = new NodeTreeSet();
		clone.nodeset = (TreeSet<Node>)nodeset.clone();
		return clone;
	}
	
	@Override
	public String toString() {
		// Produces text such as "[a,b]", with no spaces and elements in tree order.
		String str = new String();
		str+="[";
		boolean notfirst = false;
		for(Node node : this) {
			if(notfirst)
				str+=",";
			else
				notfirst = true;
			str+=node.toString();
		}
		str+="]";
		
		return str;
	}

	@Override
	public Node first() {
		// Returns null for an empty set, where TreeSet.first would throw NoSuchElementException.
		if(nodeset.isEmpty())
			return null;
		return nodeset.first();
	}

}
