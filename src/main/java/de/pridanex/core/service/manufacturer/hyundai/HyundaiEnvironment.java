package de.pridanex.core.service.manufacturer.hyundai;

/**
 * Endpoint constants for DIH; AbstractDIHService picks QA or production by the test-environment
 * flag.
 */
public interface HyundaiEnvironment {
	/**
	 * Die Url für die Webservices des DIH-Testsystem
	 */
	public static final String  DIH_QA_SERVICE_URL            = "https://dihdev.hyundai-europe.com:8182/ws/HKIntegration";
	/**
	 * Die Url für die Webservices des DIH-Produktiv-Systems
	 */
	public static final String  DIH_PRODUCTION_SERVICE_URL         = "https://dih.hyundai-europe.com:8443/ws/HKIntegration";
	/**
	 * Der Code des DIH-Senders
	 */
	public static final String  DIH_SENDER_GROUP_CODE = "SENDER-GROUP-CODE";
}
