/*
 * Holds a document's DocumentID as an IdentifierType, so the id text can carry an optional
 * schemeID.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.IdentifierType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentIdentificationType", propOrder = {
    "documentID"
})
public class DocumentIdentificationType {

    // Required in the schema, yet stored as given; a null value leaves the DocumentID element out
    // of the output.
    @XmlElement(name = "DocumentID", required = true)
    protected IdentifierType documentID;

    public IdentifierType getDocumentID() {
        return documentID;
    }

    public void setDocumentID(IdentifierType value) {
        this.documentID = value;
    }
}
