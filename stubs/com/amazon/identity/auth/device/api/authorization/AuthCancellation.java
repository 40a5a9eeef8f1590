/*
 * Stand-in for Amazon's Login with Amazon SDK, which no registry serves. It signs nobody in for
 * real: see AuthorizationManager.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
    private final String description;

    AuthCancellation(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
