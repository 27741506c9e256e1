/*
 * Request section of a message content, holding one key string and one message string.
 * DIHMessageContent places it directly after the header. The values pass through unchanged, with
 * no checks on content or length.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestArea", propOrder = {
    "requestKey1",
    "requestMessage1"
})
public class RequestArea {

    @XmlElement(name = "RequestKey1")
    protected String requestKey1;

    @XmlElement(name = "RequestMessage1")
    protected String requestMessage1;

    public String getRequestKey1() {
        return requestKey1;
    }

    public void setRequestKey1(String value) {
        this.requestKey1 = value;
    }

    public String getRequestMessage1() {
        return requestMessage1;
    }

    public void setRequestMessage1(String value) {
        this.requestMessage1 = value;
    }
}
