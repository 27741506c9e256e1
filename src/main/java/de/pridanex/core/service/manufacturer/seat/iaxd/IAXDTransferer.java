package de.pridanex.core.service.manufacturer.seat.iaxd;

import de.pridanex.api.spool.SpoolerException;
import de.pridanex.core.config.PersistenceConfiguration;
import de.pridanex.core.service.manufacturer.seat.SeatService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Datenaustausch mit dem IA-XD-Client über zwei Verzeichnisse unter "seat/iaxd" im DMS-Datenpfad:
 * zu sendende Dateien werden mit ihrem Übertragungsnamen nach "out" gelegt, empfangene Dateien
 * liegen in "in". Verarbeitete Dateien wandern nach "in/backup", fehlerhafte nach "in/error".
 * Die Generation jeder Adresse wird in den Einstellungen des Service fortgezählt.
 */
public class IAXDTransferer {

	private static final Logger LOG = LoggerFactory.getLogger(IAXDTransferer.class);

	private static final String GENERATION_KEY = "iaxd.generation.";

	/**
	 * Copy-on-write, so receivers can be added while a delivery is checking them.
	 */
	private final List<IAXDReceiver> receivers = new CopyOnWriteArrayList<>();
	private final PersistenceConfiguration settings;
	private final Path outPath;
	private final Path inPath;

	public IAXDTransferer(SeatService service) {
		this(service.getSettings(), new File(service.getServerContext().getDmsEngine().getDmsDatenPath(), "seat" + File.separatorChar + "iaxd").toPath());
	}

	IAXDTransferer(PersistenceConfiguration settings, Path base) {
		this.settings = settings;
		this.outPath = base.resolve("out");
		this.inPath = base.resolve("in");
	}

	public void addIAXDReceiver(IAXDReceiver receiver) {
		receivers.add(receiver);
	}

	/**
	 * Legt den Inhalt unter der nächsten Generation seiner Adresse im Ausgangsverzeichnis ab. Die
	 * Datei erscheint erst vollständig unter ihrem Namen, damit der IA-XD-Client keine halbe Datei liest.
	 */
	public synchronized void enqueueDataTransferObject(IAXDDataObject data) throws SpoolerException {
		// One counter per address. The stored value is the last generation used, from 0 to 9999.
		String key = GENERATION_KEY + data.getTransferPrefix();
		String last = settings.getString(key);
		// With no entry yet, the first file gets generation 1. A non-numeric entry throws
		// NumberFormatException.
		int generation = (last == null ? 0 : Integer.parseInt(last)) + 1;
		String name = data.getTransferName(generation);
		try {
			Files.createDirectories(outPath);
			// The content is written under a ".tmp" name in the same directory and then moved
			// atomically. If the file system cannot move atomically, the IOException becomes a
			// SpoolerException.
			Path tmp = outPath.resolve(name + ".tmp");
			Files.write(tmp, data.getContent().getBytes(StandardCharsets.ISO_8859_1));
			Files.move(tmp, outPath.resolve(name), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new SpoolerException("Die Datei " + name + " konnte nicht an den IA-XD-Client übergeben werden", e);
		}
		// The counter advances only after the file is in place, so a failed write reuses the
		// generation. After 9999 the next file is ".0000" and 0 is stored.
		settings.setString(key, String.valueOf(generation % 10000));
		LOG.info("Datei " + name + " an den IA-XD-Client übergeben");
	}

	/**
	 * Übergibt alle Dateien des Eingangsverzeichnisses, die der Empfänger annimmt, in der Reihenfolge
	 * ihrer Namen an ihn.
	 */
	public void startReceive(IAXDReceiver receiver) {
		deliver(receiver, inPath, true);
	}

	/**
	 * Spielt die Dateien des Verzeichnisses erneut über den Empfänger ein; sie bleiben dort liegen.
	 */
	public void _startReimport(IAXDReceiver receiver, File directory) {
		deliver(receiver, directory.toPath(), false);
	}

	private void deliver(IAXDReceiver receiver, Path directory, boolean archive) {
		// A missing directory is not an error; nothing is delivered.
		if (!Files.isDirectory(directory)) {
			return;
		}
		List<Path> files;
		try (Stream<Path> list = Files.list(directory)) {
			// Sorting by path orders one directory by name. Files of one address therefore arrive
			// in generation order until the counter wraps.
			files = list.filter(Files::isRegularFile).sorted().toList();
		} catch (IOException e) {
			LOG.error("Das Verzeichnis " + directory + " konnte nicht gelesen werden", e);
			return;
		}
		for (Path file : files) {
			String name = file.getFileName().toString();
			// Files for other receivers are left in place. The warning appears only if no
			// registered receiver accepts the name.
			if (!receiver.accept(name)) {
				if (receivers.stream().noneMatch(r -> r.accept(name))) {
					LOG.warn("Für die IA-XD-Datei " + name + " gibt es keinen Empfänger");
				}
				continue;
			}
			String target = "backup";
			try {
				receiver.receiveFile(name, file.toFile());
			} catch (IAXDReceiverException e) {
				LOG.error("Die IA-XD-Datei " + name + " konnte nicht verarbeitet werden", e);
				target = "error";
			}
			// A reimport leaves the files where they are. A normal receive replaces a file of the
			// same name in "backup" or "error". If the move fails, the file stays and is delivered
			// again next time.
			if (archive) {
				try {
					Path dir = Files.createDirectories(directory.resolve(target));
					Files.move(file, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					LOG.error("Die IA-XD-Datei " + name + " konnte nicht nach " + target + " verschoben werden", e);
				}
			}
		}
	}
}
