package com.prilaren.graph;

import com.prilaren.gnid.Gnid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
* The PatternGraph class represents the search pattern of the {@link Search} class.
* <p>
* A PatternGraph object is not thread safe.
*/
public class PatternGraph {
  private static final int initalVarNodeToNodeEdgeCapacity=160;
  private static final int initalVarNodesEdgeCapacity=120;

  private int varNodeToNodeEdgeCount;
  private int varNodeToNodeEdgeCapacity;
  private int[] varNodeToNodeEdgeVarNodeId;
  private ArrayList<Gnid> varNodeToNodeEdge;

  private int varNodesEdgeCount;
  private int varNodesEdgeCapacity;
  private int[] varNodesEdgeVarNodeIdA;
  private int[] varNodesEdgeVarNodeIdB;

  private int varNodeCount;
  private int[] varNodesMatchScopeMoreCount;

  /**
   * Create a new empty PatternGraph.
   */
  public PatternGraph(){
    varNodesEdgeCount=0;
    varNodesEdgeCapacity=initalVarNodesEdgeCapacity;
    varNodesEdgeVarNodeIdA = new int[varNodesEdgeCapacity];
    varNodesEdgeVarNodeIdB = new int[varNodesEdgeCapacity];
    varNodeToNodeEdgeCount=0;
    varNodeToNodeEdgeCapacity=initalVarNodeToNodeEdgeCapacity;
    varNodeToNodeEdgeVarNodeId = new int[varNodeToNodeEdgeCapacity];
    varNodeCount = 0;
    // Holds the match scope limit per variable node, where -1 means no limit. Its length is kept
    // at least edge capacity + 1 and at least the node count, so 120 edges give 121 slots.
    varNodesMatchScopeMoreCount = new int[varNodesEdgeCapacity+1];
    for(int i=0;i<varNodesEdgeCapacity+1;i++){
      varNodesMatchScopeMoreCount[i]=-1;
    }
    varNodeToNodeEdge=new ArrayList<Gnid>();
  }

  /**
   * Create a new empty PatternGraph with a defined number of variable nodes.
   * @param initVarNodeCount Defines how many variable nodes the PatternGraph will contain.
   */
  public PatternGraph(int initVarNodeCount){
    this();
    varNodeCount = initVarNodeCount;
    // Arrays grow only when the requested count exceeds the default 121 slots. A count of 200
    // gives an edge capacity of 199 and 200 scope slots.
    if(initVarNodeCount>varNodesEdgeCapacity+1){
      varNodesEdgeCapacity=initVarNodeCount-1;
      varNodesEdgeVarNodeIdA = new int[varNodesEdgeCapacity];
      varNodesEdgeVarNodeIdB = new int[varNodesEdgeCapacity];
      varNodesMatchScopeMoreCount = new int[varNodesEdgeCapacity+1];
      for(int i=0;i<varNodesEdgeCapacity+1;i++){
        varNodesMatchScopeMoreCount[i]=-1;
      }
    }
    varNodeToNodeEdge=new ArrayList<Gnid>();
  }

  /**
   * Check if the empty state of a {@link PatternGraph}.
   * @return true if the PatternGraph is empty otherwise false.
   */
  public boolean isEmpty(){
    // Only edges are counted, so a graph built with a node count but no edges is still empty.
    return (varNodeToNodeEdgeCount==0 && varNodesEdgeCount==0);
  }

  /**
   * Check if the pattern graph is valid.
   * <p>
   * Every valid patten graph must consists of at least one edge to a constant node.
   * @return True if the pattern graph contains at least one edge to a constant node otherwise false is returned.
   */  public boolean isValide(){
    boolean res=true;
    // Only the edges to constant nodes decide validity, so a pattern with only variable-node edges
    // is invalid and Search.find rejects it.
    if(varNodeToNodeEdgeCount==0){
      res=false;
    }
    return res;
  }

