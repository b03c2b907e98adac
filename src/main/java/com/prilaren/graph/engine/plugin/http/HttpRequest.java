/*
 * Carries out HTTP requests described in the engine's working graph. A request is a node tagged
 * HTTP_REQUEST whose neighbours hold the URL, the headers and the body. The response stream is
 * then attached as a new node tagged HTTP_RESPONSE. onMatchFound skips requests that already have
 * a response and starts a worker thread for the rest. That thread runs onMatchFoundInstance and
 * then resumes the engine. If the thread fails, the exception is serialized into the database.
 * onMatchFoundInstance picks the method from the request's tag. makeRequest opens the connection,
 * sends the headers and body, follows 302 redirects by calling itself, and turns status 400 and
 * above into an exception.
 */
package com.prilaren.graph.engine.plugin.http;

import com.prilaren.exception.PrilaRenException;
import com.prilaren.graph.Edge;
import com.prilaren.graph.Engine;
import com.prilaren.graph.Graph;
import com.prilaren.graph.GraphStream;
import com.prilaren.graph.Node;
import com.prilaren.graph.NodeInfo;
import com.prilaren.graph.NodeSet;
import com.prilaren.graph.PatternGraph;
import com.prilaren.graph.StandardNodes;
import com.prilaren.graph.engine.PluginFunctionality;
import com.prilaren.https.PrilaRenSSLContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpRequest implements PluginFunctionality {
	/**
	 * Built once and shared by every instance, since the pattern never changes.
	 */
	private static final PatternGraph _sPattern = generatePattern();
	
	private static PatternGraph generatePattern() {
		PatternGraph p = new PatternGraph(1);
		
		try {
			// Variable 0 is the request node. Variables 1 to 3 are its URL, headers and body
			// neighbours, and onMatchFoundInstance reads them from relation in that order.
			p.addVariableNodeToNodeEdge(0, StandardNodes.HTTP_REQUEST);
			
			p.addVariableNodesEdge(0, 1);
			p.addVariableNodeToNodeEdge(1, StandardNodes.URL);
			
			p.addVariableNodesEdge(0, 2);
			p.addVariableNodeToNodeEdge(2, StandardNodes.HTTP_REQUEST_HEADERS);
			
			p.addVariableNodesEdge(0, 3);
			p.addVariableNodeToNodeEdge(3, StandardNodes.HTTP_REQUEST_BODY);
		}
		catch (Exception e) {}
		
		return p;
	}
	
	@Override
	public PatternGraph getPattern() {
		return _sPattern;
	}

	@Override
	public void onMatchFound(final Engine engine,
			final Engine.OperationEdgeSets opset,
			final Node[] relation,
			final NodeSet matchExtendedNodes) {
		
		final Graph graph = engine.getWorkingGraph();
		// A request that already has a response neighbour is not sent again when the engine
		// matches it once more.
		if (!graph.getNeighbors(relation[0]).with(StandardNodes.HTTP_RESPONSE).isEmpty()) {
			return;
		}
		
		// The request runs off the calling thread, so the engine is resumed from here once the
		// response edges are in place.
		Thread t = new Thread() {
			public void run() {
				try {
					onMatchFoundInstance(engine, opset, relation, matchExtendedNodes);
					
					engine.resumeComputing();
				}
				catch (Exception e) {
					// store the serialized exception in the database as an exception node
					Graph db = engine.getDatabase();
					
					// Failures are recorded in the database as a fresh node tagged EXCEPTION, with
					// the serialized exception bytes attached as a stream of that node.
					Node exceptionNode = db.getFreshNode();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try {
						ObjectOutputStream oos = new ObjectOutputStream(baos);
						oos.writeObject(e);
						
						db.getStreams().add(new GraphStream(exceptionNode, StandardNodes.EXCEPTION, null, baos));
					}
					catch (IOException e1) {
						e1.printStackTrace();
					}
					
					// The EXCEPTION edge is added even when serialization failed and no stream was
					// stored.
					db.add(new Edge(exceptionNode, StandardNodes.EXCEPTION));
				}
			}
		};
		
		t.start();
	}
	
	@SuppressWarnings("unchecked")
	public void onMatchFoundInstance(Engine engine,
			Engine.OperationEdgeSets opset,
			Node[] relation,
			NodeSet matchExtendedNodes) {
		Graph graph = engine.getWorkingGraph();
		
		// relation[1], relation[2] and relation[3] follow the pattern's variables 1 to 3: URL,
		// headers and body.
		String url = NodeInfo.getString(relation[1]);
		Map<String, String> headers = NodeInfo.getJSONObject(relation[2]);
		Object body = NodeInfo.getUnknown(relation[3]);
		
		boolean hasBody;
		String method;
		// The first tag found wins, checked in the order GET, PUT, POST, DELETE. For example, a
		// node tagged both PUT and GET is sent as GET.
		if (graph.contains(new Edge(relation[0], StandardNodes.HTTP_REQUEST_GET))) {
			method = "GET";
			hasBody = false;
		}
		else if (graph.contains(new Edge(relation[0], StandardNodes.HTTP_REQUEST_PUT))) {
			method = "PUT";
			hasBody = true;
		}
		else if (graph.contains(new Edge(relation[0], StandardNodes.HTTP_REQUEST_POST))) {
			method = "POST";
			hasBody = true;
		}
		else if (graph.contains(new Edge(relation[0], StandardNodes.HTTP_REQUEST_DELETE))) {
			method = "DELETE";
			hasBody = false;
		}
		else {
			// Thrown on the worker thread, so run's catch records it as an exception node.
			throw new PrilaRenException("No proper request type attached");
		}
		
		// A missing body turns off body writing even for PUT and POST.
		if (body == null) {
			hasBody = false;
		}
		
		InputStream response = makeRequest(url, headers, body, method, hasBody);
		
		// The response node is a fresh node from relation[0]. It is linked to the request and
		// tagged, which makes the guard in onMatchFound skip this request later.
		Node responseNode = relation[0].getFreshNode();
		NodeInfo.storeInputStream(responseNode, response);
		
		graph.add(new Edge(relation[0], responseNode));
		graph.add(new Edge(responseNode, StandardNodes.HTTP_RESPONSE));
	}
	
	@SuppressWarnings("unchecked")
	private InputStream makeRequest(String url, Map<String, String> headers, Object body, String method, boolean hasBody) {
		HttpURLConnection connection = null;
		OutputStream os = null;
		InputStream is = null;
		
		try {
			URL u = new URL(url);
			
			String prot = u.getProtocol();
			if (prot.equals("http")) {
				connection = (HttpURLConnection) u.openConnection();
			}
			else if (prot.equals("https")) {
				connection = (HttpsURLConnection) u.openConnection();
				
				// A null factory leaves the connection's default SSL socket factory in place.
				SSLSocketFactory socketFactory = PrilaRenSSLContext.getSocketFactory();
				if (socketFactory != null) {
					((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
				}
			}
			else {
				throw new Exception("Unknown protocol");
			}
			connection.setRequestMethod(method);
			// A POST without a Content-Type header gets an empty one. Caller headers are applied
			// after this with addRequestProperty, which adds values rather than replacing them.
			if (method.equals("POST") && !headers.containsKey("Content-Type")) {
				connection.setRequestProperty("Content-Type", "");
			}
			
			for (Map.Entry<String, String> e : headers.entrySet()) {
				connection.addRequestProperty(e.getKey(), e.getValue());
			}
			
			// prepare connection
			connection.setDoInput(true);
			if (hasBody) {
				connection.setDoOutput(true);
				
				// write request body
				os = connection.getOutputStream();
				// InputStream bodies are copied raw to os in 64 KiB chunks and then closed. Any
				// other body is written as its toString() text through this writer, which uses the
				// platform default charset. Closing the writer flushes it and closes os.
				OutputStreamWriter wr = new OutputStreamWriter(os);
				if (body instanceof InputStream) {
					InputStream stream = (InputStream) body;
						
					byte[] buffer = new byte[65536];
					int len;
					while ((len = stream.read(buffer, 0, buffer.length)) != -1) {
						os.write(buffer, 0, len);
					}
					stream.close();
				}
				else {
					String bodyString = body.toString();
					wr.write(bodyString);
				}
				wr.close();
			}
			
			// get response
			int status = connection.getResponseCode();
			// Only 302 is followed. The call repeats with the same headers, body and method at the
			// Location URL, and nothing limits how deep the recursion goes.
			if (status == HttpURLConnection.HTTP_MOVED_TEMP) {
				String redUrl = connection.getHeaderField("Location");
				
				return makeRequest(redUrl, headers, body, method, hasBody);
			}
			else if (status >= 400) {
				// the finally block closes the error stream; an error without a body has an empty text
				is = connection.getErrorStream();
				// The \A delimiter makes the whole error body a single token.
				Scanner scanner = is == null ? null : new Scanner(is, "UTF-8").useDelimiter("\\A");
				String sResponseError = scanner != null && scanner.hasNext() ? scanner.next() : "";
				
				throw new PrilaRenException("HttpRequest error: " + status + ", '" + sResponseError + "'");
			}
			
			// This stream is not assigned to is, so the finally block leaves it open. The caller
			// stores it in the response node.
			return connection.getInputStream();
		}
		catch (Exception e) {
			// Every failure, including the PrilaRenException thrown above, is rethrown wrapped in
			// a new PrilaRenException that keeps the message.
			throw new PrilaRenException(e.getMessage(), e);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
