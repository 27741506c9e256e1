package de.bravania.shared.service;

/**
 * Basis der Parameter-Klassen der dynamischen Services. Aktivierung, Debugging und Log-Level
 * dieser Services stehen nicht in ihrer Konfiguration, sondern in den Service-Eigenschaften der
 * Datenbank; die Parameter sind meist Firmenparameter.
 */
public interface AbstractDynamicServiceConfigurationParameter extends ServiceGlobals {
}
