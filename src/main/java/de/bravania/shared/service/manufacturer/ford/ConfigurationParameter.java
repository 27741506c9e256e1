package de.bravania.shared.service.manufacturer.ford;

import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.AbstractDynamicServiceConfigurationParameter;

/**
 * Konfigurationsparameter des Ford Service
 */
public interface ConfigurationParameter extends AbstractDynamicServiceConfigurationParameter {

	/**
	 * The Ford keys below hold a {company} placeholder, so each company keeps its own value; keys
	 * without it apply to the whole installation.
	 */
	String SERVICE_ID = "M012";

	String SERVICE_NAME = "Schnittstellenpaket Ford";

	/** Ford Dealer Number */
	@Parameter(companyParameter = true)
	String DEALER_NUMBER = "company[{company}].dealer-number";

	/** Leasing Disposition System aktivieren ja/nein */
	@Parameter(defaultValue = "false", companyParameter = true)
	String LDS_ENABLE = "company[{company}].lds.enable";

	/** Vehicle Marketing Inquiries aktivieren ja/nein */
	@Parameter(defaultValue = "false", companyParameter = true)
	String VMI_ENABLE = "company[{company}].vmi.enable";

	/** Online Warranty System aktivieren ja/nein */
	@Parameter(defaultValue = "false", companyParameter = true)
	String OWS_ENABLE = "company[{company}].ows.enable";

	/** Electronic Parts Catalogue aktivieren ja/nein */
	@Parameter(defaultValue = "false", companyParameter = true)
	String ECAT_ENABLE = "company[{company}].ecat.enable";

	/** FHD Sales aktivieren ja/nein */
	@Parameter(defaultValue = "false", companyParameter = true)
	String FHDSALES_ENABLE = "company[{company}].fhdsales.enable";

	/** FSA aktivieren ja/nein */
	@Parameter(defaultValue = "false", companyParameter = true)
	String FSA_ENABLE = "company[{company}].fsa.enable";

	/** GO-ASIS aktivieren ja/nein */
	@Parameter(defaultValue = "false", companyParameter = true)
	String GOASIS_ENABLE = "company[{company}].goasis.enable";

	/** Used Vehicle System */
	@Parameter(defaultValue = "false", companyParameter = true)
	String UVS_ENABLE = "company[{company}].uvs.enable";

	/** Customer Update */
	@Parameter(defaultValue = "false", companyParameter = true)
	String CU_ENABLE = "company[{company}].cu.enable";

	/** Ford Nutzfahrzeuge - On The Cloud API */
	@Parameter(defaultValue = "false", companyParameter = true)
	String OTC_ENABLE = "company[{company}].otc.enable";

	/** Replenishment Ordering */
	@Parameter(defaultValue = "false", companyParameter = true)
	String RO_ENABLE = "company[{company}].ro.enable";

	/** Voice of Customer */
	@Parameter(defaultValue = "false", companyParameter = true)
	String VOI_ENABLE = "company[{company}].voi.enable";

	/** Order System Benelux */
	@Parameter(defaultValue = "false", companyParameter = true)
	String OSB_ENABLE = "company[{company}].osb.enable";

	/** Ford Connected Services - Digital Car Data Services Hub (DCDSHub) */
	@Parameter(defaultValue = "false", companyParameter = true)
	String DCDSHUB_ENABLE = "company[{company}].dcdshub.enable";

	/** Würth Callcenter Schnittstelle aktivieren ja/nein */
	@Parameter(defaultValue = "false")
	String WUERTH_CALLCENTER_ENABLE = "wuerth-callcenter.enable";

	/** ECAT Default Firma (WHS) */
	@Parameter(defaultValue = "1")
	String ECAT_DEFAULT_FIRMA = "ecat.default.firma";

	/** ECAT Timeout (in Millisekunden) */
	@Parameter(defaultValue = "36000000")
	String ECAT_SESSION_TIMEOUT = "ecat.session.timeout";
}
