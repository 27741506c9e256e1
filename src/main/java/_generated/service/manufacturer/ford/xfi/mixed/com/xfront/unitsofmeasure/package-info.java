/**
 * Places this package's elements, local ones too, in the units-of-measure namespace.
 */
@jakarta.xml.bind.annotation.XmlSchema(namespace = "http://www.xfront.com/unitsofmeasure", elementFormDefault = jakarta.xml.bind.annotation.XmlNsForm.QUALIFIED)
package _generated.service.manufacturer.ford.xfi.mixed.com.xfront.unitsofmeasure;
