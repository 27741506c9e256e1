package _test.cobol.iscobol.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.dms.DmsLayout;

/**
 * Das Testprogramm ISCobolDataTest über seine main in einem eigenen Prozess, da es die Laufzeit über System-Properties
 * einstellt und das DMS im Verzeichnis fakedms unter dem Arbeitsverzeichnis nimmt: die generische Anfrage
 * getGemeinsameDaten der Firma 2 erreicht die Stand-in-Laufzeit, ihre Antwort wird protokolliert.
 */
class ISCobolDataTestProgramTest {

	@TempDir
	Path dir;

	@Test
	void genericRequestOfTheProgramIsAnsweredByTheRuntime() throws Exception {
		// The program takes the DMS from fakedms under its working directory, which is dir.
		Path data = DmsLayout.acu(dir.resolve("fakedms"), 7, 33, 0, 0, 0, 1).resolve("daten");
		DmsLayout.records(data, "ppmo", "PPMO-FIRMA=1\tPPMO-ANW1=Autohaus", "PPMO-FIRMA=2\tPPMO-ANW1=Filiale");
		// Firm 2 shares data with firm 1, hence verweisAufFirma 1 and gemeinsameKundenDaten true
		// in the log.
		DmsLayout.records(data, "ppve", "PPVE-FIRMA=2\tPPVE-AUS-FIRMA=1\tPPVE-GEMEINSAM=J");
		// Stand-in der nativen c-tree-Bibliothek, die das Programm zuerst lädt
		assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", dir.resolve("libctree.so").toString(), "stubs/native/ctree.c").inheritIO().start().waitFor());

		// A separate JVM on the same classpath keeps the program's system properties out of the
		// test JVM; the native path points to the libctree.so built in dir.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dpridanex.native.path=" + dir,
				"-Dtest.ctree.server=#5597@127.0.0.1", "-Dlog4j2.level=DEBUG", "-cp", System.getProperty("java.class.path"), ISCobolDataTest.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// All output is read before waitFor so a full pipe cannot block the child.
		String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		// The log is the failure message, so a failed run shows the program's output.
		assertEquals(0, p.waitFor(), log);
		assertTrue(log.contains("\"verweisAufFirma\": 1") && log.contains("\"gemeinsameKundenDaten\": true") && log.contains("ISCobolDataTest beendet"), log);
	}
}
