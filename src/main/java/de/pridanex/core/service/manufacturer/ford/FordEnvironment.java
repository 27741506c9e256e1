package de.pridanex.core.service.manufacturer.ford;

/**
 * Interface for all Ford environment parameters.
 */
public interface FordEnvironment {

  /** FORD XFI APP-ID <code>=</code> {@value} */
  public static final String XFI_X_MOTIVE_APP_ID        = "YOUR_XFI_APP_ID";
  /** UVS MOTIVE Retail Test-Service URL <code>=</code> {@value} */
  public static final String UVS_MOTIVERETAIL_TEST_SERVICE_URL    = "https://exchange-staging.motiveintegrator.com/mockservice/ford/fmc-5-1/uvs";
  /** Customer Update MOTIVE Retail Test-Service URL <code>=</code> {@value} */
  public static final String CU_MOTIVERETAIL_TEST_SERVICE_URL    = "https://exchange-staging.motiveintegrator.com/mockservice/ford/fmc-5-1/customerupdate";
  /** OTC MOTIVE Retail Test-Service URL <code>=</code> {@value} */
  public static final String OTC_MOTIVERETAIL_TEST_SERVICE_URL = "https://exchange-staging.motiveintegrator.com/mockservice/ford/fmc-5-1/otc";
  /** RO DTM MOTIVE Retail Test-Service URL <code>=</code> {@value} */
  public static final String RO_DTM_MOTIVERETAIL_TEST_SERVICE_URL = "https://exchange-staging.motiveintegrator.com/mockservice/ford/fmc-5-1/ro-dtm";
  /** RO DSR MOTIVE Retail Test-Service URL <code>=</code> {@value} */
  public static final String RO_DSR_MOTIVERETAIL_TEST_SERVICE_URL = "https://exchange-staging.motiveintegrator.com/mockservice/ford/fmc-5-1/ro-dsr";

  /** Microsoft Azure Tenant */
  public static final String MICROSOFT_AZURE_TENANT    = "YOUR_AZURE_TENANT_ID";

  /** Ford VOI QA Pull Notification Endpoint URL <code>=</code> {@value} */
  public static final String VOI_QA_PULL_NOTIFICATION_API_ENDPOINT             = "https://api-qat.mss.ford.com/api/euoutbound/pullNotification";
  /** Ford VOI QA Pull Order-Info Endpoint URL <code>=</code> {@value} */
  public static final String VOI_QA_VEHICLE_ORDER_INFO_API_ENDPOINT            = "https://api-qat.mss.ford.com/api/euoutbound/newOrderStatusZip";
  /**
   * The QA endpoint for the market-wide order download. It sits beside the per-order status
   * download above, and its production counterpart appears further down.
   */
  public static final String VOI_QA_VEHICLE_ORDER_INFO_MARKET_ENDPOINT         = "https://api-qat.mss.ford.com/api/euoutbound/newOrderMarketDownloadZip";
  
  /** Ford VOI Production Pull Notification Endpoint URL <code>=</code> {@value} */
  public static final String VOI_PRODUCTION_PULL_NOTIFICATION_API_ENDPOINT             = "https://api.mss.ford.com/api/euoutbound/pullNotification";
  /** Ford VOI Production Pull Order-Info Endpoint URL <code>=</code> {@value} */
  public static final String VOI_PRODUCTION_VEHICLE_ORDER_INFO_API_ENDPOINT            = "https://api.mss.ford.com/api/euoutbound/newOrderStatusZip";
  /**
   * The production counterpart of the QA market download endpoint. Keep the two paths identical
   * apart from the host.
   */
  public static final String VOI_PRODUCTION_VEHICLE_ORDER_INFO_MARKET_ENDPOINT         = "https://api.mss.ford.com/api/euoutbound/newOrderMarketDownloadZip";
  
  
  /** Ford B2D QA OAuth2 Endpoint URL <code>=</code> {@value} */
  public static final String B2D_OAUTH_QA_SERVICE_URL = "https://b2dgwqa.ford.com/5027/StarTransport2";
  /** Ford B2D OAuth2 Endpoint Production URL <code>=</code> {@value} */
  public static final String B2D_OAUTH_PRODUCTION_SERVICE_URL = "https://b2dgw.ford.com/5027/StarTransport2";
  
  /** Ford B2D QA X509 Endpoint URL <code>=</code> {@value} */
  @Deprecated
  public static final String B2D_X509_QA_SERVICE_URL = "https://b2dgwqa.ford.com/5027/StarTransport";
  /** Ford B2D X509 Endpoint Production URL <code>=</code> {@value} */
  @Deprecated
  public static final String B2D_X509_PRODUCTION_SERVICE_URL = "https://b2dgw.ford.com/5027/StarTransport";
  
