/*
 * Data area of the retail delivery reporting message: one Process element followed by the
 * RetailDeliveryReporting entries, in the order fixed by propOrder. JAXB reads and writes the
 * fields directly because access is FIELD, so the accessors only serve application code.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.ProcessType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessRetailDeliveryReportingDataAreaType", propOrder = {
    "process",
    "retailDeliveryReporting"
})
public class ProcessRetailDeliveryReportingDataAreaType {

    @XmlElement(name = "Process", required = true)
    protected ProcessType process;

    @XmlElement(name = "RetailDeliveryReporting", required = true)
    protected List<RetailDeliveryReportingType> retailDeliveryReporting;

    public ProcessType getProcess() {
        return process;
    }

    public void setProcess(ProcessType value) {
        this.process = value;
    }

    // Lazily creates the list and hands back the same instance on each call, so reports are added
    // to it rather than replacing it. A null or empty list produces no RetailDeliveryReporting
    // elements even though the element is marked required.
    public List<RetailDeliveryReportingType> getRetailDeliveryReporting() {
        if (retailDeliveryReporting == null) {
            retailDeliveryReporting = new ArrayList<>();
        }
        return this.retailDeliveryReporting;
    }
}
