/*
 * Values allowed for the type attribute of a ContactNoType in this package.
 */
package de.pridanex.core.service.manufacturer.kia.iris.xml.bestand;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "businessPrivateType")
@XmlEnum
public enum BusinessPrivateType {

    B,
    P

}
