/*
 * Stand-in for Amazon's Login with Amazon SDK, which no registry serves. It signs nobody in for
 * real: see AuthorizationManager.
 */
package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

public final class ScopeFactory {
    private ScopeFactory() {
    }

    public static Scope scopeNamed(String name) {
        return new Scope(name);
    }

    /** The stand-in has no server to send the scope's data to, so only the name is kept. */
    public static Scope scopeNamed(String name, JSONObject data) {
        return new Scope(name);
    }
}
