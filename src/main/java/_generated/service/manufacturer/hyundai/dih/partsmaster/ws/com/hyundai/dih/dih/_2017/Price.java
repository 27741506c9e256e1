/*
 * One price entry of a part: code, currency, amount and rate. Amount and rate are BigDecimal, so
 * decimal values keep their exact scale through unmarshalling. PartsCharacteristic keeps a list of
 * these.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigDecimal;

/**
 * Elements are written in the order PriceCode, Currency, PriceAmount, PriceRate, and null fields
 * are left out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Price", propOrder = {
    "priceCode",
    "currency",
    "priceAmount",
    "priceRate"
})
public class Price {

    @XmlElement(name = "PriceCode")
    protected String priceCode;

    @XmlElement(name = "Currency")
    protected String currency;

    // No scale or range is enforced: the decimal text in the XML is stored as given. For example,
    // 12.30 keeps scale 2.
    @XmlElement(name = "PriceAmount")
    protected BigDecimal priceAmount;

    @XmlElement(name = "PriceRate")
    protected BigDecimal priceRate;

    public String getPriceCode() {
        return priceCode;
    }

    public void setPriceCode(String value) {
        this.priceCode = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public BigDecimal getPriceAmount() {
        return priceAmount;
    }

    public void setPriceAmount(BigDecimal value) {
        this.priceAmount = value;
    }

    public BigDecimal getPriceRate() {
        return priceRate;
    }

    public void setPriceRate(BigDecimal value) {
        this.priceRate = value;
    }
}
