/*
 * JUnit tests of GraphEventListenerContainer around an empty TreeGraph. Listeners made by
 * listener() record the graph of each event in fired, so each test checks how many events a change
 * produced and for which graph.
 */
package com.prilaren.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.prilaren.graph.event.Event;
import com.prilaren.graph.event.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class GraphEventListenerContainerTest {

	private final Node a = new Node(5, 1);
	private final Node b = new Node(5, 2);
	private final Node c = new Node(5, 3);
	private final GraphEventListenerContainer gelc = new GraphEventListenerContainer(new TreeGraph());
	private final List<Graph> fired = new ArrayList<Graph>();

	private EventListener listener(Set<?> createTrigger, Set<?> removeTrigger) {
		return new EventListener(createTrigger, removeTrigger) {
			@Override
			public void on(Event e) {
				fired.add(e.getGraph());
			}
		};
	}

	@Test
	public void firesOnCreatedTriggerEdge() {
		gelc.addEventListener(listener(new TreeGraph(new Edge(a, b)), null));

		gelc.add(new Edge(a, c));
		gelc.add(new Edge(b, c));
		assertEquals(0, fired.size());

		// Edge(b, a) meets the trigger Edge(a, b), so edges are expected to match in either
		// direction; the event carries the container, not the wrapped TreeGraph.
		gelc.add(new Edge(b, a));
		assertEquals(1, fired.size());
		assertSame(gelc, fired.get(0));

		// listeners stay registered after they fire
		gelc.remove(new Edge(a, b));
		gelc.add(new Edge(a, b));
		assertEquals(2, fired.size());
	}

	@Test
	public void firesOnEdgeTouchingTriggerNode() {
		gelc.addEventListener(listener(new NodeTreeSet(c), null));

		gelc.add(new Edge(a, b));
		assertEquals(0, fired.size());
		gelc.add(new Edge(c, a));
		assertEquals(1, fired.size());
	}

	@Test
	public void firesOnRemovalOnly() {
		EventListener removal = listener(null, new TreeGraph(new Edge(a, b)));
		gelc.addEventListener(removal);

		gelc.add(new Edge(a, b));
		assertEquals(0, fired.size());
		gelc.remove(new Edge(a, b));
		assertEquals(1, fired.size());

		gelc.removeEventListener(removal);
		gelc.add(new Edge(a, b));
		gelc.remove(new Edge(a, b));
		assertEquals(1, fired.size());
	}

	@Test
	public void bulkChangesReportOnlyTheEdgesTheyChange() {
		gelc.add(new Edge(a, b));
		gelc.addEventListener(listener(new TreeGraph(new Edge(a, b)), new TreeGraph(new Edge(a, c))));

		// Adding a-b, which is already there, and removing a-c, which never was, change nothing,
		// so neither trigger fires; b-c meets neither trigger.
		gelc.addAll(Arrays.asList(new Edge(a, b), new Edge(b, c)));
		gelc.removeAll(Arrays.asList(new Edge(b, c), new Edge(a, c)));
		assertEquals(0, fired.size());

		// clearing removes the edges in view of the listeners, which stay
		gelc.addEventListener(listener(null, new NodeTreeSet(b)));
		// Only a-b is left to clear, and it touches b, so the new listener fires once; adding it
		// back as b-a then meets the first listener's create trigger.
		gelc.clear();
		assertEquals(1, fired.size());
		gelc.add(new Edge(b, a));
		assertEquals(2, fired.size());
	}

	@Test
	public void listenerMayChangeTheGraphInOn() {
		gelc.addEventListener(new EventListener(new TreeGraph(new Edge(a, b)), null) {
			@Override
			public void on(Event e) {
				// The outer listener records nothing, so the single entry in fired comes from the
				// listener added here firing on b-c; the removal of a-b made inside on is expected
				// to stay.
				e.getGraph().remove(new Edge(a, b));
				gelc.addEventListener(listener(new NodeTreeSet(c), null));
				e.getGraph().add(new Edge(b, c));
			}
		});

		gelc.add(new Edge(a, b));
		assertFalse(gelc.contains(new Edge(a, b)));
		assertEquals(1, fired.size());
	}
}
