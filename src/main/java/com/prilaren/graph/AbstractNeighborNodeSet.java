package com.prilaren.graph;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;

/**
 * Read-only node set; subclasses supply size, iterator, contains and getConcreteInstance.
 */
public abstract class AbstractNeighborNodeSet implements NeighborNodeSet {
	
	
	@Override
	public NodeSet with(Node withEdgeTo) {
		NodeTreeSet nss = new NodeTreeSet();
		nss.add(withEdgeTo);
		return withAny(nss);
	}
	
	@Override
	public NodeSet withAll(NodeSet withEdgesTo) {
		NodeTreeSet nss = new NodeTreeSet();
		
		for(Node n : this) {
			boolean all = true;
			NeighborNodeSet nns = getConcreteInstance(n);
			
			for(Node n2 : withEdgesTo) {
				all = all & nns.contains(n2);
			}
			
			if(all) nss.add(n);
		}
		
		return nss;
	}
	
	@Override
	public NodeSet withAny(NodeSet withEdgesTo) {
		NodeTreeSet nss = new NodeTreeSet();
		
		for(Node n : this) {
			NeighborNodeSet nns = getConcreteInstance(n);
			
			for(Node n2 : withEdgesTo) {
				if(nns.contains(n2)) {
					nss.add(n);
					break;
				}
			}
		}
		
		return nss;
	}
	
	/**
	 * Gives the neighbor set of n, used to test adjacency above.
	 */
	public abstract NeighborNodeSet getConcreteInstance(Node n);
	
	@Override
	public boolean isEmpty() {
		if(size() == 0 ) return true;
		return false;
	}

	@Override
	public Object[] toArray() {
		Node[] arr = new Node[size()];
		int i = 0;
		for(Node n : this)
		{
			arr[i] = n;
			++i;
		}
		return arr;
	}

	@Override
	public <T> T[] toArray(T[] a) {
	    // Make a new array of a's runtime type, but my contents:
		Class<?> aCompClass = a.getClass().getComponentType();
		int size = size();
		if(a.length < size) { a = (T[]) Array.newInstance(aCompClass, size);}
		int i = 0;
		for(Node n : this)
		{
			a[i++] = (T) aCompClass.cast(n);
		}
		
		//If the array to which a reference was returned by this method contains more elements than this set, the element in the array immediately following the end of the set is set to null. 
		//(This is useful in determining the length of this set only if the caller knows that this set does not contain any null elements.)
		if(a.length > size) a[size] = null;
		
	    return a;
	}

	/*
	 * Modification operations have no meaning in the context of graphs (relations)
	 * It makes no sense to add a random edge with no reference to a vertex, which can be contained by this Relation 
	 */
	@Override
	public boolean add(Node e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		if(size() <= 0) return c.isEmpty();
		
		for(Iterator<?> it  = c.iterator(); it.hasNext();)
		{
			if(!contains(it.next())) return false;
		}
		return true;
	}
	
	@Override
	public BigInteger bsize() {
		return BigInteger.valueOf(size());
	}

	@Override
	public boolean addAll(Collection<? extends Node> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public NeighborNodeSet clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	@Override
	public Node first() {
		Iterator<Node> it = iterator();
		if(!it.hasNext()) return null;
		return it.next();
	}
}
