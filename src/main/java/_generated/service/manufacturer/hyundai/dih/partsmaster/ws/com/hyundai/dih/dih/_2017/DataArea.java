/*
 * Holds the repeated PartsMaster elements of a message body. JAXB fills the list field directly
 * while unmarshalling.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataArea", propOrder = {
    "partsMaster"
})
public class DataArea {

    @XmlElement(name = "PartsMaster")
    protected List<PartsMaster> partsMaster;

    // Creates the list on the first call and returns the live list, so callers add entries to it.
    // There is no setter, and an XML body without PartsMaster elements gives an empty list, not
    // null.
    public List<PartsMaster> getPartsMaster() {
        if (partsMaster == null) {
            partsMaster = new ArrayList<>();
        }
        return this.partsMaster;
    }
}
