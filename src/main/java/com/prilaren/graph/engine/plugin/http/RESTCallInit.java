/*
 * Turns an operation node marked for a REST call into a pending HTTP request inside the graph
 * engine. The static pattern matches an operation core together with its inputs and outputs nodes.
 * On a match, onMatchFound reads the operation's API definition from the database graph and builds
 * the URL, method, headers and body from the definition nodes, the operation's input entities and
 * the service's global placeholders. It queues an HttpRequestGraph and a response holder node in
 * the engine's create set, then swaps the trigger edge for an in-progress edge. BodyFactory turns
 * a JSON schema stored on the body node into the request body, matching each schema field against
 * the inputs.
 */
package com.prilaren.graph.engine.plugin.http;

import com.prilaren.exception.PrilaRenException;
import com.prilaren.exception.DataAccessException;
import com.prilaren.graph.Edge;
import com.prilaren.graph.Engine;
import com.prilaren.graph.Graph;
import com.prilaren.graph.Node;
import com.prilaren.graph.NodeInfo;
import com.prilaren.graph.NodeSet;
import com.prilaren.graph.PatternGraph;
import com.prilaren.graph.Search;
import com.prilaren.graph.StandardNodes;
import com.prilaren.graph.engine.PluginFunctionality;
import com.prilaren.graph.engine.plugin.http.RESTCallCommons.InformationEntity;
import com.prilaren.logging.LogService;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The Class RESTCallInit.
 */
public class RESTCallInit implements PluginFunctionality
{
	/**
	 * Built once when the class loads and returned by every getPattern call, so all instances
	 * share one pattern.
	 */
	private static final PatternGraph _sPattern = generatePattern();

	/**
	 * Generate pattern.
	 *
	 * @return the pattern graph
	 */
	private static PatternGraph generatePattern()
	{
		// Variable 0 is the operation core, which must link to both OPERATION and REST_CALL_INIT.
		// Variable 1 is its INPUTS node and variable 2 its OUTPUTS node, and onMatchFound reads
		// the matched nodes through these indices.
		PatternGraph p = new PatternGraph();
		try
		{
			p.addVariableNodeToNodeEdge(0, StandardNodes.OPERATION);
			p.addVariableNodeToNodeEdge(0, StandardNodes.REST_CALL_INIT);
			p.addVariableNodesEdge(0,1);
			p.addVariableNodeToNodeEdge(1, StandardNodes.INPUTS);
			p.addVariableNodesEdge(0,2);
			p.addVariableNodeToNodeEdge(2, StandardNodes.OUTPUTS);
		}
		catch (Exception e)
		{}
		return p;
	}

	/* (non-Javadoc)
	 * @see com.prilaren.graph.engine.PluginFunctionality#getPattern()
	 */
	@Override
	public PatternGraph getPattern()
	{
		return _sPattern;
	}

