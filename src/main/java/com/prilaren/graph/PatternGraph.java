/*
 * Holds a search pattern as two edge lists kept in parallel arrays. One list links integer
 * variable ids to constant nodes given by Gnid; the other holds undirected variable-to-variable
 * edges, always stored with the smaller id first. Variable ids are dense: an add may use an
 * existing id or the next free id, and using the next one raises varNodeCount. The int arrays
 * double when full. A third array keeps a per-variable "match scope more count" that defaults to
 * -1; Search reads it to limit how many extra neighbours a candidate may have.
 */
package com.prilaren.graph;

import com.prilaren.gnid.Gnid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PatternGraph {
	
	private static final int initalVarNodeToNodeEdgeCapacity = 160;
	private static final int initalVarNodesEdgeCapacity = 120;
	private int varNodeToNodeEdgeCount = 0;
	private int varNodeToNodeEdgeCapacity = initalVarNodeToNodeEdgeCapacity;
	/**
	 * Entry i here and entry i of varNodeToNodeEdge together form edge i; only the first
	 * varNodeToNodeEdgeCount entries are used.
	 */
	private int[] varNodeToNodeEdgeVarNodeId = new int[varNodeToNodeEdgeCapacity]; //VariableNode
	private ArrayList<Gnid> varNodeToNodeEdge; //ConstantNode
	
	private int varNodesEdgeCount = 0;
	private int varNodesEdgeCapacity = initalVarNodesEdgeCapacity;
	/**
	 * Entry i of A and B is one edge, and addVariableNodesEdge ensures A holds the smaller id, so
	 * each pair has exactly one stored form.
	 */
	private int[] varNodesEdgeVarNodeIdA = new int[varNodesEdgeCapacity]; //VariableNode
	private int[] varNodesEdgeVarNodeIdB = new int[varNodesEdgeCapacity]; //VariableNode
	
	private int varNodeCount = 0;
	
	/**
	 * Indexed by variable id, where -1 means no scope limit; it starts with 121 slots, one more
	 * than the variable-edge capacity.
	 */
	private int[] varNodesMatchScopeMoreCount = new int[varNodesEdgeCapacity+1];
	
	public PatternGraph() {
		for(int i = 0; i < varNodesEdgeCapacity+1; i++)
			varNodesMatchScopeMoreCount[i] = -1;
		varNodeToNodeEdge = new ArrayList<Gnid>();
	}

	/**
	 * Declares initVarNodeCount variables up front so their ids can be used directly. Above 121,
	 * the arrays are rebuilt so the scope array length equals initVarNodeCount; for example, 200
	 * gives an edge capacity of 199 and 200 scope slots.
	 */
	public PatternGraph(int initVarNodeCount) {
		this();
		varNodeCount = initVarNodeCount;
		if(initVarNodeCount > varNodesEdgeCapacity+1) {
			varNodesEdgeCapacity = initVarNodeCount-1;
			varNodesEdgeVarNodeIdA = new int[varNodesEdgeCapacity];
			varNodesEdgeVarNodeIdB = new int[varNodesEdgeCapacity];
			varNodesMatchScopeMoreCount = new int[varNodesEdgeCapacity+1];
			for(int i = 0; i < varNodesEdgeCapacity+1; i++)
				varNodesMatchScopeMoreCount[i] = -1;
		}
		varNodeToNodeEdge = new ArrayList<Gnid>();
	}
	
	public boolean isEmpty() {
		if(varNodeToNodeEdgeCount == 0 && varNodesEdgeCount == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * A pattern counts as valid only when it has at least one variable-to-constant edge;
	 * Search.find rejects it otherwise.
	 */
	public boolean isValide() {
		boolean res = true;
		if(varNodeToNodeEdgeCount == 0) {
			return false;
		}
		return res;
	}
	
	public NodeTreeSet getEdgeConstantNodes(int variableNodeId) {
		NodeTreeSet res = new NodeTreeSet();
		for(int i = 0; i < varNodeToNodeEdgeCount; i++) {
			if(varNodeToNodeEdgeVarNodeId[i] == variableNodeId) {
				res.add(new Node(varNodeToNodeEdge.get(i)));
			}
		}
		return res;
	}
	
	public int[] getEdgeVariableNodes(Node constantNode) {
		// varNodeCount slots always suffice, because each (variable, gnid) pair is stored once and
		// every stored id is below varNodeCount.
		int[] res = new int[getVariableNodeCount()];
		int resCount = 0;
		for(int i = 0; i < varNodeToNodeEdgeCount; i++) {
			if(varNodeToNodeEdge.get(i).equals(constantNode.getGnid())) {
				res[resCount++] = varNodeToNodeEdgeVarNodeId[i];
			}
		}
		return Arrays.copyOf(res, resCount);
	}
	
	public int[] getEdgeVariableNodes(int variableNodeId) {
		// Self-loops are never stored and pairs are unique, so each neighbour id appears once and
		// fits the buffer.
		int[] res = new int[getVariableNodeCount()];
		int resCount = 0;
		for(int i = 0; i < varNodesEdgeCount; i++) {
			if(varNodesEdgeVarNodeIdA[i] == variableNodeId) {
				res[resCount++] = varNodesEdgeVarNodeIdB[i];
			} else if(varNodesEdgeVarNodeIdB[i] == variableNodeId) {
				res[resCount++] = varNodesEdgeVarNodeIdA[i];
			}
		}
		return Arrays.copyOf(res, resCount);
	}
	
	public int[][] getVariableNodesEdge() {
		// Each row is {smaller id, bigger id} in insertion order.
		int[][] res = new int[varNodesEdgeCount][2];
		for(int i = 0; i < varNodesEdgeCount; i++) {
			res[i][0] = varNodesEdgeVarNodeIdA[i];
			res[i][1] = varNodesEdgeVarNodeIdB[i];
		}
		return res;
	}
	
	public static class ConstNodeListEntry {
		public int count;
		public Gnid gnid;
		
		public ConstNodeListEntry(Gnid gnid) {
			this.gnid = gnid;
			count = 1;
		}
		
		public void inc() {
			count++;
		}
	}
	
	/**
	 * Groups the constant edges by Gnid in first-seen order, counting the variables linked to
	 * each. With edges (0,g1), (1,g2), (2,g1), the result is [g1 count 2, g2 count 1]. Each lookup
	 * scans the list, so cost grows with the square of the edge count.
	 */
	public List<ConstNodeListEntry> getConstNodeList() {
		ArrayList<ConstNodeListEntry> ret = new ArrayList<ConstNodeListEntry>(varNodeToNodeEdgeCount);
		for(int i = 0; i < varNodeToNodeEdgeCount; i++) {
			int j;
			for(j = 0; j < ret.size(); j++) {
				if(ret.get(j).gnid.equals(varNodeToNodeEdge.get(i))) {
					ret.get(j).inc();
					break;
				}
			}
			if(j >= ret.size()) {
				ret.add(new ConstNodeListEntry(varNodeToNodeEdge.get(i)));
			}
		}
		return ret;
	}

	public int getVariableNodeCount() {
		return varNodeCount;
	}
	
	public int getVariableNodeMatchScopeMoreCount(int variableNodeId) {
		// Only the upper bound is checked; a negative id fails on the array access instead.
		if(variableNodeId >= varNodeCount)
			throw new IndexOutOfBoundsException();
		return varNodesMatchScopeMoreCount[variableNodeId];
	}
	public void setVariableNodeMatchScopeMoreCount(int variableNodeId, int moreCount) {
		if(variableNodeId >= varNodeCount)
			throw new IndexOutOfBoundsException();
		// -1 resets a variable to "no limit"; anything lower is rejected.
		if(moreCount < -1)
			throw new IllegalArgumentException();
		varNodesMatchScopeMoreCount[variableNodeId] = moreCount;
	}
	
	
	/**
	 * find an edge between a variable node and a node in this graph
	 * @param variableNodeId
	 * @param gnid
	 * @return -1 if not contains, index if contains
	 */
	private int findVariableNodeToNodeEdge(int variableNodeId, Gnid gnid) {
		for(int i = 0; i < varNodeToNodeEdgeCount; i++) {
			if(varNodeToNodeEdgeVarNodeId[i] == variableNodeId && varNodeToNodeEdge.get(i).equals(gnid)) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * find an edge between two variable nodes in this graph
	 * @param variableNodeIdA
	 * @param variableNodeIdB
	 * @return -1 if not contains, index if contains
	 */
	private int findVariableNodesEdge(int variableNodeIdA, int variableNodeIdB) {
		// Self-pairs are never stored, so they are never found.
		if(variableNodeIdA == variableNodeIdB)
			return -1;
		
		// Normalising the order means (3,1) and (1,3) find the same edge.
		int smallerId, biggerId;
		if(variableNodeIdA < variableNodeIdB) {
			smallerId = variableNodeIdA;
			biggerId = variableNodeIdB;
		} else {
			smallerId = variableNodeIdB;
			biggerId = variableNodeIdA;
		}
		
		for(int i = 0; i < varNodesEdgeCount; i++) {
			if(varNodesEdgeVarNodeIdA[i] == smallerId && varNodesEdgeVarNodeIdB[i] == biggerId) {
				return i;
			}
		}
		
		return -1;
	}
	
	private void resizeVariableNodeToNodeEdgeCapacity() {
		// Only the int array needs growing; the parallel Gnid list grows by itself.
		varNodeToNodeEdgeCapacity *= 2;
		varNodeToNodeEdgeVarNodeId = Arrays.copyOf(varNodeToNodeEdgeVarNodeId, varNodeToNodeEdgeCapacity);
	}
	
	private void resizeVariableNodesEdgeCapacity() {
		varNodesEdgeCapacity *= 2;
		varNodesEdgeVarNodeIdA = Arrays.copyOf(varNodesEdgeVarNodeIdA, varNodesEdgeCapacity);
		varNodesEdgeVarNodeIdB = Arrays.copyOf(varNodesEdgeVarNodeIdB, varNodesEdgeCapacity);
	}
	
	private void resizeVariableNodesCapacity() {
		final int oldSize = varNodesMatchScopeMoreCount.length;
		// Grows to the larger of edge capacity + 1 and varNodeCount, and fills only the new slots
		// with -1 so existing limits are kept.
		varNodesMatchScopeMoreCount = Arrays.copyOf(varNodesMatchScopeMoreCount, Math.max(varNodesEdgeCapacity+1, varNodeCount));
		for(int i = oldSize; i < varNodesMatchScopeMoreCount.length; i++)
			varNodesMatchScopeMoreCount[i] = -1;
	}

	public int getVariableNodeToNodeEdgeCount() {
		return varNodeToNodeEdgeCount;
	}

	public boolean containsVariableNodeToNodeEdge(int variableNodeId, Gnid gnid) {
		if(findVariableNodeToNodeEdge(variableNodeId, gnid) >= 0)
			return true;
		else
			return false;
	}

	public boolean addVariableNodeToNodeEdge(int variableNodeId, Node node) throws Exception {
		return addVariableNodeToNodeEdge(variableNodeId, node.getGnid());
	}

	public boolean addVariableNodeToNodeEdge(int variableNodeId, Gnid gnid) throws Exception {
		// The id must already exist or equal varNodeCount; a larger id throws. A duplicate edge
		// returns false before any count changes.
		if(variableNodeId > varNodeCount)
			throw new Exception();
		if(containsVariableNodeToNodeEdge(variableNodeId, gnid))
			return false;
		if(variableNodeId == varNodeCount)
			varNodeCount++;
		// Checked after varNodeCount may have grown, so the new variable always has a scope slot.
		if(varNodeCount > varNodesMatchScopeMoreCount.length)
			resizeVariableNodesCapacity();
		if(varNodeToNodeEdgeCount >= varNodeToNodeEdgeCapacity)
			resizeVariableNodeToNodeEdgeCapacity();
		varNodeToNodeEdgeVarNodeId[varNodeToNodeEdgeCount++] = variableNodeId;
		varNodeToNodeEdge.add(gnid);
		return true;
	}

	public int getVariableNodesEdgeCount() {
		return varNodesEdgeCount;
	}

	public boolean containsVariableNodesEdge(int variableNodeIdA, int variableNodeIdB) {
		if(findVariableNodesEdge(variableNodeIdA, variableNodeIdB) >= 0)
			return true;
		else
			return false;
	}

	public boolean addVariableNodesEdge(int variableNodeIdA, int variableNodeIdB) throws Exception {
		if(variableNodeIdA == variableNodeIdB)
			return false;
		
		int smallerId, biggerId;
		if(variableNodeIdA < variableNodeIdB) {
			smallerId = variableNodeIdA;
			biggerId = variableNodeIdB;
		} else {
			smallerId = variableNodeIdB;
			biggerId = variableNodeIdA;
		}
		
		// The smaller id may exist or be the next id, and the bigger id may be the one after a new
		// smaller id. With varNodeCount 3, (3,4) is accepted and raises the count to 5, while
		// (2,5) throws because max(3,3) is 3.
		if(smallerId > varNodeCount || biggerId > Math.max(smallerId+1, varNodeCount)) {
			throw new Exception();
		}
		
		// Unlike the constant-edge add, variables are counted here before the duplicate check.
		if(smallerId >= varNodeCount)
			varNodeCount++;
		if(biggerId >= varNodeCount)
			varNodeCount++;
		if(varNodeCount > varNodesMatchScopeMoreCount.length)
			resizeVariableNodesCapacity();
		
		if(containsVariableNodesEdge(smallerId, biggerId))
			return false;
		// Both arrays grow together so the scope array stays at least edge capacity + 1.
		if(varNodesEdgeCount >= varNodesEdgeCapacity) {
			resizeVariableNodesEdgeCapacity();
			resizeVariableNodesCapacity();
		}
		varNodesEdgeVarNodeIdA[varNodesEdgeCount] = smallerId;
		varNodesEdgeVarNodeIdB[varNodesEdgeCount++] = biggerId;
		return true;
	}
	
	@Override
	public String toString() {
		// Lists constant edges as "(*id)-(node)" and then variable edges as "(*a)-(*b)", one per
		// line.
		String str = new String();
		
		for(int i = 0; i < varNodeToNodeEdgeCount; i++) {
			if(i > 0)
				str+="\n";
			str+="(*";
			str+=varNodeToNodeEdgeVarNodeId[i];
			str+=")-(";
			str+=new Node(varNodeToNodeEdge.get(i)).toString();
			str+=")";
		}
		if(varNodeToNodeEdgeCount > 0 && varNodesEdgeCount > 0)
			str+="\n";
		for(int i = 0; i < varNodesEdgeCount; i++) {
			if(i > 0)
				str+="\n";
			str+="(*";
			str+=varNodesEdgeVarNodeIdA[i];
			str+=")-(*";
			str+=varNodesEdgeVarNodeIdB[i];
			str+=")";
		}
		
		return str;
	}
}
