/*
 * JNA binding to shell32.dll, loaded into INSTANCE when the interface is initialized, exposing
 * IsUserAnAdmin.
 */
package de.pridanex.core.utils.jna;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Zugriff auf die Windows-Bibliothek shell32.dll.
 */
public interface Shell32 extends StdCallLibrary {

	Shell32 INSTANCE = Native.load("shell32", Shell32.class);

	boolean IsUserAnAdmin();
}