  /**
   * Get the constant nodes connected to the given variable node.
   * @param variableNodeId The id of the variable node, which constant nodes are returned.
   * @return Returns a {@link NodeSet} containing all constant nodes connected to the passed variable node in the current PatternGraph.
   */
  public NodeTreeSet getEdgeConstantNodes(int variableNodeId){
    NodeTreeSet res = new NodeTreeSet();
    for(int i=0;i<varNodeToNodeEdgeCount;i++){
      if(varNodeToNodeEdgeVarNodeId[i]==variableNodeId){
        res.add(new Node(varNodeToNodeEdge.get(i)));
      }
    }
    return res;
  }

  /**
   * Get the variable nodes connected to the given constant node.
   * @param constantNode The constant node, which variable nodes are returned.
   * @return Returns a int array containing all variable nodes connected to the passed constant node in the current PatternGraph.
   */
  public int[] getEdgeVariableNodes(Node constantNode){
    // A variable node has at most one edge to a given Gnid because duplicates are refused when
    // added, so the result never needs more slots than there are variable nodes.
    int[] res = new int[getVariableNodeCount()];
    int resCount=0;
    for(int i=0;i<varNodeToNodeEdgeCount; i++){
      if(varNodeToNodeEdge.get(i).equals(constantNode.getGnid())){
        res[resCount++] = varNodeToNodeEdgeVarNodeId[i];
      }
    }
    return Arrays.copyOf(res,resCount);
  }

  /**
   * Get the variable nodes connected to the given variable node.
   * @param variableNodeId The ID of the variable node, which variable nodes are returned.
   * @return Returns a int array containing all variable nodes connected to the passed variable node in the current PatternGraph.
   */
  public int[] getEdgeVariableNodes(int variableNodeId){
    // Self-edges and duplicate pairs are refused when added, so a node has fewer distinct
    // neighbours than there are variable nodes and the array cannot overflow.
    int[] res = new int[getVariableNodeCount()];
    int resCount=0;
    for(int i=0;i<varNodesEdgeCount; i++){
      if(varNodesEdgeVarNodeIdA[i]==variableNodeId){
        res[resCount++] = varNodesEdgeVarNodeIdB[i];
      }else if(varNodesEdgeVarNodeIdB[i]==variableNodeId){
        res[resCount++] = varNodesEdgeVarNodeIdA[i];
      }
    }
    return Arrays.copyOf(res,resCount);
  }

  /**
   * Get the variable nodes edges.
   * @return Returns a int array containing all variable nodes edges in the current PatternGraph.
   * The first id of the pair is always the lower id of the two variable nodes.
   */
  public int[][] getVariableNodesEdge(){
    int[][] res = new int[varNodesEdgeCount][2];
    for(int i=0;i<varNodesEdgeCount;i++){
      // Pairs come out in insertion order, each with the smaller id first, because
      // addVariableNodesEdge stores them normalized.
      res[i][0]=varNodesEdgeVarNodeIdA[i];
      res[i][1]=varNodesEdgeVarNodeIdB[i];
    }
    return res;
  }

  /**
   * A Datatype to handle the search pattern information to speed up the search.
   */
  public static class ConstNodeListEntry{
    public Gnid gnid;
    public int count;
    public ConstNodeListEntry(Gnid gnid){
      this.gnid = gnid;
      count =1;
    }
    public void inc(){
      count++;
    }
  }

  /**
   * Get a description of the constant node edges
   * @return Returns a List containing a ConstNodeListEntry for every constant node and the number of edges it has in the current PatternGraph.
   */
  public List<PatternGraph.ConstNodeListEntry> getConstNodeList(){
    ArrayList<PatternGraph.ConstNodeListEntry> ret = new ArrayList<PatternGraph.ConstNodeListEntry>(varNodeToNodeEdgeCount);

    // Linear search over the entries so far: entries keep the order in which each Gnid first
    // appears, and count holds how many edges go to that Gnid.
    for(int i=0;i<varNodeToNodeEdgeCount;i++){
      int j;
      for(j=0;j<ret.size();j++){
        if(ret.get(j).gnid.equals(varNodeToNodeEdge.get(i))){
          ret.get(j).inc();
          break;
        }
      }
      if(j>=ret.size()){
        ret.add(new PatternGraph.ConstNodeListEntry(varNodeToNodeEdge.get(i)));
      }
    }
    return ret;
  }

