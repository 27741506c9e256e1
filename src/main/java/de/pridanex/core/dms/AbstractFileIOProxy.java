package de.pridanex.core.dms;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.file.Adre;
import de.pridanex.core.dms.file.Auko;

import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gemeinsamer Abgleich der Datenbanktabellen Adre und Auko mit den COBOL-Dateien. Die Runtimes
 * liefern die Sätze einer Firma, der Abgleich schreibt neue und geänderte Sätze und löscht, was
 * es in den Dateien nicht mehr gibt.
 */
public abstract class AbstractFileIOProxy implements FileIOProxy {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractFileIOProxy.class);

	/**
	 * Fehler bei der Verarbeitung eines einzelnen Satzes
	 */
	public static class InternalPoxyException extends Exception {
		private static final long serialVersionUID = 1L;

		public InternalPoxyException(String message) {
			super(message);
		}

		public InternalPoxyException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	protected final ServerContext serverContext;
	protected final DMSEngine dmsEngine;

	protected AbstractFileIOProxy(ServerContext serverContext, DMSEngine dmsEngine) {
		this.serverContext = serverContext;
		this.dmsEngine = dmsEngine;
	}

	/**
	 * Setzt Datum (yyyyMMdd) und Uhrzeit (HHmmss plus Hundertstel) zu einem Zeitstempel zusammen.
	 * Ein Datum 0 oder ein ungültiger Wert ergibt <code>null</code>.
	 */
	public static LocalDateTime buildLocalDateTime(long date, DecimalFormat dateFormat, long time, DecimalFormat timeFormat, DateTimeFormatter formatter) {
		if (date == 0) {
			return null;
		}
		String value;
		// The DecimalFormat instances are shared and DecimalFormat is not thread safe, so each use
		// locks the instance.
		synchronized (dateFormat) {
			value = dateFormat.format(date);
		}
		synchronized (timeFormat) {
			value += timeFormat.format(time);
		}
		try {
			return LocalDateTime.parse(value, formatter);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/**
	 * Liest alle Aufträge der Firma aus der AUKO-Datei
	 */
	protected abstract List<Auko> readAuko(int firma) throws CobolRuntimeException;

	/**
	 * Liest alle Adressen der Firma aus der ADRE-Datei
	 */
	protected abstract List<Adre> readAdre(int firma) throws CobolRuntimeException;

	@Override
	public void refreshAukoTable() throws CobolRuntimeException {
		// Each company is committed on its own. A CobolRuntimeException stops the loop, and
		// companies handled before it stay synchronized.
		for (Firma firma : dmsEngine.getFirmen()) {
			List<Auko> records = readAuko(firma.getFirmenNr());
			synchronize(firma.getFirmenNr(), records, Auko.class, a -> a.getId().getAuftragsnummer(), Auko::updateFrom);
		}
	}

	@Override
	public void refreshAdreTable() throws CobolRuntimeException {
		for (Firma firma : dmsEngine.getFirmen()) {
			List<Adre> records = readAdre(firma.getFirmenNr());
			synchronize(firma.getFirmenNr(), records, Adre.class, Adre::getNummer, Adre::updateFrom);
		}
	}

	/**
	 * Records are matched by number within one company, all in one transaction. Unmatched file
	 * records are persisted, and matched entities are changed in place when update reports a
	 * change. Database rows left without a file record are deleted.
	 */
	private <E> void synchronize(int firma, List<E> fileRecords, Class<E> type, java.util.function.Function<E, Integer> number,
			java.util.function.BiPredicate<E, E> update) {
		try (Session s = serverContext.getDatabaseEngine().getHibernateSession()) {
			s.beginTransaction();
			// Any type other than Auko uses the Adre query.
			String query = type == Auko.class ? "from Auko where id.firma = :firma" : "from Adre where firma = :firma";
			Map<Integer, E> dbEntities = new HashMap<>();
			for (E entity : s.createQuery(query, type).setParameter("firma", (short) firma).list()) {
				dbEntities.put(number.apply(entity), entity);
			}
			int written = 0;
			for (E record : fileRecords) {
				// Removing each matched entry leaves exactly the rows to delete in dbEntities.
				E entity = dbEntities.remove(number.apply(record));
				if (entity == null) {
					s.persist(record);
					written++;
				} else if (update.test(entity, record)) {
					written++;
				}
			}
			for (E entity : dbEntities.values()) {
				s.remove(entity);
			}
			s.getTransaction().commit();
			LOG.debug("[{} Firma {}] {} Sätze geschrieben, {} gelöscht", type.getSimpleName(), firma, written, dbEntities.size());
		}
	}
}
