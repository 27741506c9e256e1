/*
 * JAXB mapping of one DMS update description: its identity, its version, the build range it
 * applies to, release data, optional scripts and documentation, and changelogs. Fields are bound
 * directly through field access, and only getters are exposed, so instances are filled by
 * unmarshalling.
 */
package de.pridanex.core.update.dms.xml.update;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import de.pridanex.core.update.dms.xml.changelog.ChangelogsDef;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * propOrder fixes the element sequence of the XML; renaming, adding or reordering a field must be
 * mirrored here.
 */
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

    // The primitive build numbers are not required, so they read as 0 when their elements are
    // absent.
    @XmlElement(name = "basedOnBuild")
    protected int basedOnBuild;

    @XmlElement(name = "updatesToBuild")
    protected int updatesToBuild;

    // Mapped as xs:date, so the calendar carries a date without a time of day.
    @XmlElement(name = "releaseDate", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar releaseDate;

    @XmlElement(name = "author", required = true)
    protected String author;

    // Reads as false when the element is missing.
    @XmlElement(name = "hotDeployment")
    protected boolean hotDeployment;

    // The two script fields and documentation are optional and stay null when absent.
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

    public String getVersion() {
        return version;
    }

    public int getBasedOnBuild() {
        return basedOnBuild;
    }

    public int getUpdatesToBuild() {
        return updatesToBuild;
    }

    public XMLGregorianCalendar getReleaseDate() {
        return releaseDate;
    }

    public String getAuthor() {
        return author;
    }

    public boolean isHotDeployment() {
        return hotDeployment;
    }

    public String getPreUpdateExecutionScript() {
        return preUpdateExecutionScript;
    }

    public String getPostUpdateExecutionScript() {
        return postUpdateExecutionScript;
    }

    public String getDocumentation() {
        return documentation;
    }

    public ChangelogsDef getChangelogs() {
        return changelogs;
    }
}
