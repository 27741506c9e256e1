/*
 * Exercises IAXDTransferer on a temporary base folder. Enqueued data objects become files in
 * base/out, named from their fields plus a four-digit generation that is counted per address and
 * file type and kept across transferer instances. startReceive hands each accepted file in base/in
 * to the receiver and moves it to backup on success or to error when the receiver throws; files
 * the receiver does not accept stay where they are.
 */
package de.pridanex.core.service.manufacturer.seat.iaxd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.config.PersistenceConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IAXDTransfererTest {

	@TempDir
	Path base;

	@Test
	void enqueueCountsGenerationPerAddress() throws Exception {
		PersistenceConfiguration settings = new PersistenceConfiguration(new Properties());
		IAXDTransferer transferer = new IAXDTransferer(settings, base);

		// Worked name: country ES, type S and number 12345 make the address ESS12345, so the first
		// PTVERBS object becomes DEU.PTVERBS.ESS12345.0001.
		transferer.enqueueDataTransferObject(new IAXDDataObject("ES", "12345", 'S', "PTVERBS", "A\n"));
		transferer.enqueueDataTransferObject(new IAXDDataObject("ES", "12345", 'S', "PTVERBS", "B\n"));
		// DSMARIA starts again at 0001, so the generation is counted per file type as well as per
		// address.
		transferer.enqueueDataTransferObject(new IAXDDataObject("ES", "12345", 'S', "DSMARIA", "C\n"));

		Path out = base.resolve("out");
		assertEquals("A\n", Files.readString(out.resolve("DEU.PTVERBS.ESS12345.0001"), StandardCharsets.ISO_8859_1));
		assertEquals("B\n", Files.readString(out.resolve("DEU.PTVERBS.ESS12345.0002"), StandardCharsets.ISO_8859_1));
		assertTrue(Files.exists(out.resolve("DEU.DSMARIA.ESS12345.0001")));
		// Die Generation überdauert einen neuen Transferer
		new IAXDTransferer(settings, base).enqueueDataTransferObject(new IAXDDataObject("ES", "12345", 'S', "PTVERBS", "D\n"));
		assertTrue(Files.exists(out.resolve("DEU.PTVERBS.ESS12345.0003")));
	}

	@Test
	void receivedFilesGoToBackupOrError() throws Exception {
		Path in = Files.createDirectories(base.resolve("in"));
		Files.writeString(in.resolve("DEU.PTPREISS.0007"), "ok");
		Files.writeString(in.resolve("DEU.PTZUGSS.ESS12345.0002"), "kaputt");
		Files.writeString(in.resolve("DEU.OTHER.0001"), "fremd");
		List<String> received = new ArrayList<>();
		// The receiver accepts only names starting with DEU.PT, so DEU.OTHER.0001 is never handed
		// over, and it throws for PTZUGSS to simulate a failed import.
		IAXDReceiver receiver = new IAXDReceiver() {
			@Override
			public boolean accept(String filename) {
				return filename.startsWith("DEU.PT");
			}

			@Override
			public void receiveFile(String filename, File file) throws IAXDReceiverException {
				received.add(filename);
				if (filename.contains("PTZUGSS")) {
					throw new IAXDReceiverException("Import gescheitert");
				}
			}
		};
		IAXDTransferer transferer = new IAXDTransferer(new PersistenceConfiguration(new Properties()), base);
		transferer.addIAXDReceiver(receiver);

		// Receiving runs synchronously; the assertions follow directly after the call.
		transferer.startReceive(receiver);

		// The list checks both which accepted files were handed over and the order in which they
		// were handed over.
		assertEquals(List.of("DEU.PTPREISS.0007", "DEU.PTZUGSS.ESS12345.0002"), received);
		assertTrue(Files.exists(in.resolve("backup").resolve("DEU.PTPREISS.0007")));
		assertTrue(Files.exists(in.resolve("error").resolve("DEU.PTZUGSS.ESS12345.0002")));
		assertTrue(Files.exists(in.resolve("DEU.OTHER.0001")));
		assertFalse(Files.exists(in.resolve("DEU.PTPREISS.0007")));
	}
}
