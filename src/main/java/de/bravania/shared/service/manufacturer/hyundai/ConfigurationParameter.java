/*
 * Defines the configuration keys of the Hyundai service package, which is identified by SERVICE_ID
 * and SERVICE_NAME. Every other key carries @Parameter with companyParameter set and contains a
 * {company} placeholder, so each setting is kept per company. The enable switches default to
 * "false", while the dealer ID, sender code, authorization key and sync date have no default.
 */
package de.bravania.shared.service.manufacturer.hyundai;

import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.AbstractDynamicServiceConfigurationParameter;

public interface ConfigurationParameter extends AbstractDynamicServiceConfigurationParameter {

    /**
     * Interface fields are implicitly public static final, so these values are constants shared by
     * every implementor.
     */
    String SERVICE_ID = "M015";

    String SERVICE_NAME = "Schnittstellenpaket Hyundai";

    /** DealerID */
    @Parameter(companyParameter = true)
    String DEALER_ID = "company[{company}].dealer-id";
    
    /** Hyundai-Gate (Welsia) aktivieren */
    @Parameter(defaultValue = "false", companyParameter = true)
    String WA_ENABLE = "company[{company}].wa.enabled";

    /** Hyundai Genuine Smart Inquiry aktivieren */
    @Parameter(defaultValue = "false", companyParameter = true)
    String HGSI_ENABLE = "company[{company}].hgsi.enabled";
   
    /** Data Interface aktivieren */
    @Parameter(defaultValue = "false", companyParameter = true)
    String DIH_ENABLE = "company[{company}].dih.enabled";

    /** Data Interface - Senderkennung */
    @Parameter(companyParameter = true)
    String DIH_SENDER_CODE = "company[{company}].dih.sender-code";

    /** Data Interface - Authorization Key */
    @Parameter(companyParameter = true)
    String DIH_AUTHORIZATION_KEY = "company[{company}].dih.authorization-key";

    /** Data Interface - Datum des nächsten Stammdatenabgleichs */
    @Parameter(companyParameter = true)
    String DIH_NEXT_MASTERDATA_SYNC_DATE = "company[{company}].dih.masterdata-sync-date";
}
