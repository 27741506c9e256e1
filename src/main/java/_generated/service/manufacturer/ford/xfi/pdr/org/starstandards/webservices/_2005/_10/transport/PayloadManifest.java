/*
 * Header block listing Manifest entries. StarTransportPortTypes.processMessage sends one as a SOAP
 * header and receives one back.
 */
package _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PayloadManifest", propOrder = {
    "manifest"
})
public class PayloadManifest {

    @XmlElement(name = "manifest", required = true)
    protected List<Manifest> manifest;

    // Returns a lazily created live list; entries are added to it because there is no setter.
    public List<Manifest> getManifest() {
        if (manifest == null) {
            manifest = new ArrayList<>();
        }
        return this.manifest;
    }
}
