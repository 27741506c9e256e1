/*
 * Top-level body of a retail delivery report: an application area followed by the data area, plus
 * three attributes on the element itself. ProcessRetailDeliveryReportingContent holds an instance
 * of this type, which is how a report reaches the web service payload. All fields are plain values
 * with matching getters and setters, and JAXB writes the elements in propOrder sequence.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.codelists.LanguageEnumeratedType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessRetailDeliveryReportingType", propOrder = {
    "applicationArea",
    "processRetailDeliveryReportingDataArea"
})
public class ProcessRetailDeliveryReportingType {

    @XmlElement(name = "ApplicationArea", required = true)
    protected ApplicationAreaType applicationArea;

    @XmlElement(name = "ProcessRetailDeliveryReportingDataArea", required = true)
    protected ProcessRetailDeliveryReportingDataAreaType processRetailDeliveryReportingDataArea;

    // Marked required only for the schema. When marshalling without schema validation, JAXB leaves
    // a null attribute out instead of failing, so callers set this before sending.
    @XmlAttribute(name = "releaseID", required = true)
    protected String releaseID;

    // Free-form string with no enumeration behind it, unlike languageCode below.
    @XmlAttribute(name = "systemEnvironmentCode")
    protected String systemEnvironmentCode;

    // Restricted to LanguageEnumeratedType, so the enum's single lexical form is the only value
    // that can be written. By contrast, SenderType.languageCode is an unrestricted string.
    @XmlAttribute(name = "languageCode")
    protected LanguageEnumeratedType languageCode;

    public ApplicationAreaType getApplicationArea() {
        return applicationArea;
    }

    public void setApplicationArea(ApplicationAreaType value) {
        this.applicationArea = value;
    }

    public ProcessRetailDeliveryReportingDataAreaType getProcessRetailDeliveryReportingDataArea() {
        return processRetailDeliveryReportingDataArea;
    }

    public void setProcessRetailDeliveryReportingDataArea(ProcessRetailDeliveryReportingDataAreaType value) {
        this.processRetailDeliveryReportingDataArea = value;
    }

    public String getReleaseID() {
        return releaseID;
    }

    public void setReleaseID(String value) {
        this.releaseID = value;
    }

    public String getSystemEnvironmentCode() {
        return systemEnvironmentCode;
    }

    public void setSystemEnvironmentCode(String value) {
        this.systemEnvironmentCode = value;
    }

    public LanguageEnumeratedType getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(LanguageEnumeratedType value) {
        this.languageCode = value;
    }
}
