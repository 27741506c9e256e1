/*
 * Data holder filled field by field in FsalesService.getVehicles; field access lets JAXB marshal
 * the package-private fields directly, since the class has no getters or setters.
 */
package de.pridanex.core.service.thirdparty.fmade.fsales;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Ein Kundenfahrzeug im S-MIT-Datenaustausch mit fsales
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SmitVehicle {

	int kdnr;
	String name1;
	String name2;
	String vin;
	String kennzeichen;
	String hersteller;
	String modellKurz;
	int tachostand;
}
