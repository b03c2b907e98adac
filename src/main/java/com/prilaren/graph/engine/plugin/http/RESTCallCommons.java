package com.prilaren.graph.engine.plugin.http;

import com.prilaren.gnid.Gnid;
import com.prilaren.graph.Edge;
import com.prilaren.graph.Graph;
import com.prilaren.graph.Node;
import com.prilaren.graph.NodeInfo;
import com.prilaren.graph.NodeSet;
import com.prilaren.graph.StandardNodes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * This class provides a couple of methods that are commonly used in REST call handling.
 */
public class RESTCallCommons {
	
	
	/**
	 * This method returns the first neighbor of a specified information entity node that is a tag.
	 * @param graph Graph
	 * @param target information entity node
	 * @return tag node, or null if there is none
	 */
	public Node getReferenceNode (Graph graph, Node target) {
		// When there are several tags, the neighbor set's iteration order decides which one is
		// returned.
		NodeSet refCandidates = graph.getNeighbors(target);
		for (Node refCandidate: refCandidates) {
			if (NodeInfo.isTag(refCandidate))
				return refCandidate;
		}
		return null;
	}
	
	
	/**
	 * This method returns a list of information entities connected to the specified node.
	 * @param graph Graph
	 * @param inputsNode node to which the information entities should be connected
	 * @param hasValues defines whether the information entities have value nodes
	 * @return list of information entities
	 */
	public List<InformationEntity> getInformationEntities (Graph graph, Node inputsNode, boolean hasValues) {
		List<InformationEntity> res = new ArrayList<>();
		// Entities follow the iteration order of the neighbor set.
		for (Node inputCore: graph.getNeighbors(inputsNode).with(StandardNodes.INFORMATION_ENTITY)) {
			res.add(new InformationEntity(graph, inputCore, hasValues));
		}
		return res;
	}
	
	
	/**
	 * This method returns a string corresponding to the core node of an information entity where placeholders have been replaced with actual values.
	 * @param graph Graph
	 * @param core node of information entity
	 * @param values information entities which are being used for replacement
	 * @return resulting string, or null if a placeholder has no matching value
	 */
	public String getStringWithPlaceholders (Graph graph, Node core, List<InformationEntity> values) {
		// A stored string is returned as is. Otherwise the parts under index nodes 0, 1, 2 and so
		// on are joined until the first missing index, so a gap ends the string. For example,
		// "a/", a placeholder matched to value 7 and "/b" give "a/7/b". Values are not
		// URL-encoded.
		String str = NodeInfo.getString(core);
		if (str == null) {
			str = "";
			Node next = graph.getNeighbors(core).with(NodeInfo.getNodeFromIndex(0)).first();
			int idx = 0;
			while (next != null) {
				if (graph.contains(new Edge(next, StandardNodes.PLACEHOLDER))) {
					InformationEntity ph = new InformationEntity(graph, next, false);
					InformationEntity val = matchInformationEntity(ph, values);
					// One unresolved placeholder voids the whole string.
					if (val == null || val.value == null)
						return null;
					str+=val.value;
				} else
					str+=NodeInfo.getString(next);
				idx++;
				next = graph.getNeighbors(core).with(NodeInfo.getNodeFromIndex(idx)).first();
			}
		}
		return str;
	}
	
	
	/**
	 * This method returns an information entity from the set of specified information entities that matches the query information entity.
	 * @param query query information entity
	 * @param values set of information entities
	 * @return matching information entity
	 */
	public InformationEntity matchInformationEntity (InformationEntity query, List<InformationEntity> values) {
		// A match means the same type and the same tags, as defined by equals; constraints and
		// values are ignored.
		for (InformationEntity val: values) {
			if (val.equals(query))
				return val;
		}
		return null;
	}
	
	
	
	/**
	 * This class models the concept of an information entity for the purpose of REST call handling.
	 * There are different constructors to create an information entity instance from different types of sources.
	 * There are also data fields that expose attribute information from the information entity core.
	 */
	public class InformationEntity {
		
		/**
		 * core stays null for entities built from JSON or by the private constructor alone.
		 */
		public Node core;
		
		public Node type;
		public List<String> tags = new ArrayList<>();
		public Node unit;
		public Node format;
		
		public String pattern;
		public Number minimum;
		public Number maximum;
		public Number infimum;
		public Number supremum;
		public Long precision;
		public Number multipleOf;
		
		public Long minLength;
		public Long maxLength;
		
		public JSONArray enumeration;
		
