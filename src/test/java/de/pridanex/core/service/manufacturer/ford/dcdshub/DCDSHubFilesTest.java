/*
 * Checks two helpers for inbound Ford DCDS hub files. PartialFileInputStream reads byte ranges,
 * and consecutive ranges must rebuild the whole file. InhouseHeader.parseFileHeader reads the
 * creation time from the first line and fails with an IOException when no timestamp is there.
 */
package de.pridanex.core.service.manufacturer.ford.dcdshub;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DCDSHubFilesTest {

	@TempDir
	Path dir;

	@Test
	void chunksReassembleTheFile() throws IOException {
		byte[] data = new byte[25];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		Path file = Files.write(dir.resolve("R1EA_20240301120000.txt"), data);

		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		// Each range is read as start up to end, ten bytes at a time. With 25 bytes the loop reads
		// 0–10, 10–20 and 20–25; Math.min clamps the last end so no range runs past the file.
		for (long start = 0; start < data.length; start += 10) {
			try (PartialFileInputStream is = new PartialFileInputStream(file, start, Math.min(start + 10, data.length))) {
				is.transferTo(joined);
			}
		}
		assertArrayEquals(data, joined.toByteArray());
	}

	@Test
	void headerCreationTimeIsRead() throws IOException {
		Path file = Files.writeString(dir.resolve("PAMND"), "PAMND DEU12345 20240301134501 V01\nDATA\n", StandardCharsets.ISO_8859_1);

		// The third header token 20240301134501 is expected to come back as 1 March 2024,
		// 13:45:01.
		assertEquals(LocalDateTime.of(2024, 3, 1, 13, 45, 1), InhouseHeader.parseFileHeader(file, DCDSHubInboundFile.PAMND).getErstellung());
	}

	@Test
	void headerWithoutTimestampIsRejected() throws IOException {
		Path file = Files.writeString(dir.resolve("PMSTR"), "PMSTR ohne Datum\n", StandardCharsets.ISO_8859_1);

		assertThrows(IOException.class, () -> InhouseHeader.parseFileHeader(file, DCDSHubInboundFile.PMSTR));
	}
}
