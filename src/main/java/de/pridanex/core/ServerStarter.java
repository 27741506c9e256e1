package de.pridanex.core;

/**
 * Das Programm, das den Server gestartet hat (Umgebungsvariable SERVERSTARTER).
 */
public enum ServerStarter {
	SERVERSTARTER_NET, SERVERSTARTER_J, ECLIPSE, UNKNOWN
}
