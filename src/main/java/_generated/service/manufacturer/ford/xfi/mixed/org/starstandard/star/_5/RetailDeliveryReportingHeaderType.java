/*
 * Header of one retail delivery report: document timestamp and identification, sales date,
 * category text, sales-person and buyer parties, and finance details. Elements are written in
 * propOrder sequence. The two party collections are lazily created lists without setters, while
 * the rest are plain fields set through setters.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RetailDeliveryReportingHeaderType", propOrder = {
    "documentDateTime",
    "documentIdentificationGroup",
    "salesDate",
    "saleCategoryString",
    "salesPersonParty",
    "buyerParty",
    "soldFinance"
})
public class RetailDeliveryReportingHeaderType {

    // Bound to the schema dateTime type, so the calendar is written with date, time and any
    // timezone fields it has set.
    @XmlElement(name = "DocumentDateTime")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar documentDateTime;

    @XmlElement(name = "DocumentIdentificationGroup")
    protected DocumentIdentificationGroupType documentIdentificationGroup;

    // Bound to the schema date type rather than dateTime, so JAXB formats this calendar as a
    // date-only value.
    @XmlElement(name = "SalesDate")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar salesDate;

    @XmlElement(name = "SaleCategoryString")
    protected String saleCategoryString;

    @XmlElement(name = "SalesPersonParty")
    protected List<PartyABIEType> salesPersonParty;

    @XmlElement(name = "BuyerParty", required = true)
    protected List<PartyABIEType> buyerParty;

    @XmlElement(name = "SoldFinance")
    protected SoldFinanceType soldFinance;

    public XMLGregorianCalendar getDocumentDateTime() {
        return documentDateTime;
    }

    public void setDocumentDateTime(XMLGregorianCalendar value) {
        this.documentDateTime = value;
    }

    public DocumentIdentificationGroupType getDocumentIdentificationGroup() {
        return documentIdentificationGroup;
    }

    public void setDocumentIdentificationGroup(DocumentIdentificationGroupType value) {
        this.documentIdentificationGroup = value;
    }

    public XMLGregorianCalendar getSalesDate() {
        return salesDate;
    }

    public void setSalesDate(XMLGregorianCalendar value) {
        this.salesDate = value;
    }

    public String getSaleCategoryString() {
        return saleCategoryString;
    }

    public void setSaleCategoryString(String value) {
        this.saleCategoryString = value;
    }

    // Creates the list on first access and returns it live, so callers append PartyABIEType
    // entries to it. An untouched field stays null, which JAXB marshals as no SalesPersonParty
    // elements.
    public List<PartyABIEType> getSalesPersonParty() {
        if (salesPersonParty == null) {
            salesPersonParty = new ArrayList<>();
        }
        return this.salesPersonParty;
    }

    // Uses the same lazy list pattern as getSalesPersonParty. Although the element is marked
    // required, an empty list still marshals to zero BuyerParty elements, so the caller must add
    // at least one party.
    public List<PartyABIEType> getBuyerParty() {
        if (buyerParty == null) {
            buyerParty = new ArrayList<>();
        }
        return this.buyerParty;
    }

    public SoldFinanceType getSoldFinance() {
        return soldFinance;
    }

    public void setSoldFinance(SoldFinanceType value) {
        this.soldFinance = value;
    }
}
