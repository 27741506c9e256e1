/*
 * Binds the Authorization element of a message header to two string fields, an ID and a key. JAXB
 * field access reads and writes the fields directly, so the getters and setters serve only Java
 * callers.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the output order: AuthorizationID is written before AuthorizationKey, and a null
 * field leaves its element out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Authorization", propOrder = {
    "authorizationID",
    "authorizationKey"
})
public class Authorization {

    @XmlElement(name = "AuthorizationID")
    protected String authorizationID;

    @XmlElement(name = "AuthorizationKey")
    protected String authorizationKey;

    public String getAuthorizationID() {
        return authorizationID;
    }

    public void setAuthorizationID(String value) {
        this.authorizationID = value;
    }

    public String getAuthorizationKey() {
        return authorizationKey;
    }

    public void setAuthorizationKey(String value) {
        this.authorizationKey = value;
    }
}
