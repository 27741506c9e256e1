/*
 * Container holding the ordered PartsDocumentLine entries. DataArea holds a list of these
 * containers, giving the nesting DataArea, PartsMaster, PartsDocumentLine.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartsMaster", propOrder = {
    "partsDocumentLine"
})
public class PartsMaster {

    @XmlElement(name = "PartsDocumentLine")
    protected List<PartsDocumentLine> partsDocumentLine;

    // This class is distinct from the transport package's service interface with the same simple
    // name. The list is created on demand, and lines are added to the returned list.
    public List<PartsDocumentLine> getPartsDocumentLine() {
        if (partsDocumentLine == null) {
            partsDocumentLine = new ArrayList<>();
        }
        return this.partsDocumentLine;
    }
}