	/**
	 * Runs once per match and builds the request from two graphs: the working graph, which holds
	 * the operation and its inputs, and the database graph, which holds the API, endpoint and
	 * request definitions. It only queues edge creations and deletions in opset. Any missing
	 * definition surfaces as an exception from the lookups below.
	 */
	@Override
	public void onMatchFound(Engine engine, Engine.OperationEdgeSets opset, Node[] relation, NodeSet matchExtendedNodes)
	{
		Graph graph = engine.getDatabase();
		Graph isolatedGraph = engine.getWorkingGraph();
		RESTCallCommons rcc = new RESTCallCommons();

		//get relations and function inputs
		Node opCoreNode = relation[0];
		// The reference node names the operation. It is the key for both the API definition search
		// and the operation definition search below.
		Node opNameReference = rcc.getReferenceNode(isolatedGraph, opCoreNode);
		List<InformationEntity> inputs = rcc.getInformationEntities(isolatedGraph, relation[1], true);

		LogService.addCall(opNameReference);

		// Globals come from the first SERVICE match in the database graph. They fill placeholders
		// in the base URL, path, query values and headers, but never the body.
		List<InformationEntity> globalPlaceholders = getGlobalPlaceholders(graph, rcc);
		String baseUrl =  getBaseURL(graph, opNameReference, globalPlaceholders, rcc);

		// Only the first match is used. In the pattern, index 1 is the RESPONSE node and index 2
		// the REQUEST node, which all request-building helpers below receive.
		List<Node> apiCallDefRelation = new Search(graph).find(generateApiCallDefinitionPattern(opNameReference)).get(0);
		String relativeURL = getRelativeURL(graph, inputs, globalPlaceholders, apiCallDefRelation.get(2), rcc);
		HttpMethod method = getMethod(graph, apiCallDefRelation.get(2));

		// Headers must be built before the body, because getBody writes Content-Type into this
		// same map and so overrides a graph-defined header with that exact key.
		Map<String, String> headers = getHeaders(graph, inputs, globalPlaceholders, apiCallDefRelation.get(2), rcc);
		Object body = getBody(graph, inputs, apiCallDefRelation.get(2), headers);

		// Plain concatenation, so the base URL and the relative path must already carry the
		// separating slash between them.
		String url = baseUrl + relativeURL;
		HttpRequestGraph httpRequestGraph = new HttpRequestGraph(method, url, headers, body);
		opset.create.addAllWithStreams(httpRequestGraph, httpRequestGraph);

		//add access to the request
		opset.create.add(new Edge(relation[0], httpRequestGraph.getCore()));

		//add node to store the response
		Node internalNode = new Node(isolatedGraph);
		// Fresh node in the working graph, linked from the operation core and tagged RESPONSE. It
		// carries the expected response schema so the later response step can find it.
		opset.create.add(new Edge(relation[0], internalNode));
		opset.create.add(new Edge(internalNode, StandardNodes.RESPONSE));

		//store the response information in the internal node
		Node respInfoNode = graph.getNeighbors(apiCallDefRelation.get(1)).with(StandardNodes.RESPONSE_INFO).first();
        // Copies the response definition's schema string as-is onto the holder node.
        String respSchema = NodeInfo.getString(respInfoNode);
        NodeInfo.storeString(internalNode, respSchema);

		//remove the trigger node
		opset.delete.add(new Edge(opCoreNode, StandardNodes.REST_CALL_INIT));
		opset.create.add(new Edge(opCoreNode, StandardNodes.REST_CALL_IN_PROGRESS));
	}

	/**
	 * Generate api definition pattern.
	 *
	 * @param functionName the function name
	 * @return the pattern graph
	 */
	private PatternGraph generateApiDefinitionPattern(Node functionName)
	{
		// Variable 0 is an API node with GROUNDING (1), MODEL (2) and PROFILE (3) neighbours.
		// Variable 4 is the model's OPERATIONS node, which must also link to the given function
		// name. getBaseURL reads the BASE_URL from variable 1.
		PatternGraph p = new PatternGraph();
		try
		{
			p.addVariableNodeToNodeEdge(0, StandardNodes.API);
			p.addVariableNodesEdge(0,1);
			p.addVariableNodeToNodeEdge(1, StandardNodes.GROUNDING);
			p.addVariableNodesEdge(0,2);
			p.addVariableNodeToNodeEdge(2, StandardNodes.MODEL);
			p.addVariableNodesEdge(0,3);
			p.addVariableNodeToNodeEdge(3, StandardNodes.PROFILE);
			p.addVariableNodesEdge(2, 4);
			p.addVariableNodeToNodeEdge(4, StandardNodes.OPERATIONS);
			p.addVariableNodeToNodeEdge(4, functionName);
		}
		catch (Exception e)
		{}
		return p;
	}

	/**
	 * Generate api call definition pattern.
	 *
	 * @param operationName the operation name
	 * @return the pattern graph
	 */
	private PatternGraph generateApiCallDefinitionPattern(Node operationName)
	{
		// Variable 0 is an OPERATION node also linked to the operation name. Variable 1 is its
		// RESPONSE part and variable 2 its REQUEST part.
		PatternGraph p = new PatternGraph();
		try
		{
			p.addVariableNodeToNodeEdge(0, StandardNodes.OPERATION);
			p.addVariableNodeToNodeEdge(0, operationName);
			p.addVariableNodesEdge(0,1);
			p.addVariableNodeToNodeEdge(1, StandardNodes.RESPONSE);
			p.addVariableNodesEdge(0,2);
			p.addVariableNodeToNodeEdge(2, StandardNodes.REQUEST);
		}
		catch (Exception e)
		{}
		return p;
	}