		public Object value;
		
		
		/**
		 * This constructor creates an information entity instance from a node in its core.
		 * @param graph Graph
		 * @param core information entity node
		 */
		public InformationEntity (Graph graph, Node core) {
			// The private constructor reads definition and value from the same node but leaves
			// core unset.
			this(graph, core, core);
			this.core = core;
		}
		
		
		/**
		 * This constructor creates an information entity instance from a node in its core.
		 * @param graph Graph
		 * @param core information entity node
		 * @param hasValues defines whether this node contains actual values
		 */
		public InformationEntity (Graph graph, Node core, boolean hasValues) {
			this.core = core;
			extractBasics(graph, core);
			// Without values, value stays null.
			if (hasValues)
				extractValue(graph, core, core);
		}
		
		
		/**
		 * This constructor creates an information entity instance from a plain Java object containing the attribute information of the schema.
		 * @param schema plain Java object containing the information entity schema
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public InformationEntity (Object schema) {
			// json-simple yields Long for integers and Double otherwise, so a decimal precision,
			// minLength or maxLength fails its Long cast. type is required; the other keys are
			// optional.
			JSONObject obj = (JSONObject) schema;
			type = new Node(Gnid.valueOf((String) obj.get("type")));
			if (obj.containsKey("tags")) {
				for (String tag: (List<String>) obj.get("tags")) {
					tags.add(tag);
				}
			}
			if (obj.containsKey("unit"))
				unit = new Node(Gnid.valueOf((String) obj.get("unit")));
			if (obj.containsKey("format"))
				format = new Node(Gnid.valueOf((String) obj.get("format")));
			if (obj.containsKey("pattern"))
				pattern = (String) obj.get("pattern");
			if (obj.containsKey("minimum"))
				minimum =  (Number) obj.get("minimum");
			if (obj.containsKey("maximum"))
				maximum =  (Number) obj.get("maximum");
			if (obj.containsKey("infimum"))
				infimum =  (Number) obj.get("infimum");
			if (obj.containsKey("supremum"))
				supremum =  (Number) obj.get("supremum");
			if (obj.containsKey("precision"))
				precision = (Long) obj.get("precision");
			if (obj.containsKey("multipleOf"))
				multipleOf =  (Number) obj.get("multipleOf");
			if (obj.containsKey("minLength"))
				minLength = (Long) obj.get("minLength");
			if (obj.containsKey("maxLength"))
				maxLength = (Long) obj.get("maxLength");
			if (obj.containsKey("enum"))
				enumeration = (JSONArray) obj.get("enum");
		}
		
		
		/**
		 * This constructor creates an information entity instance using plain Java objects where the schema has attribute value information and the values object has actual values for that data.
		 * Therefore both of these arguments are usually combined with one another.
		 * @param schema plain Java object containing the information entity schema
		 * @param value plain Java object containing actual values
		 */
		public InformationEntity (JSONObject schema, Object value) {
			this(schema);
			// Values of NUMBER_TYPE become Double, so JSON 5 becomes 5.0 and the enum and range
			// checks see one representation.
			if (type.equals(StandardNodes.NUMBER_TYPE) && value instanceof Number) {
				value = ((Number)value).doubleValue();
			}
			if (value instanceof JSONObject) {
				Map<String, InformationEntity> values = new HashMap<>();
				JSONObject jsonObjectValue = (JSONObject) value;
				JSONObject properties = (JSONObject) schema.get("properties");
				for (Object key: jsonObjectValue.keySet()) {
					String keyString = (String) key;
					Object valueSchema = properties.get(keyString);
					// Keys absent from the schema properties are dropped.
					if (valueSchema == null)
						continue;
					values.put(keyString, new InformationEntity((JSONObject) valueSchema, jsonObjectValue.get(keyString)));
				}
				this.value = values;
			} else if (value instanceof JSONArray) {
				List<InformationEntity> values = new ArrayList<>();
				JSONArray jsonArrayValue = (JSONArray) value;
				// An items object applies one schema to every element. An items array is a tuple
				// with one schema per position, so [A, B] needs exactly two values.
				if (schema.get("items") instanceof JSONObject) {
					JSONObject valueSchema = (JSONObject) schema.get("items");
					for (Object val: jsonArrayValue) {
						values.add(new InformationEntity(valueSchema, val));
					}
				} else {
					JSONArray valueSchemas = (JSONArray) schema.get("items");
					if (valueSchemas.size() != jsonArrayValue.size())
						throw new IllegalArgumentException("Specified amount of array elements does not match.");
					for (int i = 0; i < jsonArrayValue.size(); i++)
						values.add(new InformationEntity((JSONObject) valueSchemas.get(i), jsonArrayValue.get(i)));
				}
				this.value = values;
			} else
				this.value = value;
		}

		
		
