/*
 * Builds a read-only graph for one HTTP request, in the shape HttpRequest's pattern matches. A
 * core node is tagged HTTP_REQUEST and with a method tag, and it links to URL, headers and body
 * nodes that carry their own tags. Values are stored with NodeInfo on fresh nodes taken from an
 * internal TreeGraph. The graph supports only iteration, which yields its edges in a fixed order;
 * the other queries throw.
 */
package com.prilaren.graph.engine.plugin.http;

import com.prilaren.exception.PrilaRenException;
import com.prilaren.graph.AbstractGraph;
import com.prilaren.graph.Edge;
import com.prilaren.graph.Graph;
import com.prilaren.graph.NeighborNodeSet;
import com.prilaren.graph.Node;
import com.prilaren.graph.NodeInfo;
import com.prilaren.graph.NodeSet;
import com.prilaren.graph.StandardNodes;
import com.prilaren.graph.TreeGraph;

import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONObject;

public class HttpRequestGraph extends AbstractGraph {
	/**
	 * Used only to hand out fresh nodes. The constructor makes it use this graph's streams before
	 * any node is created.
	 */
	private Graph g = new TreeGraph();
	private Node core;
	private Node url, headers, body;
	/**
	 * When non-null, the iterator emits two more edges linking core to this node and tagging it
	 * HTTP_RESPONSE.
	 */
	private Node response;
	
	private Node methodNode;
	
	public HttpRequestGraph(HttpMethod method, String url, Map<String, String> headers, Object body) {
		((AbstractGraph) this.g).setStreams(this.getStreams());

		this.core = this.g.getFreshNode();

		this.url = this.g.getFreshNode();
		NodeInfo.storeString(this.url, url);

		this.headers = this.g.getFreshNode();
		NodeInfo.storeJSONObject(this.headers, new JSONObject(headers));

		// The body node is always created, so the edge tagged HTTP_REQUEST_BODY exists even when
		// no body value is stored.
		this.body = this.g.getFreshNode();
		if (body != null) {
			NodeInfo.storeUnknown(this.body, body);
		}

		switch (method) {
		case GET:
			methodNode = StandardNodes.HTTP_REQUEST_GET;
			break;
		case POST:
			methodNode = StandardNodes.HTTP_REQUEST_POST;
			break;
		case PUT:
			methodNode = StandardNodes.HTTP_REQUEST_PUT;
			break;
		case DELETE:
			methodNode = StandardNodes.HTTP_REQUEST_DELETE;
			break;
		default:
			break;
		}
	}
	
	public Node getCore() {
		return this.core;
	}
	
	@Override
	public Iterator<Edge> iterator() {
		Iterator<Edge> it = new Iterator<Edge>() {
			// i is the position in the fixed edge sequence: 8 edges, or 10 when response is set.
			private int i;
			private boolean finInternal = false;
			
			@Override
			public boolean hasNext() {
				return !finInternal;
			}
			
			@Override
			public Edge next() {
				Edge ret = null;
				switch (i) {
				case 0:
					ret = new Edge(core, StandardNodes.HTTP_REQUEST);
					i++;
				break;
				case 1:
					ret = new Edge(core, methodNode);
					i++;
				break;
				case 2:
					ret = new Edge(core, url);
					i++;
				break;
				case 3:
					ret = new Edge(url, StandardNodes.URL);
					i++;
				break;
				case 4:
					ret = new Edge(core, body);
					i++;
				break;
				case 5:
					ret = new Edge(body, StandardNodes.HTTP_REQUEST_BODY);
					i++;
				break;
				case 6:
					ret = new Edge(core, headers);
					i++;
				break;
				case 7:
					ret = new Edge(headers, StandardNodes.HTTP_REQUEST_HEADERS);
					
					// Without a response, iteration ends after the headers edge.
					if (response == null) {
						finInternal = true;
					}
					else {
						i++;
					}
				break;
				case 8:
					ret = new Edge(core, response);
					i++;
				break;
				case 9:
					ret = new Edge(response, StandardNodes.HTTP_RESPONSE);
					// Resetting i has no further effect, because finInternal now makes hasNext
					// return false.
					i = 0;
					
					finInternal = true;
				break;
				}
				return ret;
			}
			
			@Override
			public void remove() {
				// Edges are computed on the fly, so there is nothing to remove.
				throw new PrilaRenException();
			}
		};
		
		return it;
	}
	
	@Override
	public NeighborNodeSet getNeighbors(Node node) {
		throw new UnsupportedOperationException();
	}

	@Override
	public NodeSet getNodes() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean contains(Object o) {
		throw new UnsupportedOperationException();
	}
}
