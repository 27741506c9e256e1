package de.pridanex.core.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.SMSAddressType;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.config.ServerConfigurationParameter;

import java.lang.reflect.Field;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.sms.SmsGateway;

class SMSEngineImplTest {

    @Test
    void smsGoesToTheConfiguredGatewayAndRefusalsBecomeSMSException() throws Exception {
        try (SmsGateway gateway = new SmsGateway(0)) {
            Properties settings = new Properties();
            settings.setProperty("sms.gateway.url", gateway.getUrl());
            ServerContext serverContext = ServerContext.getSingleInstance();
            Field serverConfig = ServerContext.class.getDeclaredField("serverConfig");
            serverConfig.setAccessible(true);
            serverConfig.set(serverContext, new Configuration(settings, ServerConfigurationParameter.class));
            SMSEngineImpl engine = new SMSEngineImpl(serverContext);
            engine.initEngine();

            long later = System.currentTimeMillis() + 3_600_000L;
            String id = engine.sendSMS(1, "$wF", "host", "10.1.1.1", "SYSTEM", "Geburtstagsgrüße", 4711, SMSAddressType.CUSTOMER,
                    "0171 1234567", "Alles Gute", MessageType.birthdayGreetings, later, false);

            JSONObject sms = gateway.getReceived().get(0);
            assertEquals(id, sms.getString("id"));
            assertEquals("+491711234567", sms.getString("number"));
            assertEquals(java.time.Instant.ofEpochMilli(later).toString(), sms.getString("sendTime"));
            assertEquals("birthdayGreetings", sms.getString("messageType"));

            // Das Gateway weist die zu kurze Nummer ab
            assertThrows(SMSException.class, () -> engine.sendSMS(1, "$wF", "h", "a", "u", "r", 1, SMSAddressType.CUSTOMER,
                    "110", "Text", MessageType.dateReminder, 0L, false));
        }
    }

    @Test
    void unusableNumberOrEmptyTextIsRefusedBeforeSending() {
        assertThrows(SMSException.class, () -> SMSEngineImpl.buildRequest(1, "$wF", "h", "a", "u", "r", 1, SMSAddressType.CUSTOMER,
                "keine Nummer", "Text", MessageType.dateReminder, 0L, false));
        assertThrows(SMSException.class, () -> SMSEngineImpl.buildRequest(1, "$wF", "h", "a", "u", "r", 1, SMSAddressType.CUSTOMER,
                "0171 1234567", " ", MessageType.dateReminder, 0L, false));
    }
}
