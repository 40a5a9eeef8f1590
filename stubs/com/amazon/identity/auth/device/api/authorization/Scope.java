/*
 * Stand-in for Amazon's Login with Amazon SDK, which no registry serves. It signs nobody in for
 * real: see AuthorizationManager.
 */
package com.amazon.identity.auth.device.api.authorization;

public class Scope {
    private final String name;

    Scope(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }
}
