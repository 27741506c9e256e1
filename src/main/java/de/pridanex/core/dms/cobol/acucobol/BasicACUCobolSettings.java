/*
 * Finds which company's data a company uses for a given data type by sending a generic request
 * through the ACU runtime and reading the shared-data fields of the JSON response.
 */
package de.pridanex.core.dms.cobol.acucobol;

import de.pridanex.core.dms.DataType;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import org.json.JSONObject;

/**
 * Grundeinstellungen der ACU-Umgebung, die das DMS über die generische Schnittstelle liefert
 */
public class BasicACUCobolSettings {

	private final ACUDMSEngine dmsEngine;

	public BasicACUCobolSettings(ACUDMSEngine dmsEngine) {
		this.dmsEngine = dmsEngine;
	}

	/**
	 * Firma, deren Daten dieser Art die Firma nutzt; die Firma selbst, wenn sie sie nicht teilt
	 */
	public int getCompanyNumber(int firma, DataType dataType) throws CobolRuntimeException {
		GenericRequest request = new GenericRequest("Grundeinstellung::Firma", "getGemeinsameDaten");
		request.put("firma", firma);
		try {
			JSONObject data = dmsEngine.getACUCobolEngine().genericRequest(request).getResponse();
			// For addresses, a named other address file wins, and only its first character is
			// parsed as the owning company. For example, a name starting with 4 gives company 4.
			if (dataType == DataType.ADRE && !data.isNull("andereAdressDateiName")) {
				return Integer.parseInt(data.getString("andereAdressDateiName").substring(0, 1));
			}
			int verweis = data.optInt("verweisAufFirma", 0);
			// Otherwise the referenced company applies only when it is non-zero and the data
			// type's config flag is true; a missing key counts as 0 or false.
			return verweis != 0 && data.optBoolean(dataType.getConfigKey(), false) ? verweis : firma;
		} catch (GenericException e) {
			throw new CobolRuntimeException("Fehler bei der Abfrage der gemeinsamen Daten der Firma " + firma, e);
		}
	}

	public boolean isDataTypeMaster(int firma, DataType dataType) throws CobolRuntimeException {
		// Each call sends a new request.
		return getCompanyNumber(firma, dataType) == firma;
	}
}
