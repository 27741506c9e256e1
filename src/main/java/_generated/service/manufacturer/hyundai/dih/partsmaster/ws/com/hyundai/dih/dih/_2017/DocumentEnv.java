/*
 * Header sub-element holding a release ID and a system environment string; HeadArea puts it first
 * in its element order.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * ReleaseID comes before SystemEnvironment. Neither value is checked, and a null field means its
 * element is absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentEnv", propOrder = {
    "releaseID",
    "systemEnvironment"
})
public class DocumentEnv {

    @XmlElement(name = "ReleaseID")
    protected String releaseID;

    @XmlElement(name = "SystemEnvironment")
    protected String systemEnvironment;

    public String getReleaseID() {
        return releaseID;
    }

    public void setReleaseID(String value) {
        this.releaseID = value;
    }

    public String getSystemEnvironment() {
        return systemEnvironment;
    }

    public void setSystemEnvironment(String value) {
        this.systemEnvironment = value;
    }
}
