package de.pridanex.core.sms;

import de.pridanex.core.dms.SMSAddressType;
import de.pridanex.core.engine.ServerEngine;

/**
 * Versendet SMS über das SMS-Gateway.
 */
public interface SMSEngine extends ServerEngine {

    /**
     * Übergibt eine SMS an das SMS-Gateway.
     *
     * @param firma       Firma, für die gesendet wird
     * @param kuerzel     Kürzel des sendenden DMS-Benutzers
     * @param hostName    Rechner, von dem die SMS ausgeht
     * @param hostAddress Adresse dieses Rechners
     * @param userName    Name des Absenders
     * @param reference   Bezeichnung des Vorgangs
     * @param addressId   ID des Empfängers im DMS (Kunde, Interessent, ...)
     * @param addressType Art des Empfängers
     * @param number      Rufnummer des Empfängers
     * @param text        Text der SMS
     * @param messageType Anlass der SMS
     * @param sendTime    Versandzeitpunkt (Epoch-Millisekunden); liegt er in der Vergangenheit, wird sofort versendet
     * @param flash       als Flash-SMS (direkt im Display) senden
     * @return die ID, unter der das Gateway die SMS führt
     */
    String sendSMS(int firma, String kuerzel, String hostName, String hostAddress, String userName, String reference, int addressId,
            SMSAddressType addressType, String number, String text, MessageType messageType, long sendTime, boolean flash) throws SMSException;
}
