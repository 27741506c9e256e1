/*
 * Hands out the two data access objects. The message DAO is built at once on the given database
 * engine. The employee DAO is built on first request from the server context's DMS engine, not
 * from the engine passed in.
 */
package de.pridanex.core.db.dao;

import de.pridanex.core.ServerContext;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.db.entity.DAOFactory;
import de.pridanex.core.db.entity.MessageDAO;
import de.pridanex.core.db.entity.MitarbeiterDAO;

/**
 * Erzeugt die Datenzugriffsobjekte einmalig je Datenbank-Engine
 */
public class DAOFactoryImpl implements DAOFactory {

	private final MessageDAO messageDAO;

	private MitarbeiterDAO mitarbeiterDAO;

	public DAOFactoryImpl(final DatabaseEngine engine) {
		messageDAO = new MessageDAO(engine);
	}

	@Override
	public MessageDAO getMessageDAO() {
		return messageDAO;
	}

	@Override
	public synchronized MitarbeiterDAO getMitarbeiterDAO() {
		// Being synchronized keeps concurrent first calls from creating two instances.
		if (mitarbeiterDAO == null)
			mitarbeiterDAO = new MitarbeiterDAO(ServerContext.getSingleInstance().getDmsEngine());
		return mitarbeiterDAO;
	}
}
