/*
 * Runs Endpoint's OAuth2 authorization code flow against a local HTTPS token server. Each test
 * builds an endpoint whose authorization token URLs point to that server. The endpoint opens the
 * login URI through the UriView and registers a redirect callback through the UriRedirectListener.
 * The test then answers that callback with a code. Tokens and errors arrive on other threads and
 * land in one queue, which the test polls with timeouts.
 */
package com.prilaren.userInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prilaren.auth.UriRedirectCallback;
import com.prilaren.auth.UriRedirectListener;
import com.prilaren.auth.UriView;
import com.prilaren.exception.PrilaRenException;
import com.prilaren.graph.StandardNodes;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class EndpointAuthorizeTest {

	/**
	 * One TLS context, shared by the server's configurator and by the default socket factory for
	 * client calls.
	 */
	private static SSLContext sslContext;

	private HttpsServer server;
	private Endpoint endpoint;
	/**
	 * Set when the endpoint registers its redirect; signIn reads it only after the login URI has
	 * arrived.
	 */
	private UriRedirectCallback redirectCallback;
	/**
	 * The queues hand opened URIs and token results from the endpoint's threads to the test
	 * thread.
	 */
	private final BlockingQueue<String> opened = new LinkedBlockingQueue<String>();
	private final BlockingQueue<Object> tokens = new LinkedBlockingQueue<Object>();

	// the token server's certificate for 127.0.0.1, trusted by this JVM's HTTPS calls
	@BeforeClass
	public static void trustTestCertificate() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try(InputStream in = EndpointAuthorizeTest.class.getResourceAsStream("/tokenserver.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same key store serves as the trust store, so the server's own certificate is
		// accepted.
		tmf.init(keyStore);
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// This changes the process-wide default, so every later HttpsURLConnection in the JVM uses
		// this context.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	}

	// POST /token answers {"access_token": "token-<code>"}, and for the code "expiring" a refresh token
	// that expires in 61 s; a refresh answers {"access_token": "refreshed-<refresh token>"}
	@Before
	public void start() throws Exception {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/token", exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			// The "\A" delimiter reads the whole body as one token. Parameters are taken from this
			// form body, not from the URL query. Only the values are URL-decoded, not the keys.
			for(String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&"))
				form.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
			String answer;
			// Refresh requests carry no code, so this branch must come first; otherwise
			// form.get("code") would be null at the next check.
			if(form.containsKey("refresh_token"))
				answer = "{\"access_token\": \"refreshed-" + form.get("refresh_token") + "\"}";
			else if(form.get("code").equals("expiring"))
				answer = "{\"access_token\": \"token-expiring\", \"refresh_token\": \"r1\", \"expires_in\": 61}";
			else
				answer = "{\"access_token\": \"token-" + form.get("code") + "\"}";
			byte[] bytes = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try(OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		});
		server.start();

		// A GET service with the empty body schema "{}"; only the authorization parts matter here.
		ServiceGraph service = new ServiceGraph(StandardNodes.HTTP_REQUEST_GET, "{}");
		service.authorization("https://127.0.0.1:" + server.getAddress().getPort());
		Map<String, Object> globals = new HashMap<String, Object>();
		// The space in "app 7" lets signIn check that the placeholder is encoded, as "app+7".
		globals.put("clientId", "app 7");
		endpoint = new Endpoint(service.json(), globals);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private final UriView uriView = new UriView() {
		@Override
		public void open(String uri) {
			opened.add(uri);
		}
	};

	private final UriRedirectListener redirectListener = new UriRedirectListener() {
		@Override
		public void create(UriRedirectCallback callback) {
			redirectCallback = callback;
		}
	};

	private final AccessTokenCallback tokenCallback = new AccessTokenCallback() {
		@Override
		public void onToken(String token) {
			tokens.add(token);
		}

		@Override
		public void onError(PrilaRenException error) {
			tokens.add(error);
		}
	};

	// the user signs in on the opened page and is redirected with the code
	private Object signIn(String code) throws InterruptedException {
		String login = opened.poll(5, TimeUnit.SECONDS);
		assertNotNull("login not opened", login);
		// The clientId global fills the placeholder in the login URL, with its space encoded as
		// '+'.
		assertEquals("http://localhost/login?client_id=app+7&response_type=code&redirect_uri=http://localhost/callback", login);
		assertEquals("http://localhost/callback", redirectCallback.getUriPattern());
		// The redirect must start with the registered pattern; its code query parameter is what
		// the server turns into "token-<code>".
		redirectCallback.onCall("http://localhost/callback?code=" + code + "&state=x");
		return tokens.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void authorizeOpensLoginAndHandsOverToken() throws Exception {
		endpoint.authorize("weatherApi", uriView, redirectListener, tokenCallback);

		assertEquals("token-c0de", signIn("c0de"));
	}

	@Test
	public void webAuthorizationOpensLoginOnRequest() throws Exception {
		Endpoint.WebAuthorization authorization = endpoint.createWebAuthorization("weatherApi", uriView, redirectListener, tokenCallback);
		// Creating a web authorization opens nothing; the 100 ms poll checks that no login URI
		// appears before openLogin.
		assertNull(opened.poll(100, TimeUnit.MILLISECONDS));

		authorization.openLogin();
		assertEquals("token-a1", signIn("a1"));
	}

	@Test
	public void expiringTokenIsRefreshed() throws Exception {
		endpoint.authorize("weatherApi", uriView, redirectListener, tokenCallback);

		assertEquals("token-expiring", signIn("expiring"));
		// The first token expires in 61 s. The bounds below require the refresh to come between
		// 0.8 s and 10 s after the first token, well before that expiry.
		long start = System.nanoTime();
		assertEquals("refreshed-r1", tokens.poll(10, TimeUnit.SECONDS));
		assertTrue(System.nanoTime() - start > TimeUnit.MILLISECONDS.toNanos(800));
	}

	@Test
	public void unknownApiIsRefused() throws Exception {
		try {
			// authorize refuses an unknown authorization name by throwing.
			endpoint.authorize("rainApi", uriView, redirectListener, tokenCallback);
			fail("authorized an unknown API");
		} catch(PrilaRenException expected) {
		}

		// createWebAuthorization does not throw for an unknown name. It reports the failure
		// through onError and opens no login page.
		endpoint.createWebAuthorization("rainApi", uriView, redirectListener, tokenCallback);
		assertTrue(tokens.poll(5, TimeUnit.SECONDS) instanceof PrilaRenException);
		assertNull(opened.poll(100, TimeUnit.MILLISECONDS));
	}
}
