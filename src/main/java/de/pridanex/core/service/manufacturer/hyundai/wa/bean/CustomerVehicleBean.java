/*
 * Turns a delimited text file into customer and vehicle pairs. parse(File) reads the file line by
 * line as ISO-8859-1, drops blank lines and hands each remaining line to parse(String).
 * parse(String) splits the line on '|' and passes the same field array to the customer parser at
 * start index 0 and to the vehicle parser at start index 39.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.bean;

import de.lanvotix.cobol.CobolUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class CustomerVehicleBean {
    private CustomerBean customer;
    private VehicleBean vehicle;

    public static List<CustomerVehicleBean> parse(File file) throws IOException, ParseException, CobolUtils.TransformationException {
        List<CustomerVehicleBean> list = new ArrayList<>();
        try (BufferedReader bIn = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO8859-1"))) {
            String line = null;

            // Lines are trimmed before the blank check, so a line of only spaces is skipped; any
            // rejected line throws out of the loop, and the whole file then yields no list.
            while ((line = bIn.readLine()) != null) {
                line = line.trim();
                if (!line.equals("")) {
                    list.add(parse(line));
                }
            }
        }
        return list;
    }

    public static CustomerVehicleBean parse(String lineOfData) throws ParseException, CobolUtils.TransformationException {
        // Split keeps trailing empty strings, so a line whose last fields are empty still yields
        // all 55 entries.
        String[] data = lineOfData.split("\\|", -1);

        // Exactly 55 fields are required; "a|b", for example, gives 2 entries and is rejected.
        if (data.length != 55) {
            throw new IllegalArgumentException("Die Daten entsprechen nicht dem erwarteten Format");
        }

        CustomerVehicleBean item = new CustomerVehicleBean();
        item.customer = CustomerBean.parse(data, 0);
        // From start index 39 the array holds entries 39 to 54, sixteen in all.
        item.vehicle = VehicleBean.parse(data, 39);
        return item;
    }

    public CustomerBean getCustomer() {
        return customer;
    }

    public void setCustomer(CustomerBean customer) {
        this.customer = customer;
    }

    public VehicleBean getVehicle() {
        return vehicle;
    }

    public void setVehicle(VehicleBean vehicle) {
        this.vehicle = vehicle;
    }
}
