/*
 * When a client disconnects, walks every login session and application session of that client and
 * removes each file handle still registered, logging a warning for each one. Connecting needs no
 * work, because no handles exist yet.
 */
package de.pridanex.core.utils;

import de.pridanex.api.client.ApplicationSession;
import de.pridanex.api.client.ClientConnectionListener;
import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.core.client.ClientEngine;
import de.pridanex.core.dms.DMSEngine;
import de.bravania.shared.dto.FileHandleDto;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entfernt beim Trennen eines Clients die noch als geöffnet geführten DMS-Dateien seiner Sitzungen,
 * damit sie nicht weiter als belegt gemeldet werden.
 */
public class OpenFilesCleanupListener implements ClientConnectionListener {

	private static final Logger LOG = LoggerFactory.getLogger(OpenFilesCleanupListener.class);

	public OpenFilesCleanupListener(ClientEngine clientEngine, DMSEngine dmsEngine) {
	}

	@Override
	public void clientConnected(ClientSession clientSession) {
		// Beim Verbinden sind noch keine Dateien geöffnet
	}

	@Override
	public void clientDisconnected(ClientSession clientSession) {
		// Handles are released across all of the client's logins and applications, not only those
		// of one session.
		for (LoginSession loginSession : clientSession.getLoginSessions()) {
			for (ApplicationSession applicationSession : loginSession.getApplicationSessions()) {
				// Iterates over a copy so that removeFileHandle can change the session's own
				// collection while the loop runs.
				List<FileHandleDto> handles = new ArrayList<>(applicationSession.getFileHandles());
				for (FileHandleDto handle : handles) {
					LOG.warn("Datei " + handle.getFile() + " (Handle " + handle.getHandleNumber() + ") war beim Trennen von " + clientSession + " noch geöffnet und wird freigegeben");
					// The handle is released by its number, taken from the copied DTO.
					applicationSession.removeFileHandle(handle.getHandleNumber());
				}
			}
		}
	}
}
