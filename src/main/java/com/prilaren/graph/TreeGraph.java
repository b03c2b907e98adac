/*
 * Stores an undirected graph as a two-level adjacency map: mNodesMap maps each node's Gnid to a
 * map of its neighbours' Gnids, and each neighbour key points at that neighbour's own adjacency
 * map. Every edge is recorded in both directions. add and remove keep both directions and the edge
 * counter size in step, and they drop a node once its last edge is gone. EdgeIterator,
 * NeighborsNodeSet and Nodes are read-only views that read mNodesMap on every call, so they show
 * later changes, but the TreeMap iterators underneath fail on concurrent modification.
 * fromJSONString rebuilds a graph, its streams and its edges from a JSON document.
 */
package com.prilaren.graph;

import com.prilaren.exception.PrilaRenException;
import com.prilaren.gnid.Gnid;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TreeGraph extends AbstractGraph {

	/**
	 * Yields each undirected edge once. For each node in outer key order, it walks only the
	 * neighbour keys from the node's own Gnid upward in the adjacency map's order, because tailMap
	 * is inclusive. So for an edge a-b where a sorts first, the edge comes out as (a,b) while
	 * visiting a, and b's tail range starts at b and skips a.
	 */
	private class EdgeIterator implements Iterator<Edge> {

		Edge next;
		Iterator<Gnid> gniditerator;
		Node currentNode;
		Iterator<Gnid> edgedGnidIterator;

		public EdgeIterator() {
			gniditerator = mNodesMap.keySet().iterator();
			edgedGnidIterator = null;
			currentNode = null;
			// Preloads the first edge so that hasNext only has to test next.
			loadNext();
		}

		@Override
		public boolean hasNext() {
			if (next != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public Edge next() {
			// Hands out the preloaded edge and loads the following one; after the last edge it
			// keeps returning null instead of throwing.
			Edge ret = next;
			loadNext();
			return ret;
		}

		private void loadNext() {
			// gniditerator is set to null once the nodes run out, so later calls leave next at
			// null.
			if (gniditerator == null) {
				return;
			}
			// Skips every node whose remaining neighbour range is empty, until one still has an
			// edge left or the nodes run out.
			while (edgedGnidIterator == null || !edgedGnidIterator.hasNext()) {
				if (!gniditerator.hasNext()) {
					// no more Edges to get, we are done
					gniditerator = null;
					next = null;
					return;
				}
				// get the next node to be iterated over
				currentNode = new Node(TreeGraph.this, gniditerator.next());
				// The raw cast recovers the TreeMap type so that tailMap can be used; both add
				// methods store TreeMap values.
				TreeMap<Gnid, Map> edgedNodeMap = (TreeMap) mNodesMap
						.get(currentNode.getGnid());
				if (edgedNodeMap == null) {
					// if this node has no edges go to the next
					continue;
				}
				// get the part of the map we haven't yet iterated over
				edgedGnidIterator = edgedNodeMap.tailMap(currentNode.getGnid())
						.keySet().iterator();
			}
			// currentNode is always nodeA, so each edge comes out with its lower endpoint, in the
			// adjacency map's order, first.
			next = new Edge(currentNode, new Node(TreeGraph.this,
					edgedGnidIterator.next()));
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Read-only view of the neighbours of targetNode. Every query looks the node up again in
	 * mNodesMap, so it tracks edges added or removed after the view was created, and a node absent
	 * from the graph reads as an empty set.
	 */
	private class NeighborsNodeSet implements NeighborNodeSet {

		private class Neighborator implements Iterator<Node> {

			Iterator<Gnid> iterator;

			public Neighborator() {
				// A node with no entry gets a null iterator, which makes hasNext false and next
				// return null.
				Map<Gnid, Map> nodeentry = mNodesMap.get(targetNode.getGnid());
				if (nodeentry == null) {
					iterator = null;
					return;
				}
				iterator = nodeentry.keySet().iterator();
			}

			@Override
			public boolean hasNext() {
				if (iterator != null && iterator.hasNext()) {
					return true;
				}
				return false;
			}

			@Override
			public Node next() {
				return iterator == null ? null : new Node(TreeGraph.this,
						iterator.next());
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();

			}

		}

		private Node targetNode;

		public NeighborsNodeSet(Node target) {
			targetNode = target;
		}

		/**
		 * Returns a fresh view on the same graph, not a snapshot, so later edge changes show
		 * through the result too.
		 */
		@Override
		public NodeSet clone() throws CloneNotSupportedException {
			// no need to clone, there are no mutating functions
			return TreeGraph.this.getNeighbors(targetNode);
		}

		@Override
		public BigInteger bsize() {
			return BigInteger.valueOf(size());
		}

		@Override
		public int size() {
			// The neighbour count is the number of keys in the node's adjacency map, that is, its
			// degree.
			Map<Gnid, Map> nodeentry = mNodesMap.get(targetNode.getGnid());
			if (nodeentry == null) {
				return 0;
			}
			return nodeentry.size();
		}

		@Override
		public boolean isEmpty() {
			if (size() == 0) {
				return true;
			}
			return false;
		}

		@Override
		public boolean contains(Object o) {
			if (o == null) {
				throw new NullPointerException();
			} else if (!(o instanceof Node)) {
				throw new ClassCastException();
			}
			Node node = (Node) o;
			Map<Gnid, Map> nodeentry = mNodesMap.get(targetNode.getGnid());
			if (nodeentry != null && nodeentry.containsKey(node.getGnid())) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public Iterator<Node> iterator() {
			return new Neighborator();
		}

		@Override
		public Node[] toArray() {
			Node[] ar = new Node[size()];
			int i = 0;
			for (Node n : this) {
				ar[i++] = n;
			}
			return ar;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T[] toArray(T[] a) {
			// Follows the Collection.toArray(T[]) rule. A too-small array is replaced by a new one
			// of the same component type and exact size, each node is cast to that type
			// (ClassCastException if incompatible), and if room remains, the slot after the last
			// element is set to null; for a length-5 array and 3 neighbours, a[3] becomes null.
			Class<?> aCompClass = a.getClass().getComponentType();
			if (a.length < size()) {
				a = (T[]) Array.newInstance(aCompClass, size());
			}
			int i = 0;
			for (Node n : this) {
				a[i++] = (T) aCompClass.cast(n);
			}
			if (a.length > size()) {
				a[size()] = null;
			}
			return a;
		}

		@Override
		public boolean containsAll(Collection<?> c) {

			// An empty collection is always contained, and a collection with more elements than
			// this set is rejected before any lookup. Each element is then checked with contains,
			// so non-Node elements throw.
			if (c == null) {
				throw new NullPointerException();
			}
			if (c.size() <= 0) {
				return true;
			}
			if (size() <= 0 || size() < c.size()) {
				return false;
			}
			Iterator<?> it = c.iterator();
			while (it.hasNext()) {
				if (!contains(it.next())) {
					return false;
				}
			}
			return true;
		}

		@Override
		public NodeSet with(Node withEdgeTo) {
			// Wraps the single node in a NodeTreeSet and reuses withAll.
			NodeTreeSet withEdgesToSet = new NodeTreeSet();
			withEdgesToSet.add(withEdgeTo);
			return withAll(withEdgesToSet);
		}

		@Override
		public NodeSet withAll(NodeSet withEdgesTo) {
			// Keeps each neighbour of targetNode that has an edge to every node in withEdgesTo. An
			// empty withEdgesTo keeps all neighbours because hasAll stays true. The result is a
			// new NodeTreeSet, detached from the graph.
			NodeTreeSet res = new NodeTreeSet();

			// One Edge object is reused for every lookup, with its endpoints overwritten each
			// time.
			Edge tempedge = new Edge();

			boolean hasAll;
			for (Node neighbor : this) { // for all nodes neighbours
				hasAll = true;
				for (Node withEdgeToNode : withEdgesTo) { // check all given
															// nodes
					// if one of the given nodes isn't a neighbour break
					if (neighbor.compareTo(withEdgeToNode) < 0) {
						// Endpoints are placed smaller first by compareTo; contains(Edge) finds
						// the edge in either order because add records both directions.
						tempedge.nodeA = neighbor;
						tempedge.nodeB = withEdgeToNode;
					} else {
						tempedge.nodeA = withEdgeToNode;
						tempedge.nodeB = neighbor;
					}
					if (TreeGraph.this.contains(tempedge) == false) {
						hasAll = false;
						break;
					}
				}
				if (hasAll) {
					res.add(neighbor);
				}
			}
			return res;
		}

		@Override
		public NodeSet withAny(NodeSet withEdgesTo) {
			// Keeps each neighbour that has an edge to at least one node in withEdgesTo, stopping
			// at the first match; an empty withEdgesTo gives an empty result.
			NodeTreeSet res = new NodeTreeSet();

			Edge tempedge = new Edge();

			for (Node neighbor : this) { // for all nodes neighbours
				for (Node withEdgeToNode : withEdgesTo) { // check all given
															// nodes
					// if one of the given nodes is a neighbour add and break
					tempedge.nodeA = neighbor;
					tempedge.nodeB = withEdgeToNode;
					if (TreeGraph.this.contains(tempedge) == true) {
						res.add(neighbor);
						break;
					}
				}
			}
			return res;
		}

		@Override
		public String toString() {
			// Builds a bracketed, comma-separated list of the neighbours' toString values; an
			// empty set gives [].
			String str = new String();
			str += "[";
			boolean notfirst = false;
			for (Node node : this) {
				if (notfirst) {
					str += ",";
				} else {
					notfirst = true;
				}
				str += node.toString();
			}
			str += "]";
			return str;
		}

		@Override
		public boolean add(Node e) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean remove(Object o) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean addAll(Collection<? extends Node> c) {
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
		public Node first() {
			// Returns null when there are no neighbours; otherwise it returns the first key of the
			// adjacency map, taken from a second fresh iterator.
			Iterator<Node> it = iterator();
			if (!it.hasNext()) {
				return null;
			}
			return iterator().next();
		}

	}

	/**
	 * Read-only live view of every node, backed by the keys of mNodesMap; since nodes are dropped
	 * with their last edge, isolated nodes never appear.
	 */
	private class Nodes implements NodeSet {

		private class NodeIterator implements Iterator<Node> {

			Iterator<Gnid> iterator;

			public NodeIterator() {
				iterator = mNodesMap.keySet().iterator();
			}

			@Override
			public boolean hasNext() {
				if (iterator != null && iterator.hasNext()) {
					return true;
				}
				return false;
			}

			@Override
			public Node next() {
				return iterator == null ? null : new Node(TreeGraph.this,
						iterator.next());
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();

			}

		}

		@Override
		public int size() {
			// Counts nodes, not edges; TreeGraph.size() counts edges.
			return mNodesMap.keySet().size();
		}

		@Override
		public BigInteger bsize() {
			return BigInteger.valueOf(size());
		}

		@Override
		public boolean isEmpty() {
			if (size() == 0) {
				return true;
			}
			return false;
		}

		@Override
		public boolean contains(Object o) {
			if (o == null) {
				throw new NullPointerException();
			} else if (!(o instanceof Node)) {
				throw new ClassCastException();
			}
			// Membership is decided by the outer map's Gnid comparator.
			return mNodesMap.containsKey(((Node) o).getGnid());
		}

		@Override
		public Iterator<Node> iterator() {
			return new NodeIterator();
		}

		@Override
		public Node[] toArray() {
			Node[] ar = new Node[size()];
			int i = 0;
			for (Node n : this) {
				ar[i++] = n;
			}
			return ar;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T[] toArray(T[] a) {
			Class<?> aCompClass = a.getClass().getComponentType();
			if (a.length < size()) {
				a = (T[]) Array.newInstance(aCompClass, size());
			}
			int i = 0;
			for (Node n : this) {
				a[i++] = (T) aCompClass.cast(n);
			}
			if (a.length > size()) {
				a[size()] = null;
			}
			return a;
		}

		@Override
		public boolean containsAll(Collection<?> c) {
			if (c == null) {
				throw new NullPointerException();
			}
			if (c.size() <= 0) {
				return true;
			}
			if (size() <= 0 || size() < c.size()) {
				return false;
			}
			Iterator<?> it = c.iterator();
			while (it.hasNext()) {
				if (!contains(it.next())) {
					return false;
				}
			}
			return true;
		}

		@Override
		public NodeSet clone() {
			// no need to clone, there are no mutating functions
			return TreeGraph.this.getNodes();
		}

		@Override
		public String toString() {
			String str = new String();
			str += "[";
			boolean notfirst = false;
			for (Node node : this) {
				if (notfirst) {
					str += ",";
				} else {
					notfirst = true;
				}
				str += node.toString();
			}
			str += "]";
			return str;
		}

		@Override
		public boolean add(Node e) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean remove(Object o) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean addAll(Collection<? extends Node> c) {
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
		public Node first() {
			// Gives null on an empty graph; otherwise it gives the first Gnid in comparator order,
			// wrapped in a Node.
			Iterator<Node> it = iterator();
			if (!it.hasNext()) {
				return null;
			}
			return iterator().next();
		}

	}

	/**
	 * Outer map ordered by Gnid.Comparator. Each value is the node's adjacency TreeMap from
	 * neighbour Gnid to that neighbour's own adjacency map, so an edge a-b appears as
	 * mNodesMap[a][b] and mNodesMap[b][a].
	 */
	private TreeMap<Gnid, Map> mNodesMap = new TreeMap<Gnid, Map>(
			new Gnid.Comparator());

	/**
	 * Edge count, kept in step by add and remove rather than computed from mNodesMap; edges a-b
	 * and b-c give size 2, while getNodes().size() is 3.
	 */
	private transient int size = 0;

	public TreeGraph() {
		super();
	}

	/**
	 * Each constructor adds the edges one by one, so a repeated edge is counted once.
	 */
	public TreeGraph(Collection<? extends Edge> c) {
		this();
		for (Edge edge : c) {
			this.add(edge);
		}
	}

	public TreeGraph(SortedSet<Edge> s) {
		this();
		for (Edge edge : s) {
			this.add(edge);
		}
	}

	public TreeGraph(Edge... edges) {
		this();
		for (Edge edge : edges) {
			this.add(edge);
		}
	}

	/**
	 * Returns false without any change when nodeB already sits in nodeA's adjacency map. Otherwise
	 * it creates any missing endpoint, links both directions and adds one to size.
	 */
	@Override
	public boolean add(Edge e) {

		Map<Gnid, Map> nodeAentry = mNodesMap.get(e.nodeA.getGnid());

		// if the edge already exists don't add it
		if (nodeAentry != null && nodeAentry.containsKey(e.nodeB.getGnid())) {
			return false;
		}

		// get the middle map of edge nodeB to the other nodes and to the very
		// root map
		Map<Gnid, Map> nodeBentry = mNodesMap.get(e.nodeB.getGnid());

		// use the gnids already in the tree if possible
		Gnid gnidA = e.nodeA.getGnid();
		// The one-key subMap fetches the key instance already stored in mNodesMap, so the
		// adjacency maps reuse that stored Gnid instead of the edge's own.
		if (nodeAentry != null) {
			gnidA = mNodesMap
					.subMap(e.nodeA.getGnid(), true, e.nodeA.getGnid(), true)
					.keySet().iterator().next();
		}
		Gnid gnidB = e.nodeB.getGnid();
		if (nodeBentry != null) {
			gnidB = mNodesMap
					.subMap(e.nodeB.getGnid(), true, e.nodeB.getGnid(), true)
					.keySet().iterator().next();
		}

		// if one or even both nodes didn't yet exist create them
		if (nodeAentry == null) {
			// A new node starts with an empty adjacency map, which is filled just below.
			nodeAentry = new TreeMap<Gnid, Map>();
			mNodesMap.put(gnidA, nodeAentry);
		}

		if (nodeBentry == null) {
			nodeBentry = new TreeMap<Gnid, Map>();
			mNodesMap.put(gnidB, nodeBentry);
		}

		// Each adjacency value is the neighbour's own map, which links the two entries both ways.
		nodeAentry.put(gnidB, nodeBentry);
		nodeBentry.put(gnidA, nodeAentry);

		size += 1;

		return true;
	}

	// adds an edge directly between two gnids
	private boolean add(Gnid a, Gnid b) {

		// Same steps as add(Edge), but on bare Gnids; fromJSONString uses it to add parsed edges.
		Map<Gnid, Map> nodeAentry = mNodesMap.get(a);

		// if the edge already exists don't add it
		if (nodeAentry != null && nodeAentry.containsKey(b)) {
			return false;
		}

		// get the middle map of edge nodeB to the other nodes and to the very
		// root map
		Map<Gnid, Map> nodeBentry = mNodesMap.get(b);

		// use the gnids already in the tree if possible
		Gnid gnidA = a;
		if (nodeAentry != null) {
			gnidA = mNodesMap.subMap(a, true, a, true).keySet().iterator()
					.next();
		}
		Gnid gnidB = b;
		if (nodeBentry != null) {
			gnidB = mNodesMap.subMap(b, true, b, true).keySet().iterator()
					.next();
		}

		// if one or even both nodes didn't yet exist create them
		if (nodeAentry == null) {
			nodeAentry = new TreeMap<Gnid, Map>();
			mNodesMap.put(gnidA, nodeAentry);
		}

		if (nodeBentry == null) {
			nodeBentry = new TreeMap<Gnid, Map>();
			mNodesMap.put(gnidB, nodeBentry);
		}

		nodeAentry.put(gnidB, nodeBentry);
		nodeBentry.put(gnidA, nodeAentry);

		size += 1;

		return true;
	}

	@Override
	public void clear() {
		size = 0;
		mNodesMap.clear();
	}

	@Override
	public TreeGraph clone() {
		// The copy is a new TreeGraph filled by addAllWithStreams from this graph.
		TreeGraph clone = new TreeGraph();
		clone.addAllWithStreams(this);
		return clone;
	}

	@Override
	public boolean contains(Object o) {
		// Dispatches on the runtime type. The casts select the Edge or Node overloads, so this
		// does not recurse. Null throws NullPointerException and any other type throws
		// ClassCastException.
		if (o == null) {
			throw new NullPointerException();
		} else if (o instanceof Edge) {
			return contains((Edge) o);
		} else if (o instanceof Node) {
			return contains((Node) o);
		} else {
			throw new ClassCastException();
		}
	}

	public boolean contains(Edge ed) {
		// Only nodeA's adjacency map is checked; because edges are stored both ways, (a,b) and
		// (b,a) give the same answer.
		Map<Gnid, Map> nodeAentry = mNodesMap.get(ed.nodeA.getGnid());
		if (nodeAentry != null && nodeAentry.containsKey(ed.nodeB.getGnid())) {
			return true;
		} else {
			return false;
		}
	}

	public boolean contains(Node n) {
		if (mNodesMap.containsKey(n.getGnid())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Two TreeGraphs are equal when each contains every edge of the other, checked through
		// containsAll over their edge iterators.
		if (obj instanceof TreeGraph == false) {
			return false;
		}
		TreeGraph tg = (TreeGraph) obj;
		if (this.containsAll(tg)) {
			if (tg.containsAll(this)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public NeighborNodeSet getNeighbors(Node node) {
		return new NeighborsNodeSet(node);
	}

	@Override
	public NodeSet getNodes() {
		return new Nodes();
	}

	@Override
	public boolean isEmpty() {
		if (size() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public Iterator<Edge> iterator() {
		return new EdgeIterator();
	}

	@Override
	public boolean remove(Object o) {
		if (o == null) {
			throw new NullPointerException();
		} else if (o instanceof Edge) {
			return remove((Edge) o);
		} else if (o instanceof Node) {
			return remove((Node) o);
		} else {
			throw new ClassCastException();
		}
	}

	public boolean remove(Node n) {
		// Removes the node with all its edges. size drops by the node's degree, and each neighbour
		// loses its back-link and is removed too if that was its last edge; removing b from a-b,
		// b-c drops size by 2 and leaves an empty graph.
		Map<Gnid, Map> nodeAentry = mNodesMap.get(n.getGnid());

		// if the node doesn't exist there is nothing to remove
		if (nodeAentry == null) {
			return false;
		}

		// Subtracted before the loop, while nodeAentry still holds every edge of the node.
		size -= nodeAentry.size();

		for (Gnid nan : nodeAentry.keySet()) {

			Map<Gnid, Map> nanentry = mNodesMap.get(nan);
			// remove the node from the neighbour's map
			nanentry.remove(n.getGnid());

			// if the nanentry is empty then remove the nan Node itself
			if (nanentry.isEmpty()) {
				mNodesMap.remove(nan);
			}

		}
		// and also remove the node itself
		mNodesMap.remove(n.getGnid());
		return true;
	}

	public boolean remove(Edge e) {

		// Looks the edge up through nodeA only; the two-way storage makes either orientation
		// match.
		Map<Gnid, Map> nodeAentry = mNodesMap.get(e.nodeA.getGnid());

		// if the edge doesn't exist there is nothing to remove
		if (nodeAentry == null || !nodeAentry.containsKey(e.nodeB.getGnid())) {
			return false;
		}

		Map<Gnid, Map> nodeBentry = mNodesMap.get(e.nodeB.getGnid());

		// remove the gnids from the gnidMaps
		nodeBentry.remove(e.nodeA.getGnid());
		nodeAentry.remove(e.nodeB.getGnid());

		// if a map becomes empty then remove it
		if (nodeAentry.isEmpty()) {
			mNodesMap.remove(e.nodeA.getGnid());
		}

		// Endpoints left without edges are dropped, so removing the only edge a-b removes both a
		// and b as nodes.
		if (nodeBentry.isEmpty()) {
			mNodesMap.remove(e.nodeB.getGnid());
		}

		// size decreases by exactly one for each removed edge.
		size--;
		return true;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public BigInteger bsize() {
		return BigInteger.valueOf(size());
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		// The assert checks c only when assertions are enabled. Elements may be edges or nodes;
		// any other type makes contains throw ClassCastException.
		assert (c != null);
		for (Object o : c) {
			if (!contains(o)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends Edge> c) {
		assert (c != null);
		// all becomes true as soon as one add changes the graph, so the result means at least one
		// new edge was added.
		boolean all = false;
		for (Edge e : c) {
			all |= add(e);
		}
		return all;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		assert (c != null);
		// Removes every edge of this graph that c does not contain, relying on c.contains and Edge
		// equality; returns true if any edge was removed.
		boolean all = false;
		// walk a copy: remove changes the maps behind the iterator
		for (Edge e : new ArrayList<Edge>(this)) {
			if (!c.contains(e)) {
				all |= remove(e);
			}
		}
		return all;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		assert (c != null);
		// Each element goes through remove(Object), so c may mix edges and nodes; removing a node
		// also removes its edges.
		boolean all = false;
		for (Object o : c) {
			all |= this.remove(o);
		}
		return all;
	}

	/**
	 * Expects a JSON object with three keys. gnids is an array of Gnid strings addressed by
	 * position; streams is an object mapping keys of the form scopeIdx.id$scopeIdx.id to string
	 * values; edges is an array of pairs of [scopeIdx, id] arrays. Each reference resolves to
	 * gnids[scopeIdx] plus the identifier parsed from id.
	 */
	public static TreeGraph fromJSONString(String jsonstr) throws IOException {

		TreeGraph res = new TreeGraph();
		JSONParser json = new JSONParser();

		JSONObject parsedString = null;
		try {
			// A syntax error is wrapped in PrilaRenException; valid JSON whose top level is not an
			// object fails the JSONObject cast instead.
			parsedString = (JSONObject) json.parse(jsonstr);
		} catch (ParseException e) {
			// unable to parse
			throw new PrilaRenException("Error reading prilaren file", e);
		}

		// Only PrilaRenException is caught and rewrapped below; other failures from malformed
		// input, such as a missing key, a wrong cast or a bad index, propagate unchanged.
		try {
			JSONObject streams = (JSONObject) parsedString.get("streams");
			JSONArray gnids = (JSONArray) parsedString.get("gnids");
			ArrayList<Gnid> gnidList = new ArrayList<Gnid>(gnids.size());
			Iterator itGnids = gnids.iterator();
			while (itGnids.hasNext()) {
				Object next = itGnids.next();
				// A non-string entry aborts the whole import.
				if (!(next instanceof String)) {
					throw new PrilaRenException();
				}
				gnidList.add(Gnid.valueOf((String) next));
			}

			// Import Streams
			@SuppressWarnings("unchecked")
			Iterator<Map.Entry<String, ?>> it = streams.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,String> entry = (Map.Entry<String,String>) it.next();
				// The key is split on a literal $, then each half on a literal dot; both
				// characters need escaping because split takes a regular expression.
				String splitKeyString[] = entry.getKey().split("\\$");
				// key format: scopeIdx.id$scopeIdx.id (target $ format)
				String splitGnidRefString[] = splitKeyString[0].split("\\.");
				int targetGnidScopeIdx = Integer.parseInt(splitGnidRefString[0]);
				BigInteger targetId = Gnid.valueOf(splitGnidRefString[1])
						.getIdentifier();

				splitGnidRefString = splitKeyString[1].split("\\.");
				int formatGnidScopeIdx = Integer
						.parseInt(splitGnidRefString[0]);
				BigInteger formatId = Gnid.valueOf(splitGnidRefString[1])
						.getIdentifier();
				
				// For the key 0.a$1.b, target becomes gnids[0] plus the identifier of
				// Gnid.valueOf(a), and format becomes gnids[1] plus the identifier of b.
				Gnid target = gnidList.get(targetGnidScopeIdx).add(targetId);
				Gnid format = gnidList.get(formatGnidScopeIdx).add(formatId);

				// add the stream to the stream array 
				res.getStreams().add(new GraphStream( new Node(res, target) , new Node(res, format) , entry.getValue()));
				
			}

			// Edges are read after the streams; json-simple returns JSON integers as Long, hence
			// the Long casts on the scope indexes.
			JSONArray edges = (JSONArray) parsedString.get("edges");
			it = edges.iterator();
			while (it.hasNext()) {
				JSONArray edge = (JSONArray) it.next();
				JSONArray nodeA = (JSONArray) edge.get(0);
				JSONArray nodeB = (JSONArray) edge.get(1);

				Gnid gnidA = gnidList.get(((Long) nodeA.get(0)).intValue()).add(
						Gnid.valueOf((String) nodeA.get(1)).getIdentifier());
				Gnid gnidB = gnidList.get(((Long) nodeB.get(0)).intValue()).add(
						Gnid.valueOf((String) nodeB.get(1)).getIdentifier());
				
				// add ignores an edge already present, so a repeated edge in the file is counted
				// once in size.
				res.add(gnidA, gnidB);
			}

			return res;
		} catch (PrilaRenException ex) {
			throw new PrilaRenException("Error reading prilaren file",
					ex);
		}
	}
}
