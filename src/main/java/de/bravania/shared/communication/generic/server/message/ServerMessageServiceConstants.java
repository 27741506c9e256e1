package de.bravania.shared.communication.generic.server.message;

/**
 * Methoden des generischen Nachrichtendienstes "message" auf dem Server
 */
public interface ServerMessageServiceConstants {
}
