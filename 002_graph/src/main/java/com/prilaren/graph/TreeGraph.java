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

/**
 * TreeGraph class
 * <p>
 * Stores the graph as an ordered map from each node's gnid to the map of its neighbors.
 */
public class TreeGraph extends AbstractGraph {

	/**
	 * Each node maps to a map from each neighbor's gnid to that neighbor's own entry, so every
	 * edge lives under both of its ends. Every key here has at least one neighbor, because the
	 * removals drop nodes that are left without edges.
	 */
	private TreeMap<Gnid, Map>        mNodesMap; //map of the different nodes linked with the other

	/**
	 * Number of edges in the graph
	 */
	private transient int              size          = 0;

	/**
	 * Basic constructor
	 */
	public TreeGraph() {
		mNodesMap = new TreeMap<Gnid, Map>(new Gnid.Comparator());
	}

	/**
	 * Clone constructor
	 * 
	 * @param c Collection we clone
	 */
	public TreeGraph(Collection<? extends Edge> c) {
		this();
		// add drops duplicate edges in c, so size() can end below c.size().
		for (Edge edge : c) {
			add(edge);
		}
	}

	/**
	 * Clone constructor
	 * 
	 * @param s Sorted Set we clone
	 */
	public TreeGraph(SortedSet<Edge> s) {
		this();
		for (Edge edge : s) {
			add(edge);
		}
	}

	/**
	 * Clone constructor
	 * 
	 * @param edges Edges we clone
	 */
	public TreeGraph(Edge ... edges) {
		this();
		for (Edge edge : edges) {
			add(edge);
		}
	}

	/**
	 * Add operator
	 * 
	 * Add edge if Ed is not already in the graph.
	 * 
	 * @param ed Edge we try to add
	 * @return true if graph has been modified
	 */
	@Override
	public boolean add(Edge ed) {
		Map<Gnid, Map> nodeAentry = mNodesMap.get(ed.nodeA.getGnid());

		if (nodeAentry != null) {
			/*
			 * When nodeA exists, we check if nodeB exists too, to avoid having a same Edge twice
			 */
			if (nodeAentry.containsKey(ed.nodeB.getGnid())) {
				return false;
			}
		}
		Map<Gnid, Map> nodeBentry = mNodesMap.get(ed.nodeB.getGnid());
		Gnid gnidA = ed.nodeA.getGnid();
		/*
		 * Reuse the key instance already stored in the map for an equal gnid.
		 */
		if (nodeAentry != null) {
			// The subMap that holds only this gnid yields the key instance already stored. It is
			// read only when the entry exists, so next() cannot run out.
			gnidA = mNodesMap.subMap(ed.nodeA.getGnid(), true,ed.nodeA.getGnid(), true).keySet().iterator().next();
		}
		Gnid gnidB = ed.nodeB.getGnid();
		if (nodeBentry != null) {
			gnidB = mNodesMap.subMap(ed.nodeB.getGnid(), true,ed.nodeB.getGnid(), true).keySet().iterator().next();
		}

		if (nodeAentry == null) {
			// Inner maps use natural ordering, not Gnid.Comparator. The edge iterator's tailMap
			// walks them in this order.
			nodeAentry = new TreeMap<Gnid, Map>();
			mNodesMap.put(gnidA, nodeAentry);
		}

		if (nodeBentry == null) {
			nodeBentry = new TreeMap<Gnid, Map>();
			mNodesMap.put(gnidB, nodeBentry);
		}

		// Both directions are written but size grows by one, so size counts edges, not adjacency
		// entries. Because of the mirror entry, the duplicate check above also rejects the same
		// edge given with its ends swapped.
		nodeAentry.put(gnidB, nodeBentry); // Links are not stored.
		nodeBentry.put(gnidA, nodeAentry);

		size++;
		return true;
	}

