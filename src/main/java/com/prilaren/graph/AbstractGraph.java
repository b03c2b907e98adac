package com.prilaren.graph;

import com.prilaren.gnid.Gnid;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Modifying Collection methods throw here; subclasses that allow change override them.
 */
public abstract class AbstractGraph implements Graph {

	protected GraphStreamContainer streams;
	/**
	 * Shared by all graphs: each new graph takes the next value as myId, which goes into its fresh
	 * node gnids.
	 */
	private static BigInteger graphId = BigInteger.ZERO;
	private      BigInteger nodeId = BigInteger.ZERO;
	private      BigInteger myId;
	
	public AbstractGraph() {
		streams = new GraphStreamContainer();
		myId = graphId;
		graphId = graphId.add(BigInteger.ONE);
	}
	
	@Override
	public GraphStreamContainer getStreams() {
		return streams;
	}
	
	public void setStreams(GraphStreamContainer graphStreamContainer) {
		streams = graphStreamContainer;
	}
	
	@Override
	public List<List<Node>> search(PatternGraph search) {

		//check if "search" is regular
		if(!search.isValide()) {
			throw new IllegalArgumentException();
		}
		
		List<List<Node>> results = new ArrayList<List<Node>>();
		
		//check for each ConstNode if it is in the big graph, exit if one is not present
		NodeSet[] candidates = new NodeSet[search.getVariableNodeCount()];
		// A missing constant node rules out every match, so the empty result is returned early.
		for(PatternGraph.ConstNodeListEntry nle : search.getConstNodeList())
		{
			if(!contains(new Node(nle.gnid))) {
				//no solution for sure
				return results;
			}
		}
		//create a set of candidates for each Varnode
		for(int varNode=0; varNode < search.getVariableNodeCount(); ++varNode) {
			NodeTreeSet constNeighbors = search.getEdgeConstantNodes(varNode);
			//no neighbors --> only special case (smaller size)
			if(!constNeighbors.isEmpty())
			{
				//find node with smallest degree in big graph
				Node neighborWithSmallestDegree = null;
				int smallestDegree = Integer.MAX_VALUE;
				for(Node constNeighbor : constNeighbors) {
					int degree = getNeighbors(constNeighbor).size();
					if(degree < smallestDegree) {
						smallestDegree = degree;
						neighborWithSmallestDegree = constNeighbor;
					}
				}
				//check all neighbors of  for each node of the PatterNode if they are contained in the big graph
				candidates[varNode] = new NodeTreeSet();
				// The smallest-degree neighbor is dropped from the check, since each candidate is
				// its neighbor by construction; only the other constant neighbors are tested by
				// edge.
				constNeighbors.remove(neighborWithSmallestDegree);
				for(Node varNodeCandidate : getNeighbors(neighborWithSmallestDegree)) {
					boolean all = true;
					//if so add as candidate
					for(Node constNeighbor : constNeighbors) {
						all = all && contains(new Edge(varNodeCandidate,constNeighbor));
						if(!all) break;
					}
					if(all) {
						candidates[varNode].add(varNodeCandidate);
					}
				}
				//break if any candidate set is empty
				if(candidates[varNode].isEmpty()) {
					// An empty candidate set for any variable node rules out every match.
					return results;
				}
			}
			else {
				// A variable node without constant neighbors may be any node of the graph.
				candidates[varNode] = getNodes();
			}
		}
		
		 findVarNodeInstances(results, search, candidates, new ArrayList<Node>());
		
		return results;
	}
	
	/**
	 * Depth-first backtracking: currentMatch binds variable nodes 0..n-1, and each step extends a
	 * fresh copy, so stored results never change afterwards.
	 */
	private void findVarNodeInstances(List<List<Node>> results, PatternGraph search, NodeSet[] candidates, ArrayList<Node> currentMatch ) {
		
		//currentMatch represents the current active search deep, i.e. currentMatch.size() = n matches VarNodes A_0 ... A_n-1
		//in case of a sucess the size is candidates.length;
		
		//check if current set is still ok
		int currentDepth = currentMatch.size();
		// Only edges to earlier variable nodes are checked, as later ones are not bound yet; a
		// node equal to its neighbor's binding is rejected too.
		if(currentDepth > 1)
		{
			//already both a_i,a_j and e_ij => optimize
			Node currentNode = currentMatch.get(currentDepth-1);
			for(int variableNeighbor : search.getEdgeVariableNodes(currentDepth-1))
			{
				//dont look into future
				if(variableNeighbor >= currentDepth) continue;
				Node variableNeighborMatch = currentMatch.get(variableNeighbor);
				if(currentNode.equals(variableNeighborMatch) || !contains(new Edge(currentNode, variableNeighborMatch))) return; //abandon
			}
		}
		
		//success?
		if(currentDepth == candidates.length)
		{
			results.add(currentMatch); 
			return;
		}
		NodeSet currentCandidates = candidates[currentDepth];
		//iterate over NodeSet
		for(Node cc : currentCandidates)
		{
			boolean alreadyUsed = false;
			//check if used before
			for(Node n : currentMatch)
			{
				if(cc.equals(n)) { alreadyUsed = true; break;}
			}
			// A node already bound to a constant node cannot also match a variable node.
			for(PatternGraph.ConstNodeListEntry nle : search.getConstNodeList())
			{
				if(cc.equals(new Node(nle.gnid)))
				{
					alreadyUsed = true;
				}	
			}
			if(alreadyUsed) continue;
			else 
			{
				//add and proceed
				ArrayList<Node> match = new ArrayList<Node>(currentMatch);
				match.add(cc);
				findVarNodeInstances(results, search, candidates, match);
			}			
		}	
	}
	