	/**
	 * Generate endpoint pattern.
	 *
	 * @return the pattern graph
	 */
	private PatternGraph generateEndpointPattern()
	{
		// Takes no argument, so the first SERVICE with ACTIONS and GLOBAL_PLACEHOLDERS nodes found
		// in the database is used for every operation.
		PatternGraph p = new PatternGraph();
		try
		{
			p.addVariableNodeToNodeEdge(0, StandardNodes.SERVICE);
			p.addVariableNodesEdge(0,1);
			p.addVariableNodeToNodeEdge(1, StandardNodes.ACTIONS);
			p.addVariableNodesEdge(0,2);
			p.addVariableNodeToNodeEdge(2, StandardNodes.GLOBAL_PLACEHOLDERS);
		}
		catch (Exception e)
		{}
		return p;
	}

	/**
	 * Gets the global placeholders.
	 *
	 * @param graph the graph
	 * @param rcc the RESTCallCommons instance
	 * @return the global placeholders
	 */
	private List<InformationEntity> getGlobalPlaceholders(Graph graph, RESTCallCommons rcc)
	{
		List<Node> relation = new Search(graph).find(generateEndpointPattern()).get(0);
		return rcc.getInformationEntities(graph, relation.get(2), true);
	}

	/**
	 * Gets the base url.
	 *
	 * @param graph the graph
	 * @param ref the reference node
	 * @param phs the global placeholders
	 * @param rcc the RESTCallCommons instance
	 * @return the base URL
	 */
	private String getBaseURL(Graph graph, Node ref, List<InformationEntity> phs, RESTCallCommons rcc)
	{
		// The base URL is filled from global placeholders only, never from operation inputs.
		List<Node> relation = new Search(graph).find(generateApiDefinitionPattern(ref)).get(0);
		Node baseURLNode = graph.getNeighbors(relation.get(1)).with(StandardNodes.BASE_URL).first();

		return rcc.getStringWithPlaceholders(graph, baseURLNode, phs);
	}

	/**
	 * Gets the relative url.
	 *
	 * @param graph the graph
	 * @param inputs the inputs
	 * @param globals the globals
	 * @param reqNode the request node
	 * @param rcc the RESTCallCommons instance
	 * @return the relative URL
	 */
	private String getRelativeURL(Graph graph, List<InformationEntity> inputs,  List<InformationEntity> globals,Node reqNode, RESTCallCommons rcc)
	{
		// A PATH node holding a literal string is used directly. Only when it has no string are
		// placeholders filled from the inputs followed by the globals.
		Node urlNode = graph.getNeighbors(reqNode).with(StandardNodes.PATH).first();
        String res = NodeInfo.getString(urlNode);

        List<InformationEntity> values = new ArrayList<InformationEntity>();
        values.addAll(inputs);
        values.addAll(globals);
        if(res == null)
        {
        	res = rcc.getStringWithPlaceholders(graph, urlNode, values);
        }

		Node queryNode = graph.getNeighbors(reqNode).with(StandardNodes.QUERY).first();

		boolean first = true;
		// Each QUERY_PARAM adds key=value. The first emitted parameter gets "?" and later ones
		// "&", so skipped optional parameters leave no stray separator. For example, path "/items"
		// with q="a b" and a missing optional p yields "/items?q=a+b".
		for(Node queryParam : graph.getNeighbors(queryNode).with(StandardNodes.QUERY_PARAM))
		{
			Node keyNode = graph.getNeighbors(queryParam).with(StandardNodes.KEY).first();
			Node valNode = graph.getNeighbors(queryParam).with(StandardNodes.VALUE).first();

			String key = NodeInfo.getString(keyNode);
			String value = NodeInfo.getString(valNode);
			// A literal value wins; otherwise placeholders are tried. A still-null value skips an
			// OPTIONAL parameter and throws for any other.
			if(value == null)
			{
				value = rcc.getStringWithPlaceholders(graph, valNode, values);
				if(value == null)
				{
					boolean optional = graph.contains(new Edge(StandardNodes.OPTIONAL, queryParam));
					if(optional)
						continue;
					else
						throw new PrilaRenException("A required parameter value is missing.");
				}
			}

			if(first)
			{
				res += "?";
				first = false;
			}
			else
			{
				res += "&";
			}

			try {
				// Decoding before encoding keeps an already-encoded value from being encoded
				// twice: "a%20b" and "a b" both become "a+b". The key is appended unencoded.
				res += key + "=" +URLEncoder.encode(URLDecoder.decode(value, "UTF-8"), "UTF-8");
			} catch (Exception e) {
				throw new PrilaRenException(e);
			}
		}

		return res;
	}

