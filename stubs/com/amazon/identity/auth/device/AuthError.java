/*
 * Stand-in for Amazon's Login with Amazon SDK, which no registry serves. It signs nobody in for
 * real: see api/authorization/AuthorizationManager.
 */
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
