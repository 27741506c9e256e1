/*
 * JAXB registry for this package; each of its four factories returns a new, empty IdentifierType,
 * TextType, CodeType or NameType.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public IdentifierType createIdentifierType() {
        return new IdentifierType();
    }

    public TextType createTextType() {
        return new TextType();
    }

    public CodeType createCodeType() {
        return new CodeType();
    }

    public NameType createNameType() {
        return new NameType();
    }

}
