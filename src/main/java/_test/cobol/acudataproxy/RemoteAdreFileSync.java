/*
 * Synchronizes the database table of Adre entities with the ADRE COBOL records of every company,
 * which are read from the remote COBOL server. main checks the log4j setting, looks up the server
 * over RMI and calls run. For each company, run loads the database rows into a map keyed by number
 * and walks the COBOL file from its lowest key. It inserts or updates rows as it goes, then
 * deletes the rows whose numbers were not seen. All companies share one thread-bound Hibernate
 * transaction, which is committed after each 1000 writes within a company and again at the end, or
 * rolled back if a RuntimeException escapes.
 */
package _test.cobol.acudataproxy;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.cobolserver.CobolServer;
import de.pridanex.core.dms.AbstractFileIOProxy;
import de.pridanex.core.dms.CobolTypeFormats;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.cobol.acucobol.EntityUtils;
import de.pridanex.core.dms.cobol.acucobol.fd.ADRE;
import de.pridanex.core.dms.cobol.acucobol.io.CobolIO;
import de.pridanex.core.dms.cobol.acucobol.io.OpenMode;
import de.pridanex.core.dms.cobol.acucobol.io.StartMode;
import de.pridanex.core.dms.file.Adre;

import java.io.File;
import java.net.URI;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;
import org.hibernate.query.Query;

/**
 * Gleicht die Adre-Tabelle der Datenbank mit den ADRE-Cobol-Dateien aller Firmen ab.
 */
public class RemoteAdreFileSync extends RemoteCobolFileAndHibernateDriver
{
	/**
	 * If the log4j property is absent, main returns without connecting; a bad URI or a missing
	 * file only prints a warning and continues.
	 */
	public static void main(String[] args) throws RemoteException, NotBoundException {
		String log4jLocation = System.getProperty("log4j.configuration");
		if (log4jLocation == null) {
			System.err.println("Es sollte das folgende VM-Argument angegeben werden: -Dlog4j.configuration=file:${resource_loc:/server/src/main/resources/log4j_tests.properties}");
			return;
		} else {
			try {
				URI uri = new URI(log4jLocation);
				File f = new File(uri);
				if(!f.exists()) {
					System.err.println("Die log4j Konfiguration wurde nicht gefunden!");
				}
			} catch (Exception e) {
				System.err.println("Die angegebene URI für die log4j Konfiguration ist irgendwie nicht korrekt");
				e.printStackTrace();
			}
		}
		// The RMI registry of the COBOL server is looked up on the host and port of the system
		// properties test.cobolserver.host/port; the remote object must be bound under the name "CobolServer".
		final Registry registry = LocateRegistry.getRegistry(System.getProperty("test.cobolserver.host", "cobolserver.example"),
				Integer.getInteger("test.cobolserver.port", 2080));
		// The lookup throws NotBoundException if nothing is bound under that name; the cast
		// requires the bound object to implement CobolServer.
		CobolServer runtime = (CobolServer) registry.lookup ("CobolServer");
		RemoteAdreFileSync remoteAdreFileSync = new RemoteAdreFileSync(runtime);
		remoteAdreFileSync.run();
	}
	
	public RemoteAdreFileSync(CobolServer runtime) {
		super(runtime);
	}

	/**
	 * Only Adre is mapped, so the session factory built in the base constructor knows just this
	 * entity, and the schema update touches only its table.
	 */
	@Override
	protected void addHibernateClasses(Configuration hibernateConfiguration) {
		hibernateConfiguration.addAnnotatedClass(de.pridanex.core.dms.file.Adre.class);		
	}

