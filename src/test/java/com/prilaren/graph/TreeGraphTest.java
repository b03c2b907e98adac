/*
 * JUnit tests of TreeGraph and its helpers: values stored on nodes through NodeInfo, GraphStream
 * over a file and over a byte buffer, the JSON round trip, retainAll, and removal of edges and
 * nodes.
 */
package com.prilaren.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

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
		// Each value is expected to live in one stream of the graph per node, so storing on name
		// again below still leaves three streams.
		NodeInfo.storeInteger(count, 42L);
		NodeInfo.storeDouble(ratio, 2.5);

		assertEquals("weather", NodeInfo.getString(name));
		assertEquals(Long.valueOf(42), NodeInfo.getInteger(count));
		assertEquals(2.5, NodeInfo.getDouble(ratio), 0);
		// numbers can be read more than once
		assertEquals(Long.valueOf(42), NodeInfo.getInteger(count));
		assertEquals(2.5, NodeInfo.getDouble(ratio), 0);
		// A read of the wrong type returns null: count holds an integer, so neither a double nor a
		// string is found.
		assertNull(NodeInfo.getDouble(count));
		assertNull(NodeInfo.getString(count));
		// Storing values is expected to add no edges, so name keeps just count and ratio as
		// neighbours.
		assertEquals(2, graph.getNeighbors(name).size());

		// a value stored again replaces the old one
		NodeInfo.storeString(name, "rain");
		assertEquals("rain", NodeInfo.getString(name));
		assertEquals(3, graph.getStreams().size());
	}

	@Test
	public void fileStreamKeepsAndRereadsItsContent() throws Exception {
		File file = File.createTempFile("value", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "sunny".getBytes("UTF-8"));
		TreeGraph graph = new TreeGraph();
		Node day = graph.getFreshNode();
		graph.add(new Edge(day, StandardNodes.SERVICE));
		graph.getStreams().add(new GraphStream(day, StandardNodes.STRING_TYPE, file));

		assertEquals("sunny", NodeInfo.getString(day));
		assertEquals("sunny", NodeInfo.getString(day));
		assertTrue(graph.toJSONString().contains("\"sunny\""));
	}

	@Test
	public void bufferStreamWritesInOrderAndEndsWithEOF() throws Exception {
		// Eight bytes hold the int (4), the two-byte length writeUTF writes first (2) and "ab"
		// (2), so nothing is left for readFully.
		GraphStream stream = new GraphStream(new Node(5, 1), StandardNodes.STRING_TYPE, ByteBuffer.allocate(8));
		stream.writeInt(7);
		stream.writeUTF("ab");

		assertEquals(7, stream.readInt());
		assertEquals("ab", stream.readUTF());
		try {
			stream.readFully(new byte[1]);
			fail("read past the end");
		} catch(EOFException expected) {
		}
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
		// The string has quotes and a backslash, so the JSON form must escape both for the round
		// trip to restore it.
		NodeInfo.storeString(action, "say \"hi\" in C:\\new");
		NodeInfo.storeString(new Node(graph, tag), "a tag");

		assertEquals("say \"hi\" in C:\\new", NodeInfo.getString(new Node(graph, action)));
		String json = graph.toJSONString();
		assertEquals(json, graph.toJSONString());

		TreeGraph back = TreeGraph.fromJSONString(json);

		assertEquals(graph, back);
		// Four edges: service-SERVICE, service-action, action-tag and the index-0 node to tag; the
		// next line checks the last one in reversed order.
		assertEquals(4, back.size());
		assertTrue(back.contains(new Edge(new Node("1337.1"), NodeInfo.getNodeFromIndex(0))));
		assertEquals("say \"hi\" in C:\\new", NodeInfo.getString(new Node(back, action)));
		// Values follow the node into the parsed graph: tag's string is found in back, while
		// service, which got none, reads null.
		assertEquals("a tag", NodeInfo.getString(new Node(back, tag)));
		assertNull(NodeInfo.getString(new Node(back, service)));
	}

	@Test
	public void retainAllKeepsTheGivenEdges() {
		Edge kept = new Edge(new Node(5, 3), new Node(5, 4));
		TreeGraph graph = new TreeGraph(new Edge(new Node(5, 1), new Node(5, 2)), kept);

		// retainAll returns true because it dropped the other edge.
		assertTrue(graph.retainAll(Arrays.asList(kept)));
		assertEquals(new TreeGraph(kept), graph);
	}

	@Test
	public void removingEdgesDropsLonelyNodes() {
		Node a = new Node(5, 1);
		Node b = new Node(5, 2);
		Node c = new Node(5, 3);
		TreeGraph graph = new TreeGraph(new Edge(a, b), new Edge(b, c));

		// Removing b-a removes a-b; a then has no edge and leaves the graph, while b stays through
		// b-c, so a second removal returns false.
		assertTrue(graph.remove(new Edge(b, a)));
		assertFalse(graph.remove(new Edge(a, b)));
		assertFalse(graph.contains(a));
		assertTrue(graph.contains(b));
		assertEquals(1, graph.size());

		// Removing node b takes its last edge b-c with it, leaving the graph empty and c gone.
		assertTrue(graph.remove(b));
		assertTrue(graph.isEmpty());
		assertFalse(graph.contains(c));
	}
}
