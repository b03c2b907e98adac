/*
 * JUnit tests of Engine on a TreeGraph built by hand. ruleNodes links the two sides of a rule, p
 * and q, each joined to EQ_EDGES. variable hangs a variable off a side together with its required
 * neighbours. twin pairs a variable with its counterpart through two EQ_NODE nodes. operation
 * attaches CREATE_EDGE or REMOVE_EDGE between a counterpart and a constant. Arithmetic tests build
 * cores whose inputs carry stored numbers and read the result from the output.
 */
package com.prilaren.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EngineTest {

	private final TreeGraph graph = new TreeGraph();
	private final Node planned = new Node("1337.1");
	private final Node done = new Node("1337.2");

	// a rule variable v on the side of eqNode
	private Node variable(Node eqNode, Node... neighbours) {
		Node v = graph.getFreshNode();
		graph.add(new Edge(v, eqNode));
		graph.add(new Edge(v, StandardNodes.ANY));
		for(Node n : neighbours)
			graph.add(new Edge(v, n));
		return v;
	}

	// links v to its twin w through two EQ_NODE nodes
	private void twin(Node v, Node w) {
		// The chain runs v, e1, e2, w, with e1 and e2 both joined to EQ_NODE, so v and w are never
		// directly adjacent.
		Node e1 = graph.getFreshNode();
		Node e2 = graph.getFreshNode();
		graph.add(new Edge(v, e1));
		graph.add(new Edge(e1, StandardNodes.EQ_NODE));
		graph.add(new Edge(e1, e2));
		graph.add(new Edge(e2, StandardNodes.EQ_NODE));
		graph.add(new Edge(e2, w));
	}

	private Node[] ruleNodes() {
		Node p = graph.getFreshNode();
		Node q = graph.getFreshNode();
		graph.add(new Edge(p, StandardNodes.EQ_EDGES));
		graph.add(new Edge(q, StandardNodes.EQ_EDGES));
		graph.add(new Edge(p, q));
		return new Node[] { p, q };
	}

	/**
	 * op is joined to q, to its kind, to the twin and to the constant; the tests expect
	 * CREATE_EDGE with done to give the matched node an edge to done.
	 */
	private void operation(Node q, Node kind, Node w, Node constant) {
		Node op = graph.getFreshNode();
		graph.add(new Edge(q, op));
		graph.add(new Edge(op, kind));
		graph.add(new Edge(op, w));
		graph.add(new Edge(op, constant));
	}

	@Test
	public void functionRuleCreatesAndRemovesEdges() {
		Node task = graph.getFreshNode();
		graph.add(new Edge(task, planned));
		graph.add(new Edge(task, StandardNodes.OPERATION));

		Node[] pq = ruleNodes();
		Node v = variable(pq[0], planned);
		Node w = graph.getFreshNode();
		graph.add(new Edge(w, StandardNodes.ANY));
		twin(v, w);
		operation(pq[1], StandardNodes.CREATE_EDGE, w, done);
		operation(pq[1], StandardNodes.REMOVE_EDGE, w, planned);

		Engine engine = new Engine(graph);
		// The rule matches task through planned; the assertions expect task-done to be added and
		// task-planned removed, both in graph and in the working graph.
		engine.compute(task);

		assertTrue(graph.contains(new Edge(task, done)));
		assertFalse(graph.contains(new Edge(task, planned)));
		assertTrue(engine.getWorkingGraph().contains(new Edge(task, done)));
		assertFalse(engine.getWorkingGraph().contains(new Edge(task, planned)));
	}

	// a variable's twin on the operation side
	private Node twin(Node v) {
		Node w = graph.getFreshNode();
		graph.add(new Edge(w, StandardNodes.ANY));
		twin(v, w);
		return w;
	}

	@Test
	public void functionRuleRunsAgainWhenAnotherRuleChangesItsMatch() {
		Node source = new Node("1337.3");
		Node unchecked = new Node("1337.4");
		Node checked = new Node("1337.5");
		Node job = new Node("1337.6");
		Node task = graph.getFreshNode();
		Node origin = graph.getFreshNode();
		graph.add(new Edge(task, planned));
		graph.add(new Edge(task, job));
		graph.add(new Edge(task, origin));
		graph.add(new Edge(origin, source));
		graph.add(new Edge(origin, unchecked));

		// a planned job of a source is done
		Node[] first = ruleNodes();
		// v0 needs planned, job and a second variable that is joined to source; origin satisfies
		// that second variable through task's edge to origin.
		Node v0 = variable(first[0], planned, job);
		graph.add(new Edge(v0, variable(first[0], source)));
		operation(first[1], StandardNodes.CREATE_EDGE, twin(v0), done);
		// a done task of an unchecked source is not done, and its source is checked
		Node[] second = ruleNodes();
		Node u0 = variable(second[0], done);
		Node u1 = variable(second[0], source, unchecked);
		graph.add(new Edge(u0, u1));
		Node x1 = twin(u1);
		operation(second[1], StandardNodes.REMOVE_EDGE, twin(u0), done);
		operation(second[1], StandardNodes.REMOVE_EDGE, x1, unchecked);
		operation(second[1], StandardNodes.CREATE_EDGE, x1, checked);

		// Expected trace: the first rule adds task-done. The second rule removes it, drops
		// origin-unchecked and adds origin-checked. Since origin is in the first rule's match,
		// that rule adds task-done again, and the second rule cannot match once unchecked is gone.
		new Engine(graph).compute(task);

		assertTrue(graph.contains(new Edge(origin, checked)));
		// the first rule saw its source change and ran again
		assertTrue(graph.contains(new Edge(task, done)));
	}

	@Test
	public void expansionRuleReplacesMatchedEdgesInWorkingGraph() {
		Node task = graph.getFreshNode();
		graph.add(new Edge(task, StandardNodes.OPERATION));
		graph.add(new Edge(task, planned));

		Node[] pq = ruleNodes();
		Node v = variable(pq[0], StandardNodes.OPERATION);
		// Here the counterpart is a variable on q joined to HTTP_REQUEST, not an operation. task's
		// OPERATION edge should become an HTTP_REQUEST edge in the working graph only, and
		// task-planned survives.
		Node w = variable(pq[1], StandardNodes.HTTP_REQUEST);
		twin(v, w);

		Engine engine = new Engine(graph);
		engine.compute(task);

		Graph working = engine.getWorkingGraph();
		assertTrue(working.contains(new Edge(task, StandardNodes.HTTP_REQUEST)));
		assertFalse(working.contains(new Edge(task, StandardNodes.OPERATION)));
		assertTrue(working.contains(new Edge(task, planned)));
		assertTrue(graph.contains(new Edge(task, StandardNodes.OPERATION)));
		assertFalse(graph.contains(new Edge(task, StandardNodes.HTTP_REQUEST)));
	}

	// an arithmetic core with two inputs holding the values
	private Node[] core(Node operation, Number first, Number second, boolean inverseSecond) {
		Node core = graph.getFreshNode();
		Node output = graph.getFreshNode();
		graph.add(new Edge(core, StandardNodes.ARITHMETIC_CORE));
		graph.add(new Edge(core, operation));
		graph.add(new Edge(core, output));
		graph.add(new Edge(output, StandardNodes.ARITHMETIC_OUTPUT));
		Node[] inputs = { graph.getFreshNode(), graph.getFreshNode() };
		Number[] values = { first, second };
		// Each input is joined to ARITHMETIC_INPUT and to the core. A null value leaves the input
		// with no value node, so another core's output can feed it.
		for(int i = 0; i < 2; i++) {
			graph.add(new Edge(inputs[i], StandardNodes.ARITHMETIC_INPUT));
			graph.add(new Edge(inputs[i], core));
			if(values[i] != null) {
				Node value = graph.getFreshNode();
				graph.add(new Edge(inputs[i], value));
				NodeInfo.storeUnknown(value, values[i]);
			}
		}
		// The edge runs from ARITHMETIC_INPUT_INVERSED to the second input; the tests expect it to
		// turn addition into subtraction and multiplication into division.
		if(inverseSecond)
			graph.add(new Edge(StandardNodes.ARITHMETIC_INPUT_INVERSED, inputs[1]));
		return new Node[] { core, output, inputs[0], inputs[1] };
	}

	private double compute(Node operation, Number first, Number second, boolean inverseSecond) {
		Node[] core = core(operation, first, second, inverseSecond);
		new Engine(graph).compute(core[0]);
		assertTrue(graph.contains(new Edge(core[0], StandardNodes.FINISH)));
		return NodeInfo.getDouble(core[1]);
	}

	@Test
	public void arithmeticsComputesSumDifferenceProductQuotient() {
		// Worked cases: 6+4=10, 6-4=2, 6*4=24, 6/4=1.5. Long and Double inputs mix, and results
		// must match exactly.
		assertEquals(10.0, compute(StandardNodes.ADDITION, 6.0, 4L, false), 0);
		assertEquals(2.0, compute(StandardNodes.ADDITION, 6L, 4.0, true), 0);
		assertEquals(24.0, compute(StandardNodes.MULTIPLICATION, 6.0, 4.0, false), 0);
		assertEquals(1.5, compute(StandardNodes.MULTIPLICATION, 6L, 4L, true), 0);
	}

	@Test
	public void chainedCoresPassTheirResultOn() {
		Node[] sum = core(StandardNodes.ADDITION, 6.0, 4.0, false);
		Node[] product = core(StandardNodes.MULTIPLICATION, null, 2.0, false);
		// Sum's output feeds product's first input, which has no value of its own, so computing
		// product alone is expected to compute sum too and give 10*2=20.
		graph.add(new Edge(sum[1], product[2]));

		new Engine(graph).compute(product[0]);

		assertEquals(10.0, NodeInfo.getDouble(sum[1]), 0);
		assertEquals(20.0, NodeInfo.getDouble(product[1]), 0);
	}
}
