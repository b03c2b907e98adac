package com.prilaren.graph.event;

import com.prilaren.graph.Graph;

/**
 * A change of a graph that fired an EventListener.
 */
public class Event {

	private Graph graph;

	/**
	 * The graph is stored as given, not copied, so listeners read and change the live graph.
	 */
	public Event(Graph graph) {
		this.graph = graph;
	}

	/**
	 * @return the graph where the change happened
	 */
	public Graph getGraph() {
		return graph;
	}
}
