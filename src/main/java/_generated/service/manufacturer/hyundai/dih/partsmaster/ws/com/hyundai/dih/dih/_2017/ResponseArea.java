/*
 * Result section of a message content, holding a transaction result code and a result message as
 * strings. DIHMessageContent orders it after the request section.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseArea", propOrder = {
    "trxnResultCode",
    "trxnResultMesaage"
})
public class ResponseArea {

    @XmlElement(name = "TrxnResultCode")
    protected String trxnResultCode;

    // Field, accessors and element name all use the spelling TrxnResultMesaage. The annotation
    // value is what is matched against the XML, so renaming it alone would stop the message from
    // being read.
    @XmlElement(name = "TrxnResultMesaage")
    protected String trxnResultMesaage;

    public String getTrxnResultCode() {
        return trxnResultCode;
    }

    public void setTrxnResultCode(String value) {
        this.trxnResultCode = value;
    }

    public String getTrxnResultMesaage() {
        return trxnResultMesaage;
    }

    public void setTrxnResultMesaage(String value) {
        this.trxnResultMesaage = value;
    }
}
