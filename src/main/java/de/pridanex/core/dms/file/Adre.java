/*
 * JPA entity that mirrors one address record, unique per firm and number. It has a
 * database-generated surrogate key, pk, and keeps the DMS's own id separately in adreId.
 * updateFrom copies the data read from the file into this persisted instance and reports whether
 * anything changed, so a caller can save only the rows that changed.
 */
package de.pridanex.core.dms.file;

import de.pridanex.core.db.MonitorEntity;

import java.time.LocalDateTime;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * Spiegel der Adressdatei ADRE des DMS (Kunden je Firma)
 */
@Entity
@Table(name = "dms_adre", uniqueConstraints = @UniqueConstraint(columnNames = { "firma", "nummer" }))
public class Adre extends MonitorEntity<Adre> {

	// The database identity column is separate from adreId, which getId and setId expose.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "pk")
	private Long pk;

	/** ADRE-ID des DMS */
	@Column(name = "adre_id")
	private long adreId;
	@Column(name = "firma")
	private short firma;
	@Column(name = "nummer")
	private int nummer;
	@Column(name = "name")
	private String name;
	@Column(name = "vorname")
	private String vorname;
	@Column(name = "strasse")
	private String strasse;
	@Column(name = "plz")
	private String plz;
	@Column(name = "ort")
	private String ort;
	@Column(name = "telefon")
	private String telefon;
	@Column(name = "anlage_durch")
	private String anlageDurch;
	@Column(name = "anlage_am")
	private LocalDateTime anlageAm;
	@Column(name = "letzte_aenderung_manuell_durch")
	private String letzteAenderungManuellDurch;
	@Column(name = "letzte_aenderung_am")
	private LocalDateTime letzteAenderungAm;

	// Returns the DMS id adreId, not the generated pk.
	public long getId() {
		return adreId;
	}

	public void setId(long id) {
		this.adreId = id;
	}

	public short getFirma() {
		return firma;
	}

	public void setFirma(short firma) {
		this.firma = firma;
	}

	public int getNummer() {
		return nummer;
	}

	public void setNummer(int nummer) {
		this.nummer = nummer;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVorname(String vorname) {
		this.vorname = vorname;
	}

	public void setStrasse(String strasse) {
		this.strasse = strasse;
	}

	public void setPlz(String plz) {
		this.plz = plz;
	}

	public void setOrt(String ort) {
		this.ort = ort;
	}

	public void setTelefon(String telefon) {
		this.telefon = telefon;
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

	public String getLetzteAenderungManuellDurch() {
		return letzteAenderungManuellDurch;
	}

	public void setLetzteAenderungManuellDurch(String letzteAenderungManuellDurch) {
		this.letzteAenderungManuellDurch = letzteAenderungManuellDurch;
	}

	public LocalDateTime getLetzteAenderungAm() {
		return letzteAenderungAm;
	}

	public void setLetzteAenderungAm(LocalDateTime letzteAenderungAm) {
		this.letzteAenderungAm = letzteAenderungAm;
	}

	/**
	 * Übernimmt die Daten des aus der Datei gelesenen Satzes, wenn er sich unterscheidet
	 *
	 * @return wurde etwas geändert?
	 */
	public boolean updateFrom(Adre file) {
		// The comparison covers only adreId, the name, address and phone fields and
		// letzteAenderungAm. firma and nummer are neither compared nor copied, because they
		// identify the row. If only anlageDurch, anlageAm or letzteAenderungManuellDurch differ,
		// the result is false and those fields stay as they were. Example: a file record equal in
		// every compared field but with a different anlageAm returns false and leaves anlageAm
		// unchanged.
		if (adreId == file.adreId && Objects.equals(name, file.name) && Objects.equals(vorname, file.vorname) && Objects.equals(strasse, file.strasse)
				&& Objects.equals(plz, file.plz) && Objects.equals(ort, file.ort) && Objects.equals(telefon, file.telefon)
				&& Objects.equals(letzteAenderungAm, file.letzteAenderungAm)) {
			return false;
		}
		adreId = file.adreId;
		name = file.name;
		vorname = file.vorname;
		strasse = file.strasse;
		plz = file.plz;
		ort = file.ort;
		telefon = file.telefon;
		// Once any compared field differs, the creation and manual-change fields are copied along
		// with the rest.
		anlageDurch = file.anlageDurch;
		anlageAm = file.anlageAm;
		letzteAenderungManuellDurch = file.letzteAenderungManuellDurch;
		letzteAenderungAm = file.letzteAenderungAm;
		return true;
	}
}
