/*
 * Assembles the graph as TreeGraph edges between fresh nodes and standard node constants, then
 * serialises it for Endpoint. The constructor builds the whole service; authorization may be
 * called afterwards to add the OAuth2 parts. Call json last, since it reads the graph as it stands
 * at that moment. The same tag node sits on entities in different parts, for example CITY_TAG on
 * the action input and on the query placeholder.
 */
package com.prilaren.userInterface;

import static com.prilaren.graph.StandardNodes.*;

import com.prilaren.graph.Edge;
import com.prilaren.graph.Node;
import com.prilaren.graph.NodeInfo;
import com.prilaren.graph.TreeGraph;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the service graph of a weather API as ../shared/GRAPHS.md describes it:
 * the action getWeather(city) of the service, the API model with the operation
 * GET or POST {baseUrl}/weather, and the rule that completes the request.
 */
public class ServiceGraph {

	/**
	 * Fixed ids let schema text name the tags as strings; "1337.4" of TEMPERATURE_TAG also appears
	 * in RESTCallTest's schemas.
	 */
	public static final Node OPERATION_TAG = new Node("1337.1");
	public static final Node BASE_URL_TAG = new Node("1337.2");
	public static final Node CITY_TAG = new Node("1337.3");
	public static final Node TEMPERATURE_TAG = new Node("1337.4");

	private final TreeGraph graph = new TreeGraph();
	/**
	 * These fields are initialised before the constructor body runs, so the constructor and
	 * authorization can both attach to them.
	 */
	private final Node service = graph.getFreshNode();
	private final Node globalPlaceholders = graph.getFreshNode();
	private final Node api = graph.getFreshNode();
	private final Node profile = graph.getFreshNode();

	/**
	 * @param method HTTP_REQUEST_GET: the city goes into the query; else the body schema builds the body
	 */
	public ServiceGraph(Node method, String bodySchema) {
		add(service, SERVICE);
		add(service, fresh(ACTIONS));
		add(service, globalPlaceholders);
		add(globalPlaceholders, GLOBAL_PLACEHOLDERS);
		globalPlaceholder("baseUrl", BASE_URL_TAG);

		Node action = string(fresh(ACTION), "getWeather");
		add(action, OPERATION);
		add(action, REST_CALL_INIT);
		add(action, OPERATION_TAG);
		Node inputs = fresh(INPUTS);
		Node outputs = fresh(OUTPUTS);
		add(action, inputs);
		add(action, outputs);
		// The key "city" is the name callers use in the locals they pass to Endpoint.call.
		add(inputs, keyed(entity(fresh(INPUT), STRING_TYPE, CITY_TAG), "city"));
		add(outputs, keyed(entity(fresh(OUTPUT), NUMBER_TYPE, TEMPERATURE_TAG), "temperature"));

		add(api, API);
		Node grounding = fresh(GROUNDING);
		add(api, grounding);
		// The base URL is one composed part: a placeholder with the same tag as the baseUrl
		// global.
		add(grounding, composed(fresh(BASE_URL), placeholder(STRING_TYPE, BASE_URL_TAG)));
		Node model = fresh(MODEL);
		Node operations = fresh(OPERATIONS);
		add(api, model);
		add(model, operations);
		// The model lists the operation only by OPERATION_TAG, the tag shared with the action and
		// the operation definition.
		add(operations, OPERATION_TAG);
		add(api, profile);
		add(profile, PROFILE);

		Node definition = fresh(OPERATION);
		add(definition, OPERATION_TAG);
		Node response = fresh(RESPONSE);
		add(definition, response);
		add(response, string(fresh(RESPONSE_INFO), "{\"type\": \"" + OBJECT_TYPE + "\", \"required\": [\"temp\"], "
				+ "\"properties\": {\"temp\": {\"type\": \"" + NUMBER_TYPE + "\", \"tags\": [\"" + TEMPERATURE_TAG + "\"]}}}"));
		Node request = fresh(REQUEST);
		add(definition, request);
		add(request, string(fresh(PATH), "/weather"));
		Node query = fresh(QUERY);
		add(request, query);
		// Only GET gets a city query parameter. For POST the query node stays empty and the body
		// schema carries the city.
		if(method.equals(HTTP_REQUEST_GET)) {
			Node param = keyed(fresh(QUERY_PARAM), "city");
			add(query, param);
			add(param, composed(fresh(VALUE), placeholder(STRING_TYPE, CITY_TAG)));
		}
		Node methodNode = fresh(METHOD);
		add(request, methodNode);
		add(methodNode, method);
		add(request, fresh(HEADERS));
		// The body schema is stored for both methods; the GET tests pass "{}".
		add(request, string(fresh(BODY_INFO), bodySchema));

		completionRule();
	}

