/*
 * Wraps the payload's content entries; with field access the list is bound as repeated content
 * elements, and it starts empty rather than null.
 */
package _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Payload", propOrder = {
    "content"
})
public class Payload {

    protected List<Content> content = new ArrayList<>();
}
