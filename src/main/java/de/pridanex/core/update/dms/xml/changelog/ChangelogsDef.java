/*
 * JAXB-mapped type for the changelogs element of an update entry; it declares no fields to bind.
 */
package de.pridanex.core.update.dms.xml.changelog;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangelogsDef")
public class ChangelogsDef {

}
