/*
 * Wraps a TreeSet of nodes, kept in their natural ordering, behind the NodeSet interface. Most
 * mutators delegate straight to the TreeSet. Lookups reject null and non-Node arguments by
 * throwing. toArray, containsAll and toString are written out over this set's own iterator.
 * Copying a NodeTreeSet, whether by constructor or by clone, clones the inner TreeSet, so the Node
 * objects themselves are shared.
 */
package com.prilaren.graph;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class NodeTreeSet implements NodeSet
{
    /**
     * Package-visible; the constructors and clone read or assign another instance's field
     * directly.
     */
    TreeSet<Node> nodeset;


    public NodeTreeSet()
    {
        this.nodeset = new TreeSet<>();
    }


    @SuppressWarnings("unchecked")
    public NodeTreeSet(Collection<? extends Node> c)
    {
        // Another NodeTreeSet is copied by cloning its TreeSet; any other collection is added node
        // by node, with duplicates collapsing.
        if (c instanceof NodeTreeSet)
        {
            this.nodeset = (TreeSet<Node>) ((NodeTreeSet)c).nodeset.clone();
        }
        else
        {
            this.nodeset = new TreeSet<>();
            this.addAll(c);
        }
    }


    /**
     * Chosen over the Collection constructor whenever the argument's static type is a Set; the
     * resulting copy is built the same way.
     */
    @SuppressWarnings("unchecked")
    public NodeTreeSet(Set<Node> s)
    {
        if (s instanceof NodeTreeSet)
        {
            this.nodeset = (TreeSet<Node>) ((NodeTreeSet)s).nodeset.clone();
        }
        else
        {
            this.nodeset = new TreeSet<>();
            this.addAll(s);
        }
    }


    /**
     * Duplicate arguments collapse into one entry.
     */
    public NodeTreeSet(Node... nodes)
    {
        this.nodeset = new TreeSet<>();
        this.addAll(Arrays.asList(nodes));
    }


    @Override
    public int size()
    {
        return this.nodeset.size();
    }

    @Override
    public BigInteger bsize()
    {
        return BigInteger.valueOf(this.size());
    }


    @Override
    public boolean isEmpty()
    {
        return this.size() == 0;
    }


    @Override
    public boolean contains(Object o)
    {
        // Null and non-Node arguments throw instead of returning false.
        if (o == null)
            throw new NullPointerException();

        if (! (o instanceof Node))
            throw new ClassCastException();

        return this.nodeset.contains(o);
    }


    @Override
    public Iterator<Node> iterator()
    {
        return new NodeIterator();
    }


    @Override
    public Node[] toArray()
    {
        Node[] ar = new Node[this.size()];

        int i = 0;

        for (Node n : this)
            ar[i++] = n;

        return ar;
    }


    @SuppressWarnings("unchecked")
    @Override
    public <T> T[] toArray(T[] a)
    {
        // Follows the Collection.toArray contract: a too-small array is replaced by a new one of
        // the same component type, and a larger one gets null after the last node. Example: size 3
        // and an array of length 5 fill slots 0 to 2 and set slot 3 to null. cast throws
        // ClassCastException if a node does not fit the component type.
        Class<?> aCompClass = a.getClass().getComponentType();

        if (a.length < this.size())
            a = (T[]) Array.newInstance(aCompClass, this.size());

        int i = 0;

        for (Node n : this)
            a[i++] = (T) aCompClass.cast(n);

        if (a.length > this.size())
            a[this.size()] = null;

        return a;
    }


    @Override
    public boolean containsAll(Collection<?> c)
    {
        if (c == null)
            throw new NullPointerException();

        // empty sets (c may repeat nodes, so a bigger c may still be contained)
        if (c.size() <= 0)
            return true;
        else if (this.size() <= 0)
            return false;

        Iterator<?> it = c.iterator();

        // A null or non-Node element of c makes contains throw rather than returning false.
        while (it.hasNext())
        {
            if (! this.contains(it.next()))
                return false;
        }

        return true;
    }


    @Override
    public boolean add(Node e)
    {
        return this.nodeset.add(e);
    }


    @Override
    public boolean remove(Object o)
    {
        return this.nodeset.remove(o);
    }


    @Override
    public boolean addAll(Collection<? extends Node> c)
    {
        return this.nodeset.addAll(c);
    }


    @Override
    public boolean retainAll(Collection<?> c)
    {
        return this.nodeset.retainAll(c);
    }


    @Override
    public boolean removeAll(Collection<?> c)
    {
        return this.nodeset.removeAll(c);
    }


    @Override
    public void clear()
    {
        this.nodeset.clear();
    }


    @SuppressWarnings("unchecked")
    @Override
    public NodeSet clone() throws CloneNotSupportedException
    {
        // The clone gets its own TreeSet, so membership changes stay separate, but it holds the
        // same Node objects.
        NodeTreeSet clone = new NodeTreeSet();

        clone.nodeset = (TreeSet<Node>) this.nodeset.clone();

        return clone;
    }


    @Override
    public String toString()
    {
        // Example: two nodes a and b give "[a,b]", with no spaces, built from each node's
        // toString.
        String str = new String();

        str += "[";

        boolean notfirst = false;

        for (Node node : this)
        {
            if (notfirst)
            {
                str += ",";
            }
            else
            {
                notfirst = true;
            }

            str += node.toString();
        }

        str += "]";

        return str;
    }


    @Override
    public Node first()
    {
        // Returns null for an empty set instead of letting TreeSet.first throw
        // NoSuchElementException.
        if (this.nodeset.isEmpty())
            return null;

        return this.nodeset.first();
    }


    private class NodeIterator implements Iterator<Node>
    {
        /**
         * Iterates in the TreeSet's order; remove is refused, so this iterator cannot modify the
         * set.
         */
        Iterator<Node> iterator;


        public NodeIterator()
        {
            this.iterator = NodeTreeSet.this.nodeset.iterator();
        }


        @Override
        public boolean hasNext()
        {
            return this.iterator != null && this.iterator.hasNext();
        }


        @Override
        public Node next()
        {
            return this.iterator == null ? null : this.iterator.next();
        }


        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

}
