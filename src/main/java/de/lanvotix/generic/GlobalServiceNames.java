/*
 * Collects string keys that name services, grouped into nested interfaces by the side of the
 * system that uses them, with every field implicitly public, static and final. Most keys follow an
 * "Area::Name" pattern and a few are bare lowercase words. Some literals recur in more than one
 * group as independent constants. Keys built from Interface ids are computed when their nested
 * interface is initialized. The plain literals are copied into calling classes by the compiler, so
 * changing one needs those callers rebuilt.
 */
package de.lanvotix.generic;

import de.lanvotix.globals.Interface;

public interface GlobalServiceNames {

    /**
     * Largest group of keys; besides plain service names it holds nested groups that pair a target
     * key with method-name strings for that target.
     */
    interface PridaNex {
        public static final String CorePrintService = "Core::Print";
        /**
         * A bare lowercase word, unlike the "Core::" keys around it; DMSClient declares the same
         * literal under the same field name.
         */
        public static final String CoreService = "core";
        public static final String CoreStatistic = "Core::Statistic";
        public static final String CoreMirrorEngineService = "Core::MirrorEngine";
        public static final String CoreTSEService = "Core::TSE";
        public static final String CoreServiceEngineService = "Core::Service";
        public static final String CoreBarcodeService = "Core::Barcode";
        public static final String CoreFileTransferService = "Core::FileTransfer";
        public static final String CoreFileServerService = "Core::FileServer";
        public static final String CoreLicenseService = "Core::License";
        public static final String CoreUtils = "Core::Utils";
        public static final String SMS = "smsengine";
        public static final String Message = "message";
        public static final String Mailserver = "mailserver";
        public static final String DMSService = "dms";
        public static final String BoersentransferService = "boersentransfer";
        public static final String JLRRIMService = "JLR::RIM";
        public static final String JLRVTABService = "JLR::VTAB";
        public static final String SNAPONPrismService = "SNAPON::PRISM";
        public static final String KiaMyService = "KIA::MyService";
        public static final String KiaIRIS = "KIA::IRIS";
        public static final String ToyotaEfaService = "Toyota::EFA";
        public static final String FordOWSService = "Ford::OWS";
        public static final String FordFSAService = "Ford::FSA";
        public static final String FordUVSService = "Ford::UVS";
        public static final String FordCUService = "Ford::CU";
        public static final String FordOTCService = "Ford::OTC";
        public static final String FordROService = "Ford::RO";
        public static final String FordXFIService = "Ford::XFI";
        public static final String FordOSBService = "Ford::OSB";
        public static final String FordFHDSalesService = "Ford::FHDSales";
        public static final String FordDCDSHubService = "Ford::DCDSHub";
        public static final String FormondoService = "Schnittstelle::Formondo";
        public static final String VEACTService = "Schnittstelle::VEACT";
        public static final String HyundaiHCXService = "Hyundai::HCX";
        public static final String HyundaiDIHMasterDataService = "Hyundai::DHI::MasterData";
        /**
         * The prefix here is all capitals, so this key is spelled differently from the keys whose
         * prefix is written in mixed case, and String.equals would not match it against a
         * mixed-case spelling.
         */
        public static final String FordLDSSLPH = "FORD::LDS";
        public static final String VOLVOGripSparePart = "Volvo::GRIP::SparePart";
        public static final String VOLVOGripClaim = "Volvo::GRIP::Claim";
        public static final String SubaruASP = "Subaru::ASP";
        /**
         * Concatenation with a method result is not a constant expression, so this value is built
         * at class initialization, is not inlined into callers and cannot serve as a switch case
         * label.
         */
        public static final String Jassy = "Interface:" + Interface.ID0264.getId();
        public static final String FiatCSI = "Fiat::CSI";

        /**
         * Nested group for one target: the target key plus a $METHODS interface listing method
         * names that belong to it.
         */
        interface  PSAEDMS {
            /**
             * Built from an Interface id the same way as Jassy, so it is also evaluated at
             * initialization and not inlined.
             */
            public static final String target = "Interface:" + Interface.ID0097.getId();

            interface $METHODS {
                /**
                 * Each method constant holds exactly its own field name as text.
                 */
                public static final String checkStatus = "checkStatus";
                public static final String relaisServlet = "relaisServlet";
            }
        }

        interface PSADDC {
            /**
             * Same shape as the group above, with a single method name.
             */
            public static final String target = "Interface:" + Interface.ID0455.getId();

            interface $METHODS {
                public static final String historicalExport = "historicalExport";
            }
        }
    }

    /**
     * Names used on the DMS client side; a value equal to one in PridaNex is a separate constant
     * and must be kept in step by hand.
     */
    interface DMSClient {
        public static final String CoreService = "core";
        public static final String CoreFileTransferService = "Core::FileTransfer";
        public static final String Message = "message";
        public static final String CoreFormatService = "Core::Format";
        public static final String DAT3 = "DAT3";
        public static final String FordWebGOASIS = "Ford::WebGOASIS";
        public static final String FordVLM = "Ford::VLM";
        public static final String FordFHDSalesService = "Ford::FHDSales";
    }

    /**
     * Keys in "Area::Item" form with German words; the last two repeat literals declared in
     * PridaNex and DMSClient, kept as separate constants.
     */
    interface Cobol {
        public static final String BaseParameter_Company = "Grundeinstellung::Firma";
        public static final String BaseData_Package = "Stammdaten::Komplettpaket";
        public static final String BaseData_Appointment = "Stammdaten::Termin";
        public static final String BaseData_Vehicle = "Stammdaten::Fahrzeug";
        public static final String BaseData_Tables = "Stammdaten::Tabellen";
        public static final String BaseData_Data = "Stammdaten::Daten";
        public static final String Workshop_Order = "Werkstatt::Auftrag";
        public static final String DATEN_EXPORT = "Daten::Export";
        public static final String JLRVTABService = "JLR::VTAB";
        public static final String FordFHDSalesService = "Ford::FHDSales";
    }

    /**
     * Plain single-word keys next to two "Area::Name" keys; the first of those has the same
     * literal as a key in DMSClient under another field name.
     */
    interface CentralServer {
        public static final String PridaNexService = "PridaNexService";
        public static final String CustomerLogs = "CustomerLogs";
        public static final String HelloWorld = "HelloWorld";
        public static final String Manufacturer_Ford_WebGOASIS = "Ford::WebGOASIS";
        public static final String Manufacturer_Ford_Certificate = "Ford::Certificate";
    }
}
