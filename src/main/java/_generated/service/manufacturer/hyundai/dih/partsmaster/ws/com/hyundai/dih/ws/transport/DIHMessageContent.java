/*
 * Body shared by the request and response roots, holding header, request, response and data areas.
 * DIHMessage and DIHMessageResponse each wrap one instance, so the same four optional areas serve
 * both directions. The areas are typed from the 2017 package and placed in that namespace
 * explicitly.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.ws.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.DataArea;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.HeadArea;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.RequestArea;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.ResponseArea;

/**
 * Areas are written in the order head, request, response, data, and any area left null is omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DIHMessageContent", propOrder = {
    "headArea",
    "requestArea",
    "responseArea",
    "dataArea"
})
public class DIHMessageContent {

    // The explicit namespace is needed because this package's default is the transport namespace.
    // Without it, the area elements would be qualified with the transport namespace and would not
    // match incoming XML.
    @XmlElement(name = "HeadArea", namespace = "http://dih.hyundai.com/DIH/2017")
    protected HeadArea headArea;

    @XmlElement(name = "RequestArea", namespace = "http://dih.hyundai.com/DIH/2017")
    protected RequestArea requestArea;

    @XmlElement(name = "ResponseArea", namespace = "http://dih.hyundai.com/DIH/2017")
    protected ResponseArea responseArea;

    @XmlElement(name = "DataArea", namespace = "http://dih.hyundai.com/DIH/2017")
    protected DataArea dataArea;

    public HeadArea getHeadArea() {
        return headArea;
    }

    public void setHeadArea(HeadArea value) {
        this.headArea = value;
    }

    public RequestArea getRequestArea() {
        return requestArea;
    }

    public void setRequestArea(RequestArea value) {
        this.requestArea = value;
    }

    public ResponseArea getResponseArea() {
        return responseArea;
    }

    public void setResponseArea(ResponseArea value) {
        this.responseArea = value;
    }

    public DataArea getDataArea() {
        return dataArea;
    }

    public void setDataArea(DataArea value) {
        this.dataArea = value;
    }
}
