/*
 * Tests the agent bundle inside an embedded Felix framework that is started once for the whole
 * class and stopped after it. `user.dir` points at a JUnit temporary directory, so the agent's
 * `configuration/anf_agent.properties` is looked for there. The tests cover four things: the
 * Activator registering and unregistering the Resources service, the endpoint answers, the CPU
 * figure under load, and `configur_agent` storing its JSON and switching passive mode. Passive
 * mode is observed through the static `passif.myTimer`, which the tests share and reset.
 */
package fr.daltavik.anf.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.felix.framework.FrameworkFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

class AgentTest {

	/**
	 * One directory for every test in the class, because the framework and the agent's files
	 * outlive single tests.
	 */
	@TempDir
	static Path dir;
	static Framework felix;
	static BundleContext context;

	/**
	 * Builds a `configur_agent` body with the sections access_host, agent contrainte, agent and
	 * database. `mem` and `cpu` are spliced in unquoted, so they must be numeric text;
	 * `config("passive", 9, 9, "1000", "1000")` yields `"mem":1000`.
	 */
	static String config(String type, int data_port, int alerts_port, String mem, String cpu) {
		return "{\"access_host\":{\"username\":\"anf\",\"password\":\"anf\",\"host port\":\"22\",\"server ip\":\"127.0.0.1\",\"host ip\":\"127.0.0.1\",\"server port\":\"8080\"},"
				+ "\"agent contrainte\":{\"mem\":" + mem + ",\"cpu\":" + cpu + "},"
				+ "\"agent\":{\"refresh_period\":1,\"activated\":true,\"type\":\"" + type + "\"},"
				+ "\"database\":{\"hdfs\":{\"hdfs_url\":\"127.0.0.1\",\"hdfs_port\":9000},"
				+ "\"alerts\":{\"flume_url\":\"127.0.0.1\",\"port\":" + alerts_port + "},"
				+ "\"data\":{\"flume_url\":\"127.0.0.1\",\"port\":" + data_port + "}}}";
	}

	@BeforeAll
	static void start_framework() throws Exception {
		System.setProperty("user.dir", dir.toString());
		// Keeps the Felix bundle cache inside the temporary directory.
		felix = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, dir.resolve("felix-cache").toString()));
		felix.start();
		context = felix.getBundleContext();
	}

	@AfterAll
	static void stop_framework() throws Exception {
		felix.stop();
		// Bounds the wait for shutdown to 10000 ms.
		felix.waitForStop(10000);
	}

	@Test
	void start_registers_resources_and_stop_unregisters_without_passive_mode() throws Exception {
		// The static timer can still hold a value left by a config test, so it is cleared before
		// `stop` runs.
		passif.myTimer = null; // passive mode never started
		Activator activator = new Activator();
		activator.start(context);
		assertNotNull(context.getServiceReference(Resources.class));
		assertTrue(Files.exists(dir.resolve("configuration/anf_agent.properties")));

		activator.stop(context);
		// A null reference after `stop` shows the service was unregistered.
		assertNull(context.getServiceReference(Resources.class));
	}

	@Test
	void endpoints_answer() throws Exception {
		Resources resources = new Resources();
		assertTrue(resources.helloWorldall().contains("WELCOM IN THE AGENTS"));

		JSONObject mem = new JSONObject(resources.memory());
		assertTrue(mem.has("jvm") && mem.has("Total"));

		JSONObject all = new JSONObject(resources.all_infos());
		// The key "Threads " must match with its trailing space.
		assertTrue(all.has("Memoire") && all.has("Threads ") && all.has("runtime"));
	}

	@Test
	void cpu_is_the_jvm_share_over_the_window() throws Exception {
		// Spins until interrupted, keeping one core busy while the figure is sampled.
		Thread busy = new Thread(() -> { while (!Thread.currentThread().isInterrupted()) { } });
		busy.start();
		try {
			// With 8 processors the lower bound is 100 / 8 / 3, about 4.17.
			double cpu = new JSONObject(new Resources().cpu()).getDouble("cpu");
			// one busy thread of all the cores: far above the idle figure, never above 100
			assertTrue(cpu > 100.0 / Runtime.getRuntime().availableProcessors() / 3 && cpu <= 100, "cpu " + cpu);
		} finally {
			// Interrupt, then join, so the spinning thread is gone before other tests measure
			// anything.
			busy.interrupt();
			busy.join();
		}
	}

	@Test
	void config_is_stored_and_turns_passive_mode_on_and_off() throws Exception {
		// The directory must exist before `configur_agent` writes the properties file.
		new configuration().create_config_directory();
		Resources resources = new Resources();
		// A no-op task used only to probe the timer: `Timer.schedule` throws IllegalStateException
		// once the timer is cancelled.
		TimerTask nothing = new TimerTask() { public void run() {} };

		resources.configur_agent(config("passive", 9, 9, "1000", "1000"));
		Properties stored = new Properties();
		try (FileInputStream in = new FileInputStream(dir.resolve("configuration/anf_agent.properties").toFile())) {
			stored.load(in);
		}
		// Sections are flattened into dotted keys such as agent.type and db.data.port.
		assertEquals("passive", stored.getProperty("agent.type"));
		assertEquals("9", stored.getProperty("db.data.port"));
		assertEquals("anf", stored.getProperty("access_host.username"));
		// Passive mode leaves a live timer, so scheduling succeeds; the 60000 ms delay keeps the
		// task from running during the test.
		assertDoesNotThrow(() -> passif.myTimer.schedule(nothing, 60000));

		resources.configur_agent(config("active", 9, 9, "1000", "1000"));
		// Switching to active mode has cancelled that timer.
		assertThrows(IllegalStateException.class, () -> passif.myTimer.schedule(nothing, 60000));
	}

	@Test
	void config_without_a_section_fails() {
		JSONObject body = new JSONObject(config("passive", 9, 9, "1000", "1000"));
		body.remove("database");
		// The lookup of the missing database section surfaces as JSONException.
		assertThrows(JSONException.class, () -> new Resources().configur_agent(body.toString()));
	}
}