	@Override
	public boolean isEmpty() {
		if(size() == 0 ) return true;
		return false;
	}

	@Override
	public Object[] toArray() {
		Edge[] arr = new Edge[size()];
		int i = 0;
		for(Edge n : this)
		{
			arr[i] = n;
			++i;
		}
		return arr;
	}

	@Override
	public <T> T[] toArray(T[] a) {
	    // Make a new array of a's runtime type, but my contents:
		Class<?> aCompClass = a.getClass().getComponentType();
		int size = size();
		// Follows Collection.toArray(T[]): reuses a if it is large enough, else makes one of its
		// component type; an incompatible type throws ClassCastException.
		if(a.length < size) { a = (T[]) Array.newInstance(aCompClass, size);}
		int i = 0;
		for(Edge n : this)
		{
			a[i++] = (T) aCompClass.cast(n);
		}
		
		//If the array to which a reference was returned by this method contains more elements than this set, the element in the array immediately following the end of the set is set to null. 
		//(This is useful in determining the length of this set only if the caller knows that this set does not contain any null elements.)
		if(a.length > size) a[size] = null;
		
	    return a;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		// An empty graph contains only an empty collection.
		if(size() <= 0) return c.isEmpty();
		
		for(Iterator<?> it  = c.iterator(); it.hasNext();)
		{
			if(!contains(it.next())) return false;
		}
		return true;
	}

