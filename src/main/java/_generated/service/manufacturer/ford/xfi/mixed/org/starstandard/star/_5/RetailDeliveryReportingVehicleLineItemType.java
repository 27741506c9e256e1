/*
 * Line item for one delivered vehicle: the vehicle with its identifier, the delivery distance as a
 * measured length, and an optional sale type text. JAXB binds the fields directly and writes them
 * in propOrder sequence.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.TextType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.qualifieddatatypes._1.LengthMeasureType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RetailDeliveryReportingVehicleLineItemType", propOrder = {
    "vehicle",
    "deliveryDistanceMeasure",
    "saleTypeDescription"
})
public class RetailDeliveryReportingVehicleLineItemType {

    @XmlElement(name = "Vehicle", required = true)
    protected VehicleABIEType vehicle;

    // A LengthMeasureType carries the decimal distance as element text plus a required unit
    // attribute, so both must be set for a complete value.
    @XmlElement(name = "DeliveryDistanceMeasure", required = true)
    protected LengthMeasureType deliveryDistanceMeasure;

    // Optional; a null value leaves the SaleTypeDescription element out.
    @XmlElement(name = "SaleTypeDescription")
    protected TextType saleTypeDescription;

    public VehicleABIEType getVehicle() {
        return vehicle;
    }

    public void setVehicle(VehicleABIEType value) {
        this.vehicle = value;
    }

    public LengthMeasureType getDeliveryDistanceMeasure() {
        return deliveryDistanceMeasure;
    }

    public void setDeliveryDistanceMeasure(LengthMeasureType value) {
        this.deliveryDistanceMeasure = value;
    }

    public TextType getSaleTypeDescription() {
        return saleTypeDescription;
    }

    public void setSaleTypeDescription(TextType value) {
        this.saleTypeDescription = value;
    }
}
