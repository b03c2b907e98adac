package com.prilaren.graph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;

/**
 * Provides methods for searching Graphs.
 * <p>
 * {@link Search} does not modify the state of {@link Graph} and {@link PatternGraph},
 * but it does not guarantee that objects of these types may be used by multiple threads
 * at the same time.
 */
public class Search {
  private Graph graph;

  /**
   * Create a new {@link Search} object.
   * @param g The {@link Graph} which is used to search.
   */
  public Search(Graph g){
    // Fails at construction instead of on the first search.
    if(g==null){
      throw new NullPointerException();
    }
    graph = g;
  }

  /**
   * Find all occurrences of the provided pattern graph.
   * @param search The pattern graph to search for.
   * @return A list of all found lists containing the found nodes.
   */
  public List<List<Node>> find(PatternGraph search){
    return find(search, -1);
  }

  /**
   * Find all occurrences of the provided pattern graph.
   * @param search The pattern graph to search for.
   * @param limit The limit of the search, -1 means no limit. The value is currently not applied.
   * @return A list of a all found lists containing the found nodes.
   */
  public List<List<Node>> find(PatternGraph search, int limit){
    if (!search.isValide()) {
      throw new IllegalArgumentException();
    }

    PriorityQueue<Candidate> pq = getCandidates(search);
    // Null means that some variable node can have no match, so the result is empty.
    if (pq == null){
      return new ArrayList<List<Node>>();
    }

    /* merging */
    Cluster [] clusters;
    // The queue holds one candidate per variable node, so its size is the number of variable nodes
    // and clusters is indexed by variable id.
    clusters = new Cluster[pq.size()];
    for (Candidate candidate: pq){
      int[] connections = search.getEdgeVariableNodes(candidate.varNode);
      Cluster current = new Cluster(candidate.candidates, candidate.varNode);
      clusters[candidate.varNode] = current;
      // Joins this variable's cluster with each neighbour that is already placed, then points
      // every variable of the merged cluster at it. A neighbour that is already in the same
      // cluster takes the filtering path of mergeCluster.
      for (int conn: connections){
        if (clusters[conn]!=null){
          Cluster c = clusters[conn];
          current = mergeCluster(current, candidate.varNode, c,conn);
          for (Integer a: current.vars){
            clusters[a]=current;
          }
        }
      }
    }
    // The result is the cluster that holds variable 0.
    return clusters[0].toList();
  }

  /**
   * Returns the candidate nodes for every variable node of the given pattern graph.
   *
   * @param search the pattern graph
   * @return a priority queue specifying the remaining candidates for each variable, or null if there is no match
   */
  private PriorityQueue<Candidate> getCandidates(PatternGraph search) {
    List<PatternGraph.ConstNodeListEntry> constNodes = search.getConstNodeList();
    // The keys must be comparable Nodes, as a TreeMap requires.
    Map<Node, NeighborNodeSet> constNodesNeighbors = new TreeMap<Node, NeighborNodeSet>();
    for (int i=0; i<constNodes.size();i++) {
      Node constNode = new Node(constNodes.get(i).gnid);
      NeighborNodeSet neighbors = graph.getNeighbors(constNode);
      // A constant node without neighbours leaves its variable node with nothing to match.
      if (neighbors.size() == 0){
        return null;
      }
      constNodesNeighbors.put(constNode, neighbors);
    }

    Comparator<Candidate> comp= new CandidateComparator();
    PriorityQueue<Candidate> pq = new PriorityQueue<Candidate>(11,comp);

    for (int i=0; i<search.getVariableNodeCount();i++) {
      NodeTreeSet constNodeEdges = search.getEdgeConstantNodes(i);
      if (constNodeEdges.isEmpty()) {
        // add a candidate without concrete nodes for i-th variable node
        pq.add(new Candidate(i,new AnyNodeSet()));
      } else {
        NodeSet ns;
        if (constNodeEdges.size() == 1){
          // The i-th variable node has exactly one edge to concrete node
          ns = new NodeTreeSet(constNodesNeighbors.get(constNodeEdges.first()));
          // add a candidate which is a neighbor of concrete node
          pq.add(new Candidate(i,ns));
        } else {
          List<NodeSet> allConstNodeNeighbors = new ArrayList<NodeSet>();
          // i-th variable node has more edges to concrete nodes
          for (Node n: search.getEdgeConstantNodes(i)){
            allConstNodeNeighbors.add(constNodesNeighbors.get(n));
          }
          ns = new IntersectionNodeSet(allConstNodeNeighbors);
          // An empty intersection means no node touches all the required constant nodes.
          if (ns.size()==0){
            return null;
          }
          pq.add(new Candidate(i,ns));
        }
        int curScopeMoreCount =search.getVariableNodeMatchScopeMoreCount(i);
        if (curScopeMoreCount>=0) {
          NodeSet removes = new NodeTreeSet();
          for (Node pvn: ns){
            // Keeps nodes whose neighbour count lies in [minedges, minedges + limit]. With 2
            // constant edges, 1 variable edge and a limit of 2, nodes with 3 to 5 neighbours are
            // kept.
            int minedges = constNodeEdges.size()+search.getEdgeVariableNodes(i).length;
            int neighborCount = graph.getNeighbors(pvn).size();
            if (neighborCount>curScopeMoreCount+minedges || neighborCount<minedges){
              removes.add(pvn);
            }
          }
          try {
            ns.removeAll(removes);
          } catch (UnsupportedOperationException ex){
            ns = new NodeTreeSet(ns);
            ns.removeAll(removes);
            // the queued candidate takes the filtered copy
            for (Candidate c: pq){
              if (c.varNode==i) c.candidates=ns;
            }
          }
        }
      }
    }
    return pq;
  }

