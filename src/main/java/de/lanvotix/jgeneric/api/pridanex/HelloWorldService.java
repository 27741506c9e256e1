/*
 * Declares a pridanex-rpc service named HelloWorldService with one method, exposed remotely as
 * SayHello. The method takes a HelloIn record holding a message, and Lombok's @Builder generates a
 * builder for that record.
 */
package de.lanvotix.jgeneric.api.pridanex;

import de.renvofen.jgeneric.JRpcMethod;
import de.renvofen.jgeneric.JRpcService;
import de.renvofen.jgeneric.RemoteException;
import lombok.Builder;

/**
 * pridanex-rpc service definition
 */
@JRpcService("HelloWorldService")
public interface HelloWorldService {


    @JRpcMethod("SayHello")
    void hello(HelloIn in) throws RemoteException;


    /**
     * IN Arguments for {@link #hello(HelloIn)}
     */
    @Builder
    record HelloIn(String message) {
    }
}
