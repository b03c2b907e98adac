/*
 * Represents an undirected edge between two nodes and normalises the endpoint order on
 * construction, so equality, compareTo and the nested comparator all compare the pair (nodeA,
 * nodeB) lexicographically.
 */
package com.prilaren.graph;

public class Edge implements Comparable<Edge>, java.util.Comparator<Edge>{
	public Node nodeA;
	public Node nodeB;

	public static class Comparator implements java.util.Comparator<Edge>
	{
		@Override
		public int compare(Edge o1, Edge o2) {
			assert(o1 != null && o2 != null);
			int comp = o1.nodeA.compareTo(o2.nodeA);
			if(comp == 0) comp = o1.nodeB.compareTo(o2.nodeB);
			return comp;
		}
	}
	
	public Edge()
	{
		nodeA = new Node();
		nodeB = new Node();
	}
	
	
	/*
	 * Note the edge is NOT directed and so ALWAYS nodeA is the smaller one
	 */
	public Edge(Node a, Node b) throws NullPointerException
	{
		// Orders the endpoints so nodeA is never greater than nodeB; for x < y, new Edge(y, x)
		// stores (x, y) and so equals new Edge(x, y). A null a throws NullPointerException here.
		if(a.compareTo(b) <= 0)
		{
			nodeA = a;
			nodeB = b;
		}
		else
		{
			nodeA = b;
			nodeB = a;
		}
	}
	
	public Edge(Edge a)
	{
		if(a == null) throw new NullPointerException();
		// Builds new Node objects from each endpoint through Node's copy constructor, which clone
		// reuses.
		nodeA = new Node(a.nodeA);
		nodeB = new Node(a.nodeB);
	}
	
	@Override
	public Edge clone()
	{
		return new Edge(this);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof Edge)
		{
			Edge edge = (Edge)obj;
			if(nodeA.equals(edge.nodeA) && nodeB.equals(edge.nodeB)) return true;
			else return false;
		}
		else return super.equals(obj);
	}

	public boolean equalsAny(Object[] objs)
	{
		for (Object obj : objs)
		{
			if(equals(obj)) return true;
		}
		
		return false;
		
	}
	
	@Override
	public int compare(Edge a, Edge b) throws NullPointerException
	{
		if (a == null || b == null)
			throw new NullPointerException();
		// Orders by nodeA first and falls back to nodeB only on a tie, matching the nested
		// Comparator.
		int comp = a.nodeA.compareTo(b.nodeA);
		if (comp == 0)
			comp = a.nodeB.compareTo(b.nodeB);
		return comp;
	}

	@Override
	public int compareTo(Edge a) throws NullPointerException
	{
		return compare(this, a);
	}

	@Override
	public String toString()
	{
		return "["+nodeA.getGnid().toString()+"]--["+nodeB.getGnid().toString()+"]";
	}
	
	
}
