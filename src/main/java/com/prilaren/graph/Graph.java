/*
 * Declares a graph as an edge set that can also be cloned, hand out a fresh node, expose its
 * stream container, add or remove edges together with streams, and write itself as JSON.
 */
package com.prilaren.graph;

import java.io.IOException;
import java.util.Collection;

public interface Graph extends EdgeSet {

	public Graph clone() throws CloneNotSupportedException;

	public GraphStreamContainer getStreams();
	
	public Node getFreshNode();
	
	public boolean addWithStreams(Edge e);
	
	public boolean addWithStreams(Edge e, Graph g);
	
	public boolean addAllWithStreams(Collection<? extends Edge> c);
	
	public boolean addAllWithStreams(Collection<? extends Edge> c, Graph g);

	public boolean removeAllWithStreams(Collection<? extends Edge> edges);
	
	public String toJSONString() throws IOException;

}
