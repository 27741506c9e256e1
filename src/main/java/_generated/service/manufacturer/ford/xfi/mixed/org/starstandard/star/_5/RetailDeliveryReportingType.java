/*
 * One report entry: an optional header followed by the vehicle line items, in that element order.
 * ProcessRetailDeliveryReportingDataAreaType collects these entries in its list.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RetailDeliveryReportingType", propOrder = {
    "retailDeliveryReportingHeader",
    "retailDeliveryReportingVehicleLineItem"
})
public class RetailDeliveryReportingType {

    @XmlElement(name = "RetailDeliveryReportingHeader")
    protected RetailDeliveryReportingHeaderType retailDeliveryReportingHeader;

    @XmlElement(name = "RetailDeliveryReportingVehicleLineItem", required = true)
    protected List<RetailDeliveryReportingVehicleLineItemType> retailDeliveryReportingVehicleLineItem;

    public RetailDeliveryReportingHeaderType getRetailDeliveryReportingHeader() {
        return retailDeliveryReportingHeader;
    }

    public void setRetailDeliveryReportingHeader(RetailDeliveryReportingHeaderType value) {
        this.retailDeliveryReportingHeader = value;
    }

    // Returns the live, lazily created list of line items. There is no setter, so line items are
    // added by changing this list, and each entry becomes one
    // RetailDeliveryReportingVehicleLineItem element in list order.
    public List<RetailDeliveryReportingVehicleLineItemType> getRetailDeliveryReportingVehicleLineItem() {
        if (retailDeliveryReportingVehicleLineItem == null) {
            retailDeliveryReportingVehicleLineItem = new ArrayList<>();
        }
        return this.retailDeliveryReportingVehicleLineItem;
    }
}
