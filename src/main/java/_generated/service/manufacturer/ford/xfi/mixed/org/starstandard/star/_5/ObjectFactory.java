/*
 * JAXB registry for the retail delivery reporting package. Each of its fifteen factory methods
 * returns a new, empty instance with no fields set, so callers must fill in required parts, such
 * as the application area's sender and creation time, before marshalling. A JAXB context built on
 * this package finds every type listed here through this registry.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public ProcessRetailDeliveryReportingType createProcessRetailDeliveryReportingType() {
        return new ProcessRetailDeliveryReportingType();
    }

    /**
     * The returned ApplicationAreaType starts with a null sender and a null creation time.
     */
    public ApplicationAreaType createApplicationAreaType() {
        return new ApplicationAreaType();
    }

    public SenderType createSenderType() {
        return new SenderType();
    }

    public DestinationType createDestinationType() {
        return new DestinationType();
    }

    public ProcessRetailDeliveryReportingDataAreaType createProcessRetailDeliveryReportingDataAreaType() {
        return new ProcessRetailDeliveryReportingDataAreaType();
    }

    public RetailDeliveryReportingType createRetailDeliveryReportingType() {
        return new RetailDeliveryReportingType();
    }

    public RetailDeliveryReportingHeaderType createRetailDeliveryReportingHeaderType() {
        return new RetailDeliveryReportingHeaderType();
    }

    public DocumentIdentificationGroupType createDocumentIdentificationGroupType() {
        return new DocumentIdentificationGroupType();
    }

    /**
     * A new DocumentIdentificationType has a null DocumentID; set an IdentifierType on it before
     * use.
     */
    public DocumentIdentificationType createDocumentIdentificationType() {
        return new DocumentIdentificationType();
    }

    public PartyABIEType createPartyABIEType() {
        return new PartyABIEType();
    }

    public PersonType createPersonType() {
        return new PersonType();
    }

    public SoldFinanceType createSoldFinanceType() {
        return new SoldFinanceType();
    }

    public FinancingABIEType createFinancingABIEType() {
        return new FinancingABIEType();
    }

    public RetailDeliveryReportingVehicleLineItemType createRetailDeliveryReportingVehicleLineItemType() {
        return new RetailDeliveryReportingVehicleLineItemType();
    }

    public VehicleABIEType createVehicleABIEType() {
        return new VehicleABIEType();
    }

}
