package de.pridanex.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
}
