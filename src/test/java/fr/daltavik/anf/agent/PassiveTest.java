/*
 * Runs the agent in passive and active mode against two loopback HTTP receivers, one for data
 * events and one for alerts. Each receiver queues the raw body of every POST. `config` aims the
 * agent's ports at those receivers, and `event` waits up to 15 seconds for a post, then checks it
 * has the one-event batch shape. The tests share the static monitoring lists and alerts and the
 * passive timers, so each test stops or overwrites what it started.
 */
package fr.daltavik.anf.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/* Flume's HTTP source is played here, for the tests only, by a receiver on loopback. */
class PassiveTest {

	@TempDir
	static Path dir;
	static HttpServer data_server, alerts_server;
	static BlockingQueue<String> data = new LinkedBlockingQueue<>(), alerts = new LinkedBlockingQueue<>();

	static HttpServer receiver(BlockingQueue<String> events) throws Exception {
		// Port 0 takes a free ephemeral port, read back later through `getAddress().getPort()`.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			events.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	/* the body of the one Flume event posted */
	static JSONObject event(BlockingQueue<String> events) throws Exception {
		String posted = events.poll(15, TimeUnit.SECONDS);
		assertNotNull(posted, "no event received");
		// The post must be a JSON array of events, each with empty headers and a body string that
		// is itself JSON.
		JSONArray batch = new JSONArray(posted);
		assertEquals(1, batch.length());
		assertTrue(batch.getJSONObject(0).getJSONObject("headers").isEmpty());
		JSONObject body = new JSONObject(batch.getJSONObject(0).getString("body"));
		assertEquals("jvm", body.getString("TYPE"));
		assertFalse(body.getString("ip").isEmpty());
		return body;
	}

	@BeforeAll
	static void start_receivers() {
		System.setProperty("user.dir", dir.toString());
		new configuration().create_config_directory();
		// The lambda wraps `receiver`'s checked Exception, which this method does not declare.
		assertDoesNotThrow(() -> { data_server = receiver(data); alerts_server = receiver(alerts); });
	}

	@AfterAll
	static void stop_receivers() {
		data_server.stop(0);
		alerts_server.stop(0);
	}

	String config(String type, String mem, String cpu) {
		return AgentTest.config(type, data_server.getAddress().getPort(), alerts_server.getAddress().getPort(), mem, cpu);
	}

	@Test
	void passive_agent_posts_its_samples_and_clears_them() throws Exception {
		new Resources().configur_agent(config("passive", "1000", "1000"));
		try {
			JSONObject body = event(data);
			assertFalse(body.getJSONArray("CPU").isEmpty());
			assertFalse(body.getJSONArray("RAM").isEmpty());
		} finally {
			// Run in finally so the timers stop posting into later tests even when an assertion
			// fails.
			passif.onPause();
		}
		Thread.sleep(2500); // a sample under way when the timers were cancelled
		// Called, and the queue then cleared, so the event checked next holds only the values
		// added below.
		monitoring.data_update();
		data.clear();

		monitoring.getData_coollected().get("CPU").add(12.5);
		monitoring.getData_coollected().get("RAM").add(40.0);
		// Sending empties both lists afterwards, as the last checks show.
		new Send_passsive_data().run();
		JSONObject body = event(data);
		assertEquals(12.5, body.getJSONArray("CPU").getDouble(0));
		assertEquals(1, body.getJSONArray("RAM").length());
		assertTrue(monitoring.getData_coollected().get("CPU").isEmpty());
		assertTrue(monitoring.getData_coollected().get("RAM").isEmpty());
		assertTrue(alerts.isEmpty());
	}

	@Test
	void alerts_are_posted_when_a_threshold_is_crossed() throws Exception {
		// A mem threshold of 0 is crossed by any RAM use, while a cpu threshold of 1000 never is.
		// The alert therefore carries RAM "0" and CPU "good".
		new Resources().configur_agent(config("active", "0", "1000"));
		new monitoring().run();
		JSONObject body = event(alerts);
		assertEquals("0", body.getString("RAM"));
		assertEquals("good", body.getString("CPU"));

		// Raising mem to 1000 returns RAM to "good", and no further alert is posted.
		new Resources().configur_agent(config("active", "1000", "1000"));
		new monitoring().run();
		assertEquals("good", monitoring.getAlerts().get("RAM"));
		assertTrue(alerts.isEmpty());
	}
}
