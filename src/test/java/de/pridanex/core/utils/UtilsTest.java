package de.pridanex.core.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.renvofen.commons.FormatException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

	@TempDir
	Path tmp;

	@Test
	void extractArchiveRejectsEntriesOutsideTheTarget() throws Exception {
		File zip = tmp.resolve("a.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			out.putNextEntry(new ZipEntry("ok/file.txt"));
			out.write("x".getBytes());
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write("y".getBytes());
		}
		File target = tmp.resolve("out").toFile();
		assertThrows(IOException.class, () -> Utils.extractArchive(zip, target));
		assertEquals("x", Files.readString(target.toPath().resolve("ok/file.txt")));
		assertFalse(Files.exists(tmp.resolve("evil.txt")));
	}

	@Test
	void parsingAndChecks() {
		assertArrayEquals(new String[] { "prog.exe", "a b", "-c" }, Utils.parseArguments("prog.exe \"a b\" -c"));
		assertThrows(FormatException.class, () -> Utils.checkVinFormat("WF0XXXGCDX1234567I", true));
		assertThrows(FormatException.class, () -> Utils.checkVinFormat("wf0xxxgcdx1234567", true));
		assertDoesNotThrow(() -> Utils.checkVinFormat("wf0xxxgcdx1234567", false));
		assertEquals("+49301234", Utils.clearUnformattedPhoneNumber(" +49 (30) 12-34 "));
	}

}
