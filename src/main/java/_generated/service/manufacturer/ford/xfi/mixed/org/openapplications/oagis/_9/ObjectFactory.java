/*
 * JAXB registry for this package; each of its three factories returns a new, empty ProcessType,
 * ActionCriteriaType or ActionExpressionType.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public ProcessType createProcessType() {
        return new ProcessType();
    }

    public ActionCriteriaType createActionCriteriaType() {
        return new ActionCriteriaType();
    }

    public ActionExpressionType createActionExpressionType() {
        return new ActionExpressionType();
    }

}
