/*
 * Interface for an application running inside a login session, identified by its application id
 * and session id. It tracks the files the application opened as FileHandleDto entries, which are
 * added, found and removed by handle number. Being Serializable, it can be written out together
 * with its LoginSession.
 */
package de.pridanex.api.client;

import de.bravania.shared.dto.ApplicationSessionDto;
import de.bravania.shared.dto.FileHandleDto;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

/**
 * Eine innerhalb einer {@link LoginSession} gestartete Anwendung mit den von ihr geöffneten Dateien.
 */
public interface ApplicationSession extends Serializable {

	int getApplicationId();

	int getApplicationSessionId();

	Date getStartTime();

	ApplicationSessionDto getApplicationSessionInfo();

	Collection<FileHandleDto> getFileHandles();

	FileHandleDto addFileHandle(int handleNumber, String file, int openMode, boolean withLock);

	FileHandleDto findFileHandle(int handleNumber);

	FileHandleDto removeFileHandle(int handleNumber);
}
