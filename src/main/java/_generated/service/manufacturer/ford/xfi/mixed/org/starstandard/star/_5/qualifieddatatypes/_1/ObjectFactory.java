/*
 * JAXB registry for this package; its factory method returns a new, empty LengthMeasureType on
 * each call.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.qualifieddatatypes._1;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public LengthMeasureType createLengthMeasureType() {
        return new LengthMeasureType();
    }

}
