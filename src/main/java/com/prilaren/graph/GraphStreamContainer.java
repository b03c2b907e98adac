/*
 * Keeps GraphStreams in a two-level map from target Node to format Node to stream, so each target
 * and format pair holds at most one stream, and offers them as a Collection. A separate size
 * counter is raised and lowered by each add and remove path instead of being counted, and the
 * remove methods drop a target's inner map once it is empty, so each inner map present holds at
 * least one stream. Both levels are TreeMaps, so Node keys are ordered and must be comparable with
 * one another. Iteration and the array methods work on a fresh list built by all().
 */
package com.prilaren.graph;

import com.prilaren.exception.PrilaRenException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class GraphStreamContainer implements Collection<GraphStream> {
	private Map<Node, Map<Node, GraphStream>> streams = new TreeMap<>();
	
	/**
	 * Must equal the sum of the inner map sizes; each mutator below adjusts it by hand.
	 */
	private int size = 0;
	
	public Collection<GraphStream> all() {
		Collection<GraphStream> res = new ArrayList<>();
		Map<Node, GraphStream> s;
				
		// Gathers streams target by target in key order into a new list, so later changes to the
		// container don't alter it.
		for(Iterator<Map<Node, GraphStream>> it = streams.values().iterator(); it.hasNext();) {
			s = it.next();
			res.addAll(s.values());
		}
		
		return res;
	}
	
	public Collection<GraphStream> at(Node target) {
		if(!streams.containsKey(target)) {
			return null;
		}
		// Returns the inner map's live values view, not a copy; an absent target gives null rather
		// than an empty collection.
		return streams.get(target).values();
	}
	
	public GraphStream at(Node target, Node format) {
		if(!streams.containsKey(target)) {
			return null;
		}
		Map<Node, GraphStream> targetStreams = streams.get(target);
		if(!targetStreams.containsKey(format)) {
			return null;
		}
		return targetStreams.get(format);
	}
	
	public GraphStream find(String string) {
		throw new PrilaRenException("NotImplemented");
	}
	
	public GraphStream find(File file) {
		throw new PrilaRenException("NotImplemented");
	}
	
	public GraphStream find(ByteBuffer b) {
		throw new PrilaRenException("NotImplemented");
	}
	
	public GraphStream find(InputStream is) {
		throw new PrilaRenException("NotImplemented");
	}
	
	
	public GraphStream find(OutputStream os) {
		throw new PrilaRenException("NotImplemented");
	}
	
	public boolean add(Node target, Node format, String string) {
		try {
			// Wraps the constructor's IOException so these helpers throw unchecked; false means a
			// stream for that pair is already present.
			return add(new GraphStream(target, format, string));
		} catch (IOException e) {
			throw new PrilaRenException(e.getMessage(), e);
		}
	}
	
	public boolean add(Node target, Node format, File file, boolean append) {
		try {
			return add(new GraphStream(target, format, file, append));
		} catch (IOException e) {
			throw new PrilaRenException(e.getMessage(), e);
		}
	}
	
	public boolean add(Node target, Node format, File file) {
		try {
			return add(new GraphStream(target, format, file));
		} catch (IOException e) {
			throw new PrilaRenException(e.getMessage(), e);
		}
	}
	
	public boolean add(Node target, Node format, ByteBuffer b) {
		try {
			return add(new GraphStream(target, format, b));
		} catch (IOException e) {
			throw new PrilaRenException(e.getMessage(), e);
		}
	}
	
	public boolean remove(Node target, Node format) {
		if(!streams.containsKey(target)) {
			return false;
		}
		if(!streams.get(target).containsKey(format)) {
			return false;
		}
		// Dropping the emptied inner map makes at(target) return null once a target's last stream
		// is gone.
		streams.get(target).remove(format);
		if(streams.get(target).isEmpty()) {
			streams.remove(target);
		}
		size --;
		return true;
	}
	
	public boolean remove(Node target) {
		Map<Node, GraphStream> removed = streams.remove(target);
		if(removed != null) {
			// Lowers the count by every stream the target held, e.g. 3 formats lower it by 3.
			size -= removed.size();
		}
		return removed != null;
	}
	
	public boolean addClone(GraphStream gs) {
		// The clone shares the original's streams; a clone of a stream already held here is
		// refused, since its target and format are taken.
		return add((GraphStream)gs.clone());
	}
	
	public boolean addAllClone(Collection<? extends GraphStream> c) {
		if(c == null) {
			return false;
		}
		boolean all = true;
		
		for(GraphStream gs : c) {
			// Non-short-circuit, so the rest are still added after a refusal, and the result is
			// false if any one was refused.
			all &= addClone(gs);
		}
		
		return all;
	}
	
	public boolean addForced(GraphStream e) {
		Map<Node, GraphStream> targetStreams;
		
		if(!streams.containsKey(e.getTarget())) {
			targetStreams = new TreeMap<>();
			targetStreams.put(e.getFormat(), e);
			streams.put(e.getTarget(), targetStreams);
		}else{
			targetStreams = streams.get(e.getTarget());
			// a replaced stream leaves the size as it is
			if(targetStreams.put(e.getFormat(), e) != null) {
				return true;
			}
		}
		size ++;
		return true;
	}

	/*
	 * Collection methods
	 */
	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean isEmpty() {
		if(size == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean contains(Object o) {
		if(!(o instanceof GraphStream)) {
			// Anything but a GraphStream throws rather than giving false, so containsAll over a
			// mixed collection throws too.
			throw new ClassCastException();
		}
		if(isEmpty()) {
			return false;
		}
		GraphStream gs = (GraphStream)o;
		Map<Node, GraphStream> targetStreams;
		
		if(streams.containsKey(gs.getTarget())) {
			targetStreams = streams.get(gs.getTarget());
			if(targetStreams.containsKey(gs.getFormat())) {
				// Looked up by target and format, then matched with GraphStream.equals, so a
				// different stream under the same keys gives false.
				return targetStreams.get(gs.getFormat()).equals(gs);
			}
		}
		return false;
	}

	@Override
	public Iterator<GraphStream> iterator() {
		// Iterates a copy, so the container can change during iteration and removing through the
		// iterator touches only the copy.
		return all().iterator();
	}

	@Override
	public Object[] toArray() {
		return all().toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return all().toArray(a);
	}

	@Override
	public boolean add(GraphStream e) {
		Map<Node, GraphStream> targetStreams;
		
		if(!streams.containsKey(e.getTarget())) {
			targetStreams = new TreeMap<>();
			targetStreams.put(e.getFormat(), e);
			streams.put(e.getTarget(), targetStreams);
		}else{
			targetStreams = streams.get(e.getTarget());
			if(targetStreams.containsKey(e.getFormat())) {
				return false;
			}
			targetStreams.put(e.getFormat(), e);
		}
		size ++;
		return true;
	}

	@Override
	public boolean remove(Object o) {
		// A Node removes every stream of that target; a GraphStream removes whatever stream holds
		// its target and format, even one not equal to it.
		if(o instanceof Node) {
			return remove((Node)o);
		}else{
			if(!(o instanceof GraphStream)) {
				throw new ClassCastException();
			}
			GraphStream s = (GraphStream)o;
			return remove(s.getTarget(), s.getFormat());
		}
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		for(Object gs : c) {
			if(!contains(gs)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends GraphStream> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean hasChanged = false;
		
		for(Object o : c) {
			// Each element goes through remove(Object), so Nodes are accepted too and any other
			// type throws ClassCastException after earlier removals have already taken effect.
			if(remove(o)) {
				hasChanged = true;
			}
		}
		return hasChanged;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		// Replaces the map instead of emptying it, so views returned earlier by at(target) keep
		// their contents.
		streams = new TreeMap<>();
		size = 0;
	}
	
	@Override
	public GraphStreamContainer clone() {
		// Holds the same GraphStream objects, not clones, in fresh maps; add refuses none, since
		// the pairs here are already unique.
		GraphStreamContainer gsc = new GraphStreamContainer();

		for(GraphStream gs : this) {
			gsc.add(gs);
		}
		return gsc;
	}
}