	/**
	 * Gets the method.
	 *
	 * @param graph the graph
	 * @param reqNode the req node
	 * @return the method
	 */
	private HttpMethod getMethod(Graph graph, Node reqNode)
	{
		// Only the first METHOD neighbour of the request node is examined.
		Node methodNode = graph.getNeighbors(reqNode).with(StandardNodes.METHOD).first();
		return retrieveMethodType(graph, methodNode);
	}

	/**
	 * Gets the headers.
	 *
	 * @param graph the graph
	 * @param inputs the inputs
	 * @param globals the globals
	 * @param reqNode the req node
	 * @param rcc the RESTCallCommons instance
	 * @return the headers
	 */
	private Map<String, String> getHeaders(Graph graph, List<InformationEntity> inputs,  List<InformationEntity> globals, Node reqNode, RESTCallCommons rcc)
	{
		// JSONObject is used as a plain string map. A repeated header key keeps the last value
		// written.
		Map<String, String> headers = new JSONObject();
		List<InformationEntity> values = new ArrayList<InformationEntity>();
        values.addAll(inputs);
        values.addAll(globals);

        Node headersNode = graph.getNeighbors(reqNode).with(StandardNodes.HEADERS).first();

		// Each HEADER value is filled through placeholders from the inputs followed by the
		// globals, and stored under its literal key string.
		for(Node headerNode : graph.getNeighbors(headersNode).with(StandardNodes.HEADER))
		{
			Node keyNode = graph.getNeighbors(headerNode).with(StandardNodes.KEY).first();
			Node valueNode = graph.getNeighbors(headerNode).with(StandardNodes.VALUE).first();

			headers.put(NodeInfo.getString(keyNode), rcc.getStringWithPlaceholders(graph, valueNode, values));
		}

		return headers;
	}

	/**
	 * Gets the body.
	 *
	 * @param graph the graph
	 * @param inputs the inputs
	 * @param reqNode the req node
	 * @param headers the headers
	 * @return the body
	 */
	private Object getBody(Graph graph, List<InformationEntity> inputs, Node reqNode, Map<String, String> headers)
	{
		Node bodyInfo = graph.getNeighbors(reqNode).with(StandardNodes.BODY_INFO).first();
        return generateAndValidateFunctionBody(graph, bodyInfo, inputs, headers);
	}

	/**
	 * Generate and validate function body.
	 *
	 * @param graph the graph
	 * @param node the node
	 * @param functionInputs the function inputs
	 * @param headers the headers
	 * @return the object
	 */
	private Object generateAndValidateFunctionBody(
        Graph graph,
        Node node,
        List<InformationEntity> functionInputs,
        Map<String, String> headers
    ) {
        try
        {
            // The BODY_INFO node stores a JSON schema string. Its top-level "type" selects which
            // BodyFactory builder runs and which Content-Type, if any, is set.
            String stringBody = NodeInfo.getString(node);
            JSONParser jsonParser = new JSONParser();
            // A body string that is not a JSON object fails this cast. That failure, like a
            // missing required field thrown from BodyFactory, reaches the catch below and is
            // rethrown as a DataAccessException.
            JSONObject jsonBody= (JSONObject) jsonParser.parse(stringBody);
            String initialType =  (String)jsonBody.get("type");
            BodyFactory bf = new BodyFactory();

            if(StandardNodes.OBJECT_TYPE.toString().equals(initialType))
            {
            	headers.put("Content-Type", "application/json");
                return bf.getJSONObject(jsonBody, functionInputs);
            }
            else if(StandardNodes.ARRAY_TYPE.toString().equals(initialType))
            {
            	headers.put("Content-Type", "application/json");
                return bf.getJSONArray(jsonBody, functionInputs);
            }
            else if(StandardNodes.FILE_TYPE.toString().equals(initialType))
            {
            	// File bodies set no Content-Type here.
            	return bf.getFile(jsonBody, functionInputs);
            }
            else if(StandardNodes.POSTPARAMETERS_TYPE.toString().equals(initialType))
            {
            	headers.put("Content-Type", "application/x-www-form-urlencoded");
            	return bf.getPOSTParameters(jsonBody, functionInputs);
            }
            else
            {
            	// An unknown or missing type gives a request with no body and no added
            	// Content-Type.
            	return null;
            }
        }
        catch(Exception e)
        {
            throw new DataAccessException("Error while processing request definition body", e);
        }
    }

