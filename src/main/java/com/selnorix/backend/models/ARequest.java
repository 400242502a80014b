/*
 * A request's name keys both its payload in the sent map and its part of the reply, which goes to
 * handler.
 */
package com.selnorix.backend.models;

import java.util.Map;

public abstract class ARequest {

    public abstract String getName();

    public abstract Map<String, Object> getData();

    public abstract void handler(Map<String, Object> map);
}
