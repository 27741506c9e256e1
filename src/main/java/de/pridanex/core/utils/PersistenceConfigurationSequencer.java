package de.pridanex.core.utils;

import de.pridanex.core.config.PersistenceConfiguration;
import de.bravania.shared.utils.Sequencer;

/**
 * Fortlaufende Nummer zwischen min und max (danach wieder min), deren letzter Wert in der
 * Konfiguration gespeichert wird und so einen Neustart übersteht.
 */
public class PersistenceConfigurationSequencer implements Sequencer {

	private final PersistenceConfiguration configuration;
	private final String key;
	private final int min;
	private final int max;

	public PersistenceConfigurationSequencer(PersistenceConfiguration configuration, String key, int min, int max) {
		this.configuration = configuration;
		this.key = key;
		this.min = min;
		this.max = max;
	}

	@Override
	public synchronized int nextSequence() {
		Integer last = configuration.getInteger(key);
		// max is inclusive. With min 1 and max 3 the sequence is null→1, 1→2, 2→3, 3→1. A stored
		// value outside [min, max] restarts at min.
		int next = last == null || last < min || last >= max ? min : last + 1;
		// The value is stored before it is returned, so it is not handed out again after a
		// restart.
		configuration.setInteger(key, next);
		return next;
	}
}
