/*
 * Decimal length paired with a unit: the value becomes the element's text content and the unit
 * becomes an attribute. For example, a value of 12.5 is written as the text 12.5, and unitCode
 * holds the XML form of the chosen LengthUnitsContentType constant.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.qualifieddatatypes._1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

import _generated.service.manufacturer.ford.xfi.mixed.com.xfront.unitsofmeasure.LengthUnitsContentType;
import java.math.BigDecimal;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LengthMeasureType", propOrder = {
    "value"
})
public class LengthMeasureType {

    @XmlValue
    protected BigDecimal value;

    // Marked required only for the schema; when marshalling without validation, a null unit is
    // left out of the attributes.
    @XmlAttribute(name = "unitCode", required = true)
    protected LengthUnitsContentType unitCode;

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public LengthUnitsContentType getUnitCode() {
        return unitCode;
    }

    public void setUnitCode(LengthUnitsContentType value) {
        this.unitCode = value;
    }
}
