/**
 * Qualifies all elements of this package with the repair-order namespace, including local ones.
 */
@jakarta.xml.bind.annotation.XmlSchema(namespace = "urn:ford/warrantyclaim/extended/repairorder/v1.0", elementFormDefault = jakarta.xml.bind.annotation.XmlNsForm.QUALIFIED)
package _generated.service.manufacturer.ford.ows.pro.ford.warrantyclaim.extended.repairorder.v1_0;
