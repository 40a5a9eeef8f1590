/*
 * Stand-in for Amazon's Login with Amazon SDK, which no registry serves. It signs nobody in for
 * real: see AuthorizationManager.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

/** Receives the outcome of the authorizations of a RequestContext it is registered on. */
public abstract class AuthorizeListener implements Listener<AuthorizeResult, AuthError> {
    public abstract void onCancel(AuthCancellation cancellation);
}
