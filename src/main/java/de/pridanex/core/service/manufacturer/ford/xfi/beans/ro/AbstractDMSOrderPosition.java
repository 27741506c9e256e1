/*
 * Holds the fields shared by parsed order position lines: job and sequence numbers, job type,
 * name, sale value and sign-out time; subclasses in this package fill them directly in their parse
 * methods.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.beans.ro;

import java.time.LocalDateTime;

public abstract class AbstractDMSOrderPosition {

	int jobNr;
	int sequenceNr;
	char jobType;
	String name;
	int vk;
	LocalDateTime jobSignOutDateTime;

	public int getJobNr() {
		return jobNr;
	}

	public char getJobType() {
		return jobType;
	}

	public String getName() {
		return name;
	}

	public int getVk() {
		return vk;
	}

	public LocalDateTime getJobSignOutDateTime() {
		return jobSignOutDateTime;
	}

	public int getSequenceNr() {
		return sequenceNr;
	}

}