  /** DCDS QA OAUTH Scope <code>=</code> {@value} */
  public static final String DCDS_QA_OAUTH_SCOPE = "YOUR_DCDS_QA_APP_ID/.default"; 
  /** DCDS QA OAUTH Client-Id <code>=</code> {@value} */
  public static final String DCDS_QA_OAUTH_CLIENT_ID = "YOUR_DCDS_QA_CLIENT_ID";
  /** DCDS QA OAUTH Secret <code>=</code> {@value} */
  public static final String DCDS_QA_OAUTH_SECRET = "YOUR_DCDS_QA_CLIENT_SECRET";
  
  /**
   * The production OAuth scope for DCDS. It pairs with the client id and secret below, in the same
   * way as the QA group above.
   */
  public static final String DCDS_PRODUCTION_OAUTH_SCOPE = "YOUR_DCDS_PRODUCTION_APP_ID/.default";
  /** DCDS Production OAUTH Client-Id <code>=</code> {@value} */
  public static final String DCDS_PRODUCTION_OAUTH_CLIENT_ID = "YOUR_DCDS_PRODUCTION_CLIENT_ID";
  /** DCDS Production OAUTH Secret <code>=</code> {@value} */
  public static final String DCDS_PRODUCTION_OAUTH_SECRET = "YOUR_DCDS_PRODUCTION_CLIENT_SECRET";
  
  /* ---------------- DCDS Hub --------------------------- */
  
  /** DSPID <code>=</code> {@value} */
  public static final String DCDSHUB_DSPID = "YOUR_DSP_ID";
  
  /** DCDSHUB QA Download Server URL <code>=</code> {@value} */
  public static final String DCDSHUB_QA_DOWNLOAD_SERVER_URL = "https://api.qa01e.eu.gcp.ford.com/dcdshuboutb/api/v1"; // Download
  
  /** DCDSHUB QA Upload Server URL <code>=</code> {@value} */
  public static final String DCDSHUB_QA_UPLOAD_SERVER_URL = "https://api.qa01e.eu.gcp.ford.com/dcdshubeu/api/v1"; // Upload
  
  /** DCDSHUB QA Client-Id <code>=</code> {@value} */
  public static final String DCDSHUB_QA_CLIENT_ID = "YOUR_DCDSHUB_QA_CLIENT_ID"; 
  /** DCDSHUB QA Secret <code>=</code> {@value} */
  public static final String DCDSHUB_QA_SECRET = "YOUR_DCDSHUB_QA_CLIENT_SECRET"; 
  /** DCDSHUB QA Download Server OAUTH Scope <code>=</code> {@value} */
  public static final String DCDSHUB_QA_DOWNLOAD_SCOPE = "YOUR_DCDSHUB_QA_DOWNLOAD_APP_ID/.default"; 
  
  /** DCDSHUB QA Upload Server OAUTH Scope <code>=</code> {@value} */
  public static final String DCDSHUB_QA_UPLOAD_SCOPE = "YOUR_DCDSHUB_QA_UPLOAD_APP_ID/.default";
  
  /** DCDSHUB PROD Download Server URL <code>=</code> {@value} */
  public static final String DCDSHUB_PROD_DOWNLOAD_SERVER_URL = "https://api.pd01e.eu.gcp.ford.com/dcdshub-eu-outb/api/v1"; // Download
  
  /** DCDSHUB PROD Upload Server URL <code>=</code> {@value} */
  public static final String DCDSHUB_PROD_UPLOAD_SERVER_URL = "https://api.pd01e.eu.gcp.ford.com/dcdshub-eu-inb/api/v1"; // Upload
  
  /** DCDSHUB Production Client-Id <code>=</code> {@value} */
  public static final String DCDSHUB_PROD_CLIENT_ID = "YOUR_DCDSHUB_PROD_CLIENT_ID"; 
  /** DCDSHUB Production Secret <code>=</code> {@value} */
  public static final String DCDSHUB_PROD_SECRET = "YOUR_DCDSHUB_PROD_CLIENT_SECRET"; 
  
  /** DCDSHUB Production Download Server OAUTH Scope <code>=</code> {@value} */
  public static final String DCDSHUB_PROD_DOWNLOAD_SCOPE = "YOUR_DCDSHUB_PROD_DOWNLOAD_APP_ID/.default"; 
  
