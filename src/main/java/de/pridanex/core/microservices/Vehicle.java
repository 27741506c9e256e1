package de.pridanex.core.microservices;

import java.util.Date;

/**
 * Fahrzeug einer Firma, wie es die Prüfung auf doppelte IDs vergleicht.
 */
public class Vehicle {

    private int company;
    private int id;
    private String vin;
    /**
     * The getter and setter pass the same Date instance through, so changing it later also changes
     * this vehicle.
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

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public Date getAnlageAmDatum() {
        return anlageAmDatum;
    }

    public void setAnlageAmDatum(Date anlageAmDatum) {
        this.anlageAmDatum = anlageAmDatum;
    }
}
