/*
 * Root element of a request sent through the PartsMaster web service; it wraps exactly one
 * DIHMessageContent.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.ws.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "content"
})
@XmlRootElement(name = "DIHMessage")
public class DIHMessage {

    // required = true makes Content a mandatory element in the schema view that JAXB derives for
    // this root.
    @XmlElement(name = "Content", required = true)
    protected DIHMessageContent content;

    public DIHMessageContent getContent() {
        return content;
    }

    public void setContent(DIHMessageContent value) {
        this.content = value;
    }
}
