package com.prilaren.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TreeGraphTest {

	@Test
	public void storesValuesOnNodes() {
		TreeGraph graph = new TreeGraph();
		Node name = graph.getFreshNode();
		Node count = graph.getFreshNode();
		Node ratio = graph.getFreshNode();
		graph.add(new Edge(name, count));
		graph.add(new Edge(name, ratio));

		NodeInfo.storeString(name, "weather");
		NodeInfo.storeInteger(count, 42L);
		NodeInfo.storeDouble(ratio, 2.5);

		assertEquals("weather", NodeInfo.getString(name));
		assertEquals(Long.valueOf(42), NodeInfo.getInteger(count));
		assertEquals(2.5, NodeInfo.getDouble(ratio), 0);
		// numbers can be read more than once
		assertEquals(Long.valueOf(42), NodeInfo.getInteger(count));
		assertEquals(2.5, NodeInfo.getDouble(ratio), 0);
		assertNull(NodeInfo.getDouble(count));
		assertNull(NodeInfo.getString(count));
		assertEquals(2, graph.getNeighbors(name).size());
	}

	@Test
	public void jsonRoundTripKeepsEdgesAndStrings() throws Exception {
		TreeGraph graph = new TreeGraph();
		Node service = graph.getFreshNode();
		Node action = graph.getFreshNode();
		Node tag = new Node("1337.1");
		graph.add(new Edge(service, StandardNodes.SERVICE));
		graph.add(new Edge(service, action));
		graph.add(new Edge(action, tag));
		graph.add(new Edge(NodeInfo.getNodeFromIndex(0), tag));
		NodeInfo.storeString(action, "say \"hi\"");
		NodeInfo.storeString(new Node(graph, tag), "a tag");

		assertEquals("say \"hi\"", NodeInfo.getString(new Node(graph, action)));
		String json = graph.toJSONString();
		assertEquals(json, graph.toJSONString());

		TreeGraph back = TreeGraph.fromJSONString(json);

		assertEquals(graph, back);
		assertEquals(4, back.size());
		assertTrue(back.contains(new Edge(new Node("1337.1"), NodeInfo.getNodeFromIndex(0))));
		assertEquals("say \"hi\"", NodeInfo.getString(new Node(back, action)));
		assertEquals("a tag", NodeInfo.getString(new Node(back, tag)));
		assertNull(NodeInfo.getString(new Node(back, service)));
	}

	@Test
	public void removingEdgesDropsLonelyNodes() {
		Node a = new Node(5, 1);
		Node b = new Node(5, 2);
		Node c = new Node(5, 3);
		TreeGraph graph = new TreeGraph(new Edge(a, b), new Edge(b, c));

		assertTrue(graph.remove(new Edge(b, a)));
		assertFalse(graph.remove(new Edge(a, b)));
		assertFalse(graph.contains(a));
		assertTrue(graph.contains(b));
		assertEquals(1, graph.size());

		assertTrue(graph.remove(b));
		assertTrue(graph.isEmpty());
		assertFalse(graph.contains(c));
	}
}
