/*
 * Stand-in for Amazon's Login with Amazon SDK, which no registry serves. It signs nobody in for
 * real: see AuthorizationManager.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.Collections;
import java.util.Map;

public class User {
    private final Map<String, String> userInfo;

    User(String userId) {
        this.userInfo = Collections.singletonMap("user_id", userId);
    }

    public Map<String, String> getUserInfo() {
        return userInfo;
    }

    public static void fetch(Context context, Listener<User, AuthError> listener) {
        User user = AuthorizationManager.signedInUser();
        if (user == null) {
            listener.onError(new AuthError("nobody is signed in"));
        } else {
            listener.onSuccess(user);
        }
    }
}
