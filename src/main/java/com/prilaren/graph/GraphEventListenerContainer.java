/*
 * Wraps another Graph, forwards reads to it, and tells the registered listeners about each change
 * made through this wrapper. Mutating methods change the wrapped graph first and fire triggers
 * only when it reports a change, passing this wrapper and the sets of created and removed edges.
 * Bulk methods compute those sets from the wrapped graph before changing it. Changes made directly
 * on the wrapped graph fire nothing.
 */
package com.prilaren.graph;

import com.prilaren.graph.event.EventListener;
import com.prilaren.graph.event.EventListenerContainer;
import com.prilaren.graph.event.EventListenerStorage;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This class allows to define triggers, that shall
 * be fired when edges are added or removed.
 * 
 */
public class GraphEventListenerContainer implements Graph, EventListenerContainer {

	private Graph graph;
	private EventListenerStorage eventlisteners;
	
	/**
	 * Base constructor
	 */
	public GraphEventListenerContainer(Graph graph) {
		// This is checked only when assertions are enabled; otherwise a null graph fails on first
		// use.
		assert(graph != null);
		this.graph = graph;
		this.eventlisteners = new EventListenerStorage();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean addEventListener(EventListener eventlistener) {
		return eventlisteners.addEventListener(eventlistener);
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean removeEventListener(EventListener eventlistener) {
		return eventlisteners.removeEventListener(eventlistener);
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean fireTrigger(Graph graph, EdgeSet created, EdgeSet removed) {
		return eventlisteners.fireTrigger(graph, created, removed);
	}

	@Override
	public Iterator<Edge> iterator() {
		return graph.iterator();
	}

	@Override
	public NeighborNodeSet getNeighbors(Node node) {
		return graph.getNeighbors(node);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public List<List<Node>> search(PatternGraph search) {
		// The search runs on the wrapped graph, not on this wrapper.
		return new Search(graph).find(search);
	}
	
	@Override
	public NodeSet getNodes() {
		return graph.getNodes();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public Graph clone() throws CloneNotSupportedException {
		// The clone wraps the inner graph's clone and takes eventlisteners.clone() in place of the
		// empty storage that its constructor made.
		GraphEventListenerContainer clone = new GraphEventListenerContainer(graph.clone());
		clone.eventlisteners = eventlisteners.clone();
		return clone;
	}

	@Override
	public int size() {
		return graph.size();
	}

	@Override
	public BigInteger bsize() {
		return graph.bsize();
	}
	
	@Override
	public boolean isEmpty() {
		return graph.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return graph.contains(o);
	}

	@Override
	public Object[] toArray() {
		return graph.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return graph.toArray(a);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean add(Edge e) {
		boolean added = graph.add(e);
		if(added) {
			eventlisteners.fireCreateTriggers(this, e);
		}
		return added;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean remove(Object o) {
		// A remove trigger fires only when the wrapped graph reports the removal and o is an Edge;
		// for any other type that was still removed, ClassCastException is thrown after the
		// removal.
		boolean removed = graph.remove(o);
		if(removed) {
			if(o instanceof Edge)
				eventlisteners.fireRemoveTriggers(this, (Edge)o);
			else
				throw new ClassCastException();
		}
		return removed;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsAll(Collection<?> c) {
		return graph.containsAll(c);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean addAll(Collection<? extends Edge> c) {
		// This must run before addAll, because afterwards every edge of c would be contained and
		// the set would come out empty.
		EdgeSet es = newEdges(c);
		boolean isChanged = graph.addAll(c);
		if(isChanged) {
			eventlisteners.fireTrigger(this, es, new TreeGraph());
		}
		return isChanged;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean retainAll(Collection<?> c) {
		Graph postgraph; 
		
		// The snapshot shows afterwards which edges retainAll dropped; if cloning is unsupported,
		// the edges are copied into a new TreeGraph instead.
		try{
			postgraph = graph.clone();
		} catch (CloneNotSupportedException e) {
			postgraph = new TreeGraph();
			postgraph.addAll(graph);
		} 
		
		boolean isChanged = graph.retainAll(c);
		if(isChanged) {
			EdgeSet es = new TreeGraph();
			// The snapshot minus what survived gives the removed edges: keeping {x, y, z} against
			// {y} leaves {x, z} to report.
			postgraph.removeAll(graph);
			es.addAll(postgraph);
			eventlisteners.fireTrigger(this, new TreeGraph(), es);
		}
		return isChanged;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean removeAll(Collection<?> c) {
		// c is treated as a collection of edges; taking away the edges the graph lacks leaves
		// those of c that it holds, found before the removal changes that.
		EdgeSet es = new TreeGraph(); 
		es.addAll((Collection<? extends Edge>) c);
		// only the edges that the graph holds are removed
		es.removeAll(newEdges(es));
		boolean isChanged = graph.removeAll(c);
		if(isChanged) {
			eventlisteners.fireTrigger(this, new TreeGraph(), es);
		}
		return isChanged;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		// Edges are copied before clearing, and the trigger fires even when the graph was already
		// empty.
		EdgeSet es = new TreeGraph();
		es.addAll(graph);
		graph.clear();
		// the listeners stay, and hear of the removed edges
		eventlisteners.fireTrigger(this, new TreeGraph(), es);
	}

	@Override
	public GraphStreamContainer getStreams() {
		return graph.getStreams();
	}

	@Override
	public Node getFreshNode() {
		return graph.getFreshNode();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean addWithStreams(Edge e) {
		boolean added = graph.addWithStreams(e);
		if(added) {
			eventlisteners.fireCreateTriggers(this, e);
		}
		return added;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean addWithStreams(Edge e, Graph g) {
		boolean added = graph.addWithStreams(e,g);
		if(added) {
			eventlisteners.fireCreateTriggers(this, e);
		}
		return added;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean addAllWithStreams(Collection<? extends Edge> c) {
		// As in addAll, the new edges are found before the wrapped graph changes.
		EdgeSet es = newEdges(c);
		boolean isChanged = graph.addAllWithStreams(c);
		if(isChanged) {
			eventlisteners.fireTrigger(this, es, new TreeGraph());
		}
		return isChanged;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean addAllWithStreams(Collection<? extends Edge> c, Graph g) {
		EdgeSet es = newEdges(c);
		boolean isChanged = graph.addAllWithStreams(c,g);
		if(isChanged) {
			eventlisteners.fireTrigger(this, es, new TreeGraph());
		}
		return isChanged;
	}

	@Override
	public String toJSONString() throws IOException {
		return graph.toJSONString();
	}

	// the edges of c that the graph does not hold yet
	private EdgeSet newEdges(Collection<? extends Edge> c) {
		EdgeSet es = new TreeGraph();
		for(Edge e : c) {
			if(!graph.contains(e))
				es.add(e);
		}
		return es;
	}

	@Override
	public boolean removeAllWithStreams(Collection<? extends Edge> c) {
		// For each edge, the wrapped graph's stream container gets remove for both endpoints, then
		// the edge goes through this wrapper's remove so that it fires its own trigger. The &=
		// still calls remove after a failure, so every edge is processed, and the result is true
		// only if each removal succeeded.
		boolean all = true;

		for(Edge e: c) {
			graph.getStreams().remove(e.nodeA);
			graph.getStreams().remove(e.nodeB);
			all &= remove(e);
		}
		return all;
	}

}
