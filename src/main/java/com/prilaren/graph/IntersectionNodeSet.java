/*
 * Computes, once at construction, the nodes common to every given NodeSet and stores them in its
 * own NodeTreeSet; each NodeSet method then forwards to that stored result. Later changes to the
 * source sets are not seen, and adding or removing nodes here changes only the stored result. With
 * no sources the result is empty.
 */
package com.prilaren.graph;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class IntersectionNodeSet implements NodeSet {
	private List<NodeSet> sourceNodeSets = new ArrayList<>();
	private NodeSet intersectionNodes = new NodeTreeSet();
	
	public IntersectionNodeSet(NodeSet... nodesets) {
		this(Arrays.asList(nodesets));
	}
	
	public IntersectionNodeSet(List<NodeSet> nodesets) {
		sourceNodeSets.addAll(nodesets);
		// Sorts smallest first so the seed, and thus every retainAll, starts from the fewest
		// nodes; sizes are non-negative, so the subtraction can't overflow. For sizes 5, 2 and 9
		// the size-2 set seeds the result, which the size-5 and size-9 sets then cut down.
		Collections.sort(sourceNodeSets, new Comparator<NodeSet>() {
			@Override
			public int compare(NodeSet o1, NodeSet o2) {
				return o1.size() - o2.size();
			}
		});
		
		if(sourceNodeSets.isEmpty()) {
			return;
		}
		
		intersectionNodes.addAll(sourceNodeSets.get(0));
		
		boolean first = true;
		// The seed set is skipped because retaining against itself would change nothing.
		for(NodeSet ns : sourceNodeSets) {
			if(first) {
				first = false;
				continue;
			}
			intersectionNodes.retainAll(ns);
		}
	}

	@Override
	public int size() {
		return intersectionNodes.size();
	}

	@Override
	public BigInteger bsize() {
		return intersectionNodes.bsize();
	}

	@Override
	public boolean isEmpty() {
		if(size() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean contains(Object o) {
		return intersectionNodes.contains(o);
	}

	@Override
	public Iterator<Node> iterator() {
		return intersectionNodes.iterator();
	}

	@Override
	public Object[] toArray() {
		return intersectionNodes.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return intersectionNodes.toArray(a);
	}

	@Override
	public boolean add(Node e) {
		return intersectionNodes.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return intersectionNodes.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return intersectionNodes.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends Node> c) {
		return intersectionNodes.addAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return intersectionNodes.retainAll(c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return intersectionNodes.removeAll(c);
	}

	@Override
	public void clear() {
		intersectionNodes.clear();
	}

	@Override
	public NodeSet clone() throws CloneNotSupportedException {
		// Passes the stored result as the single source, so the clone starts with the same nodes
		// in a new NodeTreeSet.
		return new IntersectionNodeSet(intersectionNodes);
	}

	@Override
	public Node first() {
		// Gives null for an empty set, otherwise the first node a fresh iterator yields.
		Iterator<Node> it = iterator();
		if(!it.hasNext()) {
			return null;
		}
		return iterator().next();
	}
}