	/*
	 * Modification operations have no meaning in the context of graphs (relations)
	 * It makes no sense to add a random edge with no reference to a vertex, which can be contained by this Relation 
	 */
	@Override
	public boolean add(Edge e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(Collection<? extends Edge> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String toString()
	{
		String str ="[";	
		boolean first = true;
		for(Edge e : this)
		{
			if(!first) str = str+",";
			first = false;
			str = str + e.toString();
		}
		str = str+"]";
		return str;
		
	}
	
	@Override
	public BigInteger bsize() {
		return BigInteger.valueOf(size());
	}
	
	@Override
	public Graph clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Output {"gnids":[...],"streams":{...},"edges":[...]}; each node is written as [index of its
	 * scope in gnids, hex identifier]. E.g. node 1.2.1f, with 1.2.0 first in gnids, is [0,"1f"].
	 */
	@Override
	public String toJSONString() throws IOException {
		ArrayList<Gnid> gnids = new ArrayList<Gnid>();
		ArrayList<Object[]> relEdges = new ArrayList<Object[]>();
		
		//create gnid graph
		for(Iterator<Edge> it = iterator(); it.hasNext(); )
		{
			Edge e = it.next();
			
			Node nodeA = e.nodeA;
			Node nodeB = e.nodeB;
			BigInteger id = nodeA.getGnid().getIdentifier();
			Object[] relNode = new Object[2];
			Gnid resGnid = new Gnid(nodeA.getGnid().getScope(), 0L);
			// The list holds scope gnids with a last component of 0; contains and indexOf are
			// linear scans per node.
			if(!gnids.contains(resGnid)) gnids.add(resGnid);
			relNode[0] = gnids.indexOf(resGnid);
			relNode[1] = id.toString(16);
			relEdges.add(relNode);
			
			id = nodeB.getGnid().getIdentifier();
			relNode = new Object[2];
			resGnid = new Gnid(nodeB.getGnid().getScope(), 0L);
			if(!gnids.contains(resGnid)) gnids.add(resGnid);
			relNode[0] = gnids.indexOf(resGnid);
			relNode[1] = id.toString(16);
			
			// Two entries per edge, A then B; the edges output below reads them in pairs.
			relEdges.add(relNode);
			
		}
		
		// Stream endpoint scopes are listed too, so every stream key below finds an index.
		for(Iterator<GraphStream> it = getStreams().iterator(); it.hasNext(); )
		{
			GraphStream gs = it.next();
			Gnid targetGnid = new Gnid(gs.getTarget().getGnid().getScope(), 0L);
			Gnid formatGnid = new Gnid(gs.getFormat().getGnid().getScope(), 0L);
			if(!gnids.contains(targetGnid)) gnids.add(targetGnid);
			if(!gnids.contains(formatGnid)) gnids.add(formatGnid);
		}
		
		//create output
		StringBuilder sb = new StringBuilder();
		
		sb.append("{\"gnids\":[");
		
		for(int i = 0; i < gnids.size(); ++i) {
			if(i > 0)
				sb.append(",");
			
			sb.append(gnids.get(i).toJSONString());
		}
		
		sb.append("],\"streams\":{");
		
		boolean first = true;
		for(Iterator<GraphStream> it = getStreams().iterator(); it.hasNext(); )
		{
			GraphStream curStream = it.next();
			Gnid targetGnid = new Gnid(curStream.getTarget().getGnid().getScope(), 0L);
			Gnid formatGnid = new Gnid(curStream.getFormat().getGnid().getScope(), 0L);
			
			if(!first)
				sb.append(",");
			else
				first = false;
			
			// Key "targetIdx.targetId$formatIdx.formatId", e.g. "0.1f$1.3".
			sb.append('"');
			sb.append(gnids.indexOf(targetGnid));
			sb.append('.');
			sb.append(curStream.getTarget().getGnid().getIdentifier().toString(16));
			sb.append('$');
			sb.append(gnids.indexOf(formatGnid));
			sb.append('.');
			sb.append(curStream.getFormat().getGnid().getIdentifier().toString(16));
			sb.append("\":");
			sb.append(curStream.toJSONString());
		}
		
		sb.append("},\"edges\":[");
		
		first = true;
		for(int i = 0; i < relEdges.size() / 2; ++i) {
			if(!first)
				sb.append(",");
			else
				first = false;
			
			sb.append("[");
			
			sb.append("[");
			sb.append(relEdges.get(i * 2)[0]);
			sb.append(",\"");
			sb.append(relEdges.get(i * 2)[1]);
			sb.append('"');
			sb.append("]");
			
			sb.append(",");
			
			sb.append("[");
			sb.append(relEdges.get(i * 2 + 1)[0]);
			sb.append(",\"");
			sb.append(relEdges.get(i * 2 + 1)[1]);
			sb.append('"');
			sb.append("]");
			
			
			sb.append("]");
		}
		
		sb.append("]}");
		
		return sb.toString();
	}
	
	@Override
	public Node getFreshNode(){
		// The gnid is a fixed first component, this graph's id and a counter; the counter advances
		// after each call, so one graph never hands out the same gnid twice.
		Node ret  = new Node(this,
				new Gnid(new BigInteger[] { 
						BigInteger.valueOf(123456789L),
						myId,
						nodeId
						}));
		nodeId = nodeId.add(BigInteger.ONE);
		return ret;
	}
	
	@Override
	public boolean addWithStreams(Edge e)
	{
		// Streams are copied from each node's own graph, so both nodes must carry one.
		if(e.nodeA.getGraph() == null || e.nodeB.getGraph() == null)
		{
			throw new RuntimeException("This addWithStreams needs both nodes of the passed edge to have a graph associated");
		}
		else
		{
			// Non-short-circuit &= runs every step even after one returns false.
			boolean all = true;
			all &= getStreams().addAllClone(e.nodeA.getGraph().getStreams().at(e.nodeA));
			all &= getStreams().addAllClone(e.nodeB.getGraph().getStreams().at(e.nodeB));
			all &= add(e);
			return all;
		}
	}
	
	@Override
	public boolean addWithStreams(Edge e, Graph g)
	{
		boolean all = true;
		// Streams come from g instead of the nodes' own graphs.
		all &= getStreams().addAllClone(g.getStreams().at(e.nodeA));
		all &= getStreams().addAllClone(g.getStreams().at(e.nodeB));
		all &= add(e);
		return all;
	}
	
	@Override
	public boolean addAllWithStreams(Collection<? extends Edge> c)
	{
		boolean all = true;
		for(Edge e : c)
		{
			all &= addWithStreams(e);
		}
		return all;
	}
	
	@Override
	public boolean addAllWithStreams(Collection<? extends Edge> c, Graph g)
	{
		boolean all = true;
		// Copies every stream of g, not only those at edges of c; the result does not reflect this
		// step.
		getStreams().addAllClone(g.getStreams());
		all &= addAll(c);
		return all;
	}
	
	@Override
	public boolean removeAllWithStreams(Collection<? extends Edge> c)
	{
		boolean all = true;
		for(Edge e : c)
		{
			// Drops all streams at both endpoints, even if they keep other edges.
			getStreams().remove(e.nodeA);
			getStreams().remove(e.nodeB);
			all &= remove(e);
		}
		return all;
	}
}
