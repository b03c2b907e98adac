/*
 * Maps each Node to a TreeSet of values, with keys kept in Gnid order by Node.Comparator. The put
 * methods merge into the existing set instead of replacing it, creating the set on a key's first
 * use. Value sets use natural ordering, so V must be mutually comparable. Iteration walks the keys
 * in ascending Gnid order and refuses remove.
 */
package com.prilaren.graph;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class NodeTreeMultiMap<V> implements Iterable<Node>, Cloneable
{
	private TreeMap<Node,Set<V>> nodesmap;

	private class NodeIterator implements Iterator<Node>
	{
		Iterator<Node> nodeiterator;

		public NodeIterator()
		{
			nodeiterator = nodesmap.keySet().iterator();
		}

		@Override
		public boolean hasNext()
		{
			return nodeiterator.hasNext();
		}

		@Override
		public Node next()
		{
			return nodeiterator.next();
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	public NodeTreeMultiMap()
	{
		nodesmap = new TreeMap<Node,Set<V>>(new Node.Comparator());
	}

	public NodeTreeMultiMap(Map<? extends Node,? extends Set<V>> m)
	{
		this();
		// Each entry's values are added into a new set owned by this map, so later changes to the
		// source sets are not seen here.
		for(Map.Entry<? extends Node,? extends Set<V>> entry: m.entrySet())
			put(entry.getKey(),entry.getValue());
	}

	public int size()
	{
		return nodesmap.size();
	}

	public BigInteger bsize()
	{
		return BigInteger.valueOf(size());
	}

	public boolean isEmpty()
	{
		if(size() == 0)
			return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NodeTreeMultiMap<V> clone()
	{
		NodeTreeMultiMap<V> clone = new NodeTreeMultiMap<V>();
		// TreeMap.clone copies only the map structure, so the value sets stay shared until the
		// loop below replaces them.
		clone.nodesmap = (TreeMap<Node,Set<V>>)nodesmap.clone();
		// each key gets its own value set, so the copies change apart
		for(Map.Entry<Node,Set<V>> entry : clone.nodesmap.entrySet())
			entry.setValue(new TreeSet<V>(entry.getValue()));

		return clone;
	}

	public boolean containsKey(Object key)
	{
		if(key == null)
			throw new NullPointerException();

		if(key instanceof Node)
			return containsKey((Node)key);

		throw new ClassCastException();
	}

	public boolean containsKey(Node n)
	{
		// Lookup goes through Node.Comparator, so any node with an equal Gnid matches, whatever
		// its Graph.
		if(nodesmap.containsKey(n))
			return true;
		return false;
	}

	public Set<V> get(Object key)
	{
		if(key == null)
			throw new NullPointerException();

		if(key instanceof Node)
			return get((Node)key);

		throw new ClassCastException();
	}

	public Set<V> get(Node n)
	{
		return nodesmap.get(n);
	}

	public Set<V> put(Node key, Set<V> value)
	{
		Set<V> nodeentry = nodesmap.get(key);
		if(nodeentry == null)
		{
			nodeentry = new TreeSet<V>();
			nodesmap.put(key, nodeentry);
		};
		nodeentry.addAll(value);
		return nodeentry;
	}

	public Set<V> put(Node key, V value)
	{
		Set<V> nodeentry = nodesmap.get(key);
		if(nodeentry == null)
		{
			nodeentry = new TreeSet<V>();
			nodesmap.put(key, nodeentry);
		};
		nodeentry.add(value);
		return nodeentry;
	}

	public boolean put(NodeSet keys, V value)
	{
		// Returns true only when at least one key was new; adding the value to keys already
		// present counts as no change. Example: keys {A, B} with only A present grow size from 1
		// to 2 and return true.
		int postsize = size();
		for(Node key : keys)
			put(key, value);
		if(postsize != size())
			return true;
		return false;
	}

	public Set<V> remove(Object key)
	{
		if(key == null)
			throw new NullPointerException();

		if(key instanceof Node)
			return nodesmap.remove(key);

		throw new ClassCastException();
	}
 
	public Set<V> remove(Node key, V value)
	{
		Set<V> nodeentry = nodesmap.get(key);
		if(nodeentry == null)
			return null;

		nodeentry.remove(value);
		// Once its last value is gone the key leaves the map, though the now-empty set is still
		// returned.
		if(nodeentry.isEmpty())
			nodesmap.remove(key);
		return nodeentry;
	}

	public void clear()
	{
		nodesmap.clear();
	}

	@Override
	public Iterator<Node> iterator()
	{
		return new NodeIterator();
	}
}
