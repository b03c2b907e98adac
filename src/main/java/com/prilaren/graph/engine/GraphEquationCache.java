/*
 * Classifies pairs of eq-edge nodes into three arrays sorted by weight. Each eq node is paired
 * with its first eq-edge neighbor, and flags from getEqNodeSubgraphType pick the array. With IF
 * edges on both sides, each side holding modify edges is the target of an equal-function entry; if
 * neither side has any, a plain equation is sourced from the side with fewer IF edges. With IF
 * edges on one side only, that side sources a function entry. An entry's weight is its source's
 * IF-edge count.
 */
package com.prilaren.graph.engine;

import com.prilaren.graph.Engine;
import com.prilaren.graph.Graph;
import com.prilaren.graph.Node;
import com.prilaren.graph.NodeSet;
import com.prilaren.graph.NodeTreeSet;
import com.prilaren.graph.StandardNodes;

import java.util.Arrays;
import java.util.Comparator;

public class GraphEquationCache {
	/**
	 * Bit flags returned by getEqNodeSubgraphType; both may be set, e.g. 3 means IF and modify
	 * edges.
	 */
	public static final int EQNODE_HAS_IFEDGES = 1<<0;
	public static final int EQNODE_HAS_MODEDGES = 1<<1;
	
	private Graph graphDB;
	public GraphEquation[] eqNodeRelations;
	public GraphEquation[] eqNodeEqualFunctionRelations;
	public GraphEquation[] eqNodeFunctionRelations;
	
	/**
	 * Orders by descending sourceWeighting, so weights 2 and 5 sort as 5, 2.
	 */
	private static final Comparator<GraphEquation> compGraphEquationSorter = new Comparator<GraphEquation>() {
		public int compare(final GraphEquation o1, final GraphEquation o2) {
			return (o2.sourceWeighting-o1.sourceWeighting);
		}
	};
	
	public GraphEquationCache(Graph graphDatabase) {
		assert graphDatabase!=null;
		this.graphDB = graphDatabase;
		createGraphEquations();
	}
	
	public void update() {
	}
	
	/**
	 * Checks plain equations, then equal functions, then functions, and returns the first entry
	 * whose source is this very node instance; targets are not matched, and null means no hit.
	 */
	public GraphEquation getByEqNode(Node eqNode) {
		for(GraphEquation qer: eqNodeRelations) {
			if (qer.source==eqNode) 
				return qer;
		}
		for(GraphEquation qer: eqNodeEqualFunctionRelations) {
			if (qer.source==eqNode) 
				return qer;
		}
		for(GraphEquation qer: eqNodeFunctionRelations) {
			if (qer.source==eqNode) 
				return qer;
		}
		return null;
	}
	
