package de.pridanex.core.sms;

/**
 * Anlass einer SMS.
 */
public enum MessageType {
    /** vom Benutzer am Client verfasst */
    individual,
    /** Geburtstagsgrüße ({@link GeburtstagsSMSJob}) */
    birthdayGreetings,
    /** Terminerinnerung ({@link TerminErinnerungJob}) */
    dateReminder
}
