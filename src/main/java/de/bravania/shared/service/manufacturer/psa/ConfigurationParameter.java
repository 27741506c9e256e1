/*
 * Declares the per-company configuration keys of one dynamic service covering three brands. Each
 * brand has the same seven keys in the same order: three identifiers without a default, three
 * feature flags defaulting to "false", and a receive path and a send path under a separate
 * "psabox-soft" prefix. Every constant is flagged companyParameter = true and contains the
 * {company} placeholder.
 */
package de.bravania.shared.service.manufacturer.psa;

import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.AbstractDynamicServiceConfigurationParameter;

/**
 * Konfigurationsparameter des Service PSA
 */
public interface ConfigurationParameter extends AbstractDynamicServiceConfigurationParameter {

	/**
	 * The identifier keys of a brand share the prefix company[{company}] followed by the brand
	 * segment. Adding a brand means repeating this block of seven keys with a new segment.
	 */
	@Parameter(companyParameter = true)
	String CITROEN_DEALER_NUMBER = "company[{company}].citroen.dealer-number";

	@Parameter(companyParameter = true)
	String CITROEN_GEOSITE_CODE = "company[{company}].citroen.geosite-code";

	@Parameter(companyParameter = true)
	String CITROEN_HC = "company[{company}].citroen.hc";

	/**
	 * Feature flags give "false" as their defaultValue, written as text like every annotation
	 * default in these interfaces.
	 */
	@Parameter(defaultValue = "false", companyParameter = true)
	String CITROEN_DELIVERY_NOTE_ENABLED = "company[{company}].citroen.delivery-note.enabled";

	@Parameter(defaultValue = "false", companyParameter = true)
	String CITROEN_MASTER_DATA_ENABLED = "company[{company}].citroen.master-data.enabled";

	@Parameter(defaultValue = "false", companyParameter = true)
	String CITROEN_SPEEDER_ENABLED = "company[{company}].citroen.speeder.enabled";

	/**
	 * The path keys sit under psabox-soft followed by the brand, so the brand segment comes second
	 * here and these keys do not share the prefix of the brand's other keys.
	 */
	@Parameter(companyParameter = true)
	String PSABOX_SOFT_CITROEN_RECEIVE_PATH = "company[{company}].psabox-soft.citroen.receive-path";

	@Parameter(companyParameter = true)
	String PSABOX_SOFT_CITROEN_SEND_PATH = "company[{company}].psabox-soft.citroen.send-path";

	/**
	 * Second brand block: the same seven keys as the first, under its own segment.
	 */
	@Parameter(companyParameter = true)
	String OPEL_DEALER_NUMBER = "company[{company}].opel.dealer-number";

	@Parameter(companyParameter = true)
	String OPEL_GEOSITE_CODE = "company[{company}].opel.geosite-code";

	@Parameter(companyParameter = true)
	String OPEL_HC = "company[{company}].opel.hc";

	@Parameter(defaultValue = "false", companyParameter = true)
	String OPEL_DELIVERY_NOTE_ENABLED = "company[{company}].opel.delivery-note.enabled";

	@Parameter(defaultValue = "false", companyParameter = true)
	String OPEL_MASTER_DATA_ENABLED = "company[{company}].opel.master-data.enabled";

	@Parameter(defaultValue = "false", companyParameter = true)
	String OPEL_SPEEDER_ENABLED = "company[{company}].opel.speeder.enabled";

	@Parameter(companyParameter = true)
	String PSABOX_SOFT_OPEL_RECEIVE_PATH = "company[{company}].psabox-soft.opel.receive-path";

	@Parameter(companyParameter = true)
	String PSABOX_SOFT_OPEL_SEND_PATH = "company[{company}].psabox-soft.opel.send-path";

	/**
	 * Third brand block: the same seven keys again, in the same order.
	 */
	@Parameter(companyParameter = true)
	String PEUGEOT_DEALER_NUMBER = "company[{company}].peugeot.dealer-number";

	@Parameter(companyParameter = true)
	String PEUGEOT_GEOSITE_CODE = "company[{company}].peugeot.geosite-code";

	@Parameter(companyParameter = true)
	String PEUGEOT_HC = "company[{company}].peugeot.hc";

	@Parameter(defaultValue = "false", companyParameter = true)
	String PEUGEOT_DELIVERY_NOTE_ENABLED = "company[{company}].peugeot.delivery-note.enabled";

	@Parameter(defaultValue = "false", companyParameter = true)
	String PEUGEOT_MASTER_DATA_ENABLED = "company[{company}].peugeot.master-data.enabled";

	@Parameter(defaultValue = "false", companyParameter = true)
	String PEUGEOT_SPEEDER_ENABLED = "company[{company}].peugeot.speeder.enabled";

	@Parameter(companyParameter = true)
	String PSABOX_SOFT_PEUGEOT_RECEIVE_PATH = "company[{company}].psabox-soft.peugeot.receive-path";

	@Parameter(companyParameter = true)
	String PSABOX_SOFT_PEUGEOT_SEND_PATH = "company[{company}].psabox-soft.peugeot.send-path";
}