	private void createGraphEquations() {
		NodeSet allEqNodes = graphDB.getNeighbors(StandardNodes.EQ_EDGES);			// eqNodes between functions.
		NodeSet usedEqNodes = new NodeTreeSet();
		
		// Plain equations and functions get half the eq-node count as capacity, and equal
		// functions the full count, since one pair can add two entries there.
		eqNodeRelations = new GraphEquation[(int)Math.floor(allEqNodes.size()/2.0)];
		int eqNodeRelationsCount =0;
		
		eqNodeEqualFunctionRelations = new GraphEquation[ allEqNodes.size() ];
		int eqNodeEqualFunctionRelationsCount =0;
		
		eqNodeFunctionRelations = new GraphEquation[(int)Math.floor(allEqNodes.size()/2.0)];
		int eqNodeFunctionRelationsCount =0;
		
		for(Node curEqNode: allEqNodes) {
			// Partners are marked used below, so a pair found from one side is skipped from the
			// other.
			if (usedEqNodes.contains(curEqNode)) continue;
			NodeSet targetEqEdgesNodes = graphDB.getNeighbors(curEqNode).with(StandardNodes.EQ_EDGES);
			if (targetEqEdgesNodes.size()<=0) continue;
			
			// Only the first neighbor in the set's iteration order is paired; any others are
			// ignored.
			Node curTargetEqNode = targetEqEdgesNodes.toArray(new Node[0])[0];
			usedEqNodes.add(curTargetEqNode);
			int curEqNodeType = getEqNodeSubgraphType(graphDB, curEqNode);
			int curTargetEqEdgesNodeType = getEqNodeSubgraphType(graphDB, curTargetEqNode);
			
			int curEqNodeIfEdgesCount = Engine.countAllIfEdges(graphDB, curEqNode);
			int curTargetEqNodeIfEdgesCount = Engine.countAllIfEdges(graphDB, curTargetEqNode);
			
			// If the subgraphs on both sides have IF-Edges, this may be an equal function.
			// Without modify edges, the graph with fewer IF edges becomes the source of a plain equation.
			if ((curTargetEqEdgesNodeType & EQNODE_HAS_IFEDGES) != 0 && (curEqNodeType & EQNODE_HAS_IFEDGES) != 0) {
				boolean hasModedges = false;
				if ((curTargetEqEdgesNodeType & EQNODE_HAS_MODEDGES)>0) {
					
					eqNodeEqualFunctionRelations[eqNodeEqualFunctionRelationsCount++] = new GraphEquation(
							curEqNode,
							curTargetEqNode,
							curEqNodeIfEdgesCount);
					hasModedges = true;
				}
				if ((curEqNodeType & EQNODE_HAS_MODEDGES)>0) {
					eqNodeEqualFunctionRelations[eqNodeEqualFunctionRelationsCount++] = new GraphEquation(
							curTargetEqNode,
							curEqNode, 
							curTargetEqNodeIfEdgesCount);
					hasModedges = true;
				}
				if (!hasModedges) {
					// neither side has modify edges: add as equation, not as function.
					Node source = curEqNode;
					Node target = curTargetEqNode;
					int sourceWeighting = curEqNodeIfEdgesCount;
					// Ties keep curEqNode as source; e.g. counts 3 and 1 make the target the
					// source, weighted 1.
					if (curEqNodeIfEdgesCount>curTargetEqNodeIfEdgesCount) {
						source = curTargetEqNode;
						target = curEqNode;
						sourceWeighting = curTargetEqNodeIfEdgesCount;
					}
					
					eqNodeRelations[eqNodeRelationsCount++] = new GraphEquation(
							source, 
							target, 
							sourceWeighting);
				}
			} else {
				// If neither side has IF edges, no entry is stored.
				if ((curEqNodeType & EQNODE_HAS_IFEDGES)>0) {
					eqNodeFunctionRelations[eqNodeFunctionRelationsCount++] = new GraphEquation(
							curEqNode,
							curTargetEqNode,
							curEqNodeIfEdgesCount);
				} else if ((curTargetEqEdgesNodeType & EQNODE_HAS_IFEDGES)>0) {
					eqNodeFunctionRelations[eqNodeFunctionRelationsCount++] = new GraphEquation(
							curTargetEqNode,
							curEqNode, 
							curTargetEqNodeIfEdgesCount);
				}
			}		
		}
		
		// trim array
		eqNodeEqualFunctionRelations = Arrays.copyOf(eqNodeEqualFunctionRelations, eqNodeEqualFunctionRelationsCount);
		// Sorting happens after trimming, so no null slot reaches the comparator.
		Arrays.sort(eqNodeEqualFunctionRelations, compGraphEquationSorter);
		
		eqNodeFunctionRelations = Arrays.copyOf(eqNodeFunctionRelations, eqNodeFunctionRelationsCount);
		Arrays.sort(eqNodeFunctionRelations, compGraphEquationSorter);

		eqNodeRelations = Arrays.copyOf(eqNodeRelations, eqNodeRelationsCount);
		Arrays.sort(eqNodeRelations, compGraphEquationSorter);
	}
	
	private void updateGraphEquations() {
	}
	
	/**
	 * Sets EQNODE_HAS_IFEDGES when the node's neighbors filtered with withAny against ANY and
	 * IF_EDGE are non-empty, and EQNODE_HAS_MODEDGES likewise for the create and remove edge
	 * nodes.
	 */
	private static int getEqNodeSubgraphType(final Graph graph, final Node eqNode) {
		int retFlags=0;
		NodeTreeSet nss = new NodeTreeSet();
		nss.add(StandardNodes.ANY);
		nss.add(StandardNodes.IF_EDGE);
		if (!graph.getNeighbors(eqNode).withAny(nss).isEmpty()) {
			retFlags |= EQNODE_HAS_IFEDGES;
		}

		nss.clear();
		nss.add(StandardNodes.CREATE_EDGE);
		nss.add(StandardNodes.CREATE_EDGE_PRIO);
		nss.add(StandardNodes.REMOVE_EDGE);
		nss.add(StandardNodes.REMOVE_EDGE_PRIO);
		if (!graph.getNeighbors(eqNode).withAny(nss).isEmpty()) {
			retFlags |= EQNODE_HAS_MODEDGES;
		}
		
		return retFlags;
	}	
}
