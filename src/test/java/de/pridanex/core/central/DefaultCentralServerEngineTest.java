package de.pridanex.core.central;

import static de.pridanex.core.dms.cobol.acucobol.ACUDMSEngineTest.setField;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.pridanex.central.shared.generic.manufacturer.ford.FSARequest;
import de.pridanex.central.shared.generic.manufacturer.ford.FSAResponse;
import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerProperties;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.config.ServerConfigurationParameter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.central.CentralServer;

class DefaultCentralServerEngineTest {

    @Test
    void fsaQueryGoesToTheConfiguredCentralServer(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("fsa"));
        Files.writeString(dir.resolve("fsa/WF0AXXWPMAJR12345.txt"), "21B07;Softwareupdate Motorsteuergerät\n");
        try (CentralServer central = new CentralServer(0, dir)) {
            Properties settings = new Properties();
            settings.setProperty("central.server.url", central.getUrl());
            ServerContext context = ServerContext.getSingleInstance();
            setField(context, "serverConfig", new Configuration(settings, ServerConfigurationParameter.class));
            setField(context, "serverProperties", new ServerProperties(context));
            DefaultCentralServerEngine engine = new DefaultCentralServerEngine(context);

            FSARequest request = new FSARequest();
            request.setVin("WF0AXXWPMAJR12345");
            request.setEmployeeId(7);
            request.setUserId("jdoe1");
            request.setPaCode("04711");
            FSAResponse response = FSAResponse.parse(engine.genericRequest("Ford::WebGOASIS", "getFSA", request.toJSON()));

            assertFalse(response.isError());
            assertEquals(1, response.getFsaList().size());
            assertEquals("21B07", response.getFsaList().get(0).getCampNbr());
            assertEquals("Softwareupdate Motorsteuergerät", response.getFsaList().get(0).getCampMsgText());
        }
    }
}
