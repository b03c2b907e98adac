/*
 * Keeps the listeners in a list that only methods holding the object's lock touch. fireTrigger
 * takes a snapshot under that lock, then runs without it: it tests each listener against the
 * created and removed edges and calls on for each one that matches.
 */
package com.prilaren.graph.event;

import com.prilaren.graph.Edge;
import com.prilaren.graph.EdgeSet;
import com.prilaren.graph.Graph;
import com.prilaren.graph.TreeGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of listeners of a graph. Listeners stay registered after they fire.
 */
public class EventListenerStorage implements EventListenerContainer {

	private List<EventListener> eventlisteners = new ArrayList<EventListener>();

	@Override
	public synchronized boolean addEventListener(EventListener eventlistener) {
		return eventlisteners.add(eventlistener);
	}

	@Override
	public synchronized boolean removeEventListener(EventListener eventlistener) {
		return eventlisteners.remove(eventlistener);
	}

	@Override
	public boolean fireTrigger(Graph graph, EdgeSet created, EdgeSet removed) {
		boolean fired = false;
		// listeners may add edges and listeners in on(): iterate over a copy
		for(EventListener eventlistener : copy()) {
			if(eventlistener.isTriggered(created, removed)) {
				eventlistener.on(new Event(graph));
				fired = true;
			}
		}
		return fired;
	}

	public boolean fireCreateTriggers(Graph graph, Edge e) {
		// The single edge, wrapped in a TreeGraph, is the created set and an empty graph is the
		// removed set, so only create triggers can match.
		return fireTrigger(graph, new TreeGraph(e), new TreeGraph());
	}

	public boolean fireRemoveTriggers(Graph graph, Edge e) {
		return fireTrigger(graph, new TreeGraph(), new TreeGraph(e));
	}

	@Override
	public EventListenerStorage clone() {
		EventListenerStorage clone = new EventListenerStorage();
		// The clone gets its own list of the same listener objects, so registering on one storage
		// leaves the other unchanged.
		clone.eventlisteners = copy();
		return clone;
	}

	public synchronized void clear() {
		eventlisteners.clear();
	}

	private synchronized List<EventListener> copy() {
		return new ArrayList<EventListener>(eventlisteners);
	}
}
