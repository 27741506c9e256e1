package de.pridanex.core.dms.cobol.iscobol;

import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.cobol.AbstractCobolProxy;

/**
 * DMSProxy der isCOBOL-Umgebung: die Programme laufen in der isCOBOL-Laufzeit des Servers
 */
public class ISCobolProxy extends AbstractCobolProxy {

	public ISCobolProxy(ServerContext serverContext, ISCobolDMSEngine dmsEngine) {
		// The DMS engine supplies both the DMS context and the isCOBOL runtime used for program
		// calls.
		super(serverContext, dmsEngine, dmsEngine.getISCobolEngine());
	}
}