	/**
	 * Retrieve method type.
	 *
	 * @param graph the graph
	 * @param methodCoreNode the method core node
	 * @return the http method
	 */
	private HttpMethod retrieveMethodType(Graph graph, Node methodCoreNode)
	{
	    // Checked in the order DELETE, GET, POST, PUT, so if several method nodes are linked, the
	    // first in that order wins. No match throws.
	    NodeSet methodTypes = graph.getNeighbors(methodCoreNode);
	    if(methodTypes.contains(StandardNodes.HTTP_REQUEST_DELETE))
	    {
            return HttpMethod.DELETE;
        }
	    else if(methodTypes.contains(StandardNodes.HTTP_REQUEST_GET))
	    {
            return HttpMethod.GET;
        }
	    else if(methodTypes.contains(StandardNodes.HTTP_REQUEST_POST))
	    {
            return HttpMethod.POST;
        }
	    else if(methodTypes.contains(StandardNodes.HTTP_REQUEST_PUT))
	    {
            return HttpMethod.PUT;
        }
	    else
	    {
	    	throw new IllegalArgumentException("The method type is not defined properly");
	    }
    }

	/**
	 * Class BodyFactory.
	 */
	private class BodyFactory
	{
	    /**
	     * Builds a JSON object from the schema's "properties". Non-object property values are
	     * literal constants copied as-is. Nested object and array properties recurse and are left
	     * out when they yield null. Other properties are matched against the inputs, and only
	     * those missing and listed in "required" throw. An object that ends up empty returns null,
	     * so empty nested objects vanish from their parent.
	     */
	    public Object getJSONObject(JSONObject schema, List<InformationEntity> values)
	    {
	    	RESTCallCommons rcc = new RESTCallCommons();

	    	JSONObject obj = new JSONObject();
	        JSONArray required = (JSONArray) schema.get("required");
	        JSONObject properties = (JSONObject) schema.get("properties");

	        // A schema carrying "tags" stands for one whole input, so its matched input's complex
	        // value is returned without looking at the properties.
	        if(schema.containsKey("tags"))
	        {
	        	InformationEntity ie = rcc.new InformationEntity(schema);
	        	InformationEntity val = rcc.matchInformationEntity(ie, values);

	        	// no input for the entity: no value, as in getJSONArray
	        	return val == null ? null : val.getComplexValue();
	        }

	        for(String prop : (Set<String>)properties.keySet())
	        {
	        	if(properties.get(prop) instanceof JSONObject == false)
	        	{
	        		obj.put(prop, properties.get(prop));
	        	}
	        	else
	        	{
	        		InformationEntity entity = new RESTCallCommons().new InformationEntity(properties.get(prop));
	        		Node type = entity.type;

	        		JSONObject propObj = (JSONObject)properties.get(prop);
	        		if (StandardNodes.OBJECT_TYPE.equals(type))
	        		{
	        			Object innerObject = getJSONObject(propObj, values);
	        			if(innerObject != null)
	        			{
	        				obj.put(prop, innerObject);
	        			}
	        			continue;
	        		}
	        		else if(StandardNodes.ARRAY_TYPE.equals(type))
	        		{
	        			Object innerArray = getJSONArray(propObj, values);
	        			if(innerArray != null)
	        			{
	        				obj.put(prop, innerArray);
	        			}
	        			continue;
	        		}

	        		// The schema entity takes the matched input's value so validateValue checks it
	        		// against this property's schema, and the input's own value is what is stored.
	        		InformationEntity val = new RESTCallCommons().matchInformationEntity(entity, values);
	        		if(val == null)
                    {
                        if(required.contains(prop))
                        {
                            throw new IllegalArgumentException("A required field is not declared in the function input");
                        }
                        continue;
                    }

                    entity.value = val.value;
                    entity.validateValue();

                    obj.put(prop, val.value);
	        	}
	        }
	        return obj.isEmpty()? null : obj;
	    }

