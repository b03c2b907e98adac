/*
 * A Node is identified only by its Gnid: equality, hash code, ordering and text form all go
 * through it, and the Graph reference plays no part in them. The Graph is used only to find
 * neighbors and fresh nodes. Constructors build the Gnid from numbers, text or a scope, or take it
 * from another node. Constructors given neither a Graph nor another Node leave the graph null.
 */
package com.prilaren.graph;

import com.prilaren.gnid.Gnid;
import com.prilaren.gnid.GnidScope;

import java.math.BigInteger;

/**
 * The Node class represents a "node" (or "vertex") in an abstract graph.
 * Node implements both Comparable and Comparator as they are not bound by one object.
 */
public class Node implements Comparable<Node>, java.util.Comparator<Node>
{
	/**
	 * Stand-alone comparator that orders nodes by Gnid through compareTo, so sorted collections
	 * need no Node instance to compare with.
	 */
	public static class Comparator implements java.util.Comparator<Node>
	{
		@Override
		public int compare(Node first, Node second) throws NullPointerException
		{
			return first.compareTo(second);
		}
	}

	private Graph graph;
	private Gnid gnid;

	public Node()
	{
		this.graph = null;
		this.gnid = null;
	}

	/**
	 * Shares the other node's Graph and Gnid reference instead of building a new Gnid.
	 */
	public Node(Node other) throws NullPointerException
	{
		if(other == null)
			throw new NullPointerException();

		this.graph = other.graph;
		this.gnid = other.gnid;
	}

	public Node(Graph graph, Node other) throws NullPointerException
	{
		if(other == null)
			throw new NullPointerException();

		this.graph = graph;
		this.gnid = other.gnid;
	}

	public Node(long... identifier)
	{
		this.graph = null;
		this.gnid = new Gnid(identifier);
	}

	public Node(Graph graph, long... identifier)
	{
		this.graph = graph;
		this.gnid = new Gnid(identifier);
	}

	public Node(String gnidstr) throws NullPointerException, IllegalArgumentException
	{
		if(gnidstr == null)
			throw new NullPointerException();

		this.gnid = Gnid.valueOf(gnidstr);
		this.graph = null;
	}

	public Node(Gnid gnid)
	{
		this.graph = null;
		this.gnid = gnid;
	}

	public Node(GnidScope gnidScope, long gnidIdentifier)
	{
		this.graph = null;
		this.gnid = new Gnid(gnidScope, gnidIdentifier);
	}

	public Node(GnidScope gnidScope, BigInteger identifier)
	{
		this.graph = null;
		this.gnid = new Gnid(gnidScope, identifier);
	}

	/**
	 * Unlike the other Graph-taking constructors, this one builds a new Gnid from the argument
	 * rather than keeping the given reference.
	 */
	public Node(Graph graph, Gnid gnid)
	{
		this.graph = graph;
		this.gnid = new Gnid(gnid);
	}

	/**
	 * The graph argument is only asked for a fresh node; the copy constructor then takes both
	 * Graph and Gnid from that node.
	 */
	public Node(Graph graph)
	{
		this(graph.getFreshNode());
	}

	@Override
	public Node clone()
	{
		return new Node (this);
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof Node)
		{
			Node n = (Node)obj;
			return gnid.equals(n.gnid);
		}
		return false;
	}

	@Override
	public int compare(Node first, Node second) throws NullPointerException
	{
		// The asserts run only when assertions are enabled; otherwise a null argument fails with
		// NullPointerException on the gnid access.
		assert(first != null && second != null);
		return first.gnid.compareTo(second.gnid);
	}

	@Override
	public int compareTo(Node other) throws NullPointerException
	{
		assert(other != null);
		return this.gnid.compareTo(other.gnid);
	}

	public Graph getGraph()
	{
		return graph;
	}

	public Gnid getGnid()
	{
		return gnid;
	}

	public void setGnid(Gnid gnid)
	{
		this.gnid = gnid;
	}

	public boolean isStandardNode()
	{
		return Engine.isStandardNode(this);
	}

	public boolean isPropertyNode()
	{
		return Engine.isPropertyNode(this);
	}

	/**
	 * Returns null for a node with no Graph, so callers must check before iterating.
	 */
	public NeighborNodeSet getNeighbors()
	{
		if(graph == null)
			return null;
		return graph.getNeighbors(this);
	}

	/**
	 * Works like i++: the returned copy keeps the Gnid held before the call, while this node moves
	 * on to gnid.increment().
	 */
	public Node postIncrementGnid()
	{
		Node inc = new Node(this);
		gnid = gnid.increment();
		return inc;
	}

	@Override
	public String toString()
	{
		return gnid.toString();
	}
	
	@Override
	public int hashCode ()
	{
		return gnid.hashCode ();
	}

	/**
	 * Matching goes through equals, so null or non-Node elements never match.
	 */
	public boolean equalsAny(Object[] objs)
	{
		for(Object obj : objs)
			if(this.equals(obj))
				return true;
		return false;
	}

	public Node getFreshNode()
	{
		if(graph == null)
			return null;
		return graph.getFreshNode();
	}
}
