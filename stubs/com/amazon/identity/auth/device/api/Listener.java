/*
 * Stand-in for Amazon's Login with Amazon SDK, which no registry serves. It signs nobody in for
 * real: see authorization/AuthorizationManager.
 */
package com.amazon.identity.auth.device.api;

public interface Listener<T, U> {
    void onSuccess(T result);

    void onError(U error);
}
