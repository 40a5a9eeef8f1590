/*
 * Stand-in for Amazon's Login with Amazon SDK, which no registry serves. It signs nobody in for
 * real: see AuthorizationManager.
 */
package com.amazon.identity.auth.device.api.authorization;

public final class ProfileScope {
    static final String PROFILE = "profile";

    private ProfileScope() {
    }

    public static Scope profile() {
        return new Scope(PROFILE);
    }
}
