package de.bravania.shared.db;

class IdValue {
	/** ID */
	int id;
	/** Wert */
	String value;
	/** Type */
	String type;


	/**
	 * Erstellt einen neuen IdValue
	 * @return der erstellte IdValue
	 */
	static IdValue Create(int id, String value, String type){
		// Fields are package-private and set here one by one; nothing checks value or type for
		// null.
		IdValue v = new IdValue();
		v.id = id;
		v.value = value;
		v.type = type;
		return v;
	}
}