	private void run()
	{
		// s is reassigned after each intermediate commit, so the finally block commits or rolls
		// back whichever session is current at that moment.
		Session s = null;
		// Set only after all companies are processed without a RuntimeException escaping;
		// otherwise the open transaction is rolled back.
		boolean persistDB = false;
		Class<de.pridanex.core.dms.file.Adre> entityType = de.pridanex.core.dms.file.Adre.class;
		
		try 
		{
			s = getHibernateSession();
			s.beginTransaction();
			
			for (Firma firma : getFirmen()) 
			{
				Query<de.pridanex.core.dms.file.Adre> query = s.createQuery("from Adre WHERE firma = :firma", de.pridanex.core.dms.file.Adre.class);
				query.setParameter("firma", firma.getFirmenNr());
				List<de.pridanex.core.dms.file.Adre> dbEntities = query.list();
				
				// Maps customer number to row; entries are removed as COBOL records match, so what
				// remains after the file is read are rows with no COBOL counterpart.
				Map<Integer, de.pridanex.core.dms.file.Adre> dbEntityMap = new HashMap<Integer, de.pridanex.core.dms.file.Adre>();
				for (de.pridanex.core.dms.file.Adre entity : dbEntities) {
					dbEntityMap.put(entity.getNummer(), entity);
				}

				try (CobolIO<ADRE> cobolIO = this.open(ADRE.class, firma.getFirmenNr(), OpenMode.INPUT)) 
				{
					ADRE.PK recordPK = ADRE.PK.BuildKey();
					// A key of 0 with NOT_LESS positions at the start of the file, so readNext
					// walks every record in key order.
					recordPK.nr.setInt(0);
					cobolIO.start(StartMode.NOT_LESS, recordPK);
					
					int status = 0;
					int readRecords = 0;
					int writeRecords = 0;
					// readNext returns 0 while a record was read; the first nonzero status ends
					// the loop and is judged after it.
					while ((status = cobolIO.readNext()) == 0)
					{
						readRecords++;
						ADRE record = cobolIO.getRecord();
						
						int nummer = record.nr.getInt();
						long id = record.id.getLong();
						
						// Skipped records stay in dbEntityMap, so database rows with these numbers
						// are deleted at the end like rows missing from the file.
						if (nummer < 10000) {
							LOG.debug("Überspringe Kundennummer " + nummer + " (< 10000)");
							continue;
						} else if(id == 0) {
							LOG.error("Überspringe Kundennummer " + nummer + " mit ID = 0");
							continue;
						}
						
						// remove both fetches the match and marks it as seen; a number repeated in
						// the file finds null the second time and leads to a new entity.
						de.pridanex.core.dms.file.Adre dbEntity = dbEntityMap.remove(nummer); 
						// Combines the record's change date and change time into one timestamp;
						// when it is null, an existing row is never updated.
						LocalDateTime changeTS = AbstractFileIOProxy.buildLocalDateTime(record.aendat.getInt(), 
								CobolTypeFormats.decimalFormat00000000, 
								record.aenUhr.getInt(), 
								CobolTypeFormats.decimalFormat00000000, 
								CobolTypeFormats.dateTimeFormatter_yyyyMMddHHmmssSS);					
						boolean save = false;
						
						if (dbEntity == null) {
							LOG.warn(String.format("[Entity:%s, Firma:%d, Nummer:%d, id:%d] refreshAdreTable: Satz ist in der Datenbank noch nicht bekannt und wird nun angelegt", 
									entityType.getName(), firma.getFirmenNr(), nummer, id));
							save = true;
							dbEntity = new de.pridanex.core.dms.file.Adre();
							dbEntity.setFirma((short) firma.getFirmenNr());
							dbEntity.setNummer(nummer);
						} else if(changeTS != null && changeTS.isAfter(dbEntity.getLetzteAenderungAm())) {
							LOG.warn(String.format("[Entity:%s, Firma:%d, Nummer:%d, id:%d] refreshAdreTable: Satz ist in der Datenbank älter als in den Cobol-Dateien und wird nun aktualisiert", 
									entityType.getName(), firma.getFirmenNr(), nummer, id));
							save = true;							
						}

						if (save) 
						{
							try {
								EntityUtils.fillAdreFromADRE(LOG, dbEntity, record);
								// merge copies the state into the current session, which works
								// both for new entities and for rows loaded in a session closed by
								// an earlier intermediate commit.
								s.merge(dbEntity);
								writeRecords++;
								// Example: the 1000th write of a company commits, logs "1k" and
								// continues in a new session from getHibernateSession, because the
								// committed thread session is closed; the counter restarts at 0
								// for each company.
								if (writeRecords % 1000 == 0)
								{
									LOG.warn((writeRecords / 1000) + "k Sätze geschrieben. Commit alle 1k");
									s.getTransaction().commit();
									s = getHibernateSession();
									s.beginTransaction();
								}
							} catch (AbstractFileIOProxy.InternalPoxyException e) {
								LOG.error(String.format("[Entity:%s, Firma:%d, Nummer:%d, id:%d] refreshAdreTable: Fehler während der Verarbeitung - Ignoriere diesen Auftrag", 
										entityType.getName(), firma.getFirmenNr(), nummer, id), e);
							}
						}
					}
					
					// Deletions happen only when the file was read to its end or is empty; on any
					// other status the leftover rows are kept, since they may simply not have been
					// reached.
					boolean successIO = false;
					if (status == 10) { // Dateiende erreicht
						successIO = true;
					} else if (status == 46 && readRecords == 0) { // COBOL Statuscode, wenn die Datei existiert, aber keine Entry vorhanden ist
						successIO = true;
					} else {
						LOG.error(String.format("[Entity:%s, Firma:%d] refreshAdreTable: Fehler bei der IO-Abfrage. File-Status: %d", 
								entityType.getName(), firma.getFirmenNr(), status));
					}
					
					if (successIO) {
						for (de.pridanex.core.dms.file.Adre entity : dbEntityMap.values()) {
							LOG.warn(String.format("[Entity:%s, Firma:%d, Nummer:%d, id:%d] refreshAdreTable: Datensatz ist in der Datenbank noch bekannt, existiert aber nicht mehr in den Cobol-Dateien. Datensatz wird gelöscht", 
									entityType.getName(), firma.getFirmenNr(), entity.getNummer(), entity.getId()));
							// Rows loaded before an intermediate commit belong to a closed
							// session, so they are merged into the current one first, because
							// remove needs a managed instance.
							s.remove(s.contains(entity) ? entity : s.merge(entity));
						}
					}
					
				} catch (CobolRuntimeException e) { 
					// Only this company's COBOL error is caught here; processing moves on to the
					// next company, and its changes so far stay in the shared transaction.
					LOG.error("Fehler im IO-Module der AUKO in Firma " + firma.getFirmenNr(), e);
				}
			} // end for(Firmen)
			
			persistDB = true;
		} catch (RuntimeException e) {
			LOG.error("Fehler ", e);
		}
		finally {
			// A failing commit or rollback is only logged; run returns normally in both cases.
			if (persistDB) {
				try {
					s.getTransaction().commit();
				} catch (Exception e) {
					LOG.error("Fehler beim Commit der Daten", e);
				}
			} else {
				try {
					s.getTransaction().rollback();
				} catch (Exception e) {
					LOG.error("Fehler beim Rollback der Daten", e);
				}
			}
		}
	}

}
