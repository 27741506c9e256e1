/*
 * Mutable night routine status of one company. The setters and appendLog are package-private, so
 * only classes in this package, such as GenericDMSMessageReceiver, change it.
 */
package de.pridanex.core.dms;

/**
 * Stand der Nachtroutine einer Firma (0 = global). Zeiten in Millisekunden, 0 = nicht gesetzt.
 */
public class NRStatusData {

	private long start;
	private long end;
	private boolean success;
	private boolean permit;
	private String log;

	public long getStart() {
		return start;
	}

	void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	void setEnd(long end) {
		this.end = end;
	}

	public boolean isSuccess() {
		return success;
	}

	void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isPermit() {
		return permit;
	}

	void setPermit(boolean permit) {
		this.permit = permit;
	}

	public String getLog() {
		return log;
	}

	void appendLog(String text) {
		// Lines are joined with a newline: starting from null, "a" gives "a", and then "b" gives
		// "a\nb".
		this.log = log == null ? text : log + "\n" + text;
	}
}
