/**
 * Qualifies every element of this package's types with this package namespace, including nested
 * local elements.
 */
@jakarta.xml.bind.annotation.XmlSchema(namespace = "http://dih.hyundai.com/DIH/2017", elementFormDefault = jakarta.xml.bind.annotation.XmlNsForm.QUALIFIED)
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;
