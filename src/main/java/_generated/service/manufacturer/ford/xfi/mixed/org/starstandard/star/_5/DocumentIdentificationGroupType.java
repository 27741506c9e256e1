/*
 * Wraps one DocumentIdentification element, giving the path from group to identification to
 * DocumentID, which ends in an IdentifierType.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentIdentificationGroupType", propOrder = {
    "documentIdentification"
})
public class DocumentIdentificationGroupType {

    // Required, but the setter still accepts null, and a null value means the element is simply
    // not written.
    @XmlElement(name = "DocumentIdentification", required = true)
    protected DocumentIdentificationType documentIdentification;

    public DocumentIdentificationType getDocumentIdentification() {
        return documentIdentification;
    }

    public void setDocumentIdentification(DocumentIdentificationType value) {
        this.documentIdentification = value;
    }
}