  /**
   * Get how many variable nodes the current PatternGraph contains.
   * @return Returns how many variable nodes the current PatternGraph contains.
   */
  public int getVariableNodeCount(){
    return varNodeCount;
  }

  /**
   * Get to how many additional constant nodes this variable node should be connected at most.
   * @param variableNodeId The ID of the variable node which connection limit is requested.
   * @return Returns a number how many additional constant nodes this variable node should be connected at most or -1 if no limit is set.
   * The limit is the sum of the edges to the variable nodes and the constant node edges. Edges from all other nodes are not taken into account.
   */
  public int getVariableNodeMatchScopeMoreCount(int variableNodeId){
    // Only the upper bound is checked; a negative id fails on the array access instead.
    if (variableNodeId>=varNodeCount){
      throw new IndexOutOfBoundsException();
    }
    return varNodesMatchScopeMoreCount[variableNodeId];
  }

  /**
   * Set to how many additional constant nodes this variable node should be connected at most.
   * @param variableNodeId The ID of the variable node on which the limit should be set.
   * @param moreCount The number how many additional constant nodes this variable node should be connected at most or -1 if no limit should be set.
   * The limit is the sum of the edges to the variable nodes and the constant node edges. Edges from all other nodes are not taken into account.
   */
  public void setVariableNodeMatchScopeMoreCount(int variableNodeId,int moreCount ){
    if (variableNodeId>=varNodeCount){
      throw new IndexOutOfBoundsException();
    }
    // -1 removes the limit, 0 allows no edges beyond the pattern's own, and anything below -1 is
    // rejected.
    if(moreCount<-1){
      throw new IllegalArgumentException();
    }
    varNodesMatchScopeMoreCount[variableNodeId]=moreCount;
  }

  /**
   * Find the ID of the internal constant node structure.
   * @param variableNodeId The ID of the variable node.
   * @param gnid The Gnid of the other Node of the edge.
   * @return Returns the ID of the internal constant node structure or -1 if the edge is not part of this {@link PatternGraph}.
   */
  private int findVariableNodeToNodeEdge(int variableNodeId, Gnid gnid){
    for(int i=0;i<varNodeToNodeEdgeCount; i++){
      if(varNodeToNodeEdgeVarNodeId[i]==variableNodeId && varNodeToNodeEdge.get(i).equals(gnid)){
        return i;
      }
    }
    return -1;
  }

  /**
   * Find the ID of the internal variable node structure.
   * @param variableNodeIdA The ID of the one variable node.
   * @param variableNodeIdB The ID of the other variable node.
   * @return Returns the ID of the internal variable node structure or -1 if the edge is not part of this {@link PatternGraph}.
   */
  private int findVariableNodesEdge(int variableNodeIdA,int variableNodeIdB){
    // Self-edges are never stored, so such a lookup always misses.
    if(variableNodeIdA==variableNodeIdB){
      return -1;
    }else{
      int smallerId;
      int biggerId;
      // Pairs are stored with the smaller id first, so the query is normalized the same way before
      // the scan.
      if(variableNodeIdA<variableNodeIdB){
        smallerId=variableNodeIdA;
        biggerId=variableNodeIdB;
      }else{
        smallerId=variableNodeIdB;
        biggerId=variableNodeIdA;
      }
      for(int i=0;i<varNodesEdgeCount; i++){
        if(varNodesEdgeVarNodeIdA[i]==smallerId && varNodesEdgeVarNodeIdB[i]==biggerId){
          return i;
        }
      }
    }
    return -1;
  }

