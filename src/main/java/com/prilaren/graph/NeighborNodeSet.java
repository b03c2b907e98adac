/*
 * Extends NodeSet with three queries that each take a neighbor node or node set and return a
 * NodeSet.
 */
package com.prilaren.graph;

public interface NeighborNodeSet extends NodeSet {
	public NodeSet with(Node neighbor);
	public NodeSet withAll(NodeSet neighborset);
	public NodeSet withAny(NodeSet neighborset);

	@Override
	public Node first();
}
