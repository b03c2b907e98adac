/*
 * JUnit tests of Search.find and TreeGraph.search on a fixed graph of five edges. A pattern names
 * variables by index and ties them to each other or to constant nodes, and each match lists the
 * bound nodes in index order.
 */
package com.prilaren.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SearchTest {

	private final Node type = new Node("1337.1");
	private final Node other = new Node("1337.2");
	private final Node a = new Node(5, 1);
	private final Node b = new Node(5, 2);
	private final Node c = new Node(5, 3);
	private final Node d = new Node(5, 4);

	// a and c are typed, a and b linked, c only typed, d of another type
	private final TreeGraph graph = new TreeGraph(new Edge(a, type), new Edge(c, type), new Edge(a, b),
			new Edge(d, other), new Edge(b, other));

	@Test
	public void findsVariablesWithConstantNeighbours() throws Exception {
		PatternGraph pattern = new PatternGraph();
		pattern.addVariableNodeToNodeEdge(0, type);
		// Only a fits: it has type and a neighbour b that is joined to other, while c has type but
		// no such neighbour and d has other but not type.
		pattern.addVariableNodesEdge(0, 1);
		pattern.addVariableNodeToNodeEdge(1, other);

		List<List<Node>> expected = Arrays.asList(Arrays.asList(a, b));
		assertEquals(expected, new Search(graph).find(pattern));
		assertEquals(expected, graph.search(pattern));
	}

	@Test
	public void findsVariableWithoutConstantNeighbours() throws Exception {
		PatternGraph pattern = new PatternGraph();
		pattern.addVariableNodeToNodeEdge(0, type);
		pattern.addVariableNodesEdge(0, 1);

		// Search.find may also bind variable 1 to another neighbour of a, such as type, so its
		// result is only checked to contain a, b, with every match an edge of the graph.
		assertEquals(Arrays.asList(Arrays.asList(a, b)), graph.search(pattern));
		List<List<Node>> found = new Search(graph).find(pattern);
		assertTrue(found.contains(Arrays.asList(a, b)));
		for(List<Node> match : found)
			assertTrue(graph.contains(new Edge(match.get(0), match.get(1))));
	}

	@Test
	public void missingConstantNodeFindsNothing() throws Exception {
		PatternGraph pattern = new PatternGraph();
		pattern.addVariableNodeToNodeEdge(0, type);
		// This constant occurs in no edge of the graph, so no binding of variable 0 can meet it.
		pattern.addVariableNodeToNodeEdge(0, new Node("1337.9"));

		assertTrue(new Search(graph).find(pattern).isEmpty());
		assertTrue(graph.search(pattern).isEmpty());
	}

	@Test(expected = IllegalArgumentException.class)
	public void patternWithoutConstantNodeIsRefused() throws Exception {
		PatternGraph pattern = new PatternGraph();
		// With no constant node in the pattern, find is expected to refuse it.
		pattern.addVariableNodesEdge(0, 1);
		new Search(graph).find(pattern);
	}
}
