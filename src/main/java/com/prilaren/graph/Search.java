/*
 * Finds the assignments of graph nodes to a PatternGraph's variables. getCandidates builds one
 * candidate set per variable: all graph nodes, or only those next to every constant linked to that
 * variable, optionally narrowed by a degree range. find then turns each candidate set into a
 * cluster of one-variable rows and walks the pattern's variable-to-variable edges, merging
 * clusters whose rows join through a graph edge. The rows of variable 0's cluster become the
 * result.
 */
package com.prilaren.graph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;

public class Search {
	
	private Graph graph;
	
	/**
	 * Orders candidates by the size of their node set, so the smallest set is at the head of the
	 * queue.
	 */
	private class CandidateComparator implements Comparator<Candidate> {
		@Override
		public int compare(Candidate o1, Candidate o2) {
			return o1.candidates.size()-o2.candidates.size();
		}
	}
	
	public Search(Graph g) {
		if(g == null)
			throw new NullPointerException();
		graph = g;
	}
	
	public List<List<Node>> find(PatternGraph search) {
		return find(search, -1);
	}
	
	public List<List<Node>> find(PatternGraph search, int limit) {
		if(!search.isValide())
			throw new IllegalArgumentException();

		// A null queue means some constraint cannot be met, so the empty result is returned
		// directly.
		PriorityQueue<Candidate> pq = getCandidates(search);
		
		if(pq == null)
			return new ArrayList<List<Node>>();
		
		// getCandidates queues one candidate per variable id 0..count-1, so this array, indexed by
		// variable id, has one slot per variable.
		Cluster[] clusters = new Cluster[pq.size()];
		
		Cluster current;
		int[] connections;
		for(Candidate candidate : pq) {
			connections = search.getEdgeVariableNodes(candidate.varNode);
			current = new Cluster(candidate.candidates, candidate.varNode);
			clusters[candidate.varNode] = current;
			// Each edge to a variable already placed joins the two clusters. Every variable of the
			// result is then pointed at it so later merges see the combined cluster. When both
			// variables already share a cluster, mergeCluster filters its rows instead.
			for(int conn : connections) {
				if(clusters[conn] != null) {
					Cluster c = clusters[conn];
					current = mergeCluster(current, candidate.varNode, c, conn);
					Iterator<Integer> it = current.vars.iterator();
					while(it.hasNext()) {
						clusters[it.next()] = current;
					}
				}
			}
		}
		
		// Only variables that were merged into variable 0's cluster have values in its rows.
		return clusters[0].toList();
	}
	
	private PriorityQueue<Candidate> getCandidates(PatternGraph search) {
		
		//buffering constant nodes
		List<PatternGraph.ConstNodeListEntry> constNodes = search.getConstNodeList();
		Map<Node, NeighborNodeSet> constNodesNeighbors = new TreeMap<Node, NeighborNodeSet>();
		for(int i = 0; i < constNodes.size(); i++) {
			Node constNode = new Node(constNodes.get(i).gnid);
			
			NeighborNodeSet neighbors = graph.getNeighbors(constNode);
			// A constant with no neighbours leaves any variable linked to it with no match, so the
			// whole search ends.
			if(neighbors.size() == 0)
				return null;
			
			constNodesNeighbors.put(constNode, neighbors);
		}
		
		Comparator<Candidate> comp = new CandidateComparator();
		PriorityQueue<Candidate> pq = new PriorityQueue<Candidate>(11, comp);
		
		for(int i = 0; i < search.getVariableNodeCount(); i++) {
			NodeTreeSet constNodeEdges = search.getEdgeConstantNodes(i);
			NodeSet ns;
			
			if(constNodeEdges.isEmpty()) {
				pq.add(new Candidate(i, new AnyNodeSet()));
				continue;
			} else if(constNodeEdges.size() == 1) {
				
				// With one constant, the candidates are a copy of that constant's neighbours.
				ns = new NodeTreeSet(constNodesNeighbors.get(constNodeEdges.first()));
				pq.add(new Candidate(i, ns));
			} else {
				List<NodeSet> allConstNodeNeighbors = new ArrayList<NodeSet>();
				for(Node n : search.getEdgeConstantNodes(i)) {
					allConstNodeNeighbors.add(constNodesNeighbors.get(n));
				}
				// With several constants, a candidate must be a neighbour of every one of them.
				ns = new IntersectionNodeSet(allConstNodeNeighbors);
				
				if(ns.size() == 0)
					return null;
				
				pq.add(new Candidate(i, ns));
			}
			
			int curScopeMoreCount = search.getVariableNodeMatchScopeMoreCount(i);
			if(curScopeMoreCount >= 0) {
				
				NodeSet removes = new NodeTreeSet();
				
				for(Node pvn : ns) {
					// minedges is the variable's pattern degree. Candidates are kept when their
					// graph degree lies in [minedges, minedges+moreCount]: one constant, two
					// variable neighbours and moreCount 1 keep degrees 3 and 4.
					int minedges = constNodeEdges.size() + search.getEdgeVariableNodes(i).length;
					int neighborCount = graph.getNeighbors(pvn).size();
					
					// drop candidates whose neighbor count lies outside the allowed scope
					if(neighborCount > curScopeMoreCount + minedges || neighborCount < minedges)
						removes.add(pvn);
				}
				// If the set cannot remove elements, a filtered NodeTreeSet copy replaces it, and
				// the queued candidate is pointed at that copy.
				try {
					ns.removeAll(removes);
				} catch(UnsupportedOperationException ex) {
					ns = new NodeTreeSet(ns);
					ns.removeAll(removes);
					// the queued candidate takes the filtered copy
					for(Candidate c : pq) {
						if(c.varNode == i)
							c.candidates = ns;
					}
				}
			}
		}
		
		return pq;
	}
	
