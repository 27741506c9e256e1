/*
 * Pairs a verb term with a noun term, each a CriteriaLogicStringType, and marshals them in that
 * order per propOrder; both are optional and null when absent.
 */
package _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CriteriaType", propOrder = {
    "verb",
    "noun"
})
public class CriteriaType {

    // Both fields share one type, so each can carry its own operation attribute.
    @XmlElement(name = "verb")
    protected CriteriaLogicStringType verb;

    @XmlElement(name = "noun")
    protected CriteriaLogicStringType noun;

    public CriteriaLogicStringType getVerb() {
        return verb;
    }

    public void setVerb(CriteriaLogicStringType value) {
        this.verb = value;
    }

    public CriteriaLogicStringType getNoun() {
        return noun;
    }

    public void setNoun(CriteriaLogicStringType value) {
        this.noun = value;
    }
}
