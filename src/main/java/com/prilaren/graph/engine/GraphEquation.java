/*
 * Holds one directed pairing of two nodes with an integer weight, printed by toString as {source;
 * target; weight}.
 */
package com.prilaren.graph.engine;

import com.prilaren.graph.Node;

public class GraphEquation {
	public Node source;
	public Node target;
	/**
	 * A higher value comes earlier when GraphEquationCache sorts its arrays.
	 */
	public int sourceWeighting;
	public GraphEquation(Node source, Node target, int sourceWeighting) {
		super();
		this.source = source;
		this.target = target;
		this.sourceWeighting = sourceWeighting;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{").append(source).append("; ").append(target).append("; ").append(sourceWeighting).append("}");
		return sb.toString();
	}
}
