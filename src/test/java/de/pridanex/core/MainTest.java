/*
 * Runs Main in a child JVM with its own environment and judges the outcome by the exit code and
 * the merged output file. newInstallation builds a repository, a base directory, a database and
 * free ports, then returns the environment. start launches the process, and waitForStartup and
 * waitForExit poll its log. The tests cover a normal start followed by SIGTERM or a socket
 * shutdown, a restart after a server update, and the exit codes 99, 255 and 11 for failed starts.
 * dropDatabase removes any database a test created.
 */
package de.pridanex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.dms.DmsLayout;
import standin.update.UpdateServer;

/**
 * Startet den Server wie das Programm ({@link Main}) in einem eigenen Prozess, da die Umgebungsvariablen
 * PRIDANEX_REPO/PRIDANEX_BASE nur so zu setzen sind: auf einem neuen Repository mit den Dateien aus
 * .ci/repository, einer neuen Datenbank des PostgreSQL dieses Rechners und der Stand-in-DMS-Installation
 * samt der Stand-in-Bibliothek c-tree (stubs/native).
 */
class MainTest {

	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

	@TempDir
	Path dir;

	/**
	 * Set by newInstallation or by the test itself. JUnit creates a new instance for each test, so
	 * the field stays null in tests without a database, and dropDatabase skips them.
	 */
	private String database;
	private int httpPort, socketPort;

