package com.prilaren.graph.engine;

import com.prilaren.graph.Engine;
import com.prilaren.graph.Node;
import com.prilaren.graph.NodeSet;
import com.prilaren.graph.PatternGraph;

/**
 *  A functionality is a {@link PatternGraph}, paired with an event hook call.
 */
public interface PluginFunctionality {
	/**
	 * Must not return null, because the container sorts on this pattern's edge count.
	 */
	public PatternGraph getPattern();
	/**
	 * Hook called with the engine and the mappings between pattern nodes and graph nodes for a
	 * match.
	 */
	public void onMatchFound(Engine eng, Engine.OperationEdgeSets subGraphChanges, Node[] patternToGraph, NodeSet nodeToPatternNode);
}
