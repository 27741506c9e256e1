/*
 * Unchangeable id, name and description of one service method; ProtocolServer logs id and name
 * when a service is added, and toString gives e.g. "3:read (Liest)".
 */
package de.pridanex.api.comm.endpoint.service;

/**
 * Beschreibung einer Methode eines {@link Service}.
 */
public class ServiceMethod {

	private final int id;
	private final String name;
	private final String description;

	public ServiceMethod(int id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return id + ":" + name + " (" + description + ")";
	}
}
