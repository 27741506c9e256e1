/**
 * Makes every element in this package qualified with its own namespace, separate from the parent
 * package's namespace.
 */
@jakarta.xml.bind.annotation.XmlSchema(namespace = "http://www.starstandard.org/STAR/5/qualifieddatatypes/1.0", elementFormDefault = jakarta.xml.bind.annotation.XmlNsForm.QUALIFIED)
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.qualifieddatatypes._1;
