/*
 * Describes the sending dealer system of a message through identifiers, name codes, area, country,
 * language and version fields. Only the two name codes are marked required. Every field is a plain
 * value with a matching getter and setter, and JAXB marshals the elements in the propOrder
 * sequence.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.CodeType;
import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.IdentifierType;
import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.TextType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.codelists.CountryEnumeratedType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SenderType", propOrder = {
    "taskID",
    "creatorNameCode",
    "senderNameCode",
    "dealerNumberID",
    "areaNumber",
    "dealerCountryCode",
    "languageCode",
    "systemVersion",
    "partyID"
})
public class SenderType {

    @XmlElement(name = "TaskID")
    protected IdentifierType taskID;

    // Typed as free text rather than CodeType, unlike senderNameCode below.
    @XmlElement(name = "CreatorNameCode", required = true)
    protected TextType creatorNameCode;

    // Marked required, but JAXB does not enforce this when marshalling without a schema, so the
    // caller must set it.
    @XmlElement(name = "SenderNameCode", required = true)
    protected CodeType senderNameCode;

    @XmlElement(name = "DealerNumberID")
    protected IdentifierType dealerNumberID;

    // Held as TextType, so its content is text with no numeric check.
    @XmlElement(name = "AreaNumber")
    protected TextType areaNumber;

    // CountryEnumeratedType has only DEU, so that is the one value this element can carry; null
    // omits the element.
    @XmlElement(name = "DealerCountryCode")
    protected CountryEnumeratedType dealerCountryCode;

    // Plain string with no enumeration. By contrast, the languageCode attribute of
    // ProcessRetailDeliveryReportingType accepts only LanguageEnumeratedType constants.
    @XmlElement(name = "LanguageCode")
    protected String languageCode;

    // Free-form version string; nothing here checks its format.
    @XmlElement(name = "SystemVersion")
    protected String systemVersion;

    @XmlElement(name = "PartyID")
    protected IdentifierType partyID;

    public IdentifierType getTaskID() {
        return taskID;
    }

    public void setTaskID(IdentifierType value) {
        this.taskID = value;
    }

    public TextType getCreatorNameCode() {
        return creatorNameCode;
    }

    public void setCreatorNameCode(TextType value) {
        this.creatorNameCode = value;
    }

    public CodeType getSenderNameCode() {
        return senderNameCode;
    }

    public void setSenderNameCode(CodeType value) {
        this.senderNameCode = value;
    }

    public IdentifierType getDealerNumberID() {
        return dealerNumberID;
    }

    public void setDealerNumberID(IdentifierType value) {
        this.dealerNumberID = value;
    }

    public TextType getAreaNumber() {
        return areaNumber;
    }

    public void setAreaNumber(TextType value) {
        this.areaNumber = value;
    }

    public CountryEnumeratedType getDealerCountryCode() {
        return dealerCountryCode;
    }

    public void setDealerCountryCode(CountryEnumeratedType value) {
        this.dealerCountryCode = value;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String value) {
        this.languageCode = value;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String value) {
        this.systemVersion = value;
    }

    public IdentifierType getPartyID() {
        return partyID;
    }

    public void setPartyID(IdentifierType value) {
        this.partyID = value;
    }
}
