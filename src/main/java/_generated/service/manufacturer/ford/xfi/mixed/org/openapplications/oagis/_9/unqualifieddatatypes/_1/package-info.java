/**
 * Qualifies every element of this package, local ones included, with the unqualified-datatypes
 * namespace.
 */
@jakarta.xml.bind.annotation.XmlSchema(namespace = "http://www.openapplications.org/oagis/9/unqualifieddatatypes/1.1", elementFormDefault = jakarta.xml.bind.annotation.XmlNsForm.QUALIFIED)
package _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1;