	private Process start(Map<String, String> env, Path output) throws IOException {
		// The child uses the same java binary and class path as the test. pridanex.native.path
		// points at dir, where newInstallation compiles libctree.so.
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dpridanex.native.path=" + dir,
				"-cp", System.getProperty("java.class.path"), Main.class.getName());
		// Inherited values of both variables are removed first, so only the given map decides
		// whether they are set, which the tests of missing variables rely on.
		pb.environment().remove("PRIDANEX_REPO");
		pb.environment().remove("PRIDANEX_BASE");
		pb.environment().putAll(env);
		// Output goes to a file instead of a pipe, so the child cannot stall on unread output, and
		// the log can be reread while the child runs.
		return pb.redirectErrorStream(true).redirectOutput(output.toFile()).start();
	}

	private static String read(Path output) throws IOException {
		return new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
	}

	private static String waitForExit(Process p, Path output, int exitCode) throws Exception {
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), "Prozess endet nicht");
		String log = read(output);
		assertEquals(exitCode, p.exitValue(), log);
		return log;
	}

	private static void waitForStartup(Process p, Path output) throws Exception {
		// Polls every 500 ms for up to three minutes. It fails at once, showing the log, if the
		// process dies or the time runs out.
		long until = System.currentTimeMillis() + 180_000;
		while (!read(output).contains("PridaNex Startup finished")) {
			assertTrue(p.isAlive() && System.currentTimeMillis() < until, read(output));
			Thread.sleep(500);
		}
	}

	/**
	 * Wartet auf die Meldung des fertigen Starts und beendet den Server mit SIGTERM oder, mit
	 * viaSocket, mit "CORE shutdown" auf dem Socket-Port
	 */
	private void startAndStop(Map<String, String> env, Path output, int httpPort, int socketPort, boolean viaSocket) throws Exception {
		Process p = start(env, output);
		try {
			waitForStartup(p, output);
			// A plain connect shows the HTTP port is listening before shutdown is tested.
			new Socket("127.0.0.1", httpPort).close();
			if (viaSocket) {
				try (Socket s = new Socket("127.0.0.1", socketPort)) {
					s.getOutputStream().write("CORE shutdown Test\n".getBytes(StandardCharsets.UTF_8));
					// The server must answer the command with the line +OK.
					assertEquals("+OK", new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
				}
				// Der Shutdown-Thread läuft bis zum Ende, auch wenn ihn der Thread der Socket-Verbindung startet
				assertTrue(waitForExit(p, output, 0).contains("Server wurde ordnungsgem"));
				return;
			}
			new Socket("127.0.0.1", socketPort).close();
			// Process.destroy requests normal termination (SIGTERM on Unix) rather than a kill, so
			// the shutdown hook gets to run.
			p.destroy();
			// Der Shutdown-Hook faehrt alle Engines herunter und beendet mit dem Code fuer einen Neustart
			assertTrue(waitForExit(p, output, 100).contains("Server wurde ordnungsgem"));
		} finally {
			// Kills the child if an assertion failed while it was still running. On an exited
			// process this has no effect.
			p.destroyForcibly();
		}
	}

	private static int freePort() throws IOException {
		// Binding port 0 and closing again yields a port that was free at that moment. Another
		// process could still take it before the server binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Neues Repository mit den Dateien aus .ci/repository und den Einstellungen, neue Datenbank (in database), Stand-in-DMS
	 * (isCOBOL) und freie Ports (httpPort, socketPort); liefert die Umgebung des Servers
	 */
	private Map<String, String> newInstallation(String settings) throws Exception {
		Path repo = Files.createDirectories(dir.resolve("repo"));
		Path base = Files.createDirectories(dir.resolve("base"));
		database = "pridanex_start_" + UUID.randomUUID().toString().replace("-", "");
		// Lays out the DMS installation under base/cps with the argument iscobol. dms.path below
		// points at its product/kfz3000 directory.
		DmsLayout.main(new String[] { "iscobol", base.resolve("cps").toString() });
		// Stand-in der nativen c-tree-Bibliothek, die die isCOBOL-Umgebung beim Start laedt
		assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", dir.resolve("libctree.so").toString(), "stubs/native/ctree.c").inheritIO().start().waitFor());
		httpPort = freePort();
		socketPort = freePort();
		int udpPort;
		// The UDP port comes from a DatagramSocket, because a free TCP port says nothing about
		// UDP.
		try (DatagramSocket s = new DatagramSocket(0)) {
			udpPort = s.getLocalPort();
		}
		// The server.xml template gets the new database name in place of @DATABASE@.
		Files.writeString(repo.resolve("server.xml"), Files.readString(Paths.get(".ci/repository/server.xml")).replace("@DATABASE@", database));
		// Test-specific settings are appended after the DMS path and the three ports. In the
		// update test these are the updater URL and debugging.core=true.
		Files.writeString(repo.resolve("configuration.prop"), Files.readString(Paths.get(".ci/repository/configuration.prop")) + "dms.path="
				+ base.resolve("cps/product/kfz3000") + "\nhttp.server.port=" + httpPort + "\nsocket.server.port=" + socketPort + "\nudp.server.port=" + udpPort + "\n"
				+ settings);
		try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE DATABASE " + database);
		}
		return Map.of("PRIDANEX_REPO", repo.toString(), "PRIDANEX_BASE", base.toString(), "PRIDANEX_DEVELOPMENT", "true");
	}

	@AfterEach
	void dropDatabase() throws Exception {
		if (database != null) {
			try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
				s.executeUpdate("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
			}
		}
	}

	@Test
	void startetAufNeuemRepositoryUndErneut() throws Exception {
		Map<String, String> env = newInstallation("");
		startAndStop(env, dir.resolve("first.log"), httpPort, socketPort, false);
		// Der erste Start hat das Schema angelegt
		try (Connection c = DriverManager.getConnection(SERVER + database, "postgres", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT count(*) FROM server_property WHERE property_key = 'db_version'")) {
			assertTrue(rs.next() && rs.getInt(1) == 1);
		}
		// The second start runs on the same repository and database, now with the schema already
		// present. It is stopped through the socket command instead of SIGTERM.
		startAndStop(env, dir.resolve("second.log"), httpPort, socketPort, true);
	}

	@Test
	void startetNachDemLadenEinesServerUpdatesZurInstallationNeu() throws Exception {
		byte[] content = "Server 7.33.1".getBytes(StandardCharsets.UTF_8);
		// The package file name carries the version 7.33.1. Its bytes are compared later with the
		// copy the server stores under base/update.
		Files.write(Files.createDirectories(dir.resolve("packages")).resolve("server_7.33.1_2.zip"), content);
		// Port 0 lets the update server pick its own port, getUrl feeds it into the configuration,
		// and try-with-resources closes it after the test.
		try (UpdateServer updateServer = new UpdateServer(0, dir.resolve("packages"))) {
			Path output = dir.resolve("update.log");
			Process p = start(newInstallation("updater.url=" + updateServer.getUrl() + "\ndebugging.core=true\n"), output);
			try {
				waitForStartup(p, output);
				// Wie der Knopf "serverupdate" des DEBUG-Servlets, auf einem Thread ohne angemeldeten Benutzer
				HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/DEBUG?action=serverupdate"))
						.build(), HttpResponse.BodyHandlers.ofString());
				assertEquals(200, answer.statusCode(), answer.body());
				// The update ends the process with exit code 100 and logs the reason together with
				// the version.
				assertTrue(waitForExit(p, output, 100).contains("Grund: Installation des Server-Updates 7.33.1"));
				assertArrayEquals(content, Files.readAllBytes(dir.resolve("base/update/server-7.33.1.zip")));
				Properties properties = new Properties();
				// server.xml is read as XML properties to check the execution flag the update left
				// behind.
				try (InputStream in = Files.newInputStream(dir.resolve("repo/server.xml"))) {
					properties.loadFromXML(in);
				}
				assertEquals("3", properties.getProperty("server.execution-flag"));
			} finally {
				p.destroyForcibly();
			}
		}
	}

	@Test
	void endetWennDerStartAnEinerUngeprueftenExceptionScheitert() throws Exception {
		// Built here without newInstallation: the DMS is an ACU layout from DmsLayout.acu, and
		// PRIDANEX_BASE is dir itself.
		Path repo = Files.createDirectories(dir.resolve("repo"));
		// ACU-Installation ohne Hauptbetrieb: der Start der DMS-Engine fragt nach der Kundennummer (DMSRuntimeException)
		Path dms = DmsLayout.acu(dir.resolve("dms"), 7, 33, 0, 0, 0, 1);
		database = "pridanex_start_" + UUID.randomUUID().toString().replace("-", "");
		Files.writeString(repo.resolve("server.xml"), Files.readString(Paths.get(".ci/repository/server.xml")).replace("@DATABASE@", database));
		Files.writeString(repo.resolve("configuration.prop"), Files.readString(Paths.get(".ci/repository/configuration.prop")) + "dms.path=" + dms
				+ "\nhttp.server.port=" + freePort() + "\nsocket.server.port=" + freePort() + "\nudp.server.port=" + freePort() + "\n");
		try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE DATABASE " + database);
		}
		Path output = dir.resolve("out.log");
		Process p = start(Map.of("PRIDANEX_REPO", repo.toString(), "PRIDANEX_BASE", dir.toString(), "PRIDANEX_DEVELOPMENT", "true"), output);
		try {
			// Die gestarteten Engines werden heruntergefahren, der Exitcode ist der des Starts
			String log = waitForExit(p, output, 99);
			assertTrue(log.contains("Die Kundennummer des DMS konnte nicht ermittelt werden") && log.contains("Server wurde ordnungsgem"), log);
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	void brichtOhnePridanexRepoAb() throws Exception {
		Path output = dir.resolve("out.log");
		// Without PRIDANEX_REPO the process exits with 255 and names the missing variable.
		String log = waitForExit(start(Map.of("PRIDANEX_BASE", dir.toString()), output), output, 255);
		assertTrue(log.contains("Umgebungsvariable PRIDANEX_REPO nicht gesetzt"), log);
	}

	@Test
	void brichtAbWennPridanexRepoKeinVerzeichnisIst() throws Exception {
		// An empty regular file at the repository path must be rejected as not a directory, again
		// with exit code 255.
		Path file = Files.writeString(dir.resolve("repo"), "");
		Path output = dir.resolve("out.log");
		String log = waitForExit(start(Map.of("PRIDANEX_REPO", file.toString(), "PRIDANEX_BASE", dir.toString()), output), output, 255);
		assertTrue(log.contains("PRIDANEX_REPO handelt es sich nicht um ein"), log);
	}

	@Test
	void brichtAbWennDasRepositoryInVerwendungIst() throws Exception {
		Path repo = Files.createDirectories(dir.resolve("repo"));
		Path output = dir.resolve("out.log");
		// Die Sperre eines anderen Prozesses auf dem Repository
		try (FileChannel channel = FileChannel.open(repo.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
				FileLock lock = channel.lock()) {
			String log = waitForExit(start(Map.of("PRIDANEX_REPO", repo.toString(), "PRIDANEX_BASE", dir.toString()), output), output, 11);
			assertTrue(log.contains("ist bereits unter verwendung"), log);
		}
	}
}
