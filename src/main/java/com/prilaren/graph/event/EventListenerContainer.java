package com.prilaren.graph.event;

import com.prilaren.graph.EdgeSet;
import com.prilaren.graph.Graph;

/**
 * Holds event listeners and fires them on changes of a graph.
 */
public interface EventListenerContainer {

	/**
	 * The storage below keeps every add, so a listener added twice fires twice.
	 */
	public boolean addEventListener(EventListener eventlistener);

	public boolean removeEventListener(EventListener eventlistener);

	/**
	 * Calls each listener whose trigger the created or removed edges meet.
	 * @return true if any listener fired
	 */
	public boolean fireTrigger(Graph graph, EdgeSet created, EdgeSet removed);
}
