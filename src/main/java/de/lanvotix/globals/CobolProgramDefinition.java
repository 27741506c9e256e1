/*
 * Names COBOL program files (".cob" or ".COB"), one String constant per program, most paired with
 * an int interface version and the first six also with a linkage signature string. Pairs are tied
 * together only by a shared name prefix, and the suffix spelling varies (_INTERFACE$VERSION,
 * $VERSION), so a program's companions must be found by reading rather than by one fixed pattern.
 * Every field is a compile-time constant, so javac copies the values into the classes that use
 * them; after changing a file name or version, those classes must be recompiled too.
 */
package de.lanvotix.globals;

public interface CobolProgramDefinition {

    public static final String GetFirmen = "001firm.cob";
    public static final int GetFirmen_INTERFACE$VERSION = 1;
    /**
     * Signature strings are opaque here; they sit beside the program name and version and are not
     * parsed anywhere in this interface.
     */
    public static final String GetFirmen_INTERFACE$LINKAGE_SIGNATURE = "X500";

    public static final String GetModules = "001modul.cob";
    public static final int GetModules_INTERFACE$VERSION = 1;
    public static final String GetModules_INTERFACE$LINKAGE_SIGNATURE = "X2000I";

    public static final String GetParameter = "001param.cob";
    public static final int GetParameter_INTERFACE$VERSION = 1;
    public static final String GetParameter_INTERFACE$LINKAGE_SIGNATURE = "I";

    public static final String GetCustimerInfo = "001kund.cob";
    public static final int GetCustimerInfo_INTERFACE$VERSION = 1;
    public static final String GetCustimerInfo_INTERFACE$LINKAGE_SIGNATURE = "IX30X9";

    public static final String Auth = "001auth.cob";
    public static final int Auth_INTERFACE$VERSION = 1;
    public static final String Auth_INTERFACE$LINKAGE_SIGNATURE = "X35X6X20X1I";

    public static final String GetContactPersons = "getContactPersons.cob";
    public static final int GetContactPersons_INTERFACE$VERSION = 1;
    public static final String GetContactPersons_INTERFACE$LINKAGE_SIGNATURE = "X1X40IX8X8";

    public static final String CreateNewContactPerson = "createNewContactPerson.cob";
    /**
     * From here on no program has a linkage signature, and several, such as ChangeContactPerson
     * and DeleteContactPerson, have no version constant at all.
     */
    public static final int CreateNewContactPerson_INTERFACE$VERSION = 1;

    public static final String ChangeContactPerson = "changeContactPerson.cob";

    public static final String DeleteContactPerson = "deleteContactPerson.cob";

    public static final String GenericRequest_2 = "genericRequest.cob";
    /**
     * Its name drops the _2 of GenericRequest_2, so this version does not share the full prefix of
     * the program constant above it.
     */
    public static final int GenericRequest$VERSION = 1;

    public static final String GetAppointments = "getAppointments.cob";

    public static final String GetCustomers = "getCustomers.cob";
    /**
     * Versions are set per program and range from 1 to 6 in this file; raising one leaves every
     * other program's version unchanged.
     */
    public static final int GetCustomers_INTERFACE$VERSION = 6;

    public static final String CreateCarGateExport = "createCarGateFile.cob";
    public static final int CreateCarGateExport_INTERFACE$VERSION = 2;

    public static final String CreateEsellerExport = "createesellerfile.cob";
    public static final int CreateEsellerExport_INTERFACE$VERSION = 1;

    public static final String CreateCustomer = "createCustomer.cob";
    public static final int CreateCustomer_INTERFACE$VERSION = 1;

    public static final String ChangeCustomer = "changeCustomer.cob";
    public static final int ChangeCustomer_INTERFACE$VERSION = 3;

    public static final String ChangeProspect = "changeProspect.cob";
    public static final int ChangeProspect_INTERFACE$VERSION = 3;

    /**
     * Unlike ChangeProspect just above, this program has no version constant.
     */
    public static final String ChangeProspectToCustomer = "changeProspectToCustomer.cob";

    public static final String GetCustomerVehicles = "getCustomerVehicles.cob";
    public static final int GetCustomerVehicles$VERSION = 3;

    public static final String GetSalesVehicles = "getSalesVehicles.cob";
    public static final int GetSalesVehicles$VERSION = 3;

    public static final String GetProspectes = "getProspects.cob";
    public static final int GetProspectes_INTERFACE$VERSION = 3;

    public static final String GetDeletedRecords = "getDeletedRecords.cob";
    public static final int GetDeletedRecords_INTERFACE$VERSION = 2;

    public static final String GetInvoices = "getInvoices.cob";
    public static final int GetInvoices$VERSION = 2;

    public static final String GetSalutationAddress = "getSalutationAddress.cob";

    public static final String GetSalutationLetter = "getSalutationLetter.cob";

    /**
     * File names mix letter case, here a leading capital and elsewhere a ".COB" extension; each
     * literal is kept exactly as written, which matters on a file system that distinguishes case.
     */
    public static final String GetTermine = "GetTermine.cob";
    public static final int GetTermine_INTERFACE$VERSION = 1;

    public static final String GetGeburtstage = "GetGeburtstage.cob";
    public static final int GetGeburtstage_INTERFACE$VERSION = 2;

    public static final String GetHersteller = "getHersteller.cob";
    public static final int GetHersteller_INTERFACE$VERSION = 1;

    public static final String GetStatusData = "001stats.cob";

