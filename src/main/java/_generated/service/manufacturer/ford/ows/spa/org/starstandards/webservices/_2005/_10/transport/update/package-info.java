/**
 * Puts every element of this package in the transport namespace, qualifying local elements too.
 */
@jakarta.xml.bind.annotation.XmlSchema(namespace = "http://www.starstandards.org/webservices/2005/10/transport", elementFormDefault = jakarta.xml.bind.annotation.XmlNsForm.QUALIFIED)
package _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update;
