/*
 * JPA entity that records one transmission attempt of a VTAB transfer: whether it succeeded, its
 * last message, and when it was entered. The mapping annotations sit on the getters, so the
 * provider reads and writes through these properties and not through the fields.
 */
package de.pridanex.core.service.manufacturer.jlr.vtab;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * Ein Übertragungsversuch eines {@link VTABTransfer}; wie dort liegen die Annotationen auf den
 * Gettern (Property-Zugriff).
 */
@Entity
@Table(name = "service_manufacturer_jlr_vtab_transfer_log")
public class VTABTransferLog {

	private Integer id;
	private VTABTransfer VTABTransfer;
	private boolean success;
	private String lastMessaage;
	private LocalDateTime entry;

	/**
	 * Generated by the database on insert and null until the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", unique = true, nullable = false)
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Loaded lazily; every log row must point to a transfer through transfer_id.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "transfer_id", nullable = false)
	public VTABTransfer getVTABTransfer() {
		return VTABTransfer;
	}

	public void setVTABTransfer(VTABTransfer VTABTransfer) {
		this.VTABTransfer = VTABTransfer;
	}

	@Column(name = "success", nullable = false)
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * The message column is the only one here that may be null.
	 */
	@Column(name = "last_message")
	public String getLastMessaage() {
		return lastMessaage;
	}

	public void setLastMessaage(String lastMessaage) {
		this.lastMessaage = lastMessaage;
	}

	@Column(name = "entry", nullable = false)
	public LocalDateTime getEntry() {
		return entry;
	}

	public void setEntry(LocalDateTime entry) {
		this.entry = entry;
	}
}
