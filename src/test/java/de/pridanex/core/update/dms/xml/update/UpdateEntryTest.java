package de.pridanex.core.update.dms.xml.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.utils.ClasspathResourceResolver;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class UpdateEntryTest {

	private static final String UPDATE = """
			<?xml version="1.0" encoding="UTF-8"?>
			<dmsupdate xmlns="http://www.pridanex.de/update/dmsupdate" xmlns:cl="http://www.pridanex.de/update/changelog">
			  <updateSystemVersion>1</updateSystemVersion>
			  <uuid>%s</uuid>
			  <version>7.33.1</version>
			  <basedOnBuild>7330</basedOnBuild>
			  <updatesToBuild>7331</updatesToBuild>
			  <releaseDate>2026-11-30</releaseDate>
			  <author>Entwicklung</author>
			  <hotDeployment>true</hotDeployment>
			  <postUpdateExecutionScript>post.sh</postUpdateExecutionScript>
			  <changelogs><cl:changelog program="R6DRU">Druck korrigiert</cl:changelog></changelogs>
			</dmsupdate>
			""";

	/** Validierung wie DMSUpdatePackage.validateDocument (Import des Changelog-Schemas über den Klassenpfad) */
	private static Validator validator() throws SAXException {
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		factory.setResourceResolver(new ClasspathResourceResolver());
		return factory.newSchema(new StreamSource(UpdateEntryTest.class.getResourceAsStream("/res/xsd/dmsupdate.xsd"))).newValidator();
	}

	@Test
	@SuppressWarnings("unchecked")
	void updateDescriptionIsValidatedAndRead() throws Exception {
		String xml = String.format(UPDATE, "0f8fad5b-d9cb-469f-a165-70867728950e");
		validator().validate(new StreamSource(new StringReader(xml)));

		JAXBContext jc = JAXBContext.newInstance(UpdateEntry.class.getPackage().getName());
		UpdateEntry entry = ((JAXBElement<UpdateEntry>) jc.createUnmarshaller().unmarshal(new StringReader(xml))).getValue();
		assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", entry.getUuid());
		assertEquals("7.33.1", entry.getVersion());
		assertEquals(7330, entry.getBasedOnBuild());
		assertEquals(7331, entry.getUpdatesToBuild());
		assertEquals(30, entry.getReleaseDate().getDay());
		assertTrue(entry.isHotDeployment());
		assertNull(entry.getPreUpdateExecutionScript());
		assertEquals("post.sh", entry.getPostUpdateExecutionScript());
	}

	@Test
	void malformedUuidIsRejectedBySchema() throws Exception {
		String xml = String.format(UPDATE, "keine-uuid");
		assertThrows(SAXException.class, () -> validator().validate(new StreamSource(new StringReader(xml))));
	}
}
