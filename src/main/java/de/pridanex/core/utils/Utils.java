/*
 * Static helpers shared by the server, covering the operating system, processes, files and
 * classpath resources, networking, and text formatting. Process output readers, submit and the
 * background NTP query all run on one shared cached pool of daemon threads, and a single daemon
 * Timer is handed out for scheduled work. Lazily created state lives in static fields: the OSHI
 * SystemInfo and the last NTP result. Many methods turn library or runtime failures into
 * IOException, so callers handle one exception type.
 */
package de.pridanex.core.utils;

import de.renvofen.commons.ExecutionResult;
import de.renvofen.commons.FileDigest;
import de.renvofen.commons.FileUtils;
import de.renvofen.commons.FormatException;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinReg;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;

/**
 * Allgemeine Hilfsfunktionen des Servers (Dateien, Resourcen, Prozesse, Netzwerk, Formatierung).
 */
public final class Utils {

	private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

	/**
	 * The Timer thread is a daemon, so pending tasks never keep the JVM alive; a single thread
	 * runs all tasks, so a slow task delays the others.
	 */
	private static final Timer GLOBAL_TIMER = new Timer("GlobalTimer", true);
	/**
	 * The pool creates threads on demand and reuses idle ones; daemon threads let the process exit
	 * while readers or queries are still running.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "UtilsExecutor");
		t.setDaemon(true);
		return t;
	});
	/**
	 * The pattern must match the whole value, so surrounding spaces or a length of 16 or 18 fail.
	 */
	private static final Pattern VIN = Pattern.compile("[A-HJ-NPR-Z0-9]{17}");
	/**
	 * Matches either a double-quoted run, captured in group 1 without its quotes, or a run of
	 * non-space characters in group 2.
	 */
	private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");
	private static final long NTP_INTERVAL = TimeUnit.HOURS.toMillis(1);

	/**
	 * Created on first use by getSystemInfo, under the class lock.
	 */
	private static SystemInfo systemInfo;
	/**
	 * volatile, because the background NTP task writes these fields and any thread reads them;
	 * lastNTPDiff stays null until a query succeeds.
	 */
	private static volatile Long lastNTPDiff;
	private static volatile long lastNTPCheck;

	private Utils() {
	}

	/** Art der Einträge, die {@link #listResourceDirectory(String, ListType)} liefert */
	public enum ListType {
		FILES_ONLY, DIRECTORIES_ONLY, ALL
	}

	/** Empfängt den Fortschritt eines Downloads; totalBytes ist -1, wenn die Größe unbekannt ist */
	public interface DownloadMonitor {
		void progress(long bytesRead, long totalBytes);
	}

	// ------------------------------------------------------------------ Betriebssystem

