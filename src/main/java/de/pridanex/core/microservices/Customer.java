/*
 * Plain data holder for a customer or prospect of a company, with one getter and setter per field
 * and no logic or validation.
 */
package de.pridanex.core.microservices;

import java.util.Date;

/**
 * Kunde oder Interessent einer Firma, wie ihn die Prüfung auf doppelte IDs vergleicht.
 */
public class Customer {

    /**
     * Separates customers from prospects; customerType stays null until it is set.
     */
    public enum CustomerType {
        CUSTOMER, PROSPECT
    }

    private int company;
    private int id;
    private int nr;
    private CustomerType customerType;
    /**
     * Kept as the Date instance that was set; the getter returns that same object.
     */
    private Date anlageAmDatum;

    public int getCompany() {
        return company;
    }

    public void setCompany(int company) {
        this.company = company;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNr() {
        return nr;
    }

    public void setNr(int nr) {
        this.nr = nr;
    }

    public CustomerType getCustomerType() {
        return customerType;
    }

    public void setCustomerType(CustomerType customerType) {
        this.customerType = customerType;
    }

    public Date getAnlageAmDatum() {
        return anlageAmDatum;
    }

    public void setAnlageAmDatum(Date anlageAmDatum) {
        this.anlageAmDatum = anlageAmDatum;
    }
}
