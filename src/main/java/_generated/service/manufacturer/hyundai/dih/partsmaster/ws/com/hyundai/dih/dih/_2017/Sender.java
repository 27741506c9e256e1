/*
 * Header sub-element describing the sending side: task ID, sender group code, sender code and
 * sender name. HeadArea holds one instance. The four strings are marshalled in propOrder order,
 * and a null field leaves its element out.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Sender", propOrder = {
    "taskID",
    "senderGroupCode",
    "senderCode",
    "senderName"
})
public class Sender {

    // TaskID is written first, before the three sender fields.
    @XmlElement(name = "TaskID")
    protected String taskID;

    @XmlElement(name = "SenderGroupCode")
    protected String senderGroupCode;

    @XmlElement(name = "SenderCode")
    protected String senderCode;

    @XmlElement(name = "SenderName")
    protected String senderName;

    public String getTaskID() {
        return taskID;
    }

    public void setTaskID(String value) {
        this.taskID = value;
    }

    public String getSenderGroupCode() {
        return senderGroupCode;
    }

    public void setSenderGroupCode(String value) {
        this.senderGroupCode = value;
    }

    public String getSenderCode() {
        return senderCode;
    }

    public void setSenderCode(String value) {
        this.senderCode = value;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String value) {
        this.senderName = value;
    }
}