	    @SuppressWarnings("unchecked")
		public Object getJSONArray(JSONObject schema, List<InformationEntity> values)
	    {
	    	RESTCallCommons rcc = new RESTCallCommons();

	    	JSONArray jsonArray = new JSONArray();

	        // An object under "items" describes a whole array bound to a single input. A JSON
	        // array under "items" lists one schema per position instead.
	        if(schema.get("items") instanceof JSONObject)
	        {
	        	InformationEntity entity = rcc.new InformationEntity(schema);
	            InformationEntity val = rcc.matchInformationEntity(entity, values);

	            if(val != null)
	            {
	            	entity.value = val.value;
	                entity.validateValue();

	                return val.getComplexValue();
	            }

	            return null;
	        }

	        JSONArray items = (JSONArray) schema.get("items");
	        // Position-wise items: if any position has no matching input, the whole array is null
	        // rather than partial. For example, two items with only the first matched gives null.
	        for(Object item : items)
	        {
	        	InformationEntity entity = rcc.new InformationEntity(item);

	            InformationEntity val = rcc.matchInformationEntity(entity, values);
	            if(val == null)
	                return null;

                entity.value = val.value;
                entity.validateValue();
	        	jsonArray.add(val.getComplexValue());
	        }
	        return jsonArray;
	    }

	    /**
	     * Unlike object fields, a file body has no optional case, so a missing input always
	     * throws.
	     */
	    public Object getFile(JSONObject schema, List<InformationEntity> values)
	    {
	    	RESTCallCommons rcc = new RESTCallCommons();

	    	InformationEntity entity = rcc.new InformationEntity(schema);

	    	InformationEntity val = rcc.matchInformationEntity(entity, values);
           if(val == null)
            {
               throw new IllegalArgumentException("A required field is not declared in the function input");
            }

           entity.value = val.value;
           entity.validateValue();

           return val.value;
	    }

	    @SuppressWarnings("unchecked")
		public Object getPOSTParameters(JSONObject schema, List<InformationEntity> values)
	    {
	    	RESTCallCommons rcc = new RESTCallCommons();

	    	JSONObject parameters = (JSONObject) schema.get("parameters");
	        JSONArray requiredFields = (JSONArray) schema.get("required");
	        String res = "";
	        boolean first = true;

	        for(String paramKey : (Set<String>)parameters.keySet())
	        {
	        	String value = null;
	        	if(parameters.get(paramKey) instanceof JSONObject == false)
		        {
	        		value = parameters.get(paramKey).toString();
		        }
	        	else
	        	{
	        		JSONObject paramInfo = (JSONObject)parameters.get(paramKey);
	        		InformationEntity entity = rcc.new InformationEntity(paramInfo);
	        		InformationEntity val = rcc.matchInformationEntity(entity, values);

	        		if(val == null)
	        		{
	        			if(requiredFields.contains(paramKey))
	        			{
	        				throw new IllegalArgumentException("A required field is not declared in the function input");
	        			}
	        		}
	        		else
	        		{
	        			entity.value = val.value;
	        			entity.validateValue();
	        			value = val.value.toString();
	        		}
	        	 }

	        	if(value != null)
     		    {
	        		// The "&" goes only before a parameter after the first emitted one, and first
	        		// is cleared only once a value has been appended. Parameter keys are not
	        		// encoded.
	        		if(first == false)
	        			res += '&';
	        		res += paramKey;
	        		res += "=";
	        		try
	        		{
	        			// Decode then encode, as for query values, so a value already
	        			// percent-encoded is not encoded twice.
	        			res += URLEncoder.encode(URLDecoder.decode(value, "UTF-8"), "UTF-8");
	        			first = false;
	        		}
	        		catch(Exception e)
	        		{
	        			throw new PrilaRenException(e);
	        		}

     		    }
	        }

	        return res;
	    }
	}
}