		/**
		 * This constructor creates an information entity instance by using two actual nodes - one for the attribute data, the other one for actual values.
		 * @param graph Graph
		 * @param defNode attribute node
		 * @param valNode values node
		 */
		private InformationEntity (Graph graph, Node defNode, Node valNode) {
			// Does not set core.
			extractBasics(graph, defNode);
			extractValue(graph, defNode, valNode);
		}
		
		
		/**
		 * This method compares another object with this information entity and returns whether they are equal or not.
		 * That means that their core's type and tags have to match, but all other values may differ.
		 * @param obj this instance of the object will be cast to an information entity for the comparison
		 */
		@Override
		public boolean equals(Object obj) {
			// Tags are compared by equal count and containment, so their order does not matter.
			// Any argument that is not an entity throws ClassCastException instead of returning
			// false.
			if (obj instanceof InformationEntity) {
				InformationEntity comp = (InformationEntity) obj;
				boolean type = this.type.equals(comp.type);
				boolean tags = this.tags.size() == comp.tags.size();
				for (String tag: this.tags)
					tags &= comp.tags.contains(tag);
				if (type && tags)
					return true;
				else
					return false;
			} else
				throw new ClassCastException();
		}
		
		
		/**
		 * This method transforms the information entity instance into a complex key-value- assignment - e. g for JSON marshalling.
		 * For simpler values, it is useful to read the data field "value" instead.
		 * @return complex object
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Object getComplexValue () {
			// Nested entities are unwrapped recursively. Object entries that are not entities,
			// from keys without a definition, pass through as they are.
			if (type.equals(StandardNodes.OBJECT_TYPE)) {
				Map<String, Object> value = new HashMap<String, Object>();
				Map<String, Object> map = (Map<String, Object>) this.value;
				for (String key: map.keySet()) {
					if (map.get(key) instanceof InformationEntity) {
						InformationEntity val = (InformationEntity) map.get(key);
						value.put(key, val.getComplexValue());
					} else
						value.put(key, map.get(key));
				}
				return value;
			} else if (type.equals(StandardNodes.ARRAY_TYPE)) {
				List<InformationEntity> list = (List<InformationEntity>) this.value;
				List<Object> value = new ArrayList<>();
				for (InformationEntity inf: list) {
					value.add(inf.getComplexValue());
				}
				return value;
			} else
				return this.value;
		}
		
		
		/**
		 * This method validates a set of values against the attribute data contained in this information entity instance.
		 */
		public void validateValue () {
			// Each constraint applies only when set and only to its types; on any other type it
			// throws. minimum and maximum are inclusive, infimum and supremum exclusive: with
			// minimum 0 a value of 0 passes, with infimum 0 it fails.
			if (pattern != null) {
				if (!type.equals(StandardNodes.STRING_TYPE))
					throw new IllegalArgumentException("Pattern specified for inappropriate type");
				if (!((String)value).matches(pattern))
					throw new IllegalArgumentException(value+" is not matched by the pattern "+pattern);
			}
			if (minimum != null) {
				if (!type.equals(StandardNodes.INTEGER_TYPE) && !type.equals(StandardNodes.NUMBER_TYPE))
					throw new IllegalArgumentException("Minimum specified for inappropriate type");
				if (((Number)value).doubleValue() < minimum.doubleValue())
					throw new IllegalArgumentException(value+" is less than the specified minimum "+minimum);
			}
			if (maximum != null) {
				if (!type.equals(StandardNodes.INTEGER_TYPE) && !type.equals(StandardNodes.NUMBER_TYPE))
					throw new IllegalArgumentException("Maximum specified for inappropriate type");
				if (((Number)value).doubleValue() > maximum.doubleValue())
					throw new IllegalArgumentException(value+" is more than the specified maximum "+maximum);
			}
			if (infimum != null) {
				if (!type.equals(StandardNodes.INTEGER_TYPE) && !type.equals(StandardNodes.NUMBER_TYPE))
					throw new IllegalArgumentException("Infimum specified for inappropriate type");
				if (((Number)value).doubleValue() <= infimum.doubleValue())
					throw new IllegalArgumentException(value+" violates the specified infimum "+infimum);
			}
			if (supremum != null) {
				if (!type.equals(StandardNodes.INTEGER_TYPE) && !type.equals(StandardNodes.NUMBER_TYPE))
					throw new IllegalArgumentException("Supremum specified for inappropriate type");
				if (((Number)value).doubleValue() >= supremum.doubleValue())
					throw new IllegalArgumentException(value+" violates the specified supremum "+supremum);
			}
			if (precision != null) {
				if (!type.equals(StandardNodes.NUMBER_TYPE))
					throw new IllegalArgumentException("Precision specified for inappropriate type");
				// precision counts decimal places after stripping trailing zeros. 1.250 has scale
				// 2, so precision 1 rejects it; 100 has scale -2 and passes.
				if (BigDecimal.valueOf(((Number)value).doubleValue()).stripTrailingZeros().scale() > precision)
					throw new IllegalArgumentException(value+" has more figures than the specified precision "+precision);
			}
			if (multipleOf != null) {
				if (!type.equals(StandardNodes.INTEGER_TYPE) && !type.equals(StandardNodes.NUMBER_TYPE))
					throw new IllegalArgumentException("MultipleOf specified for inappropriate type");
				// BigDecimal.valueOf uses the decimal string of the double, so 0.3 divided by 0.1
				// leaves remainder 0.
				if (BigDecimal.valueOf(((Number)value).doubleValue()).remainder(BigDecimal.valueOf(multipleOf.doubleValue())).signum() != 0)
					throw new IllegalArgumentException(value+" is not a multiple of "+multipleOf);
			}
			if (minLength != null) {
				if (!type.equals(StandardNodes.STRING_TYPE))
					throw new IllegalArgumentException("Minimum length specified for inappropriate type");
				// Length counts UTF-16 chars.
				if (((String)value).length() < minLength)
					throw new IllegalArgumentException(value+" does not meet the minimum length of "+minLength);
			}
			if (maxLength != null) {
				if (!type.equals(StandardNodes.STRING_TYPE))
					throw new IllegalArgumentException("Maximum length specified for inappropriate type");
				if (((String)value).length() > maxLength)
					throw new IllegalArgumentException(value+" does not meet the maximum length of "+maxLength);
			}
			if (enumeration != null) {
				boolean any = false;
				for (Object o: enumeration) {
					// numbers are equal by value, as a Double and a Long may hold the same one
					if (value.equals(o) || value instanceof Number && o instanceof Number && ((Number) value).doubleValue() == ((Number) o).doubleValue()) {
						any = true;
						break;
					}
				}
				if (!any) {
					throw new IllegalArgumentException(value+" does not fit any of the elements in enumeration "+enumeration);
				}
			}
		}
		
		
		/**
		 * This method extracts the attribute schema information from a node and writes it to the corresponding data fields of this information entity instance.
		 * @param graph Graph
		 * @param defNode attribute node
		 */
		private void extractBasics (Graph graph, Node defNode) {
			// Each attribute hangs off an intermediate node, and its value is the neighbor that is
			// neither the definition node nor the marker. With several such neighbors, the last in
			// iteration order wins for type, unit and format.
			Node typeIntermediateNode = graph.getNeighbors(defNode).with(StandardNodes.TYPE).first();
			NodeSet typeNodeSet = graph.getNeighbors(typeIntermediateNode);
			for (Node typeNode: typeNodeSet) {
				if (!typeNode.equals(defNode) && !typeNode.equals(StandardNodes.TYPE))
					this.type = typeNode;
			}
			Node tagsIntermediateNode = graph.getNeighbors(defNode).with(StandardNodes.TAGS).first();
			NodeSet tagsNodeSet = graph.getNeighbors(tagsIntermediateNode);
			for (Node tagNode: tagsNodeSet) {
				if (!tagNode.equals(defNode) && !tagNode.equals(StandardNodes.TAGS))
					this.tags.add(tagNode.toString());
			}
			// Sorting gives tags a stable order independent of neighbor iteration.
			Collections.sort(this.tags);
			Node unitIntermediateNode = graph.getNeighbors(defNode).with(StandardNodes.UNIT).first();
			NodeSet unitNodeSet = graph.getNeighbors(unitIntermediateNode);
			for (Node unitNode: unitNodeSet) {
				if (!unitNode.equals(defNode) && !unitNode.equals(StandardNodes.UNIT))
					this.unit = unitNode;
			}
			Node formatIntermediateNode = graph.getNeighbors(defNode).with(StandardNodes.FORMAT).first();
			NodeSet formatNodeSet = graph.getNeighbors(formatIntermediateNode);
			for (Node formatNode: formatNodeSet) {
				if (!formatNode.equals(defNode) && !formatNode.equals(StandardNodes.FORMAT))
					this.format = formatNode;
			}
		}
		
		
		/**
		 * This method determines whether a value node contains array data, object data or simple value data and extracts the actual value accordingly.
		 * @param graph Graph
		 * @param defNode attribute node
		 * @param valNode values node
		 */
		private void extractValue (Graph graph, Node defNode, Node valNode) {
			// getElementsNodes puts the definition elements at index 0 and the value elements at
			// index 1.
			if (StandardNodes.ARRAY_TYPE.equals(this.type)) {
				List<InformationEntity> list = new ArrayList<>();
				Node[] elementsNodes = getElementsNodes(graph, defNode, valNode);
				Node items = null;
				// With ITEMS every element shares one definition; without it, element n uses the
				// definition at index n.
				NodeSet itemsCandidates = graph.getNeighbors(elementsNodes[0]).with(StandardNodes.ITEMS);
				if (!itemsCandidates.isEmpty())
					items = itemsCandidates.first();
				int idx = 0;
				// Values are read from index 0 upward through each index node's VALUE child,
				// stopping at the first missing index.
				Node next = graph.getNeighbors(elementsNodes[1]).with(NodeInfo.getNodeFromIndex(0)).first();
				next = graph.getNeighbors(next).with(StandardNodes.VALUE).first();
				while (next != null) {
					if (items == null) {
						Node def = graph.getNeighbors(elementsNodes[0]).with(NodeInfo.getNodeFromIndex(idx)).first();
						list.add(new InformationEntity(graph, def, next));
					} else {
						Node def = graph.getNeighbors(items).with(StandardNodes.INFORMATION_ENTITY).first();
						list.add(new InformationEntity(graph, def, next));
					}
					idx++;
					// each element's value hangs off its index node, as for the first element
					Node indexNode = graph.getNeighbors(elementsNodes[1]).with(NodeInfo.getNodeFromIndex(idx)).first();
					next = indexNode == null ? null : graph.getNeighbors(indexNode).with(StandardNodes.VALUE).first();
				}
				this.value = list;
				return;
			} else if (StandardNodes.OBJECT_TYPE.equals(this.type)) {
				Map<String, Object> map = new HashMap<String, Object>();
				Node[] elementsNodes = getElementsNodes(graph, defNode, valNode);
				NodeSet defKeyNodeSet = graph.getNeighbors(elementsNodes[0]).with(StandardNodes.PROPERTY_KEY);
				NodeSet valueKeyNodeSet = graph.getNeighbors(elementsNodes[1]).with(StandardNodes.PROPERTY_KEY);
				// Value keys are matched to definition keys by string. A key without a definition
				// keeps its raw value rather than an entity.
				for (Node valueKeyNode: valueKeyNodeSet) {
					Node defCore = null;
					Node core = graph.getNeighbors(valueKeyNode).with(StandardNodes.VALUE).first();
					String key = NodeInfo.getString(valueKeyNode);
					for (Node defKeyNode: defKeyNodeSet) {
						if (key.equals(NodeInfo.getString(defKeyNode)))
							defCore = graph.getNeighbors(defKeyNode).with(StandardNodes.VALUE).first();
					}
					if (defCore != null)
						map.put(key, new InformationEntity(graph, defCore, core));
					else
						map.put(key, NodeInfo.getUnknown(core));
				}
				this.value = map;
				return;
			} else {
				// Any other type, or none, reads the raw value.
				this.value = NodeInfo.getUnknown(valNode);
			}
		}
		
		
		/**
		 * This method is used to extract an array or object node from both an attribute node and a values node.
		 * @param graph Graph
		 * @param defNode attribute node
		 * @param valNode values node
		 * @return elements node array where index 0 contains the definition and index 1 contains the values
		 */
		private Node[] getElementsNodes (Graph graph, Node defNode, Node valNode) {
			Node[] elementsNodes = new Node[2];
			elementsNodes[0] = graph.getNeighbors(defNode).with(StandardNodes.ELEMENTS).first();
			elementsNodes[1] = graph.getNeighbors(valNode).with(StandardNodes.ELEMENTS_VALUES).first();
			return elementsNodes;
		}
		
	}

}
