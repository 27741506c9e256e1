package de.pridanex.shared;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

/**
 * Lädt einen {@link JAXBContext} für die angegebenen Klassen erst bei der ersten Verwendung und hält
 * ihn danach vor; das Erzeugen eines Kontexts ist teuer, Marshaller und Unmarshaller nicht.
 */
public final class JAXBContextLoader {

	private final Class<?>[] classes;
	private volatile JAXBContext context;

	private JAXBContextLoader(Class<?>[] classes) {
		this.classes = classes;
	}

	public static JAXBContextLoader newInstance(Class<?>... classes) {
		// Copied so later changes to the caller's array cannot alter the classes of a context not
		// yet built.
		return new JAXBContextLoader(classes.clone());
	}

	public JAXBContext getContext() throws JAXBException {
		// The volatile field is read once here, so the fast path costs one read once the context
		// exists.
		JAXBContext ctx = context;
		if (ctx == null) {
			synchronized (this) {
				// Checked again under the lock, so two threads racing here still build only one
				// context. If newInstance throws, the field stays null and the next call tries
				// again.
				if (context == null) {
					context = JAXBContext.newInstance(classes);
				}
				ctx = context;
			}
		}
		return ctx;
	}

	public Unmarshaller createUnmarshaller() throws JAXBException {
		return getContext().createUnmarshaller();
	}

	/**
	 * JAXB marshallers are not thread-safe, so each call gets a new one.
	 */
	public Marshaller createMarshaller(boolean formatted) throws JAXBException {
		Marshaller marshaller = getContext().createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
		return marshaller;
	}
}
