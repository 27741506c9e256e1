/*
 * Hands LDS files to the DMS once a day. The constructor creates the lds directory under the
 * service work path. start and shutdown add and remove this object as a daily static cron job. Its
 * execute visits each company configuration with LDS enabled and passes the regular files in
 * lds/<company number> to the DMS proxy in name order, deleting each one once the proxy call
 * returns. configChange requires a dealer number for every company that enables LDS.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.lds;

import de.pridanex.api.cron.StaticCronTaskIntervall;
import de.pridanex.api.cron.StaticJob;
import de.pridanex.api.cron.StaticJobExecutionContext;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Leasing Disposition System: Die von Ford bereitgestellten LDS-Dateien einer Firma werden im
 * Verzeichnis "lds/&lt;Firma&gt;" des Dienstes abgelegt und einmal täglich an das DMS übergeben.
 * Übergebene Dateien werden gelöscht, fehlerhafte bleiben für den nächsten Lauf liegen.
 */
public class LDSContext extends AbstractDynamicSubService<FordService> implements StaticJob {

	private static final Logger LOG = LoggerFactory.getLogger(LDSContext.class);

	private final Path ldsPath;

	public LDSContext(FordService service) throws LDSException {
		super(service);
		// The directory is created up front, so a path that cannot be created fails construction
		// with LDSException instead of failing inside the job.
		this.ldsPath = service.getServiceContext().getWorkPath().resolve("lds");
		try {
			Files.createDirectories(ldsPath);
		} catch (IOException e) {
			throw new LDSException("Das Verzeichnis " + ldsPath + " konnte nicht angelegt werden", e);
		}
	}

	@Override
	public String getSubServiceId() {
		return "LDS";
	}

	@Override
	public void start() throws ServiceException {
		service.getServerContext().getCronEngine().addStaticQuarzJob(this, StaticCronTaskIntervall.DAILY);
	}

	@Override
	public void shutdown() {
		// This uses the same DAILY interval as start, so the job that was registered is the one
		// removed.
		service.getServerContext().getCronEngine().removeStaticQuarzJob(this, StaticCronTaskIntervall.DAILY);
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		List<Firma> firmen = service.getServerContext().getDmsEngine().getFirmen();
		for (Firma f : firmen) {
			ConfigurationChangeEntry entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].lds.enable");
			// Both values come from the event, so the new enable flag and the new dealer number
			// are checked together. Only the enable entry is marked with the error.
			if (entry.getNewValue().getBoolean()
					&& !event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dealer-number").getNewValue().isNotEmpty()) {
				entry.setTestResult(ConfigurationChangeEntry.Result.Error, "LDS in Firma " + f.getFirmenNr() + " benötigt die Händlernummer");
			} else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
		}
	}

	@Override
	public void execute(StaticJobExecutionContext context) throws JobExecutionException {
		for (CompanyConfiguration companyConfiguration : service.getCompanyConfigurations()) {
			if (companyConfiguration.isLdsEnabled()) {
				// Files of companies with LDS disabled are left where they are.
				importFiles(companyConfiguration.getFirma().getFirmenNr());
			}
		}
	}

	private void importFiles(int companyCode) {
		Path companyPath = ldsPath.resolve(Integer.toString(companyCode));
		// A missing company directory just means nothing was delivered; it is not logged as an
		// error.
		if (!Files.isDirectory(companyPath)) {
			return;
		}
		List<Path> files;
		try (Stream<Path> stream = Files.list(companyPath)) {
			// Subdirectories are skipped. Files are sorted by path, so they are imported in
			// lexical name order.
			files = stream.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			LOG.error("Das Verzeichnis " + companyPath + " konnte nicht gelesen werden", e);
			return;
		}
		for (Path file : files) {
			try {
				// The file is deleted only after the import returns without an exception. If the
				// import succeeds but the delete fails, the IOException is logged and the file
				// stays, so it is passed again on the next run.
				service.getServerContext().getDmsEngine().getDmsProxy().fordLDSImport(companyCode, file);
				Files.delete(file);
				LOG.info("LDS-Datei " + file.getFileName() + " an das DMS der Firma " + companyCode + " übergeben");
			} catch (CobolRuntimeException | IOException | RuntimeException e) {
				LOG.error("Fehler bei der Übergabe der LDS-Datei " + file.getFileName() + " an das DMS", e);
			}
		}
	}
}
