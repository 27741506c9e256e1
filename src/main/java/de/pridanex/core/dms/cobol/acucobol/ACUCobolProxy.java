package de.pridanex.core.dms.cobol.acucobol;

import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.cobol.AbstractCobolProxy;

/**
 * DMSProxy der ACU-Umgebung: die Programme laufen in der ACU-Laufzeit (wrun32.exe)
 */
public class ACUCobolProxy extends AbstractCobolProxy {

	public ACUCobolProxy(ServerContext serverContext, ACUDMSEngine dmsEngine) {
		// Calls go through the engine's ACUCobolEngine and so run one at a time.
		super(serverContext, dmsEngine, dmsEngine.getACUCobolEngine());
	}
}
