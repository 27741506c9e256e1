/*
 * Groups the position lines that belong to one job and sequence number: any number of parts and at
 * most one labor position. The fields are filled by setters and adders rather than by parsing. The
 * parts list is created empty, and getParts returns the live list, so changes through it affect
 * this job.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.beans.ro;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class DMSOrderJob {

	/*
	 * Daten.
	 */

	private int jobNr;
	private int sequenceNr;
	private char jobType;
	private LocalDateTime jobSignOutDateTime;

	/**
	 * Parts stay in the order they were added, and duplicates are kept.
	 */
	private List<DMSOrderPositionPart> parts = new ArrayList<>();
	/**
	 * Stays null until setLabour is called, and a later call replaces the earlier labor position.
	 */
	private DMSOrderPositionLabor labour = null;

	public DMSOrderJob(int jobNr, int sequenceNr) {
		this.jobNr = jobNr;
		this.sequenceNr = sequenceNr;
	}

	public int getJobNr() {
		return jobNr;
	}

	public char getJobType() {
		return jobType;
	}

	public LocalDateTime getJobSignOutDateTime() {
		return jobSignOutDateTime;
	}

	public void setJobNr(int jobNr) {
		this.jobNr = jobNr;
	}

	public void setJobType(char jobType) {
		this.jobType = jobType;
	}

	public void setJobSignOutDateTime(LocalDateTime jobSignOutDateTime) {
		this.jobSignOutDateTime = jobSignOutDateTime;
	}

	public void setLabour(DMSOrderPositionLabor labour) {
		this.labour = labour;
	}

	public void addDMSOrderPositionPart(DMSOrderPositionPart part) {
		parts.add(part);
	}

	public List<DMSOrderPositionPart> getParts() {
		return parts;
	}

	public DMSOrderPositionLabor getLabour() {
		return labour;
	}

	public int getSequenceNr() {
		return sequenceNr;
	}

	public void setSequenceNr(int sequenceNr) {
		this.sequenceNr = sequenceNr;
	}

}
