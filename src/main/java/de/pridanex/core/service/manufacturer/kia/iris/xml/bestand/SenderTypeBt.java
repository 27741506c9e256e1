/*
 * Describes the sender of a stock document: customer identity, name, address, tax identifiers and
 * contact details. Each field becomes one optional child element, written in propOrder sequence,
 * and fields left null are omitted. Most fields are write-only; street, zip code, city, email and
 * tax number also have getters.
 */
package de.pridanex.core.service.manufacturer.kia.iris.xml.bestand;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the output sequence. Any new annotated field must be listed there too, or JAXB
 * rejects the class when it builds the context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "senderType_bt", propOrder = {
    "customerNumber",
    "uniqueId",
    "addressFormat",
    "customerType",
    "salutation",
    "surname",
    "nameSuffix",
    "street",
    "zipCode",
    "city",
    "country",
    "phone",
    "email",
    "taxNumber",
    "vatIDNumber",
    "contactInformation"
})
public class SenderTypeBt {

    @XmlElement(name = "customerNumber")
    protected String customerNumber;

    @XmlElement(name = "uniqueId")
    protected String uniqueId;

    @XmlElement(name = "addressFormat")
    protected String addressFormat;

    @XmlElement(name = "customerType")
    protected String customerType;

    @XmlElement(name = "salutation")
    protected String salutation;

    @XmlElement(name = "surname")
    protected String surname;

    @XmlElement(name = "nameSuffix")
    protected String nameSuffix;

    @XmlElement(name = "street")
    protected String street;

    @XmlElement(name = "zipCode")
    protected String zipCode;

    @XmlElement(name = "city")
    protected String city;

    // country and the other strings are written exactly as given; no format is checked here.
    @XmlElement(name = "country")
    protected String country;

    @XmlElement(name = "phone")
    protected String phone;

    // This single email string is separate from the email list inside contactInformation, and both
    // may be filled.
    @XmlElement(name = "email")
    protected String email;

    @XmlElement(name = "taxNumber")
    protected String taxNumber;

    @XmlElement(name = "vatIDNumber")
    protected String vatIDNumber;

    // Nested contact block, written last; build it with ContactType and its lazily created lists.
    @XmlElement(name = "contactInformation")
    protected ContactType contactInformation;

    // Each setter stores its value unchanged, and passing null drops that element from the output.
    public void setCustomerNumber(String value) {
        this.customerNumber = value;
    }

    public void setUniqueId(String value) {
        this.uniqueId = value;
    }

    public void setAddressFormat(String value) {
        this.addressFormat = value;
    }

    public void setCustomerType(String value) {
        this.customerType = value;
    }

    public void setSalutation(String value) {
        this.salutation = value;
    }

    public void setSurname(String value) {
        this.surname = value;
    }

    public void setNameSuffix(String value) {
        this.nameSuffix = value;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String value) {
        this.street = value;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String value) {
        this.zipCode = value;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public void setPhone(String value) {
        this.phone = value;
    }

    // Returns the single email string, not the contactInformation entries.
    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setTaxNumber(String value) {
        this.taxNumber = value;
    }

    public void setVatIDNumber(String value) {
        this.vatIDNumber = value;
    }

    public void setContactInformation(ContactType value) {
        this.contactInformation = value;
    }
}
