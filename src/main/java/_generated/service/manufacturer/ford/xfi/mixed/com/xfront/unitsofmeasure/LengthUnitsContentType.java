/*
 * Length unit values, written and read as the lowercase "kilometer" and "mile" for KILOMETER and
 * MILE.
 */
package _generated.service.manufacturer.ford.xfi.mixed.com.xfront.unitsofmeasure;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "LengthUnitsContentType")
@XmlEnum
public enum LengthUnitsContentType {

    @XmlEnumValue("kilometer")
    KILOMETER,
    @XmlEnumValue("mile")
    MILE

}
