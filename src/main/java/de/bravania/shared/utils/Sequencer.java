package de.bravania.shared.utils;

/**
 * Liefert fortlaufende Nummern einer benannten Folge
 */
public interface Sequencer {

	/**
	 * @return die nächste Nummer der Folge
	 * @throws IllegalStateException wenn die Nummer nicht bezogen werden kann
	 */
	int nextSequence();
}
