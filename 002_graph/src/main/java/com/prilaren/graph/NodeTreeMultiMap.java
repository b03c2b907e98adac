/*
 * Maps each node to a set of values, keeping the keys in a TreeMap ordered by Node.Comparator so
 * that they iterate in that order. Every put merges into the set already held for a key instead of
 * replacing it. Removing a key's last value through remove(Node, V) also drops the key. Iteration
 * yields keys only, and clone copies every value set so that the copy and the original change
 * independently.
 */
package com.prilaren.graph;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class NodeTreeMultiMap <V> implements Iterable<Node>, Cloneable
{
    private TreeMap<Node, Set<V>> nodesmap;


    public NodeTreeMultiMap()
    {
        this.nodesmap = new TreeMap<>(new Node.Comparator());
    }


    /**
     * The given sets are not stored: put copies each entry's values into a fresh TreeSet.
     */
    public NodeTreeMultiMap(Map<? extends Node, ? extends Set<V>> m)
    {
        this();

        for (Map.Entry<? extends Node, ? extends Set<V>> entry : m.entrySet())
            this.put(entry.getKey(), entry.getValue());

    }


    public int size()
    {
        return this.nodesmap.size();
    }


    public BigInteger bsize()
    {
        return BigInteger.valueOf(this.size());
    }


    public boolean isEmpty()
    {
        return this.size() == 0;
    }


    @SuppressWarnings("unchecked")
    @Override
    public NodeTreeMultiMap<V> clone()
    {
        NodeTreeMultiMap<V> clone = new NodeTreeMultiMap<>();

        // TreeMap.clone is shallow, so the value sets stay shared until the loop below replaces
        // each one.
        clone.nodesmap = (TreeMap<Node, Set<V>>) this.nodesmap.clone();
        // each key gets its own value set, so the copies change apart
        for (Map.Entry<Node, Set<V>> entry : clone.nodesmap.entrySet())
            entry.setValue(new TreeSet<V>(entry.getValue()));

        return clone;
    }


    /**
     * The Object overloads reject null with NullPointerException and non-Node keys with
     * ClassCastException, then hand valid keys to the Node version.
     */
    public boolean containsKey(Object key)
    {
        if (key == null)
            throw new NullPointerException();

        if (key instanceof Node)
            return this.containsKey((Node)key);

        throw new ClassCastException();
    }


    public boolean containsKey(Node n)
    {
        if (this.nodesmap.containsKey(n))
            return true;
        else
            return false;
    }


    public Set<V> get(Object key)
    {
        if (key == null)
            throw new NullPointerException();

        if (key instanceof Node)
            return this.get((Node)key);

        throw new ClassCastException();
    }


    public Set<V> get(Node n)
    {
        return this.nodesmap.get(n);
    }


    /**
     * Returns the live set stored for the key, not the previous value as Map.put would. Value sets
     * are natural-order TreeSets, so a V that is not Comparable makes the add throw
     * ClassCastException.
     */
    public Set<V> put(Node key, Set<V> value)
    {
        Set<V> nodeentry = this.nodesmap.get(key);

        if (nodeentry == null)
        {
            nodeentry = new TreeSet<>();
            this.nodesmap.put(key, nodeentry);
        }

        nodeentry.addAll(value);

        return nodeentry;
    }


    public Set<V> put(Node key, V value)
    {
        Set<V> nodeentry = this.nodesmap.get(key);

        if (nodeentry == null)
        {
            nodeentry = new TreeSet<>();
            this.nodesmap.put(key, nodeentry);
        }

        nodeentry.add(value);

        return nodeentry;
    }


    public boolean put(NodeSet keys, V value)
    {
        // Holds the key count before the loop. Example: keys {a} and input {a, b} go from 1 to 2,
        // so the result is true; adding only to existing keys returns false even though their sets
        // grew.
        int postsize = this.size();

        Iterator<Node> it = keys.iterator();

        while (it.hasNext())
        {
            this.put(it.next(), value);
        }

        return postsize != this.size();
    }


    public Set<V> remove(Object key)
    {
        if (key == null)
            throw new NullPointerException();

        // Drops the key together with its whole value set and returns that set, or null when the
        // key was absent.
        if (key instanceof Node)
            return this.nodesmap.remove(key);

        throw new ClassCastException();
    }


    public Set<V> remove(Node key, V value)
    {
        Set<V> nodeentry = this.nodesmap.get(key);

        if (nodeentry == null)
            return null;


        nodeentry.remove(value);

        // The set is returned even after it has been emptied and unmapped, so a caller may receive
        // an empty set that the map no longer holds.
        if (nodeentry.isEmpty())
            this.nodesmap.remove(key);


        return nodeentry;
    }


    public void clear()
    {
        this.nodesmap.clear();
    }


    public Iterator<Node> iterator()
    {
        return new NodeIterator();
    }


    private class NodeIterator implements Iterator<Node>
    {
        Iterator<Node> nodeiterator;


        public NodeIterator()
        {
            // Walks the TreeMap's keys in Node.Comparator order; remove is refused, so keys change
            // only through the map's own methods.
            this.nodeiterator = NodeTreeMultiMap.this.nodesmap.keySet().iterator();
        }


        public boolean hasNext()
        {
            return this.nodeiterator.hasNext();
        }


        public Node next()
        {
            return this.nodeiterator.next();
        }


        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }


}
