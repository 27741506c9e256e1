/*
 * Lists the values allowed in an operation attribute; the single constant AND is written and read
 * as the lowercase "and".
 */
package _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "OperationEnumeratedType")
@XmlEnum
public enum OperationEnumeratedType {

    @XmlEnumValue("and")
    AND

}