	/** @return 2 für Windows, 1 für Linux/Unix/macOS, 0 sonst */
	public static int getOS() {
		// Checks substrings of the lower-cased name, with "win" tested first, e.g. "Windows
		// Server" gives 2 and "Mac OS X" gives 1 through "mac".
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.contains("win")) {
			return 2;
		}
		if (os.contains("nux") || os.contains("nix") || os.contains("mac") || os.contains("aix") || os.contains("sunos")) {
			return 1;
		}
		return 0;
	}

	public static boolean isWindowsOS() {
		return getOS() == 2;
	}

	public static synchronized SystemInfo getSystemInfo() {
		if (systemInfo == null) {
			systemInfo = new SystemInfo();
		}
		return systemInfo;
	}

	public static Path getPathToJavaExecuteable() {
		return Paths.get(System.getProperty("java.home"), "bin", isWindowsOS() ? "java.exe" : "java");
	}

	public static Timer getGlobalTimer() {
		return GLOBAL_TIMER;
	}

	/**
	 * Runs on the shared daemon pool, so the task is abandoned if the JVM exits before it
	 * finishes.
	 */
	public static <T> Future<T> submit(Callable<T> task) {
		return EXECUTOR.submit(task);
	}

	/**
	 * Pfad in der Form, die die ACU-Runtime verarbeitet: unter Windows der kurze 8.3-Pfad (ohne
	 * Leerzeichen), sonst der unveränderte Pfad.
	 */
	public static String getACUSafePath(String path) throws IOException {
		if (!isWindowsOS()) {
			return path;
		}
		// On success, GetShortPathName returns the length without the terminator. When 1024
		// characters are too few it returns the size it needs, and on failure it returns 0; both
		// of these cases end in an IOException.
		char[] buffer = new char[1024];
		int length = Kernel32.INSTANCE.GetShortPathName(path, buffer, buffer.length);
		if (length <= 0 || length > buffer.length) {
			throw new IOException("Kurzer Pfad zu '" + path + "' konnte nicht ermittelt werden");
		}
		return new String(buffer, 0, length);
	}

	/**
	 * Hinterlegt den DMS-Basispfad für den Windows-Dienst in der Registry (HKLM\SOFTWARE\PridaNex, BasePath).
	 *
	 * @return true, wenn der Eintrag geändert wurde; außerhalb von Windows immer false
	 */
	public static boolean checkOrUpdateBaseRegistryInformation(Path dmsBasePath) throws IOException {
		if (!isWindowsOS()) {
			return false;
		}
		String key = "SOFTWARE\\PridaNex";
		// The absolute path is compared with the stored value without regard to case, as Windows
		// paths are.
		String value = dmsBasePath.toAbsolutePath().toString();
		try {
			// Writing is skipped only when all three checks pass; a missing key, a missing value
			// or a different path leads to a rewrite.
			if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, key) && Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, key, "BasePath")
					&& value.equalsIgnoreCase(Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, "BasePath"))) {
				return false;
			}
			// Creates the key before setting the value, so a missing key is added. Writing under
			// HKEY_LOCAL_MACHINE normally needs administrator rights, and JNA reports a failure as
			// a RuntimeException, which is caught below.
			Advapi32Util.registryCreateKey(WinReg.HKEY_LOCAL_MACHINE, key);
			Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, "BasePath", value);
			return true;
		} catch (RuntimeException e) {
			throw new IOException("Registry-Eintrag für den DMS-Pfad konnte nicht geprüft werden: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Prüft die eingehende Windows-Firewallregel für das Programm und legt sie bei Bedarf neu an.
	 *
	 * @return true, wenn die Regel bereits korrekt war
	 */
	public static boolean checkAndAdjustFirewall(String ruleName, Path binaryPath) throws IOException {
		// Runs netsh in the binary's folder. The rule counts as correct when the verbose listing
		// exits with 0 and contains the absolute program path, compared without regard to case.
		ExecutionResult show = executeCommand(binaryPath.getParent(), "netsh", "advfirewall", "firewall", "show", "rule", "name=" + ruleName, "verbose");
		if (show.getExitCode() == 0 && show.getOutputString().toLowerCase().contains(binaryPath.toAbsolutePath().toString().toLowerCase())) {
			return true;
		}
		// Removes any rules with this name so that the add does not create a duplicate; the result
		// is not checked, because a missing rule is an expected case.
		executeCommand(binaryPath.getParent(), "netsh", "advfirewall", "firewall", "delete", "rule", "name=" + ruleName);
		ExecutionResult add = executeCommand(binaryPath.getParent(), "netsh", "advfirewall", "firewall", "add", "rule", "name=" + ruleName, "dir=in", "action=allow",
				"program=" + binaryPath.toAbsolutePath(), "enable=yes");
		// Only a failed add throws; returning false tells the caller that the rule had to be
		// created again.
		if (add.getExitCode() != 0) {
			throw new IOException("Firewallregel '" + ruleName + "' konnte nicht angelegt werden: " + add.getMergedOut());
		}
		return false;
	}

	/** Eindeutige, stabile Kennung dieses Rechners und der DMS-Installation (SHA-256 hex) */
	public static String buildHostID(Path dmsBasePath) throws IOException {
		try {
			var hardware = getSystemInfo().getHardware();
			// The hardware UUID and the baseboard serial each count as missing when null, blank or
			// "unknown"; the method aborts only when both are missing, so one usable value is
			// enough.
			String uuid = hardware.getComputerSystem().getHardwareUUID();
			String board = hardware.getComputerSystem().getBaseboard().getSerialNumber();
			if ((uuid == null || uuid.isBlank() || "unknown".equalsIgnoreCase(uuid)) && (board == null || board.isBlank() || "unknown".equalsIgnoreCase(board))) {
				throw new IOException("Keine Hardware-Kennung verfügbar");
			}
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Hashes "uuid|board|absolute base path" as UTF-8, so moving the installation gives a
			// different id; a missing part enters as its text, e.g. "null". The result is 64
			// lower-case hex characters.
			digest.update((uuid + "|" + board + "|" + dmsBasePath.toAbsolutePath()).getBytes(Charset.forName("UTF-8")));
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException | RuntimeException e) {
			throw new IOException("Host-ID konnte nicht gebildet werden: " + e.getLocalizedMessage(), e);
		}
	}

	// ------------------------------------------------------------------ Prozesse

	public static ExecutionResult executeCommand(Path workingDir, String... command) throws IOException {
		return executeCommand(null, workingDir, 0L, command);
	}

	public static ExecutionResult executeCommand(Path workingDir, long timeoutMillis, String... command) throws IOException {
		return executeCommand(null, workingDir, timeoutMillis, command);
	}

	/**
	 * Führt ein Programm aus und sammelt Standard-, Fehler- und gemeinsame Ausgabe.
	 *
	 * @param timeoutMillis 0 wartet unbegrenzt
	 */
	public static ExecutionResult executeCommand(Map<String, String> environment, Path workingDir, long timeoutMillis, String... command) throws IOException {
		// The first element is the program and the rest are its arguments; no shell is involved,
		// so quotes and wildcards are not interpreted.
		ProcessBuilder pb = new ProcessBuilder(command);
		if (workingDir != null) {
			pb.directory(workingDir.toFile());
		}
		if (environment != null) {
			pb.environment().putAll(environment);
		}
		Process process = pb.start();
		StringBuffer merged = new StringBuffer();
		// Drains both pipes at the same time on the shared pool, so a child that fills one pipe
		// cannot stall while the other is read. merged is a StringBuffer because both readers
		// append to it; it holds the chunks in arrival order, interleaved at buffer boundaries.
		CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> drain(process.getInputStream(), merged), EXECUTOR);
		CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> drain(process.getErrorStream(), merged), EXECUTOR);
		try {
			if (timeoutMillis > 0) {
				// On a timeout the child is killed, and the readers end when its pipes close.
				if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
					process.destroyForcibly();
					throw new IOException("Zeitüberschreitung nach " + timeoutMillis + "ms bei der Ausführung von " + String.join(" ", command));
				}
			} else {
				process.waitFor();
			}
			// get waits for both readers, which end when the child's streams reach end of file; a
			// failed reader arrives here as an ExecutionException.
			return new ExecutionResult(process.exitValue(), out.get(), err.get(), merged.toString());
		} catch (InterruptedException e) {
			// An interruption kills the child, keeps the thread's interrupt flag set and reports
			// an IOException.
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new IOException("Ausführung von " + String.join(" ", command) + " unterbrochen", e);
		} catch (java.util.concurrent.ExecutionException e) {
			// Unwraps the reader's failure, e.g. the UncheckedIOException thrown by drain.
			throw new IOException("Ausgabe von " + String.join(" ", command) + " konnte nicht gelesen werden", e.getCause());
		}
	}

	/**
	 * Reads until end of stream and then closes it. Each chunk is decoded with the platform
	 * charset and appended both to this stream's own text and to the shared merged buffer.
	 */
	private static String drain(InputStream in, StringBuffer merged) {
		StringBuilder own = new StringBuilder();
		byte[] buffer = new byte[4096];
		try (InputStream stream = in) {
			for (int n; (n = stream.read(buffer)) > 0;) {
				String chunk = new String(buffer, 0, n, Charset.defaultCharset());
				own.append(chunk);
				merged.append(chunk);
			}
		} catch (IOException e) {
			// Wrapped as unchecked, because the supplier given to supplyAsync cannot throw checked
			// exceptions.
			throw new UncheckedIOException(e);
		}
		return own.toString();
	}

	/** Zerlegt eine Kommandozeile in Argumente; Anführungszeichen fassen Argumente mit Leerzeichen zusammen */
	public static String[] parseArguments(String command) {
		// E.g. copy "My File.txt" out yields copy, My File.txt and out. Empty quotes yield an
		// empty argument, quotes inside a quoted part cannot be escaped, and an unmatched quote
		// stays part of a plain argument.
		List<String> args = new ArrayList<>();
		Matcher m = ARGUMENT.matcher(command);
		while (m.find()) {
			args.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return args.toArray(new String[0]);
	}

	// ------------------------------------------------------------------ Dateien und Resourcen

	public static boolean canWrite(File directory) {
		if (!directory.isDirectory()) {
			return false;
		}
		try {
			// Tests writability by creating a temporary file in the folder and deleting it again;
			// if the file cannot be deleted, the result is false.
			File probe = File.createTempFile(".write", ".probe", directory);
			return probe.delete();
		} catch (IOException e) {
			return false;
		}
	}

	public static String readFileContentAsString(File file) throws IOException {
		// Decodes with the platform default charset; Files.readString throws on malformed input
		// instead of replacing it.
		return Files.readString(file.toPath(), Charset.defaultCharset());
	}

	public static String readFileContentAsString(File file, String charset) throws IOException {
		return Files.readString(file.toPath(), Charset.forName(charset));
	}

	public static void writeStringToFile(File file, String content, String charset) throws IOException {
		// An unknown charset name throws an unchecked exception from Charset.forName, not an
		// IOException.
		writeStringToFile(file, content, Charset.forName(charset));
	}

	public static void writeStringToFile(File file, String content, Charset charset) throws IOException {
		Files.writeString(file.toPath(), content, charset);
	}

	public static void writeStringToPath(Path path, String content, String charset) throws IOException {
		Files.writeString(path, content, Charset.forName(charset));
	}

	public static void copyFile(Path source, Path target, CopyOption... options) throws IOException {
		Files.copy(source, target, options);
	}

	public static void moveFile(Path source, Path target, CopyOption... options) throws IOException {
		Files.move(source, target, options);
	}

	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		return de.renvofen.commons.Utils.copyStream(in, out);
	}

	/**
	 * Löscht ein Verzeichnis mit seinem Inhalt.
	 *
	 * @param ignoreErrors Fehler nur protokollieren statt sie zu melden
	 * @return true, wenn alles gelöscht wurde
	 */
	public static boolean deleteDirectoryRecursive(File directory, boolean ignoreErrors) {
		// Delegates to the commons FileUtils.delete. When ignoreErrors is false, a partial failure
		// is thrown as UncheckedIOException; otherwise it is logged and false is returned.
		boolean deleted = FileUtils.delete(directory);
		if (!deleted && !ignoreErrors) {
			throw new UncheckedIOException(new IOException("Verzeichnis " + directory + " konnte nicht vollständig gelöscht werden"));
		}
		if (!deleted) {
			LOG.warn("Verzeichnis " + directory + " konnte nicht vollständig gelöscht werden");
		}
		return deleted;
	}

	/** Entpackt ein ZIP-Archiv in den Ordner */
	public static void extractArchive(File archive, File outputFolder) throws IOException {
		// Each entry path is resolved against the normalized absolute target and rejected if
		// normalization leaves it outside. E.g. "../x.txt" under /out becomes /x.txt and ends the
		// extraction with an IOException; entries extracted before then remain.
		Path target = outputFolder.toPath().toAbsolutePath().normalize();
		try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive.toPath())))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				Path out = target.resolve(entry.getName()).normalize();
				if (!out.startsWith(target)) {
					throw new IOException("Eintrag '" + entry.getName() + "' liegt außerhalb des Zielordners " + target);
				}
				if (entry.isDirectory()) {
					Files.createDirectories(out);
				} else {
					// Parent folders are created for files too, because an archive need not list a
					// directory entry before its files.
					Files.createDirectories(out.getParent());
					// Copies only the current entry from the stream and replaces existing files;
					// Files.copy does not close the ZIP stream.
					Files.copy(zip, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Entpackt ein 7z-Archiv in den Ordner */
	public static void extract7zArchive(Path archive, Path outputFolder) throws IOException {
		Path target = outputFolder.toAbsolutePath().normalize();
		// Uses the same containment check as the ZIP extraction; newOutputStream truncates
		// existing files.
		try (SevenZFile sevenZ = SevenZFile.builder().setPath(archive).get()) {
			for (SevenZArchiveEntry entry; (entry = sevenZ.getNextEntry()) != null;) {
				Path out = target.resolve(entry.getName()).normalize();
				if (!out.startsWith(target)) {
					throw new IOException("Eintrag '" + entry.getName() + "' liegt außerhalb des Zielordners " + target);
				}
				if (entry.isDirectory()) {
					Files.createDirectories(out);
				} else {
					Files.createDirectories(out.getParent());
					try (OutputStream os = Files.newOutputStream(out)) {
						copyStream(sevenZ.getInputStream(entry), os);
					}
				}
			}
		}
	}

	public static void compressFileAsBzip2(Path archiveFile, Path source) throws IOException {
		// Resources close in reverse order, so the BZip2 stream is finished before the input
		// closes. The output is a single .bz2 stream holding one file, not an archive.
		try (InputStream in = Files.newInputStream(source); OutputStream out = new BZip2CompressorOutputStream(Files.newOutputStream(archiveFile))) {
			copyStream(in, out);
		}
	}

	public static String createHashAsString(String algorithm, InputStream in) throws NoSuchAlgorithmException, IOException {
		// An unknown algorithm name throws NoSuchAlgorithmException. The stream is read to its end
		// but not closed, and the result is lower-case hex, e.g. 64 characters for SHA-256.
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			digest.update(buffer, 0, n);
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	/** Dateiname für Debug-Ausgaben: Zeitstempel und die Namensteile, mit '_' verbunden */
	public static String createDebugFilename(String... parts) {
		// Starts with the local time including milliseconds. Each part then has every character
		// other than letters, digits, '_', '.' and '-' replaced by '_', e.g. ("db", "a/b") ends in
		// "_db_a_b".
		StringBuilder name = new StringBuilder(new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()));
		for (String part : parts) {
			name.append('_').append(part.replaceAll("[^\\w.-]", "_"));
		}
		return name.toString();
	}

	public static InputStream getResourceAsStream(String name) {
		// Prefixes a '/' so the name is resolved from the classpath root rather than from this
		// class's package; returns null when the resource is not found.
		return Utils.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
	}

	public static String getResourceStringContent(String name) throws IOException {
		return de.renvofen.commons.Utils.getResourceStringContent(name);
	}

	public static void copyResourceFile(String resource, File target) {
		// A missing resource or an I/O error is logged, not thrown; an existing target is
		// replaced.
		try (InputStream in = getResourceAsStream(resource)) {
			if (in == null) {
				LOG.warn("Resource " + resource + " nicht gefunden");
				return;
			}
			Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			LOG.error("Resource " + resource + " konnte nicht nach " + target + " kopiert werden", e);
		}
	}

	/** Listet ein Resourcen-Verzeichnis des Klassenpfads auf, ob im Jar oder auf dem Dateisystem */
	public static List<ResourceFile> listResourceDirectory(String directory, ListType type) throws IOException {
		// Strips a leading '/' so the name can serve both as a classpath path and as a prefix for
		// jar entries.
		String dir = directory.startsWith("/") ? directory.substring(1) : directory;
		URL url = Utils.class.getResource("/" + dir);
		if (url == null) {
			throw new IOException("Resource-Verzeichnis " + directory + " nicht gefunden");
		}
		List<ResourceFile> result = new ArrayList<>();
		// A "jar" URL means the folder lies inside a jar, e.g. jar:file:/opt/app.jar!/res/xsd; any
		// other URL is treated as a folder on the file system.
		if ("jar".equals(url.getProtocol())) {
			// For such a URL, getPath returns "file:/opt/app.jar!/res/xsd", so the jar's path is
			// the text between "file:" and '!'.
			String jarPath = url.getPath().substring("file:".length(), url.getPath().indexOf('!'));
			String prefix = dir.endsWith("/") ? dir : dir + "/";
			try (JarFile jar = new JarFile(new File(URI.create("file:" + jarPath)))) {
				for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
					JarEntry entry = entries.nextElement();
					if (entry.getName().startsWith(prefix)) {
						// Keeps only direct children: "res/xsd/a.xsd" and "res/xsd/sub/" qualify,
						// "res/xsd/sub/b.xsd" does not, and the folder's own entry leaves an empty
						// rest and is skipped.
						String rest = entry.getName().substring(prefix.length());
						rest = rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest;
						if (!rest.isEmpty() && rest.indexOf('/') < 0) {
							add(result, JarEntryResourceFile.toResourceFile(entry), type);
						}
					}
				}
			}
		} else {
			// Files.list yields direct children only; try closes the stream to release the folder
			// handle.
			try (Stream<Path> stream = Files.list(Paths.get(url.toURI()))) {
				stream.forEach(p -> add(result, PathResourceFile.toResourceFile(p), type));
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		}
		return result;
	}

	private static void add(List<ResourceFile> result, ResourceFile file, ListType type) {
		// ALL accepts every entry; the other two types filter on the entry's own file or directory
		// flag.
		if (type == ListType.ALL || (type == ListType.FILES_ONLY && file.isRegularFile()) || (type == ListType.DIRECTORIES_ONLY && file.isDirectory())) {
			result.add(file);
		}
	}

	/** Das Manifest des Jars, aus dem die Klasse geladen wurde */
	public static Manifest getManifestFileOfJarContaining(Class<?> clazz) throws IOException {
		try {
			// The code source location is the jar or, for classes loaded from a folder, that
			// folder, which is reported as an IOException.
			Path location = Paths.get(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (Files.isDirectory(location)) {
				throw new IOException(clazz.getName() + " wurde nicht aus einem Jar geladen (" + location + ")");
			}
			try (JarFile jar = new JarFile(location.toFile())) {
				Manifest manifest = jar.getManifest();
				if (manifest == null) {
					throw new IOException("Das Jar " + location + " enthält kein Manifest");
				}
				return manifest;
			}
		} catch (URISyntaxException | SecurityException e) {
			throw new IOException(e);
		}
	}

	// ------------------------------------------------------------------ Netzwerk

	public static String getLocalHostName() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}

	public static String getLocalHostName(String defaultName) {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return defaultName;
		}
	}

	public static InetAddress getLocalHost() {
		try {
			return InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			// Falls back to the loopback address instead of failing when the local host name
			// cannot be resolved.
			return InetAddress.getLoopbackAddress();
		}
	}

	public static boolean checkIfPortIsAvailable(int port) {
		// Binding a ServerSocket on all interfaces is the test, and the socket is closed at once.
		// The answer is only a snapshot, since another process may take the port before the caller
		// binds it.
		try (ServerSocket socket = new ServerSocket(port)) {
			socket.setReuseAddress(true);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Ob die Ursache eines Fehlers ein (meist vorübergehendes) Netzwerkproblem ist */
	public static boolean isNetworkProblemException(Throwable e) {
		// Walks the cause chain. SocketException also covers its subclasses, so e.g. an
		// IOException wrapping a ConnectException counts as a network problem.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof UnknownHostException || t instanceof NoRouteToHostException
					|| t instanceof java.net.SocketException) {
				return true;
			}
			if (t.getCause() == t) {
				break;
			}
		}
		return false;
	}

	/** Übernimmt den Proxy in die System-Properties für http und https */
	public static void setSystemProxySettings(Proxy proxy) {
		String[] protocols = { "http", "https" };
		for (String protocol : protocols) {
			// Only an HTTP proxy with a socket address is written, and it is written for both
			// protocols. null, DIRECT, SOCKS or any other address clears both properties.
			if (proxy != null && proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
				InetSocketAddress address = (InetSocketAddress) proxy.address();
				System.setProperty(protocol + ".proxyHost", address.getHostString());
				System.setProperty(protocol + ".proxyPort", Integer.toString(address.getPort()));
			} else {
				System.clearProperty(protocol + ".proxyHost");
				System.clearProperty(protocol + ".proxyPort");
			}
		}
	}

	/** Lädt die URL in die Datei und liefert deren Prüfsummen */
	public static FileDigest downloadFile(URL source, File target, DownloadMonitor monitor) throws IOException {
		// Allows 30 s to connect and 60 s between reads. total is -1 when the server sends no
		// length, and it reaches the monitor unchanged.
		URLConnection connection = source.openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);
		long total = connection.getContentLengthLong();
		// An existing target is overwritten; a failure partway through leaves the partial file
		// behind.
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			long read = 0;
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				read += n;
				if (monitor != null) {
					// The monitor is called after every read with the running count, e.g. (8192,
					// 20000) after a first read that filled the buffer.
					monitor.progress(read, total);
				}
			}
		}
		// The digest is computed by reading the finished file again.
		return FileUtils.calculateFileDigest(target);
	}

	/**
	 * Zuletzt gemessene Abweichung der lokalen Uhr zur NTP-Zeit in ms (positiv: lokale Uhr geht nach),
	 * null solange keine Messung vorliegt. Ist 'ntp.server' (System-Property) gesetzt, wird höchstens
	 * stündlich im Hintergrund eine neue Messung angestoßen.
	 */
	public static Long getLastNTPToLocalTimeDiff() {
		long now = System.currentTimeMillis();
		String host = System.getProperty("ntp.server");
		// A query starts at most once per hour, because lastNTPCheck is set before it is
		// submitted. On the first call lastNTPCheck is 0, so a query starts at once, yet the call
		// still returns null because the result arrives in the background.
		if (host != null && now - lastNTPCheck > NTP_INTERVAL) {
			lastNTPCheck = now;
			EXECUTOR.execute(() -> {
				try {
					// A failed query is only logged, and the previous value stays.
					lastNTPDiff = queryNTPOffset(host);
				} catch (IOException e) {
					LOG.debug("NTP-Abfrage fehlgeschlagen: " + e.getLocalizedMessage());
				}
			});
		}
		return lastNTPDiff;
	}

	/** SNTP-Abfrage (RFC 4330): Versatz = ((T2 - T1) + (T3 - T4)) / 2 */
	static long queryNTPOffset(String host) throws IOException {
		// The request is 48 bytes, all zero except the first. The reply carries the server's
		// receive time at offset 32 and its transmit time at offset 40.
		byte[] packet = new byte[48];
		packet[0] = 0x1B; // LI 0, Version 3, Mode 3 (Client)
		try (DatagramSocket socket = new DatagramSocket()) {
			// Waits at most 5 s for the reply; a timeout surfaces as SocketTimeoutException, which
			// is an IOException.
			socket.setSoTimeout(5000);
			InetAddress address = InetAddress.getByName(host);
			long t1 = System.currentTimeMillis();
			socket.send(new DatagramPacket(packet, packet.length, address, 123));
			DatagramPacket response = new DatagramPacket(new byte[48], 48);
			socket.receive(response);
			long t4 = System.currentTimeMillis();
			long t2 = ntpTimestamp(response.getData(), 32);
			long t3 = ntpTimestamp(response.getData(), 40);
			// T1 and T4 are the local send and receive times, T2 and T3 the server's. E.g. T1 =
			// 1000, T2 = 1600, T3 = 1610 and T4 = 1020 give (600 + 590) / 2 = 595, so the local
			// clock is 595 ms behind.
			return ((t2 - t1) + (t3 - t4)) / 2;
		}
	}

	private static long ntpTimestamp(byte[] data, int offset) {
		long seconds = 0;
		long fraction = 0;
		for (int i = 0; i < 4; i++) {
			// Reads the 32-bit big-endian seconds and fraction byte by byte, masking with 0xFF to
			// prevent sign extension.
			seconds = (seconds << 8) | (data[offset + i] & 0xFF);
			fraction = (fraction << 8) | (data[offset + 4 + i] & 0xFF);
		}
		// Shifts from the NTP era, which starts in 1900, to the Java epoch of 1970, and scales the
		// fraction (units of 1/2^32 second) to milliseconds, e.g. a fraction of 0x80000000 adds
		// 500 ms.
		return (seconds - 2208988800L) * 1000L + (fraction * 1000L) / 0x100000000L;
	}

	// ------------------------------------------------------------------ Texte

	public static boolean ensureNotEmpty(String... values) {
		return de.renvofen.commons.Utils.ensureNotEmpty(values);
	}

	public static String toString(Throwable t) {
		return de.renvofen.commons.Utils.toString(t);
	}

	public static String toStackTraceString(Thread thread) {
		// Gives the name and state, then one tab-indented "at" line per frame; a thread that is
		// not alive yields only the header.
		StringBuilder b = new StringBuilder(thread.getName()).append(" (").append(thread.getState()).append(")\n");
		for (StackTraceElement element : thread.getStackTrace()) {
			b.append("\tat ").append(element).append('\n');
		}
		return b.toString();
	}

	public static String toUpperCaseFirstLetter(String s) {
		// Null and empty strings are returned unchanged; only the first character changes, e.g.
		// "über" gives "Über".
		return s == null || s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	@SafeVarargs
	public static <T> String joinArray(String separator, T... values) {
		return joinArray(separator, String::valueOf, values);
	}

	@SafeVarargs
	public static <T> String joinArray(String separator, de.renvofen.commons.Utils.JoinToString<T> toString, T... values) {
		StringBuilder b = new StringBuilder();
		for (T value : values) {
			// The separator is added only when the builder already holds text, e.g. the values ""
			// and "a" joined with ", " give "a".
			if (b.length() > 0) {
				b.append(separator);
			}
			b.append(toString.toString(value));
		}
		return b.toString();
	}

	/** Entfernt Steuerzeichen (außer Tabulator) aus einer Zeile; null bleibt null */
	public static String permitValidChars(String line) {
		// \p{Cntrl} covers ASCII characters 0 to 31 and 127; the intersection keeps the tab, so
		// line breaks are removed as well.
		return line == null ? null : line.replaceAll("[\\p{Cntrl}&&[^\\t]]", "");
	}

	/** Telefonnummer nur aus Ziffern und führendem '+' */
	public static String clearUnformattedPhoneNumber(String number) {
		if (number == null) {
			return null;
		}
		String trimmed = number.trim();
		// Drops every non-digit and puts back a leading '+' only if the trimmed input began with
		// one, e.g. " +1 (2) 3-4 " gives "+1234".
		String digits = trimmed.replaceAll("[^0-9]", "");
		return trimmed.startsWith("+") ? "+" + digits : digits;
	}

	/**
	 * Prüft eine Fahrgestellnummer (17 Zeichen, ohne I, O und Q).
	 *
	 * @param strict bei false werden Kleinbuchstaben toleriert
	 */
	public static void checkVinFormat(String vin, boolean strict) throws FormatException {
		// null is checked as empty text and fails. Non-strict mode upper-cases the value first, so
		// lower-case letters pass, while I, O and Q are rejected in both modes.
		String value = vin == null ? "" : (strict ? vin : vin.toUpperCase());
		if (!VIN.matcher(value).matches()) {
			throw new FormatException("Ungültige Fahrgestellnummer: '" + vin + "'");
		}
	}

	public static String humanReadableByteCount(long bytes, boolean si) {
		return de.renvofen.commons.Utils.humanReadableByteCount(bytes, si);
	}

	/** Dauer in der größten passenden Einheit, z.B. "5 Minuten" */
	public static String humanReadableTime(long millis) {
		// Truncates to the largest unit under its limit, e.g. 90000 ms gives "1 Minuten" and
		// 172800000 ms (48 h) gives "2 Tage"; hours are used up to 47.
		if (millis < 1000) {
			return millis + " ms";
		}
		long seconds = millis / 1000;
		if (seconds < 60) {
			return seconds + " Sekunden";
		}
		long minutes = seconds / 60;
		if (minutes < 60) {
			return minutes + " Minuten";
		}
		long hours = minutes / 60;
		return hours < 48 ? hours + " Stunden" : hours / 24 + " Tage";
	}

	/** Dauer vollständig, z.B. "1d 2h 3m 4s 5ms" */
	public static String humanReadableTimeFull(long millis) {
		// E.g. 90061005 ms gives "1d 1h 1m 1s 5ms", and anything under one second gives only "0s"
		// plus the milliseconds.
		return formatDuration(Duration.ofMillis(millis)) + " " + (millis % 1000) + "ms";
	}

	/** Dauer als "1d 2h 3m 4s" ohne führende Nullwerte */
	public static String formatDuration(Duration duration) {
		// Once a larger unit is printed, the smaller ones follow even when they are zero, e.g. 1
		// day and 5 s give "1d 0h 0m 5s". Seconds always appear, and milliseconds are dropped.
		long days = duration.toDays();
		StringBuilder b = new StringBuilder();
		if (days > 0) {
			b.append(days).append("d ");
		}
		if (b.length() > 0 || duration.toHoursPart() > 0) {
			b.append(duration.toHoursPart()).append("h ");
		}
		if (b.length() > 0 || duration.toMinutesPart() > 0) {
			b.append(duration.toMinutesPart()).append("m ");
		}
		return b.append(duration.toSecondsPart()).append('s').toString();
	}
}
