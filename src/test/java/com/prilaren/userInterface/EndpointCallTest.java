/*
 * Calls the getWeather action of an Endpoint against a local plain-HTTP weather server and checks
 * what reaches the EndpointCallResponseListener. Endpoints come either from
 * examples/weather-service.json or from ServiceGraph, both with the global baseUrl pointing at the
 * server. Every success map or error goes onto one queue that the test polls with a timeout, since
 * results arrive asynchronously; progress updates are dropped.
 */
package com.prilaren.userInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prilaren.exception.PrilaRenException;
import com.prilaren.graph.StandardNodes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EndpointCallTest {

	private HttpServer server;
	private Map<String, Object> globals;
	/**
	 * Holds response maps and PrilaRenExceptions alike; callers tell them apart with error().
	 */
	private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

	// GET /weather?city=X or POST /weather {"city": X} answers {"temp": 3 * length of X}, 400 for an empty city
	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/weather", (HttpExchange exchange) -> {
			String city;
			if(exchange.getRequestMethod().equals("POST")) {
				String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
				city = (String) ((JSONObject) JSONValue.parse(body)).get("city");
			} else {
				String query = exchange.getRequestURI().getRawQuery();
				// Takes everything after the first "city=" to the end of the query, so city must
				// be the last parameter.
				city = URLDecoder.decode(query.substring(query.indexOf("city=") + 5), "UTF-8");
			}
			// Three times the name length, so "Berlin" gives 18, "Oslo" 12 and "Paris" 15. An
			// empty city gives status 400 with a non-JSON body.
			byte[] answer = (city.isEmpty() ? "no city" : "{\"temp\": " + 3 * city.length() + "}").getBytes("UTF-8");
			exchange.sendResponseHeaders(city.isEmpty() ? 400 : 200, answer.length);
			try(OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		server.start();
		// The port is known only after binding, so the global is built after server.start().
		globals = Collections.<String, Object>singletonMap("baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private final EndpointCallResponseListener listener = new EndpointCallResponseListener() {
		@Override
		public void onSuccess(Map<String, Object> response) {
			results.add(response);
		}

		@Override
		public void onProgress(double progress) {
		}

		@Override
		public void onError(PrilaRenException error) {
			results.add(error);
		}
	};

	private Object call(Endpoint endpoint, String action, String city) throws InterruptedException {
		Map<String, Object> locals = new HashMap<String, Object>();
		locals.put("city", city);
		endpoint.call(action, locals, listener);
		Object result = results.poll(10, TimeUnit.SECONDS);
		// The 10 s timeout turns a missing callback into a test failure instead of a hang.
		assertTrue("no answer", result != null);
		return result;
	}

	private Endpoint exampleEndpoint() throws IOException {
		// A relative path, resolved against the working directory, so the tests must run from the
		// project root.
		try(InputStream json = new FileInputStream("examples/weather-service.json")) {
			return new Endpoint(json, globals);
		}
	}

	private static PrilaRenException error(Object result) {
		assertTrue("not an error: " + result, result instanceof PrilaRenException);
		return (PrilaRenException) result;
	}

	@Test
	public void getReturnsTheComputedOutputOnEveryCall() throws Exception {
		Endpoint endpoint = exampleEndpoint();

		// Each call is independent: "Berlin" has 6 letters, giving 18.0, and the next call gives
		// "Oslo" 4 × 3 = 12.0.
		assertEquals(Collections.singletonMap("temperature", 18.0), call(endpoint, "getWeather", "Berlin"));
		assertEquals(Collections.singletonMap("temperature", 12.0), call(endpoint, "getWeather", "Oslo"));
	}

	// the tagged object "units" has no input and stays out of the body
	@Test
	public void postBuildsTheBodyFromTheInputsBySchema() throws Exception {
		// City needs at least 3 characters. "units" is required by no one and has a tag that no
		// input carries.
		String schema = "{\"type\": \"" + StandardNodes.OBJECT_TYPE + "\", \"required\": [\"city\"], \"properties\": "
				+ "{\"city\": {\"type\": \"" + StandardNodes.STRING_TYPE + "\", \"tags\": [\"" + ServiceGraph.CITY_TAG
				+ "\"], \"minLength\": 3}, \"units\": {\"type\": \"" + StandardNodes.OBJECT_TYPE + "\", \"tags\": [\"1337.9\"]}}}";
		Endpoint endpoint = new Endpoint(new ServiceGraph(StandardNodes.HTTP_REQUEST_POST, schema).json(), globals);

		assertEquals(Collections.singletonMap("temperature", 15.0), call(endpoint, "getWeather", "Paris"));

		// "Ut" has 2 characters, below minLength 3, so the call fails. Its cause's message names
		// the minimum length.
		PrilaRenException tooShort = error(call(endpoint, "getWeather", "Ut"));
		assertTrue(String.valueOf(tooShort.getCause()), tooShort.getCause().getMessage().contains("minimum length"));
		// A failed call gives a single result: nothing else must follow the error within 200 ms.
		assertNull(results.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void errorStatusEndsInOnError() throws Exception {
		// The empty city makes the server answer 400, and the error message carries that status.
		assertTrue(error(call(exampleEndpoint(), "getWeather", "")).getMessage().contains("400"));
	}

	@Test
	public void unknownActionEndsInOnError() throws Exception {
		// An unknown action is reported through onError rather than thrown, since the test goes on
		// to poll the queue.
		error(call(exampleEndpoint(), "getRain", "Berlin"));
	}
}