	/**
	 * Same steps as add(Edge), but it takes gnids directly, so parsing needs no Node objects.
	 */
	private boolean add(Gnid nodeAGnid, Gnid nodeBGnid) {
		Map<Gnid, Map> nodeAentry = mNodesMap.get(nodeAGnid);

		if (nodeAentry != null) {
			if (nodeAentry.containsKey(nodeBGnid)) {
				return false;
			}
		}
		Map<Gnid, Map> nodeBentry = mNodesMap.get(nodeBGnid);

		Gnid snodeAGnid = nodeAGnid;
		Gnid snodeBGnid = nodeBGnid;
		/*
		 * Reuse the key instance already stored in the map for an equal gnid.
		 */
		if (nodeAentry != null) {
			snodeAGnid = mNodesMap.subMap(nodeAGnid, true,nodeAGnid, true).keySet().iterator().next();
		}
		if (nodeBentry != null) {
			snodeBGnid = mNodesMap.subMap(nodeBGnid, true,nodeBGnid, true).keySet().iterator().next();
		}

		if (nodeAentry == null) {
			nodeAentry = new TreeMap<Gnid, Map>();
			mNodesMap.put(snodeAGnid, nodeAentry);
		}

		if (nodeBentry == null) {
			nodeBentry = new TreeMap<Gnid, Map>();
			mNodesMap.put(snodeBGnid, nodeBentry);
		}

		nodeAentry.put(snodeBGnid, nodeBentry); // Links are not stored.
		nodeBentry.put(snodeAGnid, nodeAentry);

		size++;
		return true;
	}

	/** Clear operator */
	@Override
	public void clear() {
		size = 0;
		mNodesMap.clear();
	}

	/**
	 * Clone operator
	 * 
	 * @return TreeGraph clone
	 */
	@Override
	public TreeGraph clone() {
		TreeGraph clone = new TreeGraph();
		clone.addAllWithStreams(this);
		return clone;
	}

	/** Contains operator */
	@Override
	public boolean contains(Object o) {
		// Null is rejected. Any type other than Edge or Node raises ClassCastException.
		if (o == null) {
			throw new NullPointerException();
		}
		if (o instanceof Edge) {
			return contains((Edge)o);
		}
		if (o instanceof Node) {
			return contains((Node)o);
		}
		throw new ClassCastException();
	}

	/** Contains operator */
	public boolean contains(Edge ed) {
		Map<Gnid, Map> nodeAentry = mNodesMap.get(ed.nodeA.getGnid());
		// Both directions are stored, so the edge is found whichever end is given as nodeA.
		if ((nodeAentry != null) && (nodeAentry.containsKey(ed.nodeB.getGnid()))) {
			return true;
		}
		return false;
	}

	/** Contains operator */
	public boolean contains(Node n) {
		if (mNodesMap.containsKey(n.getGnid())) {
			return true;
		}
		return false;
	}

