package com.prilaren.graph.event;

import com.prilaren.graph.Edge;
import com.prilaren.graph.EdgeSet;

import java.util.Set;

/**
 * Fires when an edge is created (removed) that is in the create (remove) trigger,
 * or that touches one of its nodes if the trigger is a node set.
 */
public abstract class EventListener {

	/**
	 * Either trigger may be null; a null trigger never matches.
	 */
	private Set<?> createTrigger;
	private Set<?> removeTrigger;

	/**
	 * @param createTrigger an edge set, a node set or null
	 * @param removeTrigger an edge set, a node set or null
	 */
	public EventListener(Set<?> createTrigger, Set<?> removeTrigger) {
		this.createTrigger = createTrigger;
		this.removeTrigger = removeTrigger;
	}

	public abstract void on(Event e);

	boolean isTriggered(EdgeSet created, EdgeSet removed) {
		return meets(createTrigger, created) || meets(removeTrigger, removed);
	}

	private static boolean meets(Set<?> trigger, EdgeSet edges) {
		if(trigger == null)
			return false;
		// An empty edge set never fires.
		for(Edge e : edges) {
			// An EdgeSet trigger matches edges exactly; any other set is read as nodes and matches
			// an edge touching either end.
			if(trigger instanceof EdgeSet ? trigger.contains(e) : trigger.contains(e.nodeA) || trigger.contains(e.nodeB))
				return true;
		}
		return false;
	}
}
