package de.pridanex.core.update.dms.xml.update;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import de.pridanex.core.update.dms.xml.changelog.ChangelogsDef;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateEntry", propOrder = {
    "uuid",
    "version",
    "basedOnBuild",
    "updatesToBuild",
    "releaseDate",
    "author",
    "hotDeployment",
    "preUpdateExecutionScript",
    "postUpdateExecutionScript",
    "documentation",
    "changelogs"
})
public class UpdateEntry {

    @XmlElement(name = "uuid", required = true)
    protected String uuid;

    @XmlElement(name = "version", required = true)
    protected String version;

    @XmlElement(name = "basedOnBuild")
    protected int basedOnBuild;

    @XmlElement(name = "updatesToBuild")
    protected int updatesToBuild;

    @XmlElement(name = "releaseDate", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar releaseDate;

    @XmlElement(name = "author", required = true)
    protected String author;

    @XmlElement(name = "hotDeployment")
    protected boolean hotDeployment;

    @XmlElement(name = "preUpdateExecutionScript")
    protected String preUpdateExecutionScript;

    @XmlElement(name = "postUpdateExecutionScript")
    protected String postUpdateExecutionScript;

    @XmlElement(name = "documentation")
    protected String documentation;

    @XmlElement(name = "changelogs")
    protected ChangelogsDef changelogs;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public int getBasedOnBuild() {
        return basedOnBuild;
    }

    public void setBasedOnBuild(int value) {
        this.basedOnBuild = value;
    }

    public int getUpdatesToBuild() {
        return updatesToBuild;
    }

    public void setUpdatesToBuild(int value) {
        this.updatesToBuild = value;
    }

    public XMLGregorianCalendar getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(XMLGregorianCalendar value) {
        this.releaseDate = value;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String value) {
        this.author = value;
    }

    public boolean isHotDeployment() {
        return hotDeployment;
    }

    public void setHotDeployment(boolean value) {
        this.hotDeployment = value;
    }

    public String getPreUpdateExecutionScript() {
        return preUpdateExecutionScript;
    }

    public void setPreUpdateExecutionScript(String value) {
        this.preUpdateExecutionScript = value;
    }

    public String getPostUpdateExecutionScript() {
        return postUpdateExecutionScript;
    }

    public void setPostUpdateExecutionScript(String value) {
        this.postUpdateExecutionScript = value;
    }

    public String getDocumentation() {
        return documentation;
    }

    public void setDocumentation(String value) {
        this.documentation = value;
    }

    public ChangelogsDef getChangelogs() {
        return changelogs;
    }

    public void setChangelogs(ChangelogsDef value) {
        this.changelogs = value;
    }
}
