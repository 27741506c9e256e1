/**
 * Sets this package's default namespace and qualifies local elements; the content areas override
 * it explicitly.
 */
@jakarta.xml.bind.annotation.XmlSchema(namespace = "http://dih.hyundai.com/ws/transport", elementFormDefault = jakarta.xml.bind.annotation.XmlNsForm.QUALIFIED)
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.ws.transport;
