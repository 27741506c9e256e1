/*
 * JAXB registry for this package; its factory returns a new, empty ProcessRepairOrder root object.
 */
package _generated.service.manufacturer.ford.ows.pro.ford.warrantyclaim.extended.repairorder.v1_0;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public ProcessRepairOrder createProcessRepairOrder() {
        return new ProcessRepairOrder();
    }

}
