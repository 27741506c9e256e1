/*
 * Request body of pullMessage: an optional filter, then an optional maxItems limit, written in
 * that order.
 */
package _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PullMessageType", propOrder = {
    "filter",
    "maxItems"
})
public class PullMessageType {

    @XmlElement(name = "filter")
    protected FilterType filter;

    // Declared as a schema positiveInteger, but the setter assigns without checking, so 0 or a
    // negative BigInteger is sent as given; a BigInteger also allows values beyond long.
    @XmlElement(name = "maxItems")
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger maxItems;

    public FilterType getFilter() {
        return filter;
    }

    public void setFilter(FilterType value) {
        this.filter = value;
    }

    public BigInteger getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(BigInteger value) {
        this.maxItems = value;
    }
}