  /** DCDSHUB Production Upload Server OAUTH Scope <code>=</code> {@value} */
  public static final String DCDSHUB_PROD_UPLOAD_SCOPE = "YOUR_DCDSHUB_PROD_UPLOAD_APP_ID/.default";
  
  
  /** Used vehicle sales connectivity parameter, FHD-Sales QA-Environment: URL <code>=</code> {@value} */
  public static final String FHDSALES_QA_URL = "https://qa.fhd-sales.de";
  /** DMS-Key QA-Environment <code>=</code> {@value} */
  public static final String FHDSALES_QA_DMSKey = "YOUR_FHDSALES_QA_DMS_KEY";
  /** Used vehicle sales connectivity parameter, FHD-Sales PROD-Environment: URL <code>=</code> {@value} */
  public static final String FHDSALES_PRODUCTION_URL = "https://www.fhd-sales.de";
  /** DMS-Key PROD-Environment <code>=</code> {@value} */
  public static final String FHDSALES_PRODUCTION_DMSKey = "YOUR_FHDSALES_PRODUCTION_DMS_KEY";

  /** FORD STAR XML "Creator"-Attribute für die Erstellung des STARCreatorName-Werts <code>=</code> {@value} */
  public static final String STAR_CREATOR_NAME_CODE = "EXAMPLE";
  /** FORD STAR XML "SenderNameCode" <code>=</code> {@value} */
  public static final String STAR_SENDER_NAME_CODE = "XX";
  
  /** FORD XFI partID-Param <code>=</code> {@value} */
  public static final String XFI_PARTY_ID = "YOUR_XFI_PARTY_ID";
  
  /* Parameterdefinitonen für Unterstützende Configurationen usw. */
  /** FordStar Statistikdaten Exceptioneinträge <code>=</code> {@value} */
  public static final String PARAM_FORDSTAR_STATISTICS_EXCEPTION = "fordstar.statistics.exceptions.type[{type}]";
  /** Parameter "company[{company}].ows.spa.last-reconciliation" <code>=</code> {@value} */
  public static final String PARAM_LAST_RECONCILIATION = "company[{company}].ows.spa.last-reconciliation";
  /** Parameter "company[{company}].ows.spa.last-claim-status" <code>=</code> {@value} */
  public static final String PARAM_LAST_CLAIM_STATUS = "company[{company}].ows.spa.last-claim-status";
  
  /**
   * The configuration key that selects the LDS QA2 server.
   */
  public static final String PARAM_LDS_QA2_SERVER = "lds.qa2";
  /**
   * The configuration key that holds the ecat compat-users setting.
   */
  public static final String PARAM_ECAT_COMPATUSERS = "ecat.compat-users";
  /**
   * The configuration key that stores the time of the last FSA certificate upload. The key has no
   * company placeholder, so it is global and not set per company.
   */
  public static final String PARAM_FSA_LAST_CERTIFICATE_UPLOAD = "fsa.last-certificate-upload";
  /**
   * The configuration key that stores the time of the last Würth call-center run. Like the key
   * above, it is global rather than per company.
   */
  public static final String PARAM_WUERTH_CALLCENTER_LAST_EXECUTION = "wuerth-callcenter.last-execution";
  
  /* UVS - Parameter zum Senden von Testdokumenten */
  /** <code>=</code> {@value} */
  public static final String PARAM_UVS_TEST_EVALUATION_TYPE = "uvs.test.evaluation-type";
  /** <code>=</code> {@value} */
  public static final String PARAM_UVS_TEST_EVALUATION_TYPE_ID = "uvs.test.evaluation-type-id";
  /** <code>=</code> {@value} */
  public static final String PARAM_UVS_TEST_TRIGGER_ID = "uvs.test.trigger-id";

  /* CU - Parameter zum Senden von Testdokumenten */
  /** <code>=</code> {@value} */
  public static final String PARAM_CU_TEST_EVALUATION_TYPE = "cu.test.evaluation-type";
  /** <code>=</code> {@value} */
  public static final String PARAM_CU_TEST_EVALUATION_TYPE_ID = "cu.test.evaluation-type-id";
  /** <code>=</code> {@value} */
  public static final String PARAM_CU_TEST_TRIGGER_ID = "cu.test.trigger-id";

  /* OTC - Parameter zum Senden von Testdokumenten */
  /** <code>=</code> {@value} */
  public static final String PARAM_OTC_TEST_EVALUATION_TYPE = "otc.test.evaluation-type";
  /** <code>=</code> {@value} */
  public static final String PARAM_OTC_TEST_EVALUATION_TYPE_ID = "otc.test.evaluation-type-id";
  /** <code>=</code> {@value} */
  public static final String PARAM_OTC_TEST_TRIGGER_ID = "otc.test.trigger-id";

  /* RO - Parameter zum Senden von Testdokumenten */
  /** <code>=</code> {@value} */
  public static final String PARAM_RO_TEST_EVALUATION_TYPE = "ro.test.evaluation-type";
  /** <code>=</code> {@value} */
  public static final String PARAM_RO_TEST_EVALUATION_TYPE_ID = "ro.test.evaluation-type-id";
  /** <code>=</code> {@value} */
  public static final String PARAM_RO_TEST_TRIGGER_ID = "ro.test.trigger-id";
}