  private void resizeVariableNodeToNodeEdgeCapacity(){
    // Only the id array is resized here, because the matching Gnids live in an ArrayList that
    // grows on its own.
    varNodeToNodeEdgeCapacity*=2;
    varNodeToNodeEdgeVarNodeId = Arrays.copyOf(varNodeToNodeEdgeVarNodeId,varNodeToNodeEdgeCapacity);
  }

  private void resizeVariableNodesEdgeCapacity(){
    varNodesEdgeCapacity*=2;
    varNodesEdgeVarNodeIdA = Arrays.copyOf(varNodesEdgeVarNodeIdA,varNodesEdgeCapacity);
    varNodesEdgeVarNodeIdB = Arrays.copyOf(varNodesEdgeVarNodeIdB,varNodesEdgeCapacity);
  }

  private void resizeVariableNodesCapacity(){
    int oldSize=varNodesMatchScopeMoreCount.length;
    // New slots are set to -1, meaning no limit for the nodes they cover.
    varNodesMatchScopeMoreCount = Arrays.copyOf(varNodesMatchScopeMoreCount,Math.max(varNodesEdgeCapacity+1,varNodeCount));
    for(int i=oldSize;i<varNodesMatchScopeMoreCount.length;i++){
      varNodesMatchScopeMoreCount[i]=-1;
    }
  }

  /**
   * Get how many constant node edges the current PatternGraph has.
   * @return Returns how many constant node edges the current PatternGraph has.
   */
  public int getVariableNodeToNodeEdgeCount(){
    return varNodeToNodeEdgeCount;
  }

  /**
   * Check if the given edge is part of this {@link PatternGraph}.
   * @param variableNodeId The ID of the variable node.
   * @param gnid The Gnid of the other Node of the edge.
   * @return True if the edge is part of this {@link PatternGraph} otherwise false.
   * The edge is defined by the two nodes which are connected by it.
   */
  public boolean containsVariableNodeToNodeEdge(int variableNodeId, Gnid gnid){
    return findVariableNodeToNodeEdge(variableNodeId,gnid)>=0;
  }

  /**
   * Add the given edge to the current PatternGraph.
   * @param variableNodeId The ID of the variable node.
   * @param node The other node of the edge.
   * @return True if the edge was successfully added otherwise false.
   * The edge is defined by the two nodes which are connected by it.
   */
  public boolean addVariableNodeToNodeEdge(int variableNodeId ,Node node ) throws Exception{
    return addVariableNodeToNodeEdge(variableNodeId,node.getGnid());
  }
  /**
   * Add the given edge to the current PatternGraph.
   * @param variableNodeId The ID of the variable node.
   * @param gnid The Gnid of the other Node of the edge.
   * @return True if the edge was successfully added otherwise false.
   * The edge is defined by the two nodes which are connected by it.
   */
  public boolean addVariableNodeToNodeEdge(int variableNodeId ,Gnid gnid) throws Exception{
    // Ids must stay dense: an id equal to the node count adds a new variable node, and anything
    // higher throws. With 3 nodes, id 3 makes the count 4 and id 5 throws.
    if(variableNodeId>varNodeCount){
      throw new Exception();
    }else if(containsVariableNodeToNodeEdge(variableNodeId,gnid)){
      return false;
    }else{
      if(variableNodeId==varNodeCount){
        varNodeCount++;
      }
      // The scope array is grown before any write so that its length never falls below the node
      // count.
      if(varNodeCount>varNodesMatchScopeMoreCount.length){
        resizeVariableNodesCapacity();
      }
      if(varNodeToNodeEdgeCount>=varNodeToNodeEdgeCapacity){
        resizeVariableNodeToNodeEdgeCapacity();
      }
      varNodeToNodeEdgeVarNodeId[varNodeToNodeEdgeCount++]=variableNodeId;
      varNodeToNodeEdge.add(gnid);
      return true;
    }
  }

