/*
 * JPA entity that mirrors one work order, keyed by the composite AukoId of firm and order number.
 * updateFrom copies the data read from the DMS file into the persisted instance and reports
 * whether anything changed, so only changed rows need saving.
 */
package de.pridanex.core.dms.file;

import java.io.Serializable;
import de.pridanex.core.db.MonitorEntity;

import java.time.LocalDateTime;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Spiegel der Auftragsdatei AUKO des DMS (Werkstattaufträge je Firma)
 */
@Entity
@Table(name = "dms_auko")
public class Auko extends MonitorEntity<Auko> {

	/**
	 * Schlüssel: Firma und Auftragsnummer
	 */
	@Embeddable
	public static class AukoId implements Serializable {
		private static final long serialVersionUID = 1L;

		@Column(name = "firma")
		private short firma;
		@Column(name = "auftragsnummer")
		private int auftragsnummer;

		/**
		 * JPA needs this no-argument constructor to instantiate the embeddable key.
		 */
		public AukoId() {
		}

		public AukoId(short firma, int auftragsnummer) {
			this.firma = firma;
			this.auftragsnummer = auftragsnummer;
		}

		public short getFirma() {
			return firma;
		}

		public int getAuftragsnummer() {
			return auftragsnummer;
		}

		/**
		 * equals and hashCode both cover exactly the two key fields, as an embedded id needs for
		 * JPA identity. Example: AukoId(1, 4711) equals any other AukoId(1, 4711), and the two
		 * share a hash code.
		 */
		@Override
		public boolean equals(Object obj) {
			return obj instanceof AukoId other && firma == other.firma && auftragsnummer == other.auftragsnummer;
		}

		@Override
		public int hashCode() {
			return Objects.hash(firma, auftragsnummer);
		}
	}

	/**
	 * The key is set only through setId; updateFrom never touches it.
	 */
	@EmbeddedId
	private AukoId id;
	@Column(name = "kundennummer")
	private int kundennummer;
	@Column(name = "kennzeichen")
	private String kennzeichen;
	@Column(name = "status")
	private String status;
	@Column(name = "anlage_durch")
	private String anlageDurch;
	@Column(name = "anlage_am")
	private LocalDateTime anlageAm;
	@Column(name = "letzte_aenderung_durch")
	private String letzteAenderungDurch;
	@Column(name = "letzte_aenderung_am")
	private LocalDateTime letzteAenderungAm;

	public AukoId getId() {
		return id;
	}

	public void setId(AukoId id) {
		this.id = id;
	}

	public void setKundennummer(int kundennummer) {
		this.kundennummer = kundennummer;
	}

	public void setKennzeichen(String kennzeichen) {
		this.kennzeichen = kennzeichen;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAnlageDurch() {
		return anlageDurch;
	}

	public void setAnlageDurch(String anlageDurch) {
		this.anlageDurch = anlageDurch;
	}

	public void setAnlageAm(LocalDateTime anlageAm) {
		this.anlageAm = anlageAm;
	}

	public String getLetzteAenderungDurch() {
		return letzteAenderungDurch;
	}

	public void setLetzteAenderungDurch(String letzteAenderungDurch) {
		this.letzteAenderungDurch = letzteAenderungDurch;
	}

	public void setLetzteAenderungAm(LocalDateTime letzteAenderungAm) {
		this.letzteAenderungAm = letzteAenderungAm;
	}

	/**
	 * Übernimmt die Daten des aus der Datei gelesenen Satzes, wenn er sich unterscheidet
	 *
	 * @return wurde etwas geändert?
	 */
	public boolean updateFrom(Auko file) {
		// The comparison covers only kundennummer, kennzeichen, status and letzteAenderungAm. If
		// only anlageDurch, anlageAm or letzteAenderungDurch differ, the result is false and
		// nothing is copied. As soon as a compared field differs, every non-key field is taken
		// over, those three included.
		if (kundennummer == file.kundennummer && Objects.equals(kennzeichen, file.kennzeichen) && Objects.equals(status, file.status)
				&& Objects.equals(letzteAenderungAm, file.letzteAenderungAm)) {
			return false;
		}
		kundennummer = file.kundennummer;
		kennzeichen = file.kennzeichen;
		status = file.status;
		anlageDurch = file.anlageDurch;
		anlageAm = file.anlageAm;
		letzteAenderungDurch = file.letzteAenderungDurch;
		letzteAenderungAm = file.letzteAenderungAm;
		return true;
	}
}
