/*
 * One-value language code list; @XmlEnumValue maps DE_DE to a hyphenated XML form that a Java name
 * cannot hold.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.codelists;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "LanguageEnumeratedType")
@XmlEnum
public enum LanguageEnumeratedType {

    @XmlEnumValue("de-DE")
    DE_DE

}
