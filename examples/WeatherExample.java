/*
 * The library's example: calls the action getWeather of the service graph examples/weather-service.json
 * for the city given on the command line, and prints the outputs or the error.
 *
 * The weather API it calls is a stand-in, served here by the JDK's com.sun.net.httpserver on a free port
 * of 127.0.0.1: GET /weather?city=X answers {"temp": n} with n computed from X, and 400 for an empty city.
 * Its address is handed to the Endpoint as the global placeholder baseUrl.
 *
 * Run it from the repository root as the README says.
 */

import com.prilaren.exception.PrilaRenException;
import com.prilaren.userInterface.Endpoint;
import com.prilaren.userInterface.EndpointCallResponseListener;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WeatherExample {

	public static void main(String[] args) throws Exception {
		String city = args.length > 0 ? args[0] : "Berlin";

		HttpServer server = startWeatherStandIn();
		try {
			Map<String, Object> globals = Collections.singletonMap("baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
			Endpoint endpoint;
			try(InputStream json = new FileInputStream("examples/weather-service.json")) {
				endpoint = new Endpoint(json, globals);
			}

			final CountDownLatch answered = new CountDownLatch(1);
			endpoint.call("getWeather", Collections.singletonMap("city", (Object) city), new EndpointCallResponseListener() {
				@Override
				public void onSuccess(Map<String, Object> response) {
					System.out.println("Weather in " + city + ": " + response);
					answered.countDown();
				}

				@Override
				public void onProgress(double progress) {
				}

				@Override
				public void onError(PrilaRenException error) {
					System.out.println("Error: " + error.getMessage());
					answered.countDown();
				}
			});
			if(!answered.await(10, TimeUnit.SECONDS))
				System.out.println("No answer");
		} finally {
			server.stop(0);
		}
	}

	// the stand-in weather API: the temperature is computed from the letters of the city
	private static HttpServer startWeatherStandIn() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/weather", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String city = query == null || !query.startsWith("city=") ? "" : URLDecoder.decode(query.substring(5), "UTF-8");
			int temp = 0;
			for(char c : city.toCharArray())
				temp += c;
			byte[] answer = (city.isEmpty() ? "city missing" : "{\"temp\": " + (temp % 35 - 5) + "}").getBytes("UTF-8");
			exchange.sendResponseHeaders(city.isEmpty() ? 400 : 200, answer.length);
			try(OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		server.start();
		return server;
	}
}
