/*
 * Tests the REST call plugin's checks of values against JSON schemas written as text and parsed
 * with json-simple. Single input values are checked through an information entity, while response
 * bodies go through RESTCallFinish, which reads the body and returns the values found under tagged
 * schema nodes.
 */
package com.prilaren.graph.engine.plugin.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.prilaren.graph.StandardNodes;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class RESTCallTest {

	/**
	 * Only a prefix of a number schema; each caller appends its own keywords and the closing
	 * brace.
	 */
	private static final String NUMBER = "{\"type\": \"" + StandardNodes.NUMBER_TYPE + "\", ";

	private static JSONObject json(String text) {
		return (JSONObject) JSONValue.parse(text);
	}

	// checks an input value against its schema, as the request body does
	private static void validate(String schema, Object value) {
		// InformationEntity is an inner class, so it needs an enclosing RESTCallCommons instance.
		RESTCallCommons.InformationEntity entity = new RESTCallCommons().new InformationEntity(json(schema));
		entity.value = value;
		entity.validateValue();
	}

	private static List<RESTCallCommons.InformationEntity> response(String schema, String body) throws Exception {
		return new RESTCallFinish().validateAndRetrieveResponse(json(schema), new ByteArrayInputStream(body.getBytes("UTF-8")));
	}

	@Test
	public void numbersMeetTheirSchemaByValue() {
		// Expected to pass although the enum holds integers and the value is the double 3.0.
		validate(NUMBER + "\"enum\": [1, 2, 3]}", 3.0);
		validate(NUMBER + "\"precision\": 2}", 0.29);
		validate(NUMBER + "\"multipleOf\": 0.1}", 0.3);
		try {
			validate(NUMBER + "\"precision\": 2}", 0.291);
			fail("three places passed a precision of two");
		} catch(IllegalArgumentException expected) {
		}
	}

	@Test
	public void responsesAreWalkedToTheirTaggedValues() throws Exception {
		// an object schema need not list required keys
		String temperature = "{\"type\": \"" + StandardNodes.OBJECT_TYPE + "\", \"properties\": {\"temp\": " + NUMBER + "\"tags\": [\"1337.4\"]}}}";
		// The body holds the integer 4, but the test expects the retrieved value to be the Double
		// 4.0.
		assertEquals(4.0, response(temperature, "{\"temp\": 4}").get(0).value);

		// an untagged array of objects is walked item by item
		List<RESTCallCommons.InformationEntity> values = response("{\"type\": \"" + StandardNodes.ARRAY_TYPE + "\", \"items\": " + temperature + "}",
				"[{\"temp\": 4}, {\"temp\": 5}]");
		assertEquals(2, values.size());
		// Values come back in item order: the second item, with temp 5, gives the second value.
		assertEquals(5.0, values.get(1).value);
	}
}
