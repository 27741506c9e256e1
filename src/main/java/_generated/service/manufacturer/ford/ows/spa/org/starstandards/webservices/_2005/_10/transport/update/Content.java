/*
 * Maps a payload entry: one arbitrary child element kept as DOM, plus a required id attribute.
 */
package _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlID;
import jakarta.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Content", propOrder = {
    "any"
})
public class Content {

    // Any unmapped child element is stored here untyped.
    @XmlAnyElement
    protected Element any;
    // This is an XML ID, so values must be unique within a document.
    @XmlAttribute(name = "id", required = true)
    @XmlID
    protected String id;
}
