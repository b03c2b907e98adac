/*
 * Finishes a REST call step in the graph engine by checking an HTTP response against its declared
 * schema and copying the matched values into the operation's outputs. When the engine matches an
 * operation marked as finishing a REST call, onMatchFound reads the schema from the operation's
 * RESPONSE neighbour and the body stream from its request's HTTP_RESPONSE node. The validate and
 * retrieve methods then walk schema and body together, recursing through objects and arrays and
 * flattening them into a list of information entities. Each declared output is paired with a
 * matching entity, appendToOutput queues edges that write its value under the output's node, and
 * the finish marker is swapped for the done marker.
 */
package com.prilaren.graph.engine.plugin.http;

import com.prilaren.exception.PrilaRenException;
import com.prilaren.exception.DataAccessException;
import com.prilaren.graph.Edge;
import com.prilaren.graph.EdgeSet;
import com.prilaren.graph.Engine;
import com.prilaren.graph.Graph;
import com.prilaren.graph.Node;
import com.prilaren.graph.NodeInfo;
import com.prilaren.graph.NodeSet;
import com.prilaren.graph.PatternGraph;
import com.prilaren.graph.StandardNodes;
import com.prilaren.graph.engine.PluginFunctionality;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RESTCallFinish implements PluginFunctionality
{

	/**
	 * Built once when the class loads and shared by every instance, so getPattern does no work per
	 * call.
	 */
	private static final PatternGraph _sPattern = generatePattern();

	private static PatternGraph generatePattern()
	{
		PatternGraph p = new PatternGraph();

		try {
			// Variable 0 is the operation itself and must carry both the OPERATION and
			// REST_CALL_FINISH edges; onMatchFound reads it as relation[0].
			p.addVariableNodeToNodeEdge(0, StandardNodes.OPERATION);
			p.addVariableNodeToNodeEdge(0, StandardNodes.REST_CALL_FINISH);
			
			p.addVariableNodesEdge(0, 1);                               // Operation edge to the inputs node
			p.addVariableNodeToNodeEdge(1, StandardNodes.INPUTS);
			
			// Variable 2 is read back as relation[2] in onMatchFound, so these variable numbers
			// must stay as they are.
			p.addVariableNodesEdge(0, 2);                               // Operation edge to the outputs node
			p.addVariableNodeToNodeEdge(2, StandardNodes.OUTPUTS);
		} catch (Exception ignore) {}

		return p;
	}

	@Override
	public PatternGraph getPattern() { return _sPattern; }

	@SuppressWarnings("unchecked")
	@Override
	public void onMatchFound(Engine engine, Engine.OperationEdgeSets opset, Node[] relation, NodeSet matchExtendedNodes)
	{
		// The graph is only read here; every change is queued in opset.create or opset.delete for
		// the engine to apply.
		Graph graph = engine.getWorkingGraph();
		
		RESTCallCommons rcc = new RESTCallCommons();
		
		JSONObject definitionResponseBody = retrieveResponseBody(graph, relation);
		Object httpResponseBody = retrieveResponseInstanceBody(graph, relation);
		
		// Schema mismatches throw here, before anything is queued, so a rejected response adds no
		// output edges.
		List<RESTCallCommons.InformationEntity> responseData = validateAndRetrieveResponse(definitionResponseBody, httpResponseBody);
		
		Node outputsNode = relation[2];      					   // Outputs node
		List<RESTCallCommons.InformationEntity> outputs = rcc.getInformationEntities(graph, outputsNode, false); 
		
		for (RESTCallCommons.InformationEntity output : outputs)
		{
			// Outputs with no matching response entity are skipped and keep no value.
			RESTCallCommons.InformationEntity ie = rcc.matchInformationEntity(output, responseData);
			if (ie == null) {
				continue;
			}
			// The matched entity takes over the output's node, so appendToOutput writes the value
			// beneath the declared output.
			ie.core = output.core;
			appendToOutput(graph, opset.create, ie);
		}
		
		// Once the delete applies, the operation no longer fits the pattern, so this step fires
		// only once per call.
		opset.delete.add(new Edge(relation[0], StandardNodes.REST_CALL_FINISH));
		opset.create.add(new Edge(relation[0], StandardNodes.REST_CALL_DONE));		
	}
	

	/**
	 * Returns an empty list when the schema has no top-level type. A file type keeps the raw
	 * stream as the value. Object and array types are parsed and then recursed into. Any other
	 * type becomes a single entity that pairs the whole schema with the parsed value.
	 */
	public List<RESTCallCommons.InformationEntity> validateAndRetrieveResponse(
			JSONObject definitionResponseBody, Object httpResponseBody) {
		
		List<RESTCallCommons.InformationEntity> values = new ArrayList<>();
		String initialType = (String) definitionResponseBody.get("type");
		
		if (initialType == null) {
			return values;
		}
		
		// Anything but a file is read from the stream and parsed as JSON.
		if (!initialType.equals(StandardNodes.FILE_TYPE.toString())) {
			try (BufferedReader rd = new BufferedReader(new InputStreamReader((InputStream) httpResponseBody))) {
			    StringBuilder response = new StringBuilder();
			    String line;
			    
			    while ((line = rd.readLine()) != null) {
			      response.append(line);
			      // Appending '\r' keeps the tokens of adjacent lines apart, and JSON treats it as
			      // whitespace; for example the lines {"a": and 1} join into {"a":\r1}\r, which
			      // parses as an object.
			      response.append('\r');
			    }
			    rd.close();
			    
				httpResponseBody = NodeInfo.parser.parse(response.toString());
			} catch (Exception e) {
				// Any failure while reading or parsing surfaces as PrilaRenException.
				throw new PrilaRenException(e.getMessage(), e.getCause());
			}
			
		}
		
		if (initialType.equals(StandardNodes.OBJECT_TYPE.toString())) {			
			if (!(httpResponseBody instanceof JSONObject)) {
				throw new IllegalArgumentException("The response body should be Json Object.");
			} else {
				List<RESTCallCommons.InformationEntity> retrievedValues = retrieveJsonObjectResponse(definitionResponseBody,  httpResponseBody);
				
				if (!retrievedValues.isEmpty()) {
					values.addAll(retrievedValues);
				}
				
			}
		}
		
		else if (initialType.equals(StandardNodes.ARRAY_TYPE.toString())) {
			if (!(httpResponseBody instanceof JSONArray)) {
				throw new IllegalArgumentException("The response body should be Json Array.");
			} else {
				List<RESTCallCommons.InformationEntity> retrievedValues = retrieveJsonArrayResponse(definitionResponseBody,  httpResponseBody);
				
				if (!retrievedValues.isEmpty()) {
					values.addAll(retrievedValues);
				}
			}
			
		} else {
			RESTCallCommons rcc = new RESTCallCommons();
		
			// For the file type the value is still the unread InputStream.
			RESTCallCommons.InformationEntity responseData = rcc.new InformationEntity(definitionResponseBody, httpResponseBody);
			values.add(responseData);
		}
		
		return values;
	}


	/**
	 * Flattens a JSON object into entities in key order of the response, recursing into nested
	 * objects and arrays. Response keys that have neither their own property nor a wildcard are
	 * dropped without error. Schema properties that are missing from the response produce nothing
	 * unless they are listed as required.
	 */
	@SuppressWarnings("unchecked")
	private List<RESTCallCommons.InformationEntity> retrieveJsonObjectResponse(JSONObject definitionResponseBody, Object httpResponseBody)
	{
		List<RESTCallCommons.InformationEntity> values = new ArrayList<>();
		RESTCallCommons rcc = new RESTCallCommons();
		
		// A tagged object is handed over as a single entity.
		if (definitionResponseBody.containsKey("tags")) {
			RESTCallCommons.InformationEntity responseData = rcc.new InformationEntity(definitionResponseBody, httpResponseBody);
			values.add(responseData);
			return values;
		}
		

		// Checking for fields required in the model but absent in the response.
		JSONArray requiredFields = (JSONArray) definitionResponseBody.getOrDefault("required", new JSONArray()); 
		// An untagged object schema needs "properties"; the wildcard scan below iterates its keys.
		JSONObject jsonPropertyObject = (JSONObject) definitionResponseBody.get("properties"); 

		for (Object o : requiredFields) {
			if (!((JSONObject) httpResponseBody).keySet().contains(o)) {
				throw new IllegalArgumentException("Required key not found: " + o);
			}
		}
		
		// Searching for wildcard.
		boolean hasWildcard = false;
		JSONObject modelWildcardValue = null;
		// The "**" property is the schema for any response key that is not listed by name.
		for (Object o : jsonPropertyObject.keySet()) {
			String keyModel = (String) o;
			if (keyModel.equals("**")) {
				hasWildcard = true;
				modelWildcardValue = (JSONObject) jsonPropertyObject.get("**");
				break;
			}
		}		
					
			
		// Retrieving the response data.
		for (Object o : ((JSONObject) httpResponseBody).keySet()) {
			String instanceKey = (String) o;
			Object instanceValue = ((JSONObject) httpResponseBody).get(instanceKey);		

			// Getting the correspondent value from the model.
			JSONObject modelValue = (JSONObject) jsonPropertyObject.get(instanceKey);
			
			if (modelValue == null) {
				
				if (hasWildcard) {
				
					// A wildcard "key" schema turns the response key itself into an entity, added
					// before the entities of its value; for example {"t1": 20} gives one entity
					// for "t1" and one for 20.
					if (modelWildcardValue.containsKey("key")) {
						JSONObject wcModelKeySpecifier = (JSONObject) modelWildcardValue.get("key");
						RESTCallCommons.InformationEntity responseData = rcc.new InformationEntity(wcModelKeySpecifier, instanceKey);
						values.add(responseData);
					}
					
					String type = (String) modelWildcardValue.get("type");
					
					if (type.equals(StandardNodes.OBJECT_TYPE.toString())) {
						
						if (!(instanceValue instanceof JSONObject)) {
							throw new IllegalArgumentException("The value of the key " + instanceKey + " in the http response should be type of Json Object");
						} else {
							// The wildcard schema is reused as the object schema for this nested
							// value.
							List<RESTCallCommons.InformationEntity> retrievedValues = retrieveJsonObjectResponse(modelWildcardValue, instanceValue);
							
							if (!retrievedValues.isEmpty()) {
								values.addAll(retrievedValues);
							}
						}
					} else if (type.equals(StandardNodes.ARRAY_TYPE.toString())) {
						if (!(instanceValue instanceof JSONArray)) {
							throw new IllegalArgumentException("The value of the key " + instanceKey + " in the response should be type of Json Array");
						} else {
							List<RESTCallCommons.InformationEntity> retrievedValues = retrieveJsonArrayResponse(modelWildcardValue, instanceValue);		

							if (!retrievedValues.isEmpty()) {
								values.addAll(retrievedValues);
							}
						}
					}	else {
						RESTCallCommons.InformationEntity responseData = rcc.new InformationEntity(modelWildcardValue, instanceValue);
						values.add(responseData);
					}
					
				}
			} else {
				
				// Listed properties follow the same object, array or leaf dispatch as the wildcard
				// branch.
				String type = (String) modelValue.get("type");
				
				if (type.equals(StandardNodes.OBJECT_TYPE.toString())) {
					if (!(instanceValue instanceof JSONObject)) {
						throw new IllegalArgumentException("The key " + instanceKey + " in the http response should be type of Json Object");
					} else {
						List<RESTCallCommons.InformationEntity> retrievedValues = retrieveJsonObjectResponse(modelValue, instanceValue);
						
						if (!retrievedValues.isEmpty()) {
							values.addAll(retrievedValues);
						}
					}
				} else if (type.equals(StandardNodes.ARRAY_TYPE.toString())) {
					if (!(instanceValue instanceof JSONArray)) {
						throw new IllegalArgumentException("The key " + instanceKey + " in the response should be type of Json Array");
					} else {
						List<RESTCallCommons.InformationEntity> retrievedValues = retrieveJsonArrayResponse(modelValue, instanceValue);		

						if (!retrievedValues.isEmpty()) {
							values.addAll(retrievedValues);
						}
					}
					
				}	else {
					RESTCallCommons.InformationEntity responseData = rcc.new InformationEntity(modelValue, instanceValue);
					values.add(responseData);
				}
			}
			

		}
		
		return values;
	}

	/**
	 * Handles two schema forms for arrays. An "items" object applies one schema to every element.
	 * An "items" array gives a separate schema for each position. Tagged arrays skip both forms
	 * and become one entity.
	 */
	@SuppressWarnings("unchecked")
	private List<RESTCallCommons.InformationEntity> retrieveJsonArrayResponse(JSONObject definitionResponseBody, Object httpResponseBody) {

		List<RESTCallCommons.InformationEntity> values = new ArrayList<>();
		Object itemsObj = definitionResponseBody.get("items");
		RESTCallCommons rcc = new RESTCallCommons();
		
		// Untagged arrays are walked item by item.
		if (!definitionResponseBody.containsKey("tags")) {
		
			if (itemsObj instanceof JSONObject) {
				// json-simple parses whole numbers as Long, hence the casts. These limits are
				// checked only for arrays of leaf items.
				Long minItems = (Long) definitionResponseBody.get("minItems");
				Long maxItems = (Long) definitionResponseBody.get("maxItems");			

				JSONObject items = (JSONObject) itemsObj;
				
				String itemType = (String) items.get("type");
				
				if (itemType.equals(StandardNodes.OBJECT_TYPE.toString())) {	
					// Every element must be an object; the error message shows the whole array,
					// not the bad element.
					for (Object arrayObject : (JSONArray) httpResponseBody) {
						if ((!(arrayObject instanceof JSONObject))) {
							throw new IllegalArgumentException("The " + httpResponseBody + " in the response should be type of Json Object");
						} else {
							List<RESTCallCommons.InformationEntity> retrievedValues = retrieveJsonObjectResponse(items, arrayObject);
							if (!retrievedValues.isEmpty()) {
								values.addAll(retrievedValues);
							}
						}
					}
					
				} else if (itemType.equals(StandardNodes.ARRAY_TYPE.toString())) {
					for (Object arrayObject : (JSONArray) httpResponseBody) {
						if ((!(arrayObject instanceof JSONArray))) {
							throw new IllegalArgumentException("The " + httpResponseBody + " in the response should be type of Json Array");
						} else {
							
							List<RESTCallCommons.InformationEntity> retrievedValues = retrieveJsonArrayResponse(items, arrayObject);
							if (!retrievedValues.isEmpty()) {
								values.addAll(retrievedValues);
							}						
						}	
					}
					
				} else {
					
					JSONArray jsonArray = (JSONArray) httpResponseBody;
					int counter = 0;
					for (Object value : jsonArray) {
						RESTCallCommons.InformationEntity responseData = rcc.new InformationEntity(items, value);
						values.add(responseData);
						counter++;
					}
			       
					// For example, with minItems 2 and the response [5], counter is 1, so this
					// throws and the entities built so far are discarded.
					if (((minItems != null) && (counter < minItems)) || ((maxItems != null) && (counter > maxItems))) {
						throw new IllegalArgumentException("You haven't passed the correct number of data to the array");
					}
					
				}
				
			} else if (itemsObj instanceof JSONArray) {
				JSONArray itemsSchema = (JSONArray) itemsObj;
				JSONArray itemsInstance = (JSONArray) httpResponseBody;
				
				// Iterates over the schema's length, so extra response elements are ignored, and a
				// response shorter than the schema makes get(i) fail.
				for (int i = 0; i < itemsSchema.size(); i++) {
					JSONObject itemSchema = (JSONObject) itemsSchema.get(i);
					Object itemInstance = itemsInstance.get(i);
					
					String type = (String) itemSchema.get("type");
					
					if (type.equals(StandardNodes.OBJECT_TYPE.toString())) {
						
						if ((!(itemInstance instanceof JSONObject))) {
							throw new IllegalArgumentException("The " + itemInstance + " in the response should be of type JSON Object");
						} else {
							List<RESTCallCommons.InformationEntity> retrievedValues = retrieveJsonObjectResponse(itemSchema, itemInstance);
							if (!retrievedValues.isEmpty()) {
								values.addAll(retrievedValues);
							}
						}
					} else if (type.equals(StandardNodes.ARRAY_TYPE.toString())) {
						
						if ((!(itemInstance instanceof JSONArray))) {
							throw new IllegalArgumentException("The " + itemInstance + " in the response should be of type JSON Array");
						} else {	
							List<RESTCallCommons.InformationEntity> retrievedValues = retrieveJsonArrayResponse(itemSchema, itemInstance);
							if (!retrievedValues.isEmpty()) {
								values.addAll(retrievedValues);
							}						
						}	
					} else {
						RESTCallCommons.InformationEntity responseData = rcc.new InformationEntity(itemSchema, itemInstance);
						values.add(responseData);					
					}
				}
			} else {
				// An untagged array schema must have "items" as an object or an array; a missing
				// "items" also ends here.
				throw new IllegalArgumentException("An items field has neither an object nor an array as a value");
			}
			
			return values;
		}
		
		// Tagged arrays are handed over as one entity.
		RESTCallCommons.InformationEntity responseData = rcc.new InformationEntity(definitionResponseBody, httpResponseBody);
		values.add(responseData);
		return values;		
	}
	
	/**
	 * Takes the first RESPONSE neighbour of the operation in set order and parses its stored
	 * string as the JSON schema; any failure surfaces as DataAccessException.
	 */
	private JSONObject retrieveResponseBody(Graph graph, Node[] relation) {
		try {
			Node responseNode = null;
			NodeSet responseNeighbors = graph.getNeighbors(relation[0]).with(StandardNodes.RESPONSE);
			
			if (!responseNeighbors.isEmpty()) {
				responseNode = (Node) responseNeighbors.toArray()[0];			
			}

			String responseString = NodeInfo.getString(responseNode);
	        JSONParser jsonParser = new JSONParser();
	        return (JSONObject) jsonParser.parse(responseString);
		} catch (Exception e) {
			throw new DataAccessException("Error while parsing device response body", e);
		}
	}
	
	/**
	 * Follows operation to HTTP_REQUEST neighbour to HTTP_RESPONSE neighbour and returns that
	 * node's stream. Returns null if the operation has no request node. A request without a
	 * response node fails at toArray()[0], and the error is wrapped in DataAccessException.
	 */
	private Object retrieveResponseInstanceBody(Graph graph, Node[] relation) {
		try {
			Object response = null;
			Node requestNode = null;
			NodeSet requestNeighbors = graph.getNeighbors(relation[0]).with(StandardNodes.HTTP_REQUEST);
			
			if (!requestNeighbors.isEmpty()) {
				requestNode = (Node) requestNeighbors.toArray()[0];			
			}
			
			if (requestNode != null) {
				Node responseNode = (Node) graph.getNeighbors(requestNode).with(StandardNodes.HTTP_RESPONSE).toArray()[0];

				response = NodeInfo.getInputStream(responseNode);
			}

	        
	        return response;
		} catch (Exception e) {
			throw new DataAccessException("Error while parsing http response", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void appendToOutput(Graph graph, EdgeSet opsetAdd, RESTCallCommons.InformationEntity ie) {
		Node informationEntity  = ie.core;
		Object value = ie.value;
		
		
		// ie.type is compared with the type nodes here, not with the schema's type strings. The
		// cast below requires an array entity's value to be a list of entities.
		if (ie.type.equals(StandardNodes.ARRAY_TYPE)) {
			Node elementsNode = graph.getFreshNode();
			opsetAdd.add(new Edge(informationEntity, elementsNode));
			opsetAdd.add(new Edge(elementsNode, StandardNodes.ELEMENTS));

			List<RESTCallCommons.InformationEntity> arr = (List<RESTCallCommons.InformationEntity>) value;
			for (int i = 0; i < arr.size(); ++i)
			{
				Node indexNode = graph.getFreshNode();
				// The elements node points to each index node, and each value node points to its
				// index node.
				opsetAdd.add(new Edge(elementsNode, indexNode));
				opsetAdd.add(new Edge(indexNode, NodeInfo.getNodeFromIndex(i)));

				Node valueNode = graph.getFreshNode();
				opsetAdd.add(new Edge(valueNode, indexNode));
				opsetAdd.add(new Edge(valueNode, StandardNodes.VALUE));

				arr.get(i).core = valueNode;
				appendToOutput(graph, opsetAdd, arr.get(i));
			}
			
		} else if (ie.type.equals(StandardNodes.OBJECT_TYPE)) {
			Node elementsNode = graph.getFreshNode();
			opsetAdd.add(new Edge(informationEntity, elementsNode));
			opsetAdd.add(new Edge(elementsNode, StandardNodes.ELEMENTS));
			
			Map<String, RESTCallCommons.InformationEntity> obj = (Map<String, RESTCallCommons.InformationEntity>) value;
			// Object values must be a map from key string to entity. Unlike the array branch, the
			// key node points to the elements node.
			for (Object key : obj.keySet())
			{
				RESTCallCommons.InformationEntity keyValue = obj.get(key);
				Node keyNode = graph.getFreshNode();
				opsetAdd.add(new Edge(keyNode, elementsNode));
				opsetAdd.add(new Edge(keyNode, StandardNodes.PROPERTY_KEY));

				Node valueNode = graph.getFreshNode();
				opsetAdd.add(new Edge(valueNode, keyNode));
				opsetAdd.add(new Edge(valueNode, StandardNodes.VALUE));

				keyValue.core = valueNode;
				// The key text is stored on the key node; the value goes under the separate value
				// node.
				NodeInfo.storeString(keyNode, (String) key);
				appendToOutput(graph, opsetAdd, keyValue);
			}
			
		} else if (value != null) {
			NodeInfo.storeUnknown(informationEntity, value);
		}
		
	}	
}
