/*
 * Stand-in for Amazon's Login with Amazon SDK, which no registry serves. It signs nobody in for
 * real: one account, held in the app's process, grants every scope that is asked for, and its
 * tokens, codes and ids are generated here.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class AuthorizationManager {
    private static final String CLIENT_ID = UUID.randomUUID().toString();
    private static final User ACCOUNT = new User(UUID.randomUUID().toString());
    private static final Set<String> grantedScopes = new HashSet<>();
    private static String accessToken;
    private static boolean cancelNext;

    private AuthorizationManager() {
    }

    /** Hands the request to its context; it completes at the context's next onResume(). */
    public static void authorize(AuthorizeRequest request) {
        request.requestContext.setPendingRequest(request);
    }

    /** For a test's own call only: the next authorization that completes ends in onCancel. */
    public static synchronized void cancelNextAuthorization() {
        cancelNext = true;
    }

    public static synchronized void completeAuthorization(AuthorizeRequest request, Context context, AuthorizeListener listener) {
        if (cancelNext) {
            cancelNext = false;
            listener.onCancel(new AuthCancellation("sign-in cancelled"));
            return;
        }
        if (request.scopes.isEmpty()) {
            listener.onError(new AuthError("no scope requested"));
            return;
        }
        for (Scope scope : request.scopes) {
            grantedScopes.add(scope.getName());
        }
        String token = null;
        String authorizationCode = null;
        if (request.grantType == AuthorizeRequest.GrantType.AUTHORIZATION_CODE) {
            authorizationCode = UUID.randomUUID().toString();
        } else {
            token = accessToken = UUID.randomUUID().toString();
        }
        User user = grantedScopes.contains(ProfileScope.PROFILE) ? ACCOUNT : null;
        listener.onSuccess(new AuthorizeResult(token, authorizationCode, CLIENT_ID, redirectUri(context), user));
    }

    public static synchronized void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        boolean granted = true;
        for (Scope scope : scopes) {
            granted &= grantedScopes.contains(scope.getName());
        }
        listener.onSuccess(new AuthorizeResult(granted ? accessToken : null, null, CLIENT_ID, redirectUri(context), null));
    }

    public static synchronized void signOut(Context context, Listener<Void, AuthError> listener) {
        grantedScopes.clear();
        accessToken = null;
        listener.onSuccess(null);
    }

    static synchronized User signedInUser() {
        return grantedScopes.isEmpty() ? null : ACCOUNT;
    }

    private static String redirectUri(Context context) {
        return "amzn://" + context.getPackageName();
    }
}
