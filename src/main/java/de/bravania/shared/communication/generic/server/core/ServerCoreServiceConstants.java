/*
 * String names of the methods of the server's core service. The string value, not the constant
 * name, identifies a method, so changing a value breaks callers that use the old one.
 */
package de.bravania.shared.communication.generic.server.core;

/**
 * Methoden des generischen Dienstes "core" auf dem Server
 */
public interface ServerCoreServiceConstants {

	/**
	 * Constant name and value differ: the value is getConnectedUsersInfos, with an extra s.
	 */
	String METHOD_GETCONNECTEDUSERINFOS = "getConnectedUsersInfos";
	String METHOD_SENDFILESTATUSCODES = "sendFileStatusCodes";
	String METHOD_GETOPENFILES = "getOpenFiles";
	String METHOD_GETCONFIGURATION = "getConfiguration";
	String METHOD_SETCONFIGURATION = "setConfiguration";
	String METHOD_REBOOTSERVER = "rebootServer";
	String METHOD_GETVALIDCOMPANYEMPLOYEE = "getValidCompanyEmployee";
	String METHOD_GETEMPLOYEEBYID = "getEmployeeById";
	String METHOD_EXECUTE = "execute";
	String METHOD_EXECUTECOBOLPROGRAM = "executeCobolProgram";
	String METHOD_FILESYSTEMLISTROOTS = "fileSystemListRoots";
	String METHOD_FILESYSTEMLISTFILES = "fileSystemListFiles";
	String METHOD_GETLOCALTIME = "getLocalTime";
}
