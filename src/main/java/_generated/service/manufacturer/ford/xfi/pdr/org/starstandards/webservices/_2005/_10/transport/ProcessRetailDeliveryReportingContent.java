/*
 * One content item of the request payload: it wraps the retail delivery report element and carries
 * an id attribute that manifest entries can refer to. The report element is placed explicitly in
 * the business namespace because this class's package defaults to the transport namespace.
 */
package _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlID;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.ProcessRetailDeliveryReportingType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessRetailDeliveryReportingContent", propOrder = {
    "processRetailDeliveryReporting"
})
public class ProcessRetailDeliveryReportingContent {

    @XmlElement(name = "ProcessRetailDeliveryReporting", namespace = "http://www.starstandard.org/STAR/5", required = true)
    protected ProcessRetailDeliveryReportingType processRetailDeliveryReporting;

    // When read, the value is collapsed: leading and trailing whitespace is dropped and inner runs
    // shrink to one space, so ' c  1 ' becomes 'c 1'. As the @XmlID, this is the value a
    // Manifest.contentID IDREF is written as and resolved against, so ids must be unique within a
    // document.
    @XmlAttribute(name = "id", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;

    public ProcessRetailDeliveryReportingType getProcessRetailDeliveryReporting() {
        return processRetailDeliveryReporting;
    }

    public void setProcessRetailDeliveryReporting(ProcessRetailDeliveryReportingType value) {
        this.processRetailDeliveryReporting = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
