package de.pridanex.core.dms;

import java.util.HashMap;
import java.util.Map;

/**
 * Gesammelter Stand der Nachtroutine aller Firmen, wie ihn das DMS meldet
 */
public class NRStatusContext {

	/**
	 * The map is not synchronized itself. GenericDMSMessageReceiver guards its writes with its own
	 * lock.
	 */
	private final Map<Integer, NRStatusData> status = new HashMap<>();
	private boolean dirty;
	private boolean stillRunning;

	/**
	 * Stand der Firma; wird bei Bedarf angelegt
	 */
	public NRStatusData getStatus(int company) {
		return status.computeIfAbsent(company, c -> new NRStatusData());
	}

	public boolean containsEntryForCompany(int company) {
		return status.containsKey(company);
	}

	public boolean isStatusMapEmpty() {
		return status.isEmpty();
	}

	/**
	 * Resets the entries and stillRunning but leaves the dirty flag as it is.
	 */
	void clear() {
		status.clear();
		stillRunning = false;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isStillRunning() {
		return stillRunning;
	}

	public void setStillRunning(boolean stillRunning) {
		this.stillRunning = stillRunning;
	}
}