	/**
	 * Adds the OAuth2 authorization "weatherApi" of the service and the URLs of its API:
	 * the login page of the authorization URL stays unopened, the token URLs point to tokenServer.
	 */
	public void authorization(String tokenServer) {
		Node apiTag = new Node("1337.5");
		Node clientIdTag = new Node("1337.6");
		globalPlaceholder("clientId", clientIdTag);

		Node authorizations = fresh(AUTHORIZATIONS);
		add(service, authorizations);
		// "weatherApi" is the name that Endpoint.authorize and createWebAuthorization look up.
		Node authorization = string(fresh(AUTHORIZATION, apiTag), "weatherApi");
		add(authorizations, authorization);
		add(authorization, string(fresh(AUTHORIZATION_URI_REDIRECT_PATTERN), "http://localhost/callback"));

		add(api, apiTag);
		Node definition = fresh(AUTHORIZATION);
		add(profile, definition);
		// Composed of three parts in order: the fixed start, the clientId placeholder, and the
		// fixed rest.
		urlOf(definition, AUTHORIZATION_URL, string(fresh(), "http://localhost/login?client_id="), placeholder(STRING_TYPE, clientIdTag),
				string(fresh(), "&response_type=code&redirect_uri=http://localhost/callback"));
		urlOf(definition, TOKEN_URL, string(fresh(), tokenServer + "/token?grant_type=authorization_code&code={code}&client_id="),
				placeholder(STRING_TYPE, clientIdTag));
		urlOf(definition, REFRESH_TOKEN_URL, string(fresh(), tokenServer + "/token?grant_type=refresh_token&refresh_token={refresh_token}"));
	}

	/**
	 * The parts keep their order, because composed numbers them from 0.
	 */
	private void urlOf(Node definition, Node kind, Node... parts) {
		add(definition, composed(fresh(kind), parts));
	}

	private void globalPlaceholder(String key, Node tag) {
		add(globalPlaceholders, keyed(entity(fresh(GLOBAL_PLACEHOLDER), STRING_TYPE, tag), key));
	}

	public InputStream json() throws IOException {
		// Each call serialises the current graph into a new stream in UTF-8.
		return new ByteArrayInputStream(graph.toJSONString().getBytes("UTF-8"));
	}

	// x – OPERATION, x – REST_CALL_IN_PROGRESS, x – c – HTTP_REQUEST, c – r – HTTP_RESPONSE: x becomes REST_CALL_FINISH
	private void completionRule() {
		// p holds the pattern to match and q the actions; the edge p–q pairs them into one rule.
		Node p = fresh(EQ_EDGES);
		Node q = fresh(EQ_EDGES);
		add(p, q);
		// Each variable carries its constants and ANY, and belongs to pattern p; v0 stands for the
		// node x of the rule.
		Node v0 = variable(p, OPERATION, REST_CALL_IN_PROGRESS);
		Node v1 = variable(p, HTTP_REQUEST);
		Node v2 = variable(p, HTTP_RESPONSE);
		add(v0, v1);
		add(v1, v2);
		// w is tied to v0 through the chain v0 – e1 – e2 – w. The two actions name w, so they act
		// on the node matched by v0.
		Node w = fresh(ANY);
		Node e1 = fresh(EQ_NODE);
		Node e2 = fresh(EQ_NODE);
		add(v0, e1);
		add(e1, e2);
		add(e2, w);
		add(q, fresh(CREATE_EDGE, w, REST_CALL_FINISH));
		add(q, fresh(REMOVE_EDGE, w, REST_CALL_IN_PROGRESS));
	}

	/**
	 * Builds a pattern variable: a fresh node with the given constants, an edge to its pattern p,
	 * and ANY.
	 */
	private Node variable(Node p, Node... constants) {
		Node v = fresh(constants);
		add(v, p);
		add(v, ANY);
		return v;
	}

	private Node fresh(Node... neighbours) {
		Node n = graph.getFreshNode();
		for(Node neighbour : neighbours)
			add(n, neighbour);
		return n;
	}

	private void add(Node a, Node b) {
		graph.add(new Edge(a, b));
	}

	private Node string(Node n, String value) {
		NodeInfo.storeString(n, value);
		return n;
	}

	private Node keyed(Node n, String key) {
		add(n, string(fresh(KEY), key));
		return n;
	}

	// an information entity of the type, with the tags
	private Node entity(Node n, Node type, Node... tags) {
		// Every entity also gets empty UNIT and FORMAT nodes next to its type and tags.
		add(n, INFORMATION_ENTITY);
		add(n, fresh(TYPE, type));
		Node tagsNode = fresh(TAGS);
		add(n, tagsNode);
		for(Node tag : tags)
			add(tagsNode, tag);
		add(n, fresh(UNIT));
		add(n, fresh(FORMAT));
		return n;
	}

	private Node placeholder(Node type, Node... tags) {
		return entity(fresh(PLACEHOLDER), type, tags);
	}

	// a string composed of the parts #0, #1, ...
	private Node composed(Node n, Node... parts) {
		for(int i = 0; i < parts.length; i++) {
			add(n, parts[i]);
			// Each part is linked to the node for its index, for example the second part to index
			// 1, which fixes the order of the parts.
			add(parts[i], NodeInfo.getNodeFromIndex(i));
		}
		return n;
	}
}
