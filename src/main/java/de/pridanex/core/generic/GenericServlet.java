package de.pridanex.core.generic;

import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;

/**
 * Empfänger der generischen Anfragen eines Moduls (z.B. "core", "dms", "Ford::XFI").
 */
public interface GenericServlet {

	/**
	 * The request JSON in parameter is never null; a missing one becomes an empty object.
	 */
	GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException;
}
