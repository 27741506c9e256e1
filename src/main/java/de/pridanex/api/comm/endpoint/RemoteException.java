package de.pridanex.api.comm.endpoint;

/**
 * Ein Aufruf an die Gegenstelle konnte nicht übertragen oder nicht beantwortet werden, weil die
 * Verbindung nicht besteht oder abgebrochen ist.
 */
public class RemoteException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Raised by the session itself, while failures inside a service are reported as
	 * ServiceException.
	 */
	public RemoteException(String message) {
		super(message);
	}

	public RemoteException(String message, Throwable cause) {
		super(message, cause);
	}
}
