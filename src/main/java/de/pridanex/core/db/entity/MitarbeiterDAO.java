/*
 * Looks up employees through the DMS employee export rather than the database, so every call
 * queries the DMS anew. DMS failures are logged and turn into an empty list or null.
 * getMitarbeiterById and getMitarbeiterByLoginShort both build on getValidMitarbeiters.
 */
package de.pridanex.core.db.entity;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.dms.DMSRuntimeException;
import de.bravania.shared.dto.EmployeeDto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zugriff auf die Mitarbeiter; die Daten liefert der Mitarbeiterexport des DMS
 */
public class MitarbeiterDAO {

	private static final Logger LOG = LoggerFactory.getLogger(MitarbeiterDAO.class);

	private final DMSEngine dmsEngine;

	public MitarbeiterDAO(final DMSEngine dmsEngine) {
		this.dmsEngine = dmsEngine;
	}

	/** @return die gültigen Mitarbeiter der Firma; leer, wenn das DMS sie nicht liefern kann */
	public List<EmployeeDto> getValidMitarbeiters(final int companyCode) {
		final List<EmployeeDto> employees = new ArrayList<>();
		try {
			final JSONArray array = dmsEngine.getDmsProxy().exportMitarbeiter(companyCode, null);
			for (int i = 0; i < array.length(); i++)
				employees.add(toEmployee(array.getJSONObject(i), companyCode));
		} catch (final DMSRuntimeException e) {
			LOG.error("Mitarbeiter der Firma {} konnten nicht gelesen werden", companyCode, e);
		}
		return employees;
	}

	/** @return der Mitarbeiter mit der ID aus einer der Firmen oder <code>null</code> */
	public EmployeeDto getMitarbeiterById(final int id) {
		try {
			// Companies are scanned in the order the DMS returns them, fetching each export until
			// the id matches. A company whose export fails counts as empty, so the scan goes on.
			for (final Firma firma : dmsEngine.getFirmen())
				for (final EmployeeDto employee : getValidMitarbeiters(firma.getFirmenNr()))
					if (employee.getId() == id)
						return employee;
		} catch (final DMSRuntimeException e) {
			LOG.error("Firmen konnten nicht gelesen werden", e);
		}
		return null;
	}

	/** @return der Mitarbeiter der Firma mit dem Login-Kürzel oder <code>null</code> */
	public EmployeeDto getMitarbeiterByLoginShort(final int companyCode, final String loginShort) {
		// The comparison ignores case. A null loginShort never matches, so null is returned.
		for (final EmployeeDto employee : getValidMitarbeiters(companyCode))
			if (employee.getLogin() != null && employee.getLogin().equalsIgnoreCase(loginShort))
				return employee;
		return null;
	}

	private static EmployeeDto toEmployee(final JSONObject o, final int companyCode) {
		final EmployeeDto employee = new EmployeeDto();
		// The id is required. A missing id throws a JSONException, which the catch blocks here do
		// not handle.
		employee.setId(o.getInt("id"));
		// A missing companyCode falls back to the requested company. A missing notification flag
		// reads as false.
		employee.setCompanyCode(o.optInt("companyCode", companyCode));
		employee.setLogin(o.optString("login", null));
		employee.setFullName(o.optString("fullName", null));
		employee.setManufacturerFordCDSId(o.optString("manufacturerFordCDSId", null));
		employee.setNotificationDeliveryNotes(o.optBoolean("notificationDeliveryNotes"));
		return employee;
	}
}
