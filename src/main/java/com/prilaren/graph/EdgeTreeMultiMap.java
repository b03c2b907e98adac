/*
 * Maps undirected edges to sorted value sets, and size counts the values, not the edges. nodesmap
 * keys each node that has an edge to an inner map from neighbour to Entry, and one Entry is stored
 * under both endpoints, so (a, b) and (b, a) reach the same set. The put methods create inner maps
 * as needed and link the Entry both ways. Removing an edge's last value unlinks it and drops any
 * node left without neighbours.
 */
package com.prilaren.graph;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class EdgeTreeMultiMap<V> implements Iterable<Edge>, Cloneable {

	/* Datamodel: 
	 * --> Nodemap (every node at first level)
	 *   (neighbour node, Entry --> Set(V {e.g. EdgeWeight}) (at the level of childNodes)
	 * Each Entry is shared by both nodes of its edge.
	 */
	
	private TreeMap<Node, Map<Node, Entry<V>>> nodesmap = new TreeMap<Node, Map<Node, Entry<V>>>(new Node.Comparator());

	/**
	 * Sum of all value-set sizes: edges (a, b) holding {1, 2} and (b, c) holding {3} give 3. Each
	 * put and remove keeps it current, and clear resets it.
	 */
	private transient int size = 0;
	
	/**
	 * Walks the nodes in order, then each node's neighbours; next holds the edge to return, or
	 * null once every node is used.
	 */
	private class EdgeIterator implements Iterator<Edge> {

		Edge next;
		Iterator<Node> nodeiterator;
		Node currentNode;
		Iterator<Node> edgedNodeiterator;
		
		public EdgeIterator() {
			nodeiterator = nodesmap.keySet().iterator();
			edgedNodeiterator = null;
			this.currentNode = null;
			loadNext();
		}
		
		public boolean hasNext() {
			if(next != null)
				return true;
			return false;
		}

		public Edge next() {
			Edge ret = next;
			loadNext();
			return ret;
		}
		
		/**
		 * When the neighbour iterator is spent, this moves on to the next node; at the end
		 * nodeiterator becomes null, so later calls return at once.
		 */
		private void loadNext() {
			if(nodeiterator == null)
				return;
			
			while(edgedNodeiterator == null || !edgedNodeiterator.hasNext()) {
				if(!nodeiterator.hasNext()) {
					nodeiterator = null;
					next = null;
					return;
				}
				currentNode = nodeiterator.next();

				// The cast holds because the put methods only store TreeMap instances as inner
				// maps.
				TreeMap<Node, Entry<V>> edgedNodeMap = (TreeMap<Node, Entry<V>>) nodesmap.get(currentNode);
				if(edgedNodeMap == null){
					continue;
				}
				
				// only neighbours from the current node onwards, so each edge is returned once
				edgedNodeiterator = edgedNodeMap.tailMap(currentNode).keySet().iterator();
			}

			// An edge stored as (b, a) may come out as (a, b); get and containsKey accept either
			// order.
			next = new Edge(currentNode, edgedNodeiterator.next());
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}
	
	public EdgeTreeMultiMap() {
	}
	
	/**
	 * Goes through put(Edge, Set), so two keys naming one pair in opposite orders merge into a
	 * single value set.
	 */
	public EdgeTreeMultiMap(Map<? extends Edge, ? extends Set<V>> m) {
		this();
		
		for(Map.Entry<? extends Edge, ? extends Set<V>> entry: m.entrySet())
			put(entry.getKey(),entry.getValue());
	}

	public int size() {
		return size;
	}

	public BigInteger bsize() {
		return BigInteger.valueOf(size());
	}

	public boolean isEmpty() {
		if(size() == 0)
			return true;
		return false;
	}

	public EdgeTreeMultiMap<V> clone() {
		EdgeTreeMultiMap<V> clone = new EdgeTreeMultiMap<V>();
		// each edge gets its own entry and value set, so the copies change apart
		for(Edge e : this)
			clone.put(e, new TreeSet<V>(get(e)));
		return clone;
	}

	public boolean containsKey(Object key) {
		if(key == null)
			throw new NullPointerException();
		if(key instanceof Edge)
			return containsKey(((Edge)key));
		if(key instanceof Node)
			return containsKey((Node)key);
		throw new ClassCastException();
	}
	
	/**
	 * One lookup is enough because put stores each edge under both endpoints.
	 */
	public boolean containsKey(Edge ed){
		Map<Node, Entry<V>> nodeAentry = nodesmap.get(ed.nodeA);
		if(nodeAentry != null)
			if(nodeAentry.containsKey(ed.nodeB))
				return true;
		return false;
	}
	
	public boolean containsKey(Node n){
		if(nodesmap.containsKey(n))
			return true;
		return false;
	}

	public Set<V> get(Object key) {
		if(key == null)
			throw new NullPointerException();
		if(key instanceof Edge)
			return get((Edge)key);
		throw new ClassCastException();
	}
	
	public Set<V> get(Edge ed){
		Map<Node, Entry<V>> nodeAentry = nodesmap.get(ed.nodeA);
		
		Entry<V> entry = null;
		
		if(nodeAentry != null)
			if((entry = nodeAentry.get(ed.nodeB)) != null)
				return entry.entry;
		return null;
	}

	/**
	 * Returns the existing set after merging into it, or null after creating the edge. E.g.
	 * put((a, b), {1, 2}) then put((b, a), {2, 3}) leaves {1, 2, 3} and raises size from 2 to 3,
	 * since only 3 is new.
	 */
	public Set<V> put(Edge key, Set<V> value){
		
		Map<Node, Entry<V>> nodeAentry = nodesmap.get(key.nodeA);
		
		Entry<V> edgeEntry = null;
		
		//if there is already an edge between nodeA and nodeB
		if(nodeAentry != null)
			if((edgeEntry = nodeAentry.get(key.nodeB)) != null){
				int postsize = edgeEntry.entry.size();
				edgeEntry.entry.addAll(value);
				size += (edgeEntry.entry.size() - postsize);
				return edgeEntry.entry;
			}
		
		Map<Node, Entry<V>> nodeBentry = nodesmap.get(key.nodeB);
		
		if(nodeAentry == null) {
			//create Entry
			nodeAentry = new TreeMap<Node, Entry<V>>();
			nodesmap.put(key.nodeA, nodeAentry);
		}
		if(nodeBentry == null) {
			//create Entry
			nodeBentry = new TreeMap<Node, Entry<V>>();
			nodesmap.put(key.nodeB, nodeBentry);
		}
		
		// the map keeps its own copy of the caller's set
		Entry<V> newentry = new Entry<V>(nodeAentry, nodeBentry, new TreeSet<V>(value));
		nodeAentry.put(key.nodeB, newentry);
		nodeBentry.put(key.nodeA, newentry);
		
		size = size + value.size();

		return null;
	}
	
	/**
	 * Unlike the set variant, this returns the edge's value set even when the edge is new.
	 */
	public Set<V> put(Edge key, V value){
		
		Map<Node, Entry<V>> nodeAentry = nodesmap.get(key.nodeA);
		
		Entry<V> edgeEntry = null;
		
		//if there is already an edge between nodeA and nodeB
		if(nodeAentry != null)
			if((edgeEntry = nodeAentry.get(key.nodeB)) != null){
				if(edgeEntry.entry.add(value))
					size++;
				return edgeEntry.entry;
			}
		
		Map<Node, Entry<V>> nodeBentry = nodesmap.get(key.nodeB);
		
		if(nodeAentry == null) {
			//create Entry
			nodeAentry = new TreeMap<Node, Entry<V>>();
			nodesmap.put(key.nodeA, nodeAentry);
		}
		if(nodeBentry == null) {
			//create Entry
			nodeBentry = new TreeMap<Node, Entry<V>>();
			nodesmap.put(key.nodeB, nodeBentry);
		}
		
		Set<V> valueset = new TreeSet<V>();
		valueset.add(value);
		Entry<V> newentry = new Entry<V>(nodeAentry, nodeBentry, valueset);
		nodeAentry.put(key.nodeB,newentry);
		nodeBentry.put(key.nodeA,newentry);
		size++;
		
		return newentry.entry;
	}
	
	/**
	 * True if at least one edge gained value, judged by the change in size.
	 */
	public boolean put(EdgeSet keys, V value){
		int postsize = size();
		for(Edge key: keys)
			put(key,value);
		if(postsize != size())
			return true;
		return false;
	}
	
	public Set<V> remove(Object key) {
		if(key == null)
			throw new NullPointerException();
		if(key instanceof Edge)
			return remove((Edge)key);
		throw new ClassCastException();
	}

	/**
	 * Iterates over a copy because remove(Edge, V) deletes from the live set; returns that copy,
	 * or null if the edge is absent.
	 */
	public Set<V> remove(Edge e){
		Set<V> values = get(e);
		if(values == null)
			return null;
		Set<V> removed = new TreeSet<V>(values);
		for(V value : removed)
			remove(e, value);
		return removed;
	}

	/**
	 * Returns null for an absent edge, the remaining set while values are left, or the emptied set
	 * after unlinking the edge from both endpoints.
	 */
	public Set<V> remove(Edge e, V value){
		Map<Node, Entry<V>> nodeAentry = nodesmap.get(e.nodeA);
		
		Entry<V> entry = null;
		
		if(nodeAentry != null)
			if((entry = nodeAentry.get(e.nodeB)) != null){

				if(entry.entry.remove(value))
					size--;
				
				if(!entry.entry.isEmpty())
					return entry.entry;
				
				Map<Node, Entry<V>> nodeBentry = nodesmap.get(e.nodeB);
				nodeBentry.remove(e.nodeA);
				nodeAentry.remove(e.nodeB);
				if(nodeAentry.isEmpty())
					nodesmap.remove(e.nodeA);
				if(nodeBentry.isEmpty())
					nodesmap.remove(e.nodeB);
				return entry.entry;
			}
		return null;
	}


	public void clear() {
		nodesmap.clear();
		size = 0;
	}


	public Iterator<Edge> iterator() {
		return new EdgeIterator();
	}
	
	/**
	 * Holds one edge's value set, plus the inner maps of its two endpoints.
	 */
	private static class Entry<V> {
		public Map<Node, Entry<V>> nodeAEntry;
		public Map<Node, Entry<V>> nodeBEntry;
		public Set<V> entry;
		
		public Entry(Map<Node, Entry<V>> nodeAEntry, Map<Node, Entry<V>> nodeBEntry, Set<V> entry) {
			this.nodeAEntry = nodeAEntry;
			this.nodeBEntry = nodeBEntry;
			this.entry = entry;
		}
	}
	
}