  /**
   * Merge two clusters of graphs into one cluster The resulting cluster contains all solutions for all variables in both clusters.
   *
   * @param c1 the first cluster
   * @param idx1 the index of the variable for which c1 is created
   * @param c2 the second cluster
   * @param idx2 the index of the variable for which c2 is created
   * @return the merged cluster
   */
  private Cluster mergeCluster(Cluster c1, int idx1, Cluster c2, int idx2) {
    Cluster res = new Cluster();
    // Both variables are already bound in every assignment, so only the assignments whose two
    // nodes are joined by an edge are kept.
    if (c1 == c2){
      res.vars = c1.vars;
      for (Map<Integer,Node> e: c1.content){
        if (graph.contains(new Edge(e.get(idx1),e.get(idx2)))){
          res.content.add(e);
        }
      }
    } else {
      res.vars.addAll(c1.vars);
      res.vars.addAll(c2.vars);
      // Cross product that keeps the pairs joined by an edge, at a cost of |c1| × |c2| edge
      // checks. The two variable sets are disjoint, so putAll overwrites nothing.
      for (Map<Integer,Node> e1: c1.content){
        for (Map<Integer,Node> e2: c2.content){
          if (graph.contains(new Edge(e1.get(idx1),e2.get(idx2)))){
            Map<Integer, Node> entry = new HashMap<Integer, Node>();
            entry.putAll(e1);
            entry.putAll(e2);
            res.content.add(entry);
          }
        }
      }
    }
    return res;
  }

  /**
   * An auxiliary class to keep the remaining candidates for a specific variable node.
   */
  private class Candidate {
    /**
     * The number of the variable node.
     */
    public int varNode;
    /**
     * The candidates remaining for this variable node.
     */
    public NodeSet candidates;

    public Candidate(int varNode, NodeSet candidates) {
      this.varNode = varNode;
      this.candidates = candidates;
    }
  }

  /**
   * A comparator to sort candidates by number of remaining candidates.
   */
  private class CandidateComparator implements Comparator<Candidate> {
    public int compare(Candidate o1, Candidate o2) {
      // Sorts ascending, so the fewest candidates come first. Sizes are non-negative, so the
      // subtraction cannot overflow.
      return o1.candidates.size()-o2.candidates.size();
    }
  }

  /**
   * Auxiliary class which represents a cluster of pattern graphs.
   */
  private class Cluster {
    /**
     * List of pattern graphs.
     *
     * The graph representation as a map of ints a nodes:
     * The pattern (A*)-(B*)-(C*)-(D*) is represented as a list of maps.
     * In each map the assigned node for variable X is mapped to index X.
     *
     * The example graph can be represented as:
     * content={0-a, 1-b, 2-c, 3-d}
     * ...
     */
    public List<Map<Integer, Node>> content;
    /**
     * Vars indicate which variables are contained in this cluster.
     */
    public List<Integer> vars;

    /**
     * An empty Cluster
     */
    public Cluster() {
      content = new ArrayList<Map<Integer, Node>>();
      vars = new ArrayList<Integer>();
    }

    /**
     * Cluster which represents graph with one node.
     *
     * @param content list of graph nodes
     * @param idx number of variable node
     */
    public Cluster(NodeSet content, int idx) {
      this.content = new ArrayList<Map<Integer, Node>>();
      vars = new ArrayList<Integer>();
      vars.add(idx);
      for (Node n : content) {
        Map<Integer, Node> entry = new HashMap<Integer, Node>();
        entry.put(idx,n);
        this.content.add(entry);
      }
    }

    /**
     * transforms the cluster to a list result
     *
     * @return a list result
     */
    public List<List<Node>> toList() {
      List<List<Node>> res = new ArrayList<List<Node>>();
      for (Map<Integer, Node> elem: content){
        List<Node> elemList = new ArrayList<Node>();
        // Looks up keys 0 to size - 1, so a list position equals the variable id only when the map
        // holds variables 0 to n - 1.
        for (int elemIndex=0; elemIndex<elem.size();elemIndex++){
          elemList.add(elem.get(elemIndex));
        }
        res.add(elemList);
      }
      return res;
    }
  }
}