    public static final String ExportNetconnectionData = "createNetconnectFile.cob";

	/**
	 * The constant name and the file name need not share a word, so search by the value, not the
	 * field name, when looking for a program file.
	 */
	public static final String ExportMitarbeiter = "GetPersonal.cob";
	public static final int ExportMitarbeiter$VERSION = 2;

	public static final String Login = "login.cob";

	public static final String Logout = "logout.cob";

	public static final String Nachfrei = "nachfrei.cob";

    public static final String DeleteLoginUsers = "deleteLoginUsers.cob";
    public static final int DeleteLoginUsers$VERSION = 2;

    public static final String FIAT_PRIM_INTERFACE = "001prir6.cob";

    public static final String BIRNE_INTERFACE = "kfzWPlaner.cob";
    public static final int BIRNE_INTERFACE$VERSION = 1;

    public static final String HYUNDAI_WA_INTERFACE = "kfzHyundaiWA.cob";
    public static final int HYUNDAI_WA_INTERFACE$VERSION= 2;

    public static final String FORD_OSB = "FordOnlineBooking.cob";
    public static final int FORD_OSB$VERSION = 1;

    /**
     * Four report programs share one file stem and differ only in the leading three digits; each
     * keeps its own version constant.
     */
    public static final String JLR_RIM_INTERFACE_INITIAL_REPORT = "001JPRS6.cob";
    public static final int JLR_RIM_INTERFACE_INITIAL_REPORT$VERSION = 1;

    public static final String JLR_RIM_INTERFACE_DAILY_REPORT = "002JPRS6.cob";
    public static final int JLR_RIM_INTERFACE_DAILY_REPORT$VERSION = 1;

    public static final String JLR_RIM_INTERFACE_WEEKLY_REPORT = "003JPRS6.cob";
    public static final int JLR_RIM_INTERFACE_WEEKLY_REPORT$VERSION = 1;

    public static final String JLR_RIM_INTERFACE_ORDER_CONFIRMATION = "004JPRS6.cob";
    public static final int JLR_RIM_INTERFACE_ORDER_CONFIRMATION$VERSION = 1;

    public static final String HELLOWORLD_COBOL_TEST_PROG = "001DISP6.cob";

    public static final String FORD_ECAT = "001ECATN.cob";

    public static final String FORD_LDS = "001LDSR6.cob";

    public static final String FORD_OWS = "001OWSR6.cob";

    public static final String FORD_VMI = "001VMIR6.cob";

    public static final String FORD_FSA = "001FSAR6.cob";

    public static final String FORD_VOI = "FordVehicleOrderInfo.cob";
    public static final int FORD_VOI$VERSION = 1;

    public static final String FORD_NACHFASSKONTAKTE = "createFordNachkontaktFile.cob";

    public static final String PSA_EDMS = "001PSAR6.cob";

    public static final String MICROCAT_INTERFACE = "001MCATN.cob";

    public static final String SEAT_AUTOPART = "AUTOPART.cob";

    public static final String SEAT_SFTP = "seatsftp.cob";

    public static final String SEAT_DSMARIA = "DS-MARIA.cob";

    public static final String VOLVO_VIDA = "001VIDA6.cob";

    public static final String VW_ELSA = "001elsa6.cob";

    public static final String VW_SAGA = "001SAGA6.cob";

    public static final String DMSUPDATE = "update.cob";

    public static final String SMS_INSERTLOG = "insertsmslog.cob";
    public static final int SMS_INSERTLOG$VERSION = 2;

    public static final String SNAPON_PRISM = "001PRISM.cob";
    public static final int SNAPON_PRISM$VERSION = 4;

    public static final String TOYOTA_EFA = "001efar6.cob";
    public static final int TOYOTA_EFA$VERSION = 1;

    /**
     * Upper-case name and extension, like every later entry in this file.
     */
    public static final String FORD_XFI_CUSTOMERUPDATE_IMPORT = "C66XFIR6.COB";
    public static final int FORD_XFI_CUSTOMERUPDATE_IMPORT$VERSION = 1;

    public static final String PSA_SPEEDER = "speeder.cob";
    public static final int PSA_SPEEDER$VERSION = 2;

    public static final String PRINT = "001druck.cob";
    public static final int PRINT$VERSION = 1;

    public static final String CHDIR = "001chdir.cob";
    public static final int CHDIR$VERSION = 1;

    /**
     * Export and import programs differ only in their leading digits, and each has its own
     * version.
     */
    public static final String IRIS_EXPORT = "001IRIS6.COB";
    public static final int IRIS_EXPORT$VERSION = 1;
    public static final String IRIS_IMPORT = "002IRIS6.COB";
    public static final int IRIS_IMPORT$VERSION = 1;

    public static final String VOLVO_GRIP_IMPORT = "001GRIP6.COB";
    public static final int VOLVO_GRIP_IMPORT$VERSION = 1;

    /**
     * Three programs with a common stem, distinguished by the digits after the first letter, each
     * at version 1.
     */
    public static final String PSA_DDC_HISTORY = "C62DDCR6.COB";
    public static final int PSA_DDC_HISTORY$VERSION = 1;

    public static final String PSA_DDC_DAILY = "C63DDCR6.COB";
    public static final int PSA_DDC_DAILY$VERSION = 1;

    public static final String PSA_DDC_IMPORT = "C64DDCR6.COB";
    public static final int PSA_DDC_IMPORT$VERSION = 1;

}
