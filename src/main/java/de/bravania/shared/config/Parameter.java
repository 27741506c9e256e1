package de.bravania.shared.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kennzeichnet eine Konstante einer Parameter-Klasse als Konfigurationsparameter; der Wert der
 * Konstante ist der Schlüssel. Firmenparameter enthalten im Schlüssel den Platzhalter
 * "{company}".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter {

	/** Standardwert; leer bedeutet: kein Standardwert */
	String defaultValue() default "";

	/** Der Parameter wird je Firma eingestellt */
	boolean companyParameter() default false;
}
