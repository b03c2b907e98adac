/*
 * Runs an OAuth2 authorization-code login that is described in the graph. When the engine matches
 * an authorization under a service's authorizations, onMatchFound finds the API profile with the
 * same tag in the database. It builds the authorization, token and refresh URLs from templated
 * parts and global placeholders, writes the authorization URL into the call node and registers two
 * listeners. A START_LOGIN edge fires the call node, and a redirect-received edge starts a thread
 * that extracts the code, POSTs it to the token URL and publishes the token through the shared
 * TOKEN_CALLBACK node. A token exchange can schedule its own refreshes, and failures are recorded
 * as serialized EXCEPTION streams on fresh nodes.
 */
package com.prilaren.graph.engine.plugin.authentication;

import com.prilaren.exception.PrilaRenException;
import com.prilaren.graph.Edge;
import com.prilaren.graph.Engine;
import com.prilaren.graph.Graph;
import com.prilaren.graph.GraphEventListenerContainer;
import com.prilaren.graph.GraphStream;
import com.prilaren.graph.NeighborNodeSet;
import com.prilaren.graph.Node;
import com.prilaren.graph.NodeInfo;
import com.prilaren.graph.NodeSet;
import com.prilaren.graph.NodeTreeSet;
import com.prilaren.graph.PatternGraph;
import com.prilaren.graph.StandardNodes;
import com.prilaren.graph.TreeGraph;
import com.prilaren.graph.engine.PluginFunctionality;
import com.prilaren.graph.event.Event;
import com.prilaren.graph.event.EventListener;
import com.prilaren.https.PrilaRenSSLContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class OAuth2AuthCode implements PluginFunctionality
{
	private static final PatternGraph _sPattern = generatePattern();

	private static PatternGraph generatePattern()
	{
		// Variables: 0 holds the global placeholders, 1 the service, 2 its authorizations, and 3
		// one authorization that is also marked AUTHORIZE; onMatchFound reads indices 0 and 3.
		PatternGraph p = new PatternGraph(4);

		try
		{
			p.addVariableNodeToNodeEdge(0, StandardNodes.GLOBAL_PLACEHOLDERS);
			p.addVariableNodesEdge(0, 1);

			p.addVariableNodeToNodeEdge(1, StandardNodes.SERVICE);
			p.addVariableNodesEdge(1, 2);

			p.addVariableNodeToNodeEdge(2, StandardNodes.AUTHORIZATIONS);
			p.addVariableNodesEdge(2, 3);

			p.addVariableNodeToNodeEdge(3, StandardNodes.AUTHORIZATION);
			p.addVariableNodeToNodeEdge(3, StandardNodes.AUTHORIZE);
		}
		catch(Exception e)
		{
		}

		return p;
	}

	@Override
	public PatternGraph getPattern()
	{
		return _sPattern;
	}

	@Override
	public void onMatchFound(Engine engine, Engine.OperationEdgeSets opset, Node[] relation, NodeSet matchExtendedNodes)
	{
		//noinspection ConstantConditions
		assert(engine.getDatabase() instanceof GraphEventListenerContainer);

		Graph graph = engine.getWorkingGraph();
		// The cast requires the database to be a GraphEventListenerContainer; the assert above
		// checks this only when assertions are enabled.
		final GraphEventListenerContainer database = (GraphEventListenerContainer)engine.getDatabase();
		final Node authNode = relation[3];

		// Takes the first neighbour that NodeInfo.isTag accepts, so when there are several tags
		// the neighbour iteration order decides which API is looked up.
		Node apiTag = null;
		for(Node neighbor : graph.getNeighbors(authNode))
		{
			if(NodeInfo.isTag(neighbor))
			{
				apiTag = neighbor;
				break;
			}
		}

		//noinspection ConstantConditions
		assert(apiTag!=null);

		// Search pattern: 0 is an API node with the same tag, 1 its profile, 2 the profile's
		// authorization, and 3, 4 and 5 are the authorization, token and refresh-token URL nodes
		// attached to 2.
		PatternGraph pg = new PatternGraph();
		try
		{
			pg.addVariableNodeToNodeEdge(0, StandardNodes.API);
			pg.addVariableNodeToNodeEdge(0, apiTag);
			pg.addVariableNodesEdge(0, 1);

			pg.addVariableNodeToNodeEdge(1, StandardNodes.PROFILE);
			pg.addVariableNodesEdge(1, 2);

			pg.addVariableNodeToNodeEdge(2, StandardNodes.AUTHORIZATION);
			pg.addVariableNodesEdge(2, 3);

			pg.addVariableNodeToNodeEdge(3, StandardNodes.AUTHORIZATION_URL);
			pg.addVariableNodesEdge(2, 4);

			pg.addVariableNodeToNodeEdge(4, StandardNodes.TOKEN_URL);
			pg.addVariableNodesEdge(2, 5);

			pg.addVariableNodeToNodeEdge(5, StandardNodes.REFRESH_TOKEN_URL);
		}
		catch(Exception e)
		{
		}

		// Only the first match is used; an empty result makes get(0) throw, and the catch below
		// turns that into a PrilaRenException.
		List<List<Node>> searchRes = database.search(pg);

		try
		{
			// relation[0] is the matched node linked to GLOBAL_PLACEHOLDERS, and its placeholders
			// fill the three URL templates.
			final String authorizationUrl = composeStringWithPlaceholders(database, searchRes.get(0).get(3), relation[0]);
			final String tokenUrl = composeStringWithPlaceholders(database, searchRes.get(0).get(4), relation[0]);
			final String refreshUrl = composeStringWithPlaceholders(database, searchRes.get(0).get(5), relation[0]);

			//add the AUTHORIZATION_URI_REDIRECT_RECEIVED listener
			database.addEventListener(new EventListener(new TreeGraph(new Edge(authNode, StandardNodes.AUTHORIZATION_URI_REDIRECT_RECEIVED)), null)
			{
				// The exchange runs on a new thread, so the listener returns without waiting for
				// the HTTP round trip; tokenUrl and refreshUrl are captured from the enclosing
				// match.
				@Override
				public void on(Event e)
				{
					Thread exchangeThread = new Thread()
					{
						@Override
						public void run()
						{
							try
							{
								//get the URL where the caller was redirected
								Node uriNode = database.getNeighbors(authNode).with(StandardNodes.AUTHORIZATION_URI_REDIRECT).first();
								String responseUri = NodeInfo.getString(uriNode);

								//parse the query part from the URL
								URL url = new URL(responseUri);
								// A redirect with no query, a pair without '=' or a missing code
								// makes splitQuery or URLEncoder.encode throw, and that exception
								// is recorded by the catch below.
								Map<String, String> query = splitQuery(url);

								//extract the code ("code" is defined in the OAuth2 specification)
								String code = query.get("code");

								//POST the code to the token URL and store the resulting token
								String token = exchangeCode(tokenUrl, code, refreshUrl, false, database);
								// The token goes to the AUTHORIZATION_ANSWER node of the first
								// node linked to TOKEN_CALLBACK; every exchange and refresh writes
								// there, so the latest token overwrites earlier ones.
								Node tcbNode = database.getNeighbors(StandardNodes.TOKEN_CALLBACK).first();
								Node tokenNode = database.getNeighbors(tcbNode).with(StandardNodes.AUTHORIZATION_ANSWER).first();
								NodeInfo.storeString(tokenNode, token);

								//trigger the shared TOKEN_CALLBACK fire node
								database.add(new Edge(tcbNode, StandardNodes.FIRE));
							}
							catch(Exception e)
							{
								// Failures are published to the graph: the exception is
								// Java-serialized into a stream on a fresh node, and the EXCEPTION
								// edge is added even if serialization failed.
								Node exceptionNode = database.getFreshNode();

								ByteArrayOutputStream baos = new ByteArrayOutputStream();

								try
								{
									ObjectOutputStream oos = new ObjectOutputStream(baos);
									oos.writeObject(e);
									database.getStreams().add(new GraphStream(exceptionNode, StandardNodes.EXCEPTION, null, baos));
								}
								catch(IOException e1)
								{
									e1.printStackTrace();
								}

								database.add(new Edge(exceptionNode, StandardNodes.EXCEPTION));
							}
						}
					};
					exchangeThread.start();
				}
			});

			//store the authorization URL and add the AUTHORIZATION_START_LOGIN listener
			Node oucCore = database.getNeighbors(authNode).with(StandardNodes.AUTHORIZATION_CALL).first();
			// The authorization URL is stored before the login listener is registered, so the URL
			// node is already filled when the call node is fired.
			Node oucURL = database.getNeighbors(oucCore).with(StandardNodes.URL).first();
			NodeInfo.storeString(oucURL, authorizationUrl);
			database.addEventListener(new OpenLoginEventListener(database, authNode));
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
			throw new PrilaRenException();
		}

	}

	/**
	 * Starts the login. It reacts to an AUTHORIZATION_START_LOGIN edge on the authorization node
	 * by consuming that edge and adding FIRE to the node's AUTHORIZATION_CALL node, whose URL
	 * holds the authorization URL.
	 */
	private static class OpenLoginEventListener extends EventListener
	{
		private GraphEventListenerContainer mGraph;
		private Node mAuthorizationCore;

		public OpenLoginEventListener(GraphEventListenerContainer graph, Node authorizationCore)
		{
			super(new TreeGraph(new Edge(authorizationCore, StandardNodes.AUTHORIZATION_START_LOGIN)), null);

			mGraph = graph;
			mAuthorizationCore = authorizationCore;
		}

		@Override
		public void on(Event e)
		{
			// Consumes the trigger edge so that it does not stay in the graph after the login call
			// is fired.
			mGraph.remove(new Edge(mAuthorizationCore, StandardNodes.AUTHORIZATION_START_LOGIN));

			Node oucCore = mGraph.getNeighbors(mAuthorizationCore).with(StandardNodes.AUTHORIZATION_CALL).first();
			mGraph.add(new Edge(oucCore, StandardNodes.FIRE));
		}
	}

	/**
	 * Joins the parts of a URL template stored as neighbours of core, where part i is the
	 * neighbour linked to the index node for i. A placeholder part becomes the URL-encoded value
	 * of the first GLOBAL_PLACEHOLDER under phNode whose tags include all of the part's tags, and
	 * contributes nothing if none matches. Literal parts are appended unencoded.
	 */
	private String composeStringWithPlaceholders(Graph graph, Node core, Node phNode) throws UnsupportedEncodingException
	{
		NeighborNodeSet stringNeighbors = graph.getNeighbors(core);

		StringBuilder stringBuilder = new StringBuilder();

		// The loop covers size()-2 indices, so two of core's neighbours are not counted as parts;
		// with 5 neighbours it reads indices 0, 1 and 2, and a missing index is skipped rather
		// than ending the loop.
		for(int i = 0; i < stringNeighbors.size() - 2; i++)
		{
			Node partNode = stringNeighbors.with(NodeInfo.getNodeFromIndex(i)).first();

			if(partNode == null)
				continue;

			NeighborNodeSet partNeighbors = graph.getNeighbors(partNode);
			if(partNeighbors.contains(StandardNodes.PLACEHOLDER))
			{
				NeighborNodeSet tagNeighbors = graph.getNeighbors(partNode).with(StandardNodes.TAGS).first().getNeighbors();

				NodeTreeSet tags = new NodeTreeSet();
				for(Node tagNeighbor : tagNeighbors)
				{
					if(NodeInfo.isTag(tagNeighbor))
						tags.add(tagNeighbor);
				}

				//use the first global placeholder whose tags include all tags of this part
				for(Node placeholderNode : graph.getNeighbors(phNode).with(StandardNodes.GLOBAL_PLACEHOLDER))
				{
					Node tagNode = graph.getNeighbors(placeholderNode).with(StandardNodes.TAGS).first();
					NeighborNodeSet phTagNeighbors = graph.getNeighbors(tagNode);
					if(phTagNeighbors.containsAll(tags))
					{
						String phValue = NodeInfo.getString(placeholderNode);
						stringBuilder.append(URLEncoder.encode(phValue, "UTF-8"));
						break;
					}
				}
			}
			else
			{
				String urlPart = NodeInfo.getString(partNode);
				stringBuilder.append(urlPart);
			}
		}

		return stringBuilder.toString();
	}

	/**
	 * Splits the URL's query into decoded name/value pairs in their original order, and a repeated
	 * name keeps its last value. The URL must have a query and every pair must contain '=',
	 * because otherwise getQuery returns null or substring receives -1 and throws.
	 */
	private static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException
	{
		Map<String, String> query_pairs = new LinkedHashMap<>();
		String query = url.getQuery();
		String[] pairs = query.split("&");
		for(String pair : pairs)
		{
			int idx = pair.indexOf("=");
			query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx+1), "UTF-8"));
		}
		return query_pairs;
	}

	/**
	 * Fills the template with the URL-encoded code, POSTs its query string as a form body to the
	 * part before '?', and returns access_token from the JSON reply; when refresh is true,
	 * {refresh_token} is filled instead of {code}. Example: template T?grant_type=x&code={code}
	 * with code ab/c POSTs grant_type=x&code=ab%2Fc to T.
	 */
	private String exchangeCode(String tokenUrl, String code, final String refreshUrl, boolean refresh, final Graph database) throws Exception
	{
		String encodedCode = URLEncoder.encode(code, "UTF-8");
		String inserted = refresh ? tokenUrl.replace("{refresh_token}", encodedCode) : tokenUrl.replace("{code}", encodedCode);

		URL u = new URL(inserted);

		String body = u.getQuery();

		// The filled template must contain '?', and the target must be an https URL because the
		// connection is cast to HttpsURLConnection.
		String target = inserted.substring(0, inserted.indexOf("?"));
		URL targetUrl = new URL(target);

		HttpsURLConnection connection = (HttpsURLConnection)targetUrl.openConnection();

		// When PrilaRenSSLContext provides a socket factory, it replaces the default for this
		// connection.
		if(PrilaRenSSLContext.getSocketFactory() != null)
			connection.setSSLSocketFactory(PrilaRenSSLContext.getSocketFactory());

		connection.setRequestMethod("POST");

		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("Content-Length", String.valueOf(body.length()));

		OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
		writer.write(body);
		writer.flush();

		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

		String inputLine;
		StringBuffer response = new StringBuffer();

		// readLine drops line breaks, so the buffer holds the JSON body without them.
		while ((inputLine = in.readLine()) != null)
			response.append(inputLine);

		in.close();
		writer.close();
		connection.disconnect();

		JSONParser parser = new JSONParser();
		// json-simple parses integers as Long, and the expires_in cast in the refresh thread
		// relies on that.
		final JSONObject respJson = (JSONObject) parser.parse(response.toString());
		String token = (String)respJson.get("access_token");

		// A refresh reply without a new refresh_token keeps the one just used, so the next
		// scheduled refresh can still run.
		if(refresh && !respJson.containsKey("refresh_token"))
			respJson.put("refresh_token", code);

		// A refresh is scheduled only when the reply has both refresh_token and expires_in and a
		// refresh URL was composed; each refresh calls exchangeCode again, which can schedule the
		// next one.
		if(respJson.containsKey("refresh_token") && respJson.containsKey("expires_in") && refreshUrl.length() > 0)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						// Example: expires_in 3600 sleeps 3,600,000 - 60,000 = 3,540,000 ms; an
						// expires_in below 60 gives a negative delay, which sleep rejects with an
						// exception handled below.
						Thread.sleep(1000L*(Long) respJson.get("expires_in") - 60000L); //refresh one minute before the token expires

						// refreshUrl is passed as both the template and the refresh URL, so it
						// must contain {refresh_token} for the refresh token to be inserted.
						String newToken = exchangeCode(refreshUrl, (String) respJson.get("refresh_token"), refreshUrl, true, database);

						Node tcbNode = database.getNeighbors(StandardNodes.TOKEN_CALLBACK).first();
						Node tokenNode = database.getNeighbors(tcbNode).with(StandardNodes.AUTHORIZATION_ANSWER).first();
						NodeInfo.storeString(tokenNode, newToken);

						// FIRE is removed before it is added again, so the edge is inserted anew
						// even if the previous trigger's edge is still present.
						database.remove(new Edge(tcbNode, StandardNodes.FIRE));
						database.add(new Edge(tcbNode, StandardNodes.FIRE));
					}
					catch(Exception e)
					{
						// Records the failure in the same way as the redirect thread, covering
						// sleep, refresh and storage errors.
						Node exceptionNode = database.getFreshNode();

						ByteArrayOutputStream baos = new ByteArrayOutputStream();

						try
						{
							ObjectOutputStream oos = new ObjectOutputStream(baos);
							oos.writeObject(e);
							database.getStreams().add(new GraphStream(exceptionNode, StandardNodes.EXCEPTION, null, baos));
						}
						catch(IOException e1)
						{
							e1.printStackTrace();
						}

						database.add(new Edge(exceptionNode, StandardNodes.EXCEPTION));
					}
				}
			}.start();
		}

		return token;
	}
}
