package com.prilaren.graph.engine.plugin.arithmetics;

import com.prilaren.graph.Edge;
import com.prilaren.graph.Engine;
import com.prilaren.graph.Graph;
import com.prilaren.graph.Node;
import com.prilaren.graph.NodeInfo;
import com.prilaren.graph.NodeSet;
import com.prilaren.graph.PatternGraph;
import com.prilaren.graph.StandardNodes;
import com.prilaren.graph.engine.PluginFunctionality;

/**
 * Plugin that reads two numeric inputs linked through an arithmetic core node. Stores their sum,
 * difference, product or quotient on the output node.
 */
public class Arithmetics implements PluginFunctionality
{
	private static final PatternGraph _sPattern = generatePattern();

	private static PatternGraph generatePattern()
	{
		// Variables 0 and 1 are the inputs, 2 the core and 3 the output.
		PatternGraph p = new PatternGraph(4);

		try
		{
			p.addVariableNodeToNodeEdge(0, StandardNodes.ARITHMETIC_INPUT);
			p.addVariableNodesEdge(0, 2);

			p.addVariableNodeToNodeEdge(1, StandardNodes.ARITHMETIC_INPUT);
			p.addVariableNodesEdge(1, 2);

			p.addVariableNodeToNodeEdge(2, StandardNodes.ARITHMETIC_CORE);
			p.addVariableNodesEdge(2, 3);

			p.addVariableNodeToNodeEdge(3, StandardNodes.ARITHMETIC_OUTPUT);
		}
		catch(Exception e)
		{
		}

		return p;
	}

	@Override
	public PatternGraph getPattern()
	{
		return _sPattern;
	}

	@Override
	public void onMatchFound(Engine engine, Engine.OperationEdgeSets opset, final Node[] relation, NodeSet matchExtendedNodes)
	{
		//skip matches where both inputs are the same node
		if(relation[0].equals(relation[1]))
			return;

		Graph graph = engine.getWorkingGraph();

		// FINISH is added to the core at the end, so later matches on the same core return here.
		if(graph.getNeighbors(relation[2]).contains(StandardNodes.FINISH))
			return;

		Double input0Value = null;
		Double input1Value = null;

		// The last neighbor holding a double or integer wins, and integers are converted to
		// double.
		for(Node n : graph.getNeighbors(relation[0]))
		{
			Number value = NodeInfo.getDouble(n);
			if(value==null)
				value = NodeInfo.getInteger(n);
			if(value!=null)
				input0Value = value.doubleValue();
		}

		for(Node n : graph.getNeighbors(relation[1]))
		{
			Number value = NodeInfo.getDouble(n);

			if(value==null)
				value = NodeInfo.getInteger(n);
			if(value!=null)
				input1Value = value.doubleValue();
		}

		if(input0Value==null || input1Value==null)
			return;

		Double result;

		if(graph.getNeighbors(relation[2]).contains(StandardNodes.ADDITION))
		{
			// The inverse input is subtracted: inputs 3 (inverse) and 10 give 7. If both inputs
			// are marked, only the relation[0] check applies.
			if(graph.getNeighbors(relation[0]).contains(StandardNodes.ARITHMETIC_INPUT_INVERSED))
				result = input1Value - input0Value;
			else if(graph.getNeighbors(relation[1]).contains(StandardNodes.ARITHMETIC_INPUT_INVERSED))
				result = input0Value - input1Value;
			else
				result = input0Value + input1Value;
		}
		else if(graph.getNeighbors(relation[2]).contains(StandardNodes.MULTIPLICATION))
		{
			// The inverse input is the divisor: inputs 3 (inverse) and 12 give 4.0. A zero divisor
			// yields Infinity or NaN rather than an exception.
			if(graph.getNeighbors(relation[0]).contains(StandardNodes.ARITHMETIC_INPUT_INVERSED))
				result = input1Value / input0Value;
			else if(graph.getNeighbors(relation[1]).contains(StandardNodes.ARITHMETIC_INPUT_INVERSED))
				result = input0Value / input1Value;
			else
				result = input0Value * input1Value;
		}
		else
			return;

		NodeInfo.storeDouble(relation[3], result);
		
		opset.create.add(new Edge(relation[2], StandardNodes.FINISH));
	}
}
