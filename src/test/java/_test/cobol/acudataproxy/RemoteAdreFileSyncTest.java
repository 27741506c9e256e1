/*
 * Runs RemoteAdreFileSync.main twice in this JVM, against a CobolFileServer registry on a free
 * port and a freshly created PostgreSQL database. Host, port and database URL reach it through
 * system properties. The assertions read dms_adre back through rows. The finally block unexports
 * the registry, clears the properties and drops the database, so later tests start without them.
 */
package _test.cobol.acudataproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cobolserver.CobolFileServer;
import standin.dms.DmsLayout;

/**
 * Das Testprogramm RemoteAdreFileSync über seine main gegen den Stand-in des COBOL-Servers (RMI) und eine neue
 * PostgreSQL-Datenbank: neue Kunden ab Nummer 10000 werden angelegt, geänderte aktualisiert, aus der Datei
 * verschwundene gelöscht.
 */
class RemoteAdreFileSyncTest {

	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

	@TempDir
	Path dir;

	/**
	 * Each row becomes firma/nummer/adre_id/name ordered by nummer, such as 1/10001/5/Muster, so
	 * one list comparison checks both content and order.
	 */
	private static List<String> rows(String database) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(SERVER + database, "postgres", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT firma, nummer, adre_id, name FROM dms_adre ORDER BY nummer")) {
			while (rs.next()) {
				rows.add(rs.getInt(1) + "/" + rs.getInt(2) + "/" + rs.getLong(3) + "/" + rs.getString(4));
			}
		}
		return rows;
	}

	@Test
	void addressesOfTheCobolFilesReachTheDatabase() throws Exception {
		String database = "pridanex_adresync_" + UUID.randomUUID().toString().replace("-", "");
		Path data = dir.resolve("daten");
		DmsLayout.records(data, "ppmo", "PPMO-FIRMA=1\tPPMO-ANW1=Autohaus");
		// Of these three records, only numbers 10001 and 10002 are expected in the table. Number
		// 500 lies below 10000 and must stay out.
		DmsLayout.records(data, "adre-1", "ADRE-NR=10001\tADRE-ID=5\tADRE-NAME=Muster\tADRE-AENDAT=20250315\tADRE-AEN-UHR=10300000",
				"ADRE-NR=10002\tADRE-ID=6\tADRE-NAME=Beispiel", "ADRE-NR=500\tADRE-ID=7\tADRE-NAME=Intern");
		int port;
		// Binding port 0 and closing the socket yields a port that was free at that moment, which
		// the registry then uses.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE DATABASE " + database);
		}
		Registry registry = CobolFileServer.start(port, data);
		System.setProperty("log4j.configuration", Files.createFile(dir.resolve("log4j.properties")).toUri().toString());
		System.setProperty("test.cobolserver.host", "127.0.0.1");
		System.setProperty("test.cobolserver.port", String.valueOf(port));
		System.setProperty("test.db.url", SERVER + database);
		try {
			RemoteAdreFileSync.main(new String[0]);
			assertEquals(List.of("1/10001/5/Muster", "1/10002/6/Beispiel"), rows(database));

			// The file now holds only 10001 with a new name, so the second run must update that
			// row and remove 10002.
			DmsLayout.records(data, "adre-1", "ADRE-NR=10001\tADRE-ID=5\tADRE-NAME=Mustermann\tADRE-AENDAT=20250316\tADRE-AEN-UHR=08000000");
			RemoteAdreFileSync.main(new String[0]);
			assertEquals(List.of("1/10001/5/Mustermann"), rows(database));
		} finally {
			UnicastRemoteObject.unexportObject(registry, true);
			// iscobol.file.prefix is cleared as well, although this test never sets it, so no
			// value survives into later tests in the same JVM.
			for (String property : List.of("iscobol.file.prefix", "log4j.configuration", "test.cobolserver.host", "test.cobolserver.port", "test.db.url")) {
				System.clearProperty(property);
			}
			try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
				s.executeUpdate("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
			}
		}
	}
}
