/*
 * Stand-in for Amazon's Login with Amazon SDK, which no registry serves. It signs nobody in for
 * real: see authorization/AuthorizationManager.
 */
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;

/** Holds the authorization in progress until the app comes back to the foreground. */
public class RequestContext {
    private final Context context;
    private AuthorizeListener listener;
    private AuthorizeRequest pendingRequest;

    private RequestContext(Context context) {
        this.context = context;
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    public synchronized void setPendingRequest(AuthorizeRequest request) {
        pendingRequest = request;
    }

    public void onResume() {
        AuthorizeRequest request;
        synchronized (this) {
            request = pendingRequest;
            pendingRequest = null;
        }
        if (request != null && listener != null) {
            AuthorizationManager.completeAuthorization(request, context, listener);
        }
    }
}