	/**
	 * For one shared cluster, only rows whose idx1 and idx2 nodes form an Edge in the graph are
	 * kept. For two clusters, every row pair is tested, so 3 rows by 4 rows gives 12 tests, and
	 * each match merges both rows' assignments.
	 */
	private Cluster mergeCluster(Cluster c1, int idx1, Cluster c2, int idx2) {
		Cluster res = new Cluster();
		
		if(c1 == c2) {
			res.vars = c1.vars;
			for(Map<Integer, Node> e : c1.content) {
				if(graph.contains(new Edge(e.get(idx1), e.get(idx2))))
					res.content.add(e);
			}
			return res;
		}
		
		res.vars.addAll(c1.vars);
		res.vars.addAll(c2.vars);
		for(Map<Integer, Node> e1 : c1.content) {
			for(Map<Integer, Node> e2 : c2.content) {
				if(graph.contains(new Edge(e1.get(idx1), e2.get(idx2)))) {
					Map<Integer, Node> entry = new HashMap<Integer, Node>();
					entry.putAll(e1);
					entry.putAll(e2);
					res.content.add(entry);
				}
			}
		}
		
		return res;
	}
	
	private class Candidate {
		public int varNode;
		public NodeSet candidates;
		
		public Candidate(int varNode, NodeSet candidates) {
			this.varNode = varNode;
			this.candidates = candidates;
		}
	}

	// the candidates of a variable without constant neighbours: all nodes of the graph
	private class AnyNodeSet extends NodeTreeSet {
		public AnyNodeSet() {
			super(graph.getNodes());
		}
	}

	private class Cluster {
		public List<Map<Integer, Node>> content;
		public List<Integer> vars;

		public Cluster() {
			content = new ArrayList<Map<Integer, Node>>();
			vars = new ArrayList<Integer>();
		}

		/**
		 * Makes one row per candidate node, mapping idx to that node.
		 */
		public Cluster(NodeSet content, int idx) {
			this.content = new ArrayList<Map<Integer, Node>>();
			vars = new ArrayList<Integer>();
			vars.add(idx);
			for(Node n : content) {
				Map<Integer, Node> entry = new HashMap<Integer, Node>();
				entry.put(idx, n);
				this.content.add(entry);
			}
		}
		
		public List<List<Node>> toList() {
			List<List<Node>> res = new ArrayList<List<Node>>();
			List<Node> elemList;
			for(Map<Integer, Node> elem : content) {
				elemList = new ArrayList<Node>();
				// Row positions are read by variable id from 0 up to the row size.
				for(int elemIndex = 0; elemIndex < elem.size(); elemIndex++) {
					elemList.add(elem.get(elemIndex));
				}
				res.add(elemList);
			}
			return res;
		}
	}
}
