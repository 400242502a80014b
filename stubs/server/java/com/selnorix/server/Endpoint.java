// A stand-in server replacement for the app's site API, used by tests and the start command: one API method.
package com.selnorix.server;

/**
 * One API method, registered with ApiServer.on("module/method", req -> ...). It runs under the server's lock,
 * so it may read and change the State freely.
 */
@FunctionalInterface
public interface Endpoint {
    Reply handle(Request req) throws Exception;
}
