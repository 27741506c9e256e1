/*
 * A scheduled job that hands files from per-company, per-brand receive directories to registered
 * receivers. It first arranges the service's receivers into a tree keyed by company number and
 * brand, where each leaf lists file-name prefixes with their receiver. For each company the DMS
 * engine reports and each of three brands, it then lists the regular, old-enough files in the
 * configured receive directory in sorted order. Each file goes to every receiver whose prefix it
 * starts with, ignoring case. startReceivingFiles precedes a receiver key's first file, and
 * endReceivingFiles follows once per started key after all directories.
 */
package de.pridanex.core.service.manufacturer.psa;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.utils.DateUtils;
import de.renvofen.commons.Utils;
import de.lanvotix.globals.Brand;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileReceiverJob extends AbstractDynamicServiceCronJob<PSAService> {

	/**
	 * Der zyklische Trigger: von 7:00 Uhr bis 20:45 Uhr alle 15 Minuten, montags bis freitags
	 */
	public static final String CRON_TRIGGER = "0 0/15 7-20 ? * MON-FRI";

	private static final Logger LOG = LoggerFactory.getLogger(FileReceiverJob.class);
	
	/**
	 * Pairs a prefix with its receiver, so one company and brand can carry several prefixes, each
	 * with its own receiver.
	 */
	private record FileNamePrefixReceiver(String fileNamePrefix, PSABoxSoftFileReceiver receiver) {}
	
	/**
	 * Compares the absolute gap between now and the last-modified time in whole, truncated
	 * minutes: 5 minutes 59 seconds gives 5 and fails, while 6 minutes passes, in either direction
	 * of time.
	 */
	private static boolean isFileOldEnough(Path file) {
		try {
	        return Duration
	              .between(LocalDateTime.now(),
	                       DateUtils.asLocalDateTime(Files.getLastModifiedTime(file)))
	                              .abs().toMinutes() > 5L;
		}
		catch (IOException e) {
			// A file whose modification time cannot be read is left out of this run and checked
			// again on the next one.
			return false;
		}
	}

	@Override
	protected Class<PSAService> getServiceClass() {
		return PSAService.class;
	}
	
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Map<PSAService.CompanyBrandFilePrefix, PSABoxSoftFileReceiver> receivers = service.getPSABoxSoftFileReceiver();
		// Gab es überhaupt eine Konfiguration?
		if (receivers.size() == 0) {
			// Returning here means no directory is scanned and no start or end callbacks happen.
			return;
		}
		
		// Erstelle einen Konfigurationsbaum für den Empfang aus der PSABox
		Map<Integer, Map<Brand, List<FileNamePrefixReceiver>>> listenerTree = new HashMap<>();
		// Bereite diesen Baum auf, damit eine Suche möglich wird
		for (PSAService.CompanyBrandFilePrefix fileTypeKey : receivers.keySet()) {
			// Get-or-create on both levels: several keys with the same company and brand add to
			// one shared list, in the map's iteration order.
			Map<Brand, List<FileNamePrefixReceiver>> listenersPerBrandMap = listenerTree.get(fileTypeKey.company());
			if (listenersPerBrandMap == null) {
				listenersPerBrandMap = new HashMap<>();
				listenerTree.put(fileTypeKey.company(), listenersPerBrandMap);
			}
			
			List<FileNamePrefixReceiver> listeners = listenersPerBrandMap.get(fileTypeKey.brand());
			if (listeners == null) {
				listeners = new ArrayList<>();
				listenersPerBrandMap.put(fileTypeKey.brand(), listeners);
			}
			
			listeners.add(new FileNamePrefixReceiver(fileTypeKey.fileNamePrefix(), receivers.get(fileTypeKey)));
		}
		
		// Only these three brands are scanned; receivers registered under any other brand are
		// never called.
		Set<Brand> ourBrands = new HashSet<>();
		ourBrands.add(Brand.CITROEN);
		ourBrands.add(Brand.PEUGEOT);
		ourBrands.add(Brand.OPEL);		
		
		// Collects every started receiver key across all companies and brands of this run, so each
		// key is started only once and the final loop knows which ones to end.
		Set<FileReceiver> calledListener = new HashSet<>();
		
		List<Firma> firmen = service.getServerContext().getDmsEngine().getFirmen();
		for (Firma firmaBean : firmen) {
			int firma = firmaBean.getFirmenNr();
			// Companies absent from the engine's list are never scanned, and listed companies
			// without receivers are skipped.
			Map<Brand, List<FileNamePrefixReceiver>> brandMap = listenerTree.get(firma);
			if (brandMap == null) {
				continue;
			}
			
			for (Brand brand : ourBrands) {
				List<FileNamePrefixReceiver> listeners = brandMap.get(brand);
				if (listeners == null) {
					continue;
				}
				
				String psaBoxSoftSendPathString = null;
				String psaBoxSoftReceivePathString = null;
				switch(brand) {
				case CITROEN: 
					psaBoxSoftSendPathString = service.getConfiguration().getString(firma, "company[{company}].psabox-soft.citroen.send-path");
					psaBoxSoftReceivePathString = service.getConfiguration().getString(firma, "company[{company}].psabox-soft.citroen.receive-path");
					break;
				case PEUGEOT: 
					psaBoxSoftSendPathString = service.getConfiguration().getString(firma, "company[{company}].psabox-soft.peugeot.send-path");
					psaBoxSoftReceivePathString = service.getConfiguration().getString(firma, "company[{company}].psabox-soft.peugeot.receive-path");
					break;
				case OPEL: 
					psaBoxSoftSendPathString = service.getConfiguration().getString(firma, "company[{company}].psabox-soft.opel.send-path");
					psaBoxSoftReceivePathString = service.getConfiguration().getString(firma, "company[{company}].psabox-soft.opel.receive-path");
					break;
				default:
					LOG.error("Unbekannter Brand: " + brand);
					continue;				
				}
	
				if (!Utils.ensureNotEmpty(psaBoxSoftSendPathString, psaBoxSoftReceivePathString)) {
					LoggerUtils.error(LOG, "[firma:{0}, Marke:{1}]. Der Pfad zur PSABox Soft ist leer", firma, brand);
					continue;
				}
				
				Path recep = Paths.get(psaBoxSoftReceivePathString);
				if (!Files.exists(recep)) {
					LoggerUtils.error(LOG, "[firma:{0}, Marke:{1}]. Der Empfangs-Pfad zur PSABox Soft existiert nicht", firma, brand);
					continue;
				}
	
				if (!Files.isDirectory(recep)) {
					LoggerUtils.error(LOG, "[firma:{0}, Marke:{1}]. Der Empfangs-Pfad zur PSABox Soft ist kein Verzeichnis", firma, brand);
					continue;
				}
	
				// try-with-resources closes the listing stream, which holds an open directory
				// handle.
				try (Stream<Path> paths = Files.list(recep)) {
					// Created fresh for each directory, so a failure for one company and brand
					// does not hold back the same prefix elsewhere.
					Set<String> ignoredPrefixesDueToError = new HashSet<>();
					
					// Sorting by path puts the files of one prefix in name order, so after a
					// failure the later names of that prefix wait for the next run.
					paths.sorted().filter(Files::isRegularFile) // Nur Files, wir sparen uns Verzeichnisse und Symlinks auf Verzeichnisse
							.filter(FileReceiverJob::isFileOldEnough) // Nur Dateien zuverarbeiten, die mindestens 5 Minuten alt sind
							.forEach(file -> {
								
								String filename_lc = file.getFileName().toString().toLowerCase();
								
								// wir prüfen, ob unser Prefix in diesem Lauf bereits gescheitert ist
								boolean ignore = false;
								// A file is skipped if it starts with any failed prefix, even when
								// it also matches other prefixes whose receivers did not fail.
								for (String filePrefix : ignoredPrefixesDueToError) {
									if (filename_lc.startsWith(filePrefix.toLowerCase())) {
										ignore = true;
										break;										
									}
								}
								
								if (!ignore) {							
									// suche alle passenden Handler
									for (FileNamePrefixReceiver fileNamePrefixReceiver : listeners) {
										// The loop does not stop at a match, so a file matching
										// several prefixes goes to every matching receiver.
										String fileType = fileNamePrefixReceiver.fileNamePrefix();
										String filePrefix_lc = fileType.toLowerCase();
	
										if (filename_lc.startsWith(filePrefix_lc)) {
											PSABoxSoftFileReceiver receiver = fileNamePrefixReceiver.receiver();
	
											try {
												LoggerUtils.trace(LOG, "[firma:{0}, Marke:{1}, Typ:{2}]. Übergabe von {3} an den Empfänger {4}", firma, brand, fileType, file.toAbsolutePath().toString(), receiver.getClass());
												FileReceiver rcv = new FileReceiver(firma, brand, fileType, receiver);
												// The key is recorded only after startReceivingFiles
												// returns, so if the start call throws, no end call
												// follows for that key and its prefix is ignored for
												// the rest of this directory.
												if (!calledListener.contains(rcv)) {
													receiver.startReceivingFiles(firma, brand, fileType);
													calledListener.add(rcv);
												}
												receiver.receiveFile(firma, brand, fileType, file);
											}
											catch(IOException | RuntimeException e1) {
												LoggerUtils.error(LOG, e1, "[firma:{0}, Marke:{1}, Typ:{2}]. Fehler bei der Übergabe von {3} an den Empfänger {4}. Abbruch und Neuversuch beim nächsten Turnus", firma, brand, fileType, file.toAbsolutePath().toString(), receiver.getClass());
												// diesen Prefix ignorieren wir in diesem Turnus
												ignoredPrefixesDueToError.add(fileType);
											}
										}
									}
								}
							});
				}
				catch (IOException e) {
					LoggerUtils.error(LOG, e, "[firma:{0}, Marke:{1}]. Kann Verzeichnis {2} nicht durchlaufen", firma, brand, recep.toAbsolutePath().toString());
				}
			}
		}
		
		// die Receiver informieren, dass das Trasferieren beendet ist
		for (FileReceiver rcv : calledListener) {
			// Runs after all companies and brands, once for each started key, including keys whose
			// later files failed.
			PSABoxSoftFileReceiver psaBoxSoftFileReceiver = rcv.psaBoxSoftFileReceiver();
			try {
				psaBoxSoftFileReceiver.endReceivingFiles(rcv.company(), rcv.brand(), rcv.fileType());
			}
			catch (RuntimeException e) {
				// A runtime failure in one end call is logged without its stack trace and does not
				// stop the remaining calls.
				LOG.error(String.format("Laufzeitfehler beim Aufruf von endReceivingFiles auf dem Listener %s", psaBoxSoftFileReceiver.getClass()));
			}
		}
	}

}
