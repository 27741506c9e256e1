/*
 * Vehicle reference used by a line item: a required identifier followed by any number of free-text
 * notes, written in that order.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.IdentifierType;
import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.TextType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VehicleABIEType", propOrder = {
    "vehicleID",
    "vehicleNote"
})
public class VehicleABIEType {

    @XmlElement(name = "VehicleID", required = true)
    protected IdentifierType vehicleID;

    @XmlElement(name = "VehicleNote")
    protected List<TextType> vehicleNote;

    public IdentifierType getVehicleID() {
        return vehicleID;
    }

    public void setVehicleID(IdentifierType value) {
        this.vehicleID = value;
    }

    // Lazily creates the notes list and returns the same instance on later calls. With no setter,
    // notes are added to this list, and each becomes one VehicleNote element.
    public List<TextType> getVehicleNote() {
        if (vehicleNote == null) {
            vehicleNote = new ArrayList<>();
        }
        return this.vehicleNote;
    }
}
