/*
 * Presents a star-shaped graph whose edges join nodeA to each member of nodesB, skipping nodeA's
 * own entry in nodesB so no self-loop appears. The intersectioncount field is set once in the
 * constructor: 1 when nodesB contains nodeA, otherwise 0. Each size count subtracts it, so the
 * counts assume nodesB keeps that membership afterwards. Edge iteration and the per-node neighbor
 * sets read nodesB live through lookahead iterators that refuse remove.
 */
package com.prilaren.graph;

import java.math.BigInteger;
import java.util.Iterator;

public class NodeToNodeSetGraph extends AbstractGraph
{
	private Node nodeA;
	private NodeSet nodesB;
	private int intersectioncount;

	public NodeToNodeSetGraph(Node nodeA, NodeSet nodesB)
	{
		assert(nodeA != null);
		assert(nodesB != null);

		this.nodeA = nodeA;
		this.nodesB = nodesB;

		intersectioncount = 0;
		if(this.nodesB.contains(this.nodeA))
			intersectioncount=1;
	}

	@Override
	public int size()
	{
		// Example: nodeA = A and nodesB = {A, B, C} give intersectioncount 1 and 3 - 1 = 2 edges,
		// A-B and A-C.
		return nodesB.size() - intersectioncount;
	}

	@Override
	public boolean isEmpty()
	{
		return size() == 0;
	}

	@Override
	public boolean contains(Object o) throws ClassCastException, NullPointerException
	{
		if(o == null)
			throw new NullPointerException();

		if(o instanceof Edge)
		{
			Edge ed = (Edge)o;

			// Edges match in either direction, so (B, A) is found as well as (A, B).
			if((nodeA.equals(ed.nodeA) && nodesB.contains(ed.nodeB)) || (nodeA.equals(ed.nodeB) && nodesB.contains(ed.nodeA)))
				return true;

			return false;
		}

		if(o instanceof Node)
		{
			Node n = (Node)o;

			// the node set is {nodeA} united with nodesB
			if(intersectioncount <= 0 && n.equals(nodeA))
				return true;

			if(nodesB.contains(n))
				return true;

			return false;
		}

		throw new ClassCastException();
	}

	@Override
	public Iterator<Edge> iterator()
	{
		Iterator<Edge> it = new Iterator<Edge>()
		{
			private Iterator<Node> nodesBIterator;
			private Edge next;
			{
				nodesBIterator = nodesB.iterator();
				// Loads the first edge up front, so hasNext only needs to check for a non-null
				// lookahead.
				next = loadNext();
			}

			@Override
			public boolean hasNext()
			{
				if(next != null)
					return true;
				return false;
			}

			@Override
			public Edge next()
			{
				Edge nx = next;
				next = loadNext();
				return nx;
			}

			private Edge loadNext()
			{
				if(!nodesBIterator.hasNext())
					return null;
				Node nodeB = nodesBIterator.next();
				// nodeA is no neighbour of itself, as size() counts
				return nodeB.equals(nodeA) ? loadNext() : new Edge(nodeA, nodeB);
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};

		return it;
	}

	private class NeighborsNodeSet extends AbstractNeighborNodeSet
	{
		private Node targetNode;

		public NeighborsNodeSet(Node target)
		{
			targetNode = target;
		}

		@Override
		public int size()
		{
			// The target nodeA sees every node of nodesB except itself, any other node of nodesB
			// sees only nodeA, and a node outside the graph has no neighbors.
			if(nodeA.equals(targetNode))
				return nodesB.size() - intersectioncount;
			if(nodesB.contains(targetNode))
				return 1;
			return 0;
		}

		@Override
		public BigInteger bsize()
		{
			return BigInteger.valueOf(size());
		}

		@Override
		public boolean isEmpty()
		{
			if(nodeA.equals(targetNode))
			{
				if(nodesB.size() - intersectioncount <= 0)
					return true;
				return false;
			}

			if(nodesB.contains(targetNode))
				return false;

			return true;
		}
		
		@Override
		public boolean contains(Object o)
		{
			if(o == null)
				throw new NullPointerException();

			if(!(o instanceof Node))
				throw new ClassCastException();

			Node n = (Node)o;

			// n neighbors the target when one of the two is nodeA and the other lies in nodesB.
			if((nodeA.equals(n) && nodesB.contains(targetNode)) || (nodeA.equals(targetNode) && nodesB.contains(n)))
				return true;

			return false;
		}

		@Override
		public Iterator<Node> iterator()
		{
			Iterator<Node> it = new Iterator<Node>()
			{
				private Iterator<Node> nodesBIterator;
				private Node next;
				{
					nodesBIterator = nodesB.iterator();
					next = loadNext();
				}

				@Override
				public boolean hasNext()
				{
					if(next != null)
						return true;
					return false;
				}

				@Override
				public Node next()
				{
					Node nx = next;
					next = loadNext();
					return nx;
				}

				private Node loadNext()
				{
					Node nextNodesB = null;

					// skip nodes of nodesB that are no neighbor of the target
					do
					{
						// The first pass has no element yet; later passes ignore nodeA's own entry
						// in nodesB when intersectioncount shows it is there.
						if(nextNodesB != null && (intersectioncount <= 0 || !nextNodesB.equals(nodeA)))
						{
							// Example: nodeA = A, nodesB = {B, C}, target C. B matches neither
							// branch and is skipped, C equals the target so A is returned, and the
							// next call finds the iterator empty and returns null.
							if(targetNode.equals(nodeA))
								return nextNodesB;
							else if(targetNode.equals(nextNodesB))
								return nodeA;
						}

						if(!nodesBIterator.hasNext())
							return null;
						nextNodesB = nodesBIterator.next();
					}
					while (true);
				}

				@Override
				public void remove()
				{
					throw new UnsupportedOperationException();
				}
			};

			return it;
		}

		@Override
		public NeighborNodeSet getConcreteInstance(Node node)
		{
			// Delegates to the outer graph, so the set for another node is a new view over the
			// same nodeA and nodesB.
			return NodeToNodeSetGraph.this.getNeighbors(node);
		}
	}

	@Override
	public NeighborNodeSet getNeighbors(Node node)
	{
		return new NeighborsNodeSet(node);
	}

	@Override
	public NodeSet getNodes()
	{
		NodeSet ret = null;

		try
		{
			// Works on a clone so adding nodeA leaves nodesB untouched; if nodesB cannot be
			// cloned, a NodeTreeSet is filled instead.
			ret = nodesB.clone();
			ret.add(nodeA);
		}
		catch (UnsupportedOperationException e){}
		catch (CloneNotSupportedException e)
		{
			ret = new NodeTreeSet();
			// Contains all unique elements
			ret.addAll(nodesB);
			ret.add(nodeA);
		}

		return ret;
	}
}