  /**
   * Get how many variable nodes edges the current PatternGraph has.
   * @return Returns how many variable nodes edges the current PatternGraph has.
   */
  public int getVariableNodesEdgeCount(){
    return varNodesEdgeCount;
  }

  /**
   * Check if the given edge is part of this {@link PatternGraph}.
   * @param variableNodeIdA The ID of the one variable node of the edge.
   * @param variableNodeIdB The ID of the other variable node of the edge.
   * @return Returns true if the edge is part of this {@link PatternGraph} otherwise false.
   * The edge is defined by the two nodes, which are connected by it.
   */
  public boolean containsVariableNodesEdge(int variableNodeIdA, int variableNodeIdB){
    return findVariableNodesEdge(variableNodeIdA,variableNodeIdB)>=0;
  }

  /**
   * Add the given edge to the current PatternGraph.
   * @param variableNodeIdA The ID of the one variable node of the edge.
   * @param variableNodeIdB The ID of the other variable node of the edge.
   * @return True if the edge was successfully added otherwise false.
   * The edge is defined by the two nodes which are connected by it.
   */
  public boolean addVariableNodesEdge(int variableNodeIdA, int variableNodeIdB) throws Exception{
    // A self-edge returns false before the id range is checked, so it never throws.
    if(variableNodeIdA==variableNodeIdB){
      return false;
    }else{
      int smallerId;
      int biggerId;
      if(variableNodeIdA<variableNodeIdB){
        smallerId=variableNodeIdA;
        biggerId=variableNodeIdB;
      }else{
        smallerId=variableNodeIdB;
        biggerId=variableNodeIdA;
      }
      // Variable ids must stay dense, and one call may introduce at most two new ones. With 3
      // nodes, (3,4) is accepted and the count becomes 5; (2,4) and (3,5) throw because the bigger
      // id may exceed the count only when the smaller id is new as well.
      if(smallerId>varNodeCount || biggerId>Math.max(smallerId+1,varNodeCount)){
        throw new Exception();
      }else{
        // The node count rises before the duplicate check, so an edge that is refused as a
        // duplicate can still have added new nodes.
        if(smallerId>=varNodeCount){
          varNodeCount++;
        }
        if(biggerId>=varNodeCount){
          varNodeCount++;
        }
        if(varNodeCount>varNodesMatchScopeMoreCount.length){
          resizeVariableNodesCapacity();
        }
        if(containsVariableNodesEdge(smallerId,biggerId)){
          return false;
        }else{
          // The scope array is grown together with the edge arrays so its length stays at least
          // edge capacity + 1.
          if(varNodesEdgeCount>=varNodesEdgeCapacity){
            resizeVariableNodesEdgeCapacity();
            resizeVariableNodesCapacity();
          }
          varNodesEdgeVarNodeIdA[varNodesEdgeCount]=smallerId;
          varNodesEdgeVarNodeIdB[varNodesEdgeCount++]=biggerId;
          return true;
        }
      }
    }
  }

  @Override public String toString() {
    String str = new String();
    // Prints constant-node edges as "(*v)-(node)" lines, then variable-node edges as "(*a)-(*b)"
    // lines, all separated by newlines.
    for(int i=0;i<varNodeToNodeEdgeCount;i++){
      if(i>0){
        str+="\n";
      }
      str+="(*";
      str+=varNodeToNodeEdgeVarNodeId[i];
      str+=")-(";
      str+=new Node(varNodeToNodeEdge.get(i)).toString();
      str+=")";
    }
    if(varNodeToNodeEdgeCount>0 && varNodesEdgeCount>0){
      str+="\n";
    }
    for(int i=0;i<varNodesEdgeCount;i++){
      if(i>0){
        str+="\n";
      }
      str+="(*";
      str+=varNodesEdgeVarNodeIdA[i];
      str+=")-(*";
      str+=varNodesEdgeVarNodeIdB[i];
      str+=")";
    }
    return str;
  }
}
