package de.pridanex.core.db;

/**
 * Basisklasse der Entitäten, deren Änderungen an registrierte {@link JPAEventListener} gemeldet werden. Für die Meldung
 * einer Änderung wird eine Kopie mit dem vorherigen Zustand erzeugt.
 *
 * @param <T> Typ der Entität
 */
public abstract class MonitorEntity<T extends MonitorEntity<T>> implements Cloneable {

	/**
	 * @return flache Kopie der Entität
	 */
	@SuppressWarnings("unchecked")
	public T copy() {
		try {
			// Object.clone copies fields shallowly, so referenced collections and objects are
			// shared with the original.
			return (T) super.clone();
		} catch (final CloneNotSupportedException e) {
			// This cannot happen while the class implements Cloneable; it is rethrown unchecked to
			// keep copy() free of checked exceptions.
			throw new IllegalStateException(e);
		}
	}
}
