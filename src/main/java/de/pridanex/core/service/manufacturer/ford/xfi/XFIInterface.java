package de.pridanex.core.service.manufacturer.ford.xfi;

/** 
 * Die verschiedenen von DMS-Server unterstützten XFI-Interfaces, jeweils mit dem
 * langen Namen des Interfaces.
 */
public enum XFIInterface { 
	UVS("UsedVehicleSales"),
	CU("CustomerUpdate"),
	OTC("OverTheCounter"),
	RO("RepairOrder"),
	;
	/**
	 * Package-private field; code in this package can read it directly as well as through
	 * getLongName.
	 */
	String longName;

	private XFIInterface(String longName) {
		this.longName = longName;
	}

	public String getLongName() {
		return longName;
	}
}