	/** Equals operator */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TreeGraph)) {
			return false;
		}
		TreeGraph tg = (TreeGraph) obj;
		// Graphs are equal when each contains every edge of the other. Nodes need no separate
		// check, since every stored node has an edge.
		return this.containsAll(tg) && tg.containsAll(this);
	}

	/** Get Neighbors as a NeighborNodeSet */
	@Override
	public NeighborNodeSet getNeighbors(Node node) {
		return new NeighborsNodeSet(node);
	}

	/** get Nodes getter       */
	@Override
	public NodeSet getNodes() {
		return new Nodes();
	}

	/** isEmpty operator     */
	@Override
	public boolean isEmpty() {
		return (size() == 0);
	}

	/** Iterator getter       */
	@Override
	public Iterator<Edge> iterator() {
		return new EdgeIterator();
	}

	/**
	 * Remove operator
	 * 
	 * @param o An object that will be cast to an edge or a node.
	 * @return true if graph has been modified
	 */
	@Override
	public boolean remove(Object o) {
		if (o == null) {
			throw new NullPointerException();
		}
		// A Node argument removes the node together with all its edges.
		if (o instanceof Edge) {
			return remove((Edge)o);
		}
		if (o instanceof Node) {
			return remove((Node)o);
		}
		throw new ClassCastException();
	}

	/**
	 * Remove operator
	 * 
	 * @param n Node we remove
	 * @return true if graph has been modified
	 */
	public boolean remove(Node n) {

		// Each neighbor entry is one edge. Each neighbor loses its back link and is dropped when
		// that was its last edge. The node's own map is only read during the loop, so iterating it
		// is not disturbed.
		Map<Gnid,Map> nodeAentry    = mNodesMap.get(n.getGnid());
		if (nodeAentry == null) {
			return false;
		}

		/* Every neighbor of the node is one edge, so we subtract them from the overall graph size */
		size -= nodeAentry.size();

		/* Unlink the node from each neighbor, dropping neighbors left without edges */
		for (Gnid nan : nodeAentry.keySet()) {
			Map<Gnid,Map> nanentry  = mNodesMap.get(nan);
			nanentry.remove(n.getGnid());
			if (nanentry.isEmpty()) {
				mNodesMap.remove(nan);
			}
		}

		mNodesMap.remove(n.getGnid());
		return true;
	}

	/**
	 * Remove operator
	 * 
	 * @param ed Edge we remove
	 * @return true if graph has been modified
	 */
	public boolean remove(Edge ed) {
		Map<Gnid, Map> nodeAentry = mNodesMap.get(ed.nodeA.getGnid());

		if ((nodeAentry != null) && (nodeAentry.containsKey(ed.nodeB.getGnid())) ) {
			Map<Gnid, Map> nodeBentry = mNodesMap.get(ed.nodeB.getGnid());
			// nodeBentry cannot be null here because every edge is stored under both ends. Each
			// endpoint left with no neighbors is removed from the node map.
			nodeBentry.remove(ed.nodeA.getGnid());
			nodeAentry.remove(ed.nodeB.getGnid());

			if (nodeAentry.isEmpty()) {
				mNodesMap.remove(ed.nodeA.getGnid());
			}
			if (nodeBentry.isEmpty()) {
				mNodesMap.remove(ed.nodeB.getGnid());
			}
			size--;
			return true;
		}

		return false;
	}

	/** Size getter     */
	@Override
	public int size() {
		return size;
	}

	/** BSize getter    */
	@Override
	public BigInteger bsize() {
		return BigInteger.valueOf(size());
	}

	/** ContainsAll operator     */
	@Override
	public boolean containsAll(Collection<?> c) {
		assert(c!=null);

		for (Object o : c) {
			if (!contains(o)) {
				return false;
			}
		}
		return true;
	}

	/** AddAll operator     */
	@Override
	public boolean addAll(Collection<? extends Edge> c) {
		assert(c!=null);

		boolean all = false;
		for(Edge e : c) {
			// True if at least one edge was new; add skips duplicates.
			all |= add(e);
		}
		return all;
	}

	/** RetainAll operator     */
	@Override
	public boolean retainAll(Collection<?> c) {
		assert(c!=null);

		boolean all = false;
		// walk a copy: remove changes the maps behind the iterator
		for(Edge e : new ArrayList<Edge>(this)) {
			if (!c.contains(e)) {
				all |= remove(e);
			}
		}
		return all;
	}

	/** RemoveAll operator     */
	@Override
	public boolean removeAll(Collection<?> c) {
		assert(c!=null);

		boolean all = false;
		for(Object o : c) {
			// Elements may mix Edges and Nodes. Removing a Node removes every edge at it, which
			// can also drop neighbors left isolated.
			all |= remove(o);
		}
		return all;
	}

	public static TreeGraph fromJSONString(String jsonstr) throws IOException {
		TreeGraph res=new TreeGraph();

		/* Parse string in Json  */
		JSONParser json = new JSONParser();
		JSONObject parsedString = null;
		try {
			// The top level must be a JSON object; any other value fails this cast.
			parsedString = (JSONObject)json.parse(jsonstr);
		} catch (ParseException e){
			throw new PrilaRenException("Error reading prilaren file", e);
		}
		//Retrieve JSON types
		try {
			JSONObject streams = (JSONObject)parsedString.get("streams");
			JSONArray gnids = (JSONArray)parsedString.get("gnids");

			ArrayList<Gnid> gnidList = new ArrayList<Gnid>(gnids.size());
			Iterator itGnids = gnids.iterator();
			while (itGnids.hasNext()) {
				Object next = itGnids.next();
				if (!(next instanceof String)) {throw new PrilaRenException();}
				gnidList.add(Gnid.valueOf((String)next));
			}

			/* Add the streams from this Graph.streams*/
			Iterator it;
			for (it = streams.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
				// split takes a regex, hence the escaped "$" and ".". For a key "1.A$0.B" the
				// target is gnids[1] plus the identifier of "A", and the format is gnids[0] plus
				// the identifier of "B".
				String [] splitKeyString = entry.getKey().split("\\$");
				//key is "target$format", each part being "scopeIndex.identifier"
				String [] splitGnidRefString = splitKeyString[0].split("\\.");     
				int targetGnidScopeIdx = Integer.parseInt(splitGnidRefString[0]);
				BigInteger targetId = Gnid.valueOf(splitGnidRefString[1]).getIdentifier();
				splitGnidRefString = splitKeyString[1].split("\\.");     
				int formatGnidScopeIdx = Integer.parseInt(splitGnidRefString[0]);
				BigInteger formatId = Gnid.valueOf(splitGnidRefString[1]).getIdentifier();

				Gnid target = gnidList.get(targetGnidScopeIdx).add(targetId);
				Gnid format = gnidList.get(formatGnidScopeIdx).add(formatId);

				res.getStreams().add(new GraphStream(new Node(res, target), new Node(res, format), entry.getValue()));
			}

			JSONArray edges = (JSONArray)parsedString.get("edges");

			/* Add the edges from this Graph.edges*/
			for (it=edges.iterator(); it.hasNext();) {
				JSONArray edge = (JSONArray)(it.next());
				JSONArray nodeA = (JSONArray)edge.get(0);
				JSONArray nodeB = (JSONArray)edge.get(1);
				// The parser returns JSON integers as Long, so the scope index is unboxed to long
				// and then narrowed to int. Each endpoint is [scopeIndex, identifierString].
				Gnid gnidA = gnidList.get((int)(long)(Long)(nodeA.get(0))).add(Gnid.valueOf((String)nodeA.get(1)).getIdentifier());
				Gnid gnidB = gnidList.get((int)(long)(Long)(nodeB.get(0))).add(Gnid.valueOf((String)nodeB.get(1)).getIdentifier());

				res.add(gnidA, gnidB);
			}

			return res;
		} catch (PrilaRenException ex) {
			// Only PrilaRenException is rewrapped here. Failed casts, index lookups and number
			// parsing propagate as their own runtime exceptions. A failure thrown without a cause,
			// such as a non-string gnid, is rewrapped with a null cause.
			throw new PrilaRenException("Error reading prilaren file",ex.getCause());
		}
	}

	// Private Nested Classes : Edges, Nodes and Neighbors

	/**
	 * EdgeIterator
	 */
	private class EdgeIterator implements Iterator<Edge> {
		/**
		 * This reads the live TreeMaps. Structural changes to the graph while an iterator is open
		 * make TreeMap's iterators throw ConcurrentModificationException, which is why retainAll
		 * walks a copy.
		 */
		Edge next;                                      // next edge to return
		Iterator<Gnid> gniditerator;  // iterator over nodes
		Node currentNode;                               // current node with adjacent edges
		Iterator<Gnid> edgedGnidIterator;// iterator over adjecent edges of current node

		public EdgeIterator() {
			gniditerator = mNodesMap.keySet().iterator();
			edgedGnidIterator = null;
			currentNode = null;
			loadNext();
		}

		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public Edge next() {
			// After the last edge, next() returns null rather than throwing.
			Edge ret = next;
			loadNext();
			return ret;
		}

		private void loadNext() {
			if (gniditerator == null) { // no next edge (reach the end already)
				return;
			}

			while ((edgedGnidIterator == null) || (!edgedGnidIterator.hasNext())) {
				if (!gniditerator.hasNext()) { // reach the end
					gniditerator = null;
					next = null;
					return;
				}
				currentNode = new Node(TreeGraph.this, gniditerator.next()); // jump to next node
				// The cast holds because add only ever stores TreeMaps as entries.
				TreeMap<Gnid,Map> edgedNodeMap = (TreeMap<Gnid,Map>)mNodesMap.get(currentNode.getGnid());
				if (edgedNodeMap == null) {
					continue;
				}
				// Only neighbors at or after the current node in the inner map's order are taken.
				// Each edge is stored under both ends, so this returns it once, from its lower
				// end, with that end as nodeA.
				edgedGnidIterator = (edgedNodeMap.tailMap(currentNode.getGnid())).keySet().iterator(); // get adjacent edges of the node, only from the node's name (to avoid duplicates)
			}

			next = new Edge(currentNode, new Node(TreeGraph.this, edgedGnidIterator.next())); // jump to next edge
		}

		@Override
		public void remove() {throw new UnsupportedOperationException();}
	}

	/**
	 * Nodes
	 */
	private class Nodes implements NodeSet {
		/**
		 * Size getter
		 */
		@Override
		public int size() {
			// This is a live view: its size and contents follow the graph, and only nodes with at
			// least one edge exist in it.
			return mNodesMap.keySet().size();
		}

		/**
		 * isEmpty() operator 
		 */
		@Override
		public boolean isEmpty() {
			return (size() == 0);
		}

		/**
		 * Big Size operator
		 */
		@Override
		public BigInteger bsize() {
			return BigInteger.valueOf(size());
		}

		/**
		 * Contains operator
		 */
		@Override
		public boolean contains(Object o) {
			if (o == null) {
				throw new NullPointerException();
			}
			if (!(o instanceof Node)) {
				throw new ClassCastException();
			}
			return mNodesMap.containsKey(((Node)o).getGnid());
		}

		/**
		 * Iterator getter
		 */
		@Override
		public Iterator<Node> iterator() {
			return new NodeIterator();
		}

		/** To Array converter */
		@Override
		public Node[] toArray() {
			Node [] ar = new Node[size()];

			int i=0;
			for (Node n : this) {
				ar[i++] = n;
			}

			return ar;
		}

		/** To Array converter */
		@Override
		public <T> T[] toArray(T[] a) {
			Class<?> aCompClass = a.getClass().getComponentType();
			// Follows Collection.toArray: a new array is allocated when a is too short. When a is
			// longer, the slot after the last node is set to null. A component type that cannot
			// hold Node makes cast throw ClassCastException.
			if (a.length < size()) {
				a = (T[])Array.newInstance(aCompClass, size());
			}

			int i=0;
			for (Node n : this) {
				a[i++]=(T)aCompClass.cast(n);
			}

			if (a.length > size()) {
				a[size()] = null;
			}

			return a;
		}

		/** ContainsAll operator */
		@Override
		public boolean containsAll(Collection<?> c) {
			if (c == null) {
				throw new NullPointerException();
			}
			// An empty c is always contained, even in an empty set.
			if (c.size() <= 0) {
				return true; //c is empty!
			}
			if ((size() <= 0) || (size() < c.size())) {
				return false; //c can't be contained because c have more elements or this is empty.
			}

			for (Iterator<?> it = c.iterator(); it.hasNext();) {
				if (!contains(it.next())) {
					return false; //c can't be contained because an element is missing
				}
			}

			return true;
		}

		/**
		 * Add operator is not specified by graph core
		 */
		@Override
		public boolean add(Node e) {throw new UnsupportedOperationException();}

		/**
		 * Remove operator is not specified by graph core
		 */
		@Override
		public boolean remove(Object o) {throw new UnsupportedOperationException();}

		/**
		 * AddAll operator is not specified by graph core
		 */
		@Override
		public boolean addAll(Collection<? extends Node> c) {throw new UnsupportedOperationException();}

		/**
		 * RetainAll operator is not specified by graph core
		 */
		@Override
		public boolean retainAll(Collection<?> c) {throw new UnsupportedOperationException();}

		/**
		 * RemoveAll operator is not specified by graph core
		 */
		@Override
		public boolean removeAll(Collection<?> c) {throw new UnsupportedOperationException();}

		/**
		 * clear operator is not specified by graph core
		 */
		@Override
		public void clear() {throw new UnsupportedOperationException();}

		@Override
		public NodeSet clone() {
			// Returns another live view, not a snapshot.
			return getNodes();
		}

		@Override
		public String toString()
		{
			String str=new String();
			str+="[";
			boolean notfirst=false;

			for(Node node:this)
			{
				if(notfirst)
				{
					str+=",";
				} else {
					notfirst=true;
				}
				str+=node.toString();
			}
			str+="]";
			return str;
		}

		@Override
		public Node first() {
			Iterator<Node> it = iterator();
			if (!it.hasNext()) {
				return null;
			}
			// The lowest gnid under Gnid.Comparator, or null when the graph has no edges.
			return iterator().next();
		}

		/**
		 *  NodeIterator
		 */
		private class NodeIterator implements Iterator<Node> {
			Iterator<Gnid> iterator;

			public NodeIterator() {
				iterator = mNodesMap.keySet().iterator();
			}

			@Override
			public boolean hasNext() {
				return (iterator != null) && iterator.hasNext();
			}

			@Override
			public Node next() {
				return  (iterator == null) ? null : new Node(TreeGraph.this, iterator.next());
			}

			@Override
			public void remove() {throw new UnsupportedOperationException();}
		}
	}

	/**
	 * NeighborsNodeSet is a NodeSet limited to the neighbors of a node
	 */
	private class NeighborsNodeSet implements NeighborNodeSet {
		private Node targetNode;

		public NeighborsNodeSet(Node target) {
			targetNode = target;
		}

		@Override
		public NodeSet clone() throws CloneNotSupportedException {
			// Another live view of the same node's neighbors, not a snapshot.
			return getNeighbors(targetNode);
		}

		/** Size getter     */
		@Override
		public int size() {
			// A node absent from the graph has zero neighbors rather than raising.
			Map<Gnid, Map> nodeentry = (Map<Gnid, Map>) mNodesMap.get(targetNode.getGnid());
			if (nodeentry == null) {
				return 0;
			}
			return nodeentry.size();
		}

		/**
		 * isEmpty() operator 
		 */
		@Override
		public boolean isEmpty() {
			return (size() == 0);
		}

		/** BSize getter    */
		@Override
		public BigInteger bsize() {
			return BigInteger.valueOf(size());
		}

		/** Contains operator */
		@Override
		public boolean contains(Object o) {
			if (o == null) {
				throw new NullPointerException();
			}
			if (!(o instanceof Node)) {
				throw new ClassCastException();
			}
			Node node = (Node)o;
			Map<Gnid, Map> nodeentry = (Map<Gnid, Map>) mNodesMap.get(targetNode.getGnid());
			if ((nodeentry != null) && (nodeentry.containsKey(node.getGnid()))) {
				return true;
			}
			return false;
		}

		/**
		 * Iterator getter
		 */
		@Override
		public Iterator<Node> iterator() {
			return new Neighborator();
		}

		/**
		 * ToArray converter
		 */
		@Override
		public Node[] toArray() {
			Node [] ar = new Node[size()];

			int i=0;
			for (Node n : this) {
				ar[i++] = n;
			}

			return ar;
		}

		/**
		 * ToArray converter
		 */
		@Override
		public <T> T[] toArray(T[] a) {
			Class<?> aCompClass = a.getClass().getComponentType();
			if (a.length < size()) {
				a = (T[])Array.newInstance(aCompClass, size());
			}

			int i=0;
			for (Node n : this) {
				a[i++]=(T)aCompClass.cast(n);
			}

			if (a.length > size()) {
				a[size()] = null;
			}

			return a;
		}

		/**
		 * ContainsAll operator
		 */
		@Override
		public boolean containsAll(Collection<?> c) {
			if (c == null) {
				throw new NullPointerException();
			}
			if (c.size() <= 0) {
				return true; //c is empty!
			}
			if ((size() <= 0) || (size() < c.size())) {
				return false; //c can't be contained because c have more elements or this is empty.
			}

			for (Iterator<?> it = c.iterator(); it.hasNext();) {
				if (!contains(it.next())) {
					return false; //c can't be contained because an element is missing
				}
			}

			return true;
		}

		/**
		 * Add operator is not specified by graph core
		 */
		@Override
		public boolean add(Node e) {throw new UnsupportedOperationException();}

		/**
		 * Remove operator is not specified by graph core
		 */
		@Override
		public boolean remove(Object o) {throw new UnsupportedOperationException();}

		/**
		 * AddAll operator is not specified by graph core
		 */
		@Override
		public boolean addAll(Collection<? extends Node> c) {throw new UnsupportedOperationException();}

		/**
		 * RetainAll operator is not specified by graph core
		 */
		@Override
		public boolean retainAll(Collection<?> c) {throw new UnsupportedOperationException();}

		/**
		 * RemoveAll operator is not specified by graph core
		 */
		@Override
		public boolean removeAll(Collection<?> c) {throw new UnsupportedOperationException();}

		/**
		 * clear operator is not specified by graph core
		 */
		@Override
		public void clear() {throw new UnsupportedOperationException();}

		/** Neighbors getter */
		@Override
		public NodeSet with(Node withEdgeTo) {
			// Same as withAll with a one-element set.
			NodeTreeSet withEdgesToSet = new NodeTreeSet();
			withEdgesToSet.add(withEdgeTo);
			return withAll(withEdgesToSet);
		}

		/** Neighbors getter */
		@Override
		public NodeSet withAll(NodeSet withEdgesTo) {
			NodeTreeSet res = new NodeTreeSet();
			// One probe Edge is reused for every lookup; only its nodeA and nodeB are set.
			Edge tempedge = new Edge();

			// A neighbor is kept only if it has an edge to every node in withEdgesTo, so an empty
			// withEdgesTo keeps all neighbors.
			for (Node neighbor : this) {
				//check that neighbor is linked to all "withEdgeTo" Nodes
				boolean hasAll = true;
				for (Node withEdgeToNode : withEdgesTo) {
					if(neighbor.compareTo(withEdgeToNode) < 0)
					{ 
						tempedge.nodeA = neighbor;
						tempedge.nodeB = withEdgeToNode;
					}
					else
					{ 
						tempedge.nodeA = withEdgeToNode;
						tempedge.nodeB = neighbor;
					}
					if (!TreeGraph.this.contains(tempedge)) {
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
			NodeTreeSet res = new NodeTreeSet();
			Edge tempedge = new Edge();

			// A neighbor is kept if it has an edge to at least one node in withEdgesTo, so an
			// empty withEdgesTo gives an empty result.
			for (Node neighbor : this) {
				//check that neighbor is linked to any "withEdgeTo" Node
				for (Node withEdgeToNode : withEdgesTo) {
					tempedge.nodeA = neighbor;
					tempedge.nodeB = withEdgeToNode;
					if (TreeGraph.this.contains(tempedge)) {
						res.add(neighbor);
						break;
					}
				}
			}

			return res;
		}
		@Override
		public String toString()
		{
			String str=new String();
			str+="[";
			boolean notfirst=false;

			for(Node node:this)
			{
				if(notfirst)
				{
					str+=",";
				} else {
					notfirst=true;
				}
				str+=node.toString();
			}
			str+="]";
			return str;
		}

		@Override
		public Node first() {
			Iterator<Node> it = iterator();
			if (!it.hasNext()) {
				return null;
			}
			// The first neighbor in inner-map order, or null when there is none.
			return iterator().next();
		}

		/**
		 * Inner class that simply iterates through neighbors
		 * Simply iterates on the inner node treemap
		 */
		private class Neighborator implements Iterator<Node> {
			Iterator<Gnid> iterator;

			public Neighborator() {
				// A node absent from the graph gives an iterator that is empty from the start.
				Map<Gnid, Map> nodeentry = (Map<Gnid, Map>) mNodesMap.get(targetNode.getGnid());
				if (nodeentry == null) {
					iterator = null;
					return;
				}
				iterator = nodeentry.keySet().iterator();
			}

			@Override
			public boolean hasNext() {
				return (iterator != null) && iterator.hasNext();
			}

			@Override
			public Node next() {
				return  (iterator == null) ? null : new Node(TreeGraph.this, iterator.next());
			}

			@Override
			public void remove() {throw new UnsupportedOperationException();}
		}
	}
}
