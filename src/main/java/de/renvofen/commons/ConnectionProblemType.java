package de.renvofen.commons;

/**
 * Where a failed network call went wrong, as told by {@link Utils#checkForConnectionProblemSource}.
 */
public enum ConnectionProblemType {
    /** This machine could not reach the network (name resolution, route). */
    LOCAL_NETWORK,
    /** The remote host did not accept or answer the connection. */
    REMOTE_HOST,
    /** Not a connection problem. */
    FOREIGN_EXCEPTION
}
