/*
 * Copies a number along an arithmetic link. The pattern matches a node marked ARITHMETIC_OUTPUT
 * that is joined to a node marked ARITHMETIC_INPUT, and each match stores the output node's double
 * into the input node.
 */
package com.prilaren.graph.engine.plugin.arithmetics;

import com.prilaren.graph.Engine;
import com.prilaren.graph.Node;
import com.prilaren.graph.NodeInfo;
import com.prilaren.graph.NodeSet;
import com.prilaren.graph.PatternGraph;
import com.prilaren.graph.StandardNodes;
import com.prilaren.graph.engine.PluginFunctionality;

public class ValuePusher implements PluginFunctionality
{
	private static final PatternGraph _sPattern = generatePattern();

	private static PatternGraph generatePattern()
	{
		PatternGraph p = new PatternGraph(2);

		try
		{
			p.addVariableNodeToNodeEdge(0, StandardNodes.ARITHMETIC_OUTPUT);
			p.addVariableNodesEdge(0, 1);

			p.addVariableNodeToNodeEdge(1, StandardNodes.ARITHMETIC_INPUT);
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
		// The relation indices follow the pattern's variable numbering: 0 is the output side and 1
		// is the input side.
		NodeInfo.storeDouble(relation[1], NodeInfo.getDouble(relation[0]));
	}
}
