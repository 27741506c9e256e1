/*
 * Represents one application started within a login session, together with the file handles it has
 * open, keyed by handle number. Every instance gets a start time and a session id drawn from a
 * counter shared by all instances. Because the handle map is transient, every access goes through
 * handles(), which recreates an empty map after deserialization.
 */
package de.pridanex.core.client;

import de.pridanex.api.client.ApplicationSession;
import de.bravania.shared.dto.ApplicationSessionDto;
import de.bravania.shared.dto.FileHandleDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Eine am Client gestartete Anwendung einer Anmeldung mit ihren geöffneten Dateien.
 */
class ApplicationSessionImpl implements ApplicationSession {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances in the process and starting at 1, so ids are unique only until the
     * process restarts.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int applicationId;
    private final int applicationSessionId;
    private final Date startTime;
    /** Die Datei-Handles werden beim Speichern der Sitzung nicht mitgenommen */
    private transient Map<Integer, FileHandleDto> fileHandles = new ConcurrentHashMap<>();

    ApplicationSessionImpl(int applicationId) {
        this.applicationId = applicationId;
        // A deserialized instance keeps its stored id, while the counter restarts at 1 after a
        // restart, so a stored id can also be issued to a new session.
        this.applicationSessionId = NEXT_ID.getAndIncrement();
        this.startTime = new Date();
    }

    @Override
    public int getApplicationId() {
        return applicationId;
    }

    @Override
    public int getApplicationSessionId() {
        return applicationSessionId;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public ApplicationSessionDto getApplicationSessionInfo() {
        ApplicationSessionDto info = new ApplicationSessionDto();
        info.setApplicationId(applicationId);
        info.setApplicationSessionId(applicationSessionId);
        return info;
    }

    @Override
    public Collection<FileHandleDto> getFileHandles() {
        // Returns a copy, so callers can iterate while handles are added or removed concurrently.
        return new ArrayList<>(handles().values());
    }

    @Override
    public FileHandleDto addFileHandle(int handleNumber, String file, int openMode, boolean withLock) {
        FileHandleDto fileHandle = new FileHandleDto(handleNumber, file, openMode, withLock);
        // A second add with the same handle number replaces the earlier handle without notice.
        handles().put(handleNumber, fileHandle);
        return fileHandle;
    }

    @Override
    public FileHandleDto findFileHandle(int handleNumber) {
        return handles().get(handleNumber);
    }

    @Override
    public FileHandleDto removeFileHandle(int handleNumber) {
        return handles().remove(handleNumber);
    }

    /**
     * After deserialization fileHandles is null. Synchronizing stops two threads from each
     * creating a map and losing handles put into the other.
     */
    private synchronized Map<Integer, FileHandleDto> handles() {
        if (fileHandles == null) {
            fileHandles = new ConcurrentHashMap<>();
        }
        return fileHandles;
    }

    @Override
    public String toString() {
        return "Anwendung " + applicationId + " (Sitzung " + applicationSessionId + ")";
    }
}
