package de.pridanex.core.db.entity;

/**
 * Liefert die Datenzugriffsobjekte des Servers
 */
public interface DAOFactory {

	/**
	 * DAOFactoryImpl returns the same instance on every call.
	 */
	MessageDAO getMessageDAO();

	MitarbeiterDAO getMitarbeiterDAO();
}
