/*
 * Holds a person's identifiers as a repeatable ID element that JAXB binds straight to the list
 * field.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.IdentifierType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PersonType", propOrder = {
    "id"
})
public class PersonType {

    @XmlElement(name = "ID")
    protected List<IdentifierType> id;

    // Creates the list on the first call and returns that same live list every time after. There
    // is no setter, so callers add identifiers through this list; an empty list marshals to no ID
    // elements.
    public List<IdentifierType> getID() {
        if (id == null) {
            id = new ArrayList<>();
        }
        return this.id;
    }
}
