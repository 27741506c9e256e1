/*
 * Identifies the system that produced the document: generating software, version, adamVersion, a
 * support mail and a support entry, written in that order. The fields are write-only, and null
 * values are left out.
 */
package de.pridanex.core.service.manufacturer.kia.iris.xml.bestand;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Element order follows propOrder, so any new field must be listed there.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sendingSystemType", propOrder = {
    "generatingSoftware",
    "version",
    "adamVersion",
    "supportMail",
    "support"
})
public class SendingSystemType {

    @XmlElement(name = "generatingSoftware")
    protected String generatingSoftware;

    @XmlElement(name = "version")
    protected String version;

    @XmlElement(name = "adamVersion")
    protected String adamVersion;

    @XmlElement(name = "supportMail")
    protected String supportMail;

    @XmlElement(name = "support")
    protected String support;

    public void setGeneratingSoftware(String value) {
        this.generatingSoftware = value;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    // adamVersion is stored as given and does not depend on version.
    public void setAdamVersion(String value) {
        this.adamVersion = value;
    }

    public void setSupportMail(String value) {
        this.supportMail = value;
    }

    public void setSupport(String value) {
        this.support = value;
    }
}
