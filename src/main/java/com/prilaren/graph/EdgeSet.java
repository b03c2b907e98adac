/*
 * A Set of Edge values that also offers neighbor lookup, the node set, pattern search returning
 * node lists, and a BigInteger size.
 */
package com.prilaren.graph;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public interface EdgeSet extends Set<Edge>
{
	@Override
	public Iterator<Edge> iterator();
	public NeighborNodeSet getNeighbors(Node n);
	public List<List<Node>> search(PatternGraph search);
	public NodeSet getNodes();
	public BigInteger bsize();
	public EdgeSet clone() throws CloneNotSupportedException;
}
