/*
 * JUnit tests of EdgeTreeMultiMap and NodeTreeMultiMap, which keep a set of values per key,
 * including iteration order, removal of single values and whole keys, and independence of clones.
 */
package com.prilaren.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class MultiMapTest {

	private final Node a = new Node(5, 1);
	private final Node b = new Node(5, 2);
	private final Node c = new Node(5, 3);

	@Test
	public void edgeTreeMultiMap() {
		EdgeTreeMultiMap<String> map = new EdgeTreeMultiMap<String>();
		map.put(new Edge(b, a), "x");
		// Edge(b, a) and Edge(a, b) are expected to be one key, so x and y share a set, and size
		// counts the three values.
		map.put(new Edge(a, b), "y");
		map.put(new Edge(b, c), "z");

		assertEquals(3, map.size());
		assertEquals(new TreeSet<String>(Arrays.asList("x", "y")), map.get(new Edge(a, b)));
		// containsKey also takes a node and is expected to be true when any key edge touches it,
		// as b-c touches c.
		assertTrue(map.containsKey(c));

		List<Edge> edges = new ArrayList<Edge>();
		for(Edge e : map)
			edges.add(e);
		// Each key edge appears once, in order, a-b before b-c.
		assertEquals(Arrays.asList(new Edge(a, b), new Edge(b, c)), edges);

		map.remove(new Edge(a, b), "x");
		assertEquals(1, map.get(new Edge(a, b)).size());
		map.remove(new Edge(a, b), "y");
		// Removing the last value drops the key: get returns null and a is no longer contained.
		assertNull(map.get(new Edge(a, b)));
		assertFalse(map.containsKey(a));
		assertEquals(1, map.size());

		map.put(new Edge(b, c), "w");
		// The cast selects remove(Object), which drops the whole key, found here by the reversed
		// edge c-b, and returns its two values z and w.
		assertEquals(2, map.remove((Object) new Edge(c, b)).size());
		assertTrue(map.isEmpty());
		assertFalse(map.iterator().hasNext());
	}

	@Test
	public void nodeTreeMultiMap() {
		NodeTreeMultiMap<String> map = new NodeTreeMultiMap<String>();
		map.put(b, "x");
		map.put(b, "y");
		// A NodeTreeSet key is expected to file z under both a and c, which is why iteration below
		// lists a, b and c.
		map.put(new NodeTreeSet(a, c), "z");

		assertEquals(3, map.size());
		assertEquals(2, map.get(b).size());

		List<Node> nodes = new ArrayList<Node>();
		for(Node n : map)
			nodes.add(n);
		assertEquals(Arrays.asList(a, b, c), nodes);

		map.remove(b, "x");
		assertTrue(map.containsKey(b));
		map.remove(b, "y");
		assertFalse(map.containsKey(b));
		assertEquals(2, map.remove((Object) a).size() + map.size());
	}

	@Test
	public void clonesChangeApart() {
		EdgeTreeMultiMap<String> edges = new EdgeTreeMultiMap<String>();
		edges.put(new Edge(a, b), "x");
		// The clone is expected to be deep: values added to the copy and the value removed from
		// the original do not cross over.
		EdgeTreeMultiMap<String> edgesCopy = edges.clone();
		edgesCopy.put(new Edge(a, b), "y");
		edgesCopy.put(new Edge(a, c), "z");
		edges.remove(new Edge(a, b), "x");

		assertTrue(edges.isEmpty());
		assertFalse(edges.containsKey(a));
		assertEquals(3, edgesCopy.size());
		assertEquals(new TreeSet<String>(Arrays.asList("x", "y")), edgesCopy.get(new Edge(b, a)));

		NodeTreeMultiMap<String> nodes = new NodeTreeMultiMap<String>();
		nodes.put(a, "x");
		NodeTreeMultiMap<String> nodesCopy = nodes.clone();
		nodesCopy.put(a, "y");
		nodes.remove(a, "x");

		assertFalse(nodes.containsKey(a));
		assertEquals(new TreeSet<String>(Arrays.asList("x", "y")), nodesCopy.get(a));
	}
}
