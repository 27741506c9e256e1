/*
 * Groups telephone and email entries, written as repeated elements in that order.
 */
package de.pridanex.core.service.manufacturer.kia.iris.xml.bestandsveraenderungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "contactType", propOrder = {
    "telephone",
    "email"
})
public class ContactType {

    @XmlElement(name = "telephone")
    protected List<ContactNoType> telephone;

    @XmlElement(name = "email")
    protected List<ContactNoType> email;

    // Creates the list on first use and returns the live list. Entries are added through it, since
    // there is no setter.
    public List<ContactNoType> getTelephone() {
        if (telephone == null) {
            telephone = new ArrayList<>();
        }
        return this.telephone;
    }

    // Created lazily in the same way; an empty list writes no elements.
    public List<ContactNoType> getEmail() {
        if (email == null) {
            email = new ArrayList<>();
        }
        return this.email;
    }
}
