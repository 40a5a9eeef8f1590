/*
 * Bridges JavaScript calls from a Cordova web view to the Login with Amazon SDK for authorization,
 * token lookup, profile fetch, sign-out and a stored deep-link capture flag. Calls enter through
 * execute, which runs each SDK action on Cordova's thread pool and answers the deep-link flag
 * actions at once. Authorize calls finish through the shared listener in initialize, so execute
 * must save their callback before the work starts. Token and profile calls pass their own
 * callbacks to the SDK listener. Scope lists in the options are turned into SDK scopes by a chain
 * of parse helpers that drop blank or null entries.
 */
package com.brivelio.amazon.lwa;

import android.util.Log;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that bridges JavaScript calls to Login with Amazon. Authorization results arrive
 * through one listener registered in initialize, which replies to the most recent authorize or
 * authorizeAVS call; every other action replies to its own call.
 */
public class CDVLoginWithAmazon extends CordovaPlugin {
    private static final String TAG = "CDVLoginWithAmazon";

    /**
     * Action names that JavaScript passes to execute; any other name makes execute return false.
     */
    private static final String ACTION_AUTHORIZE = "authorize";
    private static final String ACTION_AUTHORIZE_AVS = "authorizeAVS";
    private static final String ACTION_FETCH_USER_PROFILE = "getUserProfile";
    private static final String ACTION_GET_TOKEN = "getToken";
    private static final String ACTION_SIGNOUT = "signOut";

    private static final String ACTION_SET_DEEPLINK_CAPTURE_ENABLED = "setDeeplinkCaptureEnabled";
    private static final String ACTION_IS_DEEPLINK_CAPTURE_ENABLED = "isDeeplinkCaptureEnabled";

    /**
     * Keys read from the options object, which is the first element of the JavaScript args array.
     */
    private static final String OPTION_KEY_SCOPES = "scopes";
    private static final String OPTION_KEY_SCOPE_NAME = "name";
    private static final String OPTION_KEY_SCOPE_DATA = "data";
    private static final String OPTION_KEY_EXTRA_SCOPES = "extraScopes";
    private static final String OPTION_KEY_GRANT_TYPE = "grantType";
    private static final String OPTION_KEY_CODE_CHALLENGE = "codeChallenge";
    private static final String OPTION_KEY_CODE_CHALLENGE_METHOD = "codeChallengeMethod";

    /**
     * Keys required by authorizeAVS. The serial number key is also reused as the key inside the
     * product instance attributes sent with the alexa:all scope.
     */
    private static final String OPTION_KEY_DEVICE_SERIAL_NUMBER = "deviceSerialNumber";
    private static final String OPTION_KEY_PRODUCT_ID = "productID";

    /**
     * Keys of the JSON object that sendAuthorizeResult hands back to JavaScript.
     */
    private static final String FIELD_ACCESS_TOKEN = "accessToken";
    private static final String FIELD_AUTHORIZATION_CODE = "authorizationCode";
    private static final String FIELD_CLIENT_ID = "clientId";
    private static final String FIELD_REDIRECT_URI = "redirectUri";
    private static final String FIELD_USER = "user";

    /**
     * The only grantType values startActionStandardAuthorization maps to an SDK grant type; any
     * other value leaves the builder's own default in place.
     */
    private static final String GRANT_TYPE_ACCESS_TOKEN = "accessToken";
    private static final String GRANT_TYPE_AUTHORIZATION_CODE = "authorizationCode";

    private static final String KEY_PRODUCT_INSTANCE_ATTRS = "productInstanceAttributes";

    private static final String SCOPE_PROFILE = "profile";
    private static final String SCOPE_POSTAL_CODE = "postalCode";
    private static final String SCOPE_USER_ID = "userId";
    /**
     * Scopes always requested by authorizeAVS, ahead of any extra scopes.
     */
    private static final String SCOPE_ALEXA_ALL = "alexa:all";
    private static final String SCOPE_AVS_PRE_AUTH = "alexa:voice_service:pre_auth";
    /**
     * Code challenge method always sent by authorizeAVS, whatever the options say; the standard
     * authorize call takes its method from the options instead.
     */
    private static final String CODE_CHALLENGE_METHOD = "S256";

    /**
     * Created in initialize from the Cordova activity. Both authorize paths build their requests
     * on it, and onResume assumes it already exists.
     */
    private RequestContext requestContext;
    /** The latest authorize or authorizeAVS call, answered by the listener registered in initialize. */
    private CallbackContext savedCallbackContext;
    /**
     * Cleared to false by initialize and changed only by the set action; it is stored and reported
     * here and nothing else.
     */
    private boolean isDeeplinkCaptureEnabled;

    @Override
    public void onResume(boolean multitasking)
    {
        super.onResume(multitasking);
        // Passes the activity's resume on to the request context, which the Login with Amazon SDK
        // needs to deliver results to the listener registered in initialize.
        requestContext.onResume();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);
        isDeeplinkCaptureEnabled = false;
        // The listener is registered once, on the activity-bound context, and serves every later
        // authorize request built on this same context.
        requestContext = RequestContext.create(cordova.getActivity());
        requestContext.registerListener(new AuthorizeListener()
        {
            @Override
            public void onSuccess(AuthorizeResult authorizeResult)
            {
                Log.d(TAG, "authorize success: " + authorizeResult);
                // Replies to whichever authorize call was saved last, not to a callback tied to
                // this result.
                sendAuthorizeResult(authorizeResult, savedCallbackContext);
            }
            @Override
            public void onError(AuthError authError)
            {
                final String authErrMsg = "authorize error: " + authError;
                Log.d(TAG, authErrMsg);
                // Errors and cancellations both end up in the JavaScript error callback, only the
                // message text tells them apart.
                savedCallbackContext.error(authErrMsg);
            }
            @Override
            public void onCancel(AuthCancellation authCancellation)
            {
                final String authCancelMsg = "authorize cancelled: " + authCancellation;
                Log.d(TAG, authCancelMsg);
                savedCallbackContext.error(authCancelMsg);
            }
        });
        Log.d(TAG, "CDVLoginWithAmazon Initialized");
    }

    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        // A missing array, or a first element that is not a JSON object, leaves options null; each
        // action decides how to handle that.
        final JSONObject options = (args != null) ? args.optJSONObject(0) : null;
        // Saved before dispatch so the authorization listener can reply. Other calls leave it be.
        if (ACTION_AUTHORIZE.equals(action) || ACTION_AUTHORIZE_AVS.equals(action)) {
            savedCallbackContext = callbackContext;
        }

        // The SDK calls run on the thread pool and not on the WebView thread. Each one replies
        // later through a callback, and execute returns true at once.
        if (ACTION_AUTHORIZE.equals(action)) {
            cordova.getThreadPool().execute(new Runnable()
            {
                public void run()
                {
                    startActionStandardAuthorization(options, callbackContext);
                }
            });
        } else if (ACTION_AUTHORIZE_AVS.equals(action)) {
            cordova.getThreadPool().execute(new Runnable()
            {
                public void run()
                {
                    startActionAvsAuthorization(options, callbackContext);
                }
            });
        } else if (ACTION_FETCH_USER_PROFILE.equals(action)) {
            cordova.getThreadPool().execute(new Runnable()
            {
                public void run()
                {
                    startActionGetUserProfile(callbackContext);
                }
            });
        } else if (ACTION_GET_TOKEN.equals(action)) {
            cordova.getThreadPool().execute(new Runnable()
            {
                public void run()
                {
                    startActionGetToken(options, callbackContext);
                }
            });
        } else if (ACTION_SIGNOUT.equals(action)) {
            cordova.getThreadPool().execute(new Runnable()
            {
                public void run()
                {
                    startActionSignOut(callbackContext);
                }
            });
        } else if (ACTION_IS_DEEPLINK_CAPTURE_ENABLED.equals(action)) {
            // The deep-link flag actions only touch a field, so they answer on the calling thread.
            execGetDeeplinkCaptureEnabled(callbackContext);
        } else if (ACTION_SET_DEEPLINK_CAPTURE_ENABLED.equals(action)) {
            boolean isDeeplinkEnabled = false;
            if (args != null) {
                // optBoolean yields false when no first element is given, so a bare call turns
                // capture off.
                isDeeplinkEnabled = args.optBoolean(0);
            }
            execSetDeeplinkCaptureEnabled(callbackContext, isDeeplinkEnabled);
        } else {
            Log.i(TAG, "Action " + action + " doesn't exist");
            // Returning false tells Cordova the action is not handled, and JavaScript gets an
            // invalid-action error.
            return false;
        }
        return true;
    }

    private void sendUserResult(User user, CallbackContext callbackContext)
    {
        // Returns silently when no callback is given; otherwise the user's info map becomes the
        // success payload, and any failure in the conversion is reported as an error.
        Log.i(TAG, "sendUserResult(): " + user);
        if (callbackContext == null) {
            Log.i(TAG, "no saved context, skipping result send");
            return;
        }
        try {
            // The SDK's user-info map is copied into a JSONObject, so its keys become the
            // JavaScript object's fields.
            JSONObject userProfile = new JSONObject(user.getUserInfo());
            callbackContext.success(userProfile);
            Log.i(TAG, "sendUserResult() success!");
        } catch (Exception e) {
            final String userProfileErrMsg = "Trouble obtaining user, error: " + e.getMessage();
            callbackContext.error(userProfileErrMsg);
            Log.w(TAG, userProfileErrMsg);
        }
    }

    /**
     * Builds the reply shared by both authorize flows and by getToken. A null callback sends
     * nothing at all, while a null result becomes an error.
     */
    private void sendAuthorizeResult(AuthorizeResult authorizeResult, CallbackContext callbackContext)
    {
        Log.i(TAG, "sendAuthorizeResult(): " + authorizeResult);
        if (callbackContext == null) {
            Log.i(TAG, "no saved context, skipping result send");
            return;
        }
        if (authorizeResult == null) {
            callbackContext.error("sendAuthorizeResult() error: Authorize result is null");
            return;
        }
        JSONObject callbackData = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key instead of storing null. So a
            // result with an authorization code and no access token gives an object without an
            // accessToken field.
            callbackData.put(FIELD_ACCESS_TOKEN, authorizeResult.getAccessToken());
            callbackData.put(FIELD_AUTHORIZATION_CODE, authorizeResult.getAuthorizationCode());
            callbackData.put(FIELD_CLIENT_ID, authorizeResult.getClientId());
            callbackData.put(FIELD_REDIRECT_URI, authorizeResult.getRedirectURI());
            User user = authorizeResult.getUser();
            // The user field is added only when the result includes a user.
            if (user != null) {
                JSONObject userData = new JSONObject(user.getUserInfo());
                callbackData.put(FIELD_USER, userData);
            }
            callbackContext.success(callbackData);
            Log.i(TAG, "sendAuthorizeResult() success!");
        } catch (Exception e) {
            final String authResultErrMsg = "authorization result error: " + e.getMessage();
            callbackContext.error(authResultErrMsg);
            Log.w(TAG, authResultErrMsg);
        }
    }

    /**
     * Turns a scope name and optional data object into an SDK scope. A null or empty name yields
     * null, which callers treat as "skip this entry".
     */
    private Scope parseCustomScope(String scopeName, JSONObject scopeData) {
        Log.i(TAG, "parseCustomScope() name: " + scopeName + " data: " + scopeData);
        if ( (scopeName == null) || scopeName.isEmpty() ) {
            return null;
        }
        if (scopeData == null) {
            return ScopeFactory.scopeNamed(scopeName);
        }
        return ScopeFactory.scopeNamed(scopeName, scopeData);
    }

    private Scope parseCustomScopeFromConfigObject(JSONObject config)
    {
        Log.i(TAG, "parseCustomScopeFromConfigObject(): " + config);
        if (config == null) {
            return null;
        }
        // A config such as {"name":"alexa:all","data":{...}} gives a scope with data. An object
        // without a name yields null.
        return parseCustomScope(config.optString(OPTION_KEY_SCOPE_NAME, null),
            config.optJSONObject(OPTION_KEY_SCOPE_DATA));
    }

    /**
     * Accepts either an object entry with name and data keys, or a plain entry read as a scope
     * name. Out-of-range indexes and a null list return null.
     */
    private Scope parseCustomScopeAtIndex(JSONArray scopeList, final int index) {
        Log.i(TAG, "parseCustomScopeAtIndex(): " + index);
        if ( (scopeList == null) || (index < 0) || (index >= scopeList.length()) ) {
            return null;
        }
        JSONObject itemObj = scopeList.optJSONObject(index);
        if (itemObj != null) {
            return parseCustomScopeFromConfigObject(itemObj);
        }
        // Non-object entries are read as strings, so "profile" gives a scope named profile with no
        // data.
        return parseCustomScope(scopeList.optString(index, null), null);
    }

    /**
     * Returns null, never an empty array, when the list is null or gives no usable scope. That way
     * callers can test for null and fall back to their defaults.
     */
    private Scope[] parseCustomScopeList(JSONArray configuredScopeList) {
        Log.i(TAG, "parseCustomScopeList(): " + configuredScopeList);
        if (configuredScopeList == null) {
            return null;
        }
        ArrayList<Scope> scopes = new ArrayList<>();
        // Example: [null, "", "profile", {"name":"postalCode"}] skips the null and drops the empty
        // name. It returns two scopes, profile and postalCode, in list order.
        for (int i = 0; i < configuredScopeList.length(); i++) {
            if (configuredScopeList.isNull(i)) {
                continue;
            }
            Scope scope = parseCustomScopeAtIndex(configuredScopeList, i);
            if (scope != null) {
                scopes.add(scope);
            }
        }
        final int scopeCount = scopes.size();
        if (scopeCount > 0) {
            return scopes.toArray(new Scope[scopeCount]);
        }
        return null;
    }

    private void execSetDeeplinkCaptureEnabled(CallbackContext callbackContext, boolean isDeeplinkEnabled)
    {
        Log.i(TAG, "execSetDeeplinkCaptureEnabled(): " + isDeeplinkEnabled);
        // Replies with the stored value after setting it, so the set call echoes the new state.
        isDeeplinkCaptureEnabled = isDeeplinkEnabled;
        execGetDeeplinkCaptureEnabled(callbackContext);
    }

    private void execGetDeeplinkCaptureEnabled(CallbackContext callbackContext)
    {
        // Sent as the string "true" or "false" and not as a JSON boolean.
        final String isEnabledStr = Boolean.toString(isDeeplinkCaptureEnabled);
        Log.i(TAG, "execGetDeeplinkCaptureEnabled(): " + isEnabledStr);
        callbackContext.success(isEnabledStr);
    }

    /**
     * Asks the SDK for a token already granted for the requested scopes, without the authorize
     * flow. The result goes straight to this call's own callback rather than the saved one.
     */
    private void startActionGetToken(JSONObject options, final CallbackContext callbackContext)
    {
        Log.i(TAG, "startActionGetToken()");
        JSONArray configuredScopeList = (options != null) ? options.optJSONArray(OPTION_KEY_SCOPES) : null;
        Scope[] scopes = parseCustomScopeList(configuredScopeList);
        if (scopes == null) {
            // When no usable scopes are given (no options, no scopes key, or only blank entries),
            // the token is looked up for the profile scope alone.
            scopes = new Scope[]{ ProfileScope.profile() };
        }
        AuthorizationManager.getToken(cordova.getActivity(), scopes, new Listener<AuthorizeResult, AuthError>()
        {
            @Override
            public void onSuccess(AuthorizeResult authorizeResult)
            {
                Log.i(TAG, "get token success: " + authorizeResult);
                sendAuthorizeResult(authorizeResult, callbackContext);
            }
            @Override
            public void onError(AuthError authError)
            {
                final String authErrMsg = "get token error: " + authError;
                Log.i(TAG, authErrMsg);
                callbackContext.error(authErrMsg);
            }
        });
    }

    private void startActionGetUserProfile(final CallbackContext callbackContext)
    {
        Log.i(TAG, "startActionGetUserProfile()");
        // The profile is fetched through its own listener, which answers this call's callback and
        // not the saved authorize one.
        User.fetch(cordova.getActivity(), new Listener<User, AuthError>()
            {
            @Override
            public void onSuccess(User user)
            {
                Log.i(TAG, "get user profile success: " + user);
                sendUserResult(user, callbackContext);
            }

            @Override
            public void onError(AuthError authError)
            {
                final String userProfileErrMsg = "get user profile error: " + authError;
                Log.i(TAG, userProfileErrMsg);
                callbackContext.error(userProfileErrMsg);
            }
        });
    }

    private void startActionSignOut(final CallbackContext callbackContext)
    {
        Log.i(TAG, "startActionSignOut()");
        // Sign-out is given the application context rather than the activity, and it reports a
        // fixed success string.
        AuthorizationManager.signOut(cordova.getActivity().getApplicationContext(), new Listener<Void, AuthError>()
        {
            @Override
            public void onSuccess(Void param)
            {
                Log.i(TAG, "sign out success");
                callbackContext.success("sign out success");
            }

            @Override
            public void onError(AuthError authError)
            {
                final String signOutErrMsg = "sign out error: " + authError;
                Log.i(TAG, signOutErrMsg);
                callbackContext.error(signOutErrMsg);
            }
        });
    }

    private void startActionAvsAuthorization(JSONObject options, CallbackContext callbackContext)
    {
        Log.i(TAG, "startActionAvsAuthorization()");
        // The SDK is never called without a callback to report to.
        if (callbackContext == null) {
            return;
        }
        if (options == null) {
            // Unlike the standard flow, AVS needs options, because the serial number, product ID
            // and code challenge have no defaults.
            callbackContext.error("AVS Authorization options object required");
            return;
        }
        final JSONObject productInstanceAttributes = new JSONObject();
        final JSONObject productInstanceAttributeObject = new JSONObject();
        try {
            // getString throws JSONException when a key is missing, so a missing
            // deviceSerialNumber, productID or codeChallenge ends in the JSON error reply below,
            // and no authorize request is made.
            productInstanceAttributes.put(OPTION_KEY_DEVICE_SERIAL_NUMBER,
                options.getString(OPTION_KEY_DEVICE_SERIAL_NUMBER));
            // The alexa:all scope data takes the form {"productID": ...,
            // "productInstanceAttributes": {"deviceSerialNumber": ...}}.
            productInstanceAttributeObject.put(KEY_PRODUCT_INSTANCE_ATTRS, productInstanceAttributes);
            productInstanceAttributeObject.put(OPTION_KEY_PRODUCT_ID, options.getString(OPTION_KEY_PRODUCT_ID));

            ArrayList<Scope> scopeList = new ArrayList<>();

            JSONArray configuredScopeList = options.optJSONArray(OPTION_KEY_EXTRA_SCOPES);
            // Extra scopes use the same parsing as the standard flow, and a null result just means
            // none are added.
            Scope[] extraScopes = parseCustomScopeList(configuredScopeList);

            // Standard AVS scopes
            Scope alexaVoiceServicesPreAuthScope = ScopeFactory.scopeNamed(SCOPE_AVS_PRE_AUTH);
            Scope alexaVoiceServicesScope = ScopeFactory.scopeNamed(SCOPE_ALEXA_ALL, productInstanceAttributeObject);

            scopeList.add(alexaVoiceServicesPreAuthScope);
            scopeList.add(alexaVoiceServicesScope);

            // Add any extra scopes, if defined
            if (extraScopes != null) {
                scopeList.addAll(Arrays.asList(extraScopes));
            }

            final int scopeCount = scopeList.size();
            Log.i(TAG, "startAvsAuthorization() scope count: " + scopeCount);
            // No success reply is sent from here. The outcome reaches JavaScript through the
            // listener in initialize, which uses the callback execute saved.
            AuthorizationManager.authorize(
                new AuthorizeRequest.Builder( requestContext)
                    .addScopes(scopeList.toArray(new Scope[scopeCount]))
                    .forGrantType(AuthorizeRequest.GrantType.AUTHORIZATION_CODE)
                    .withProofKeyParameters(options.getString(OPTION_KEY_CODE_CHALLENGE), CODE_CHALLENGE_METHOD)
                    .build()
            );
        } catch (final JSONException e) {
            final String jsonErrMsg = "caught JSON exception: " + e;
            Log.i(TAG, "startAvsAuthorization() ERROR: " + jsonErrMsg);
            callbackContext.error(jsonErrMsg);
        } catch (final Exception e) {
            final String exceptionErrMsg = "caught exception: " + e;
            Log.i(TAG, "startAvsAuthorization() ERROR:  " + exceptionErrMsg);
            callbackContext.error(exceptionErrMsg);
        }
    }

    /**
     * Every option is optional here. With no options the request has no scopes, no explicit grant
     * type and no proof key, and only the builder's defaults apply. As with AVS, the outcome
     * arrives through the shared listener.
     */
    private void startActionStandardAuthorization(JSONObject options, CallbackContext callbackContext)
    {
        Log.i(TAG, "startActionStandardAuthorization()");
        try {
            AuthorizeRequest.Builder builder = new AuthorizeRequest.Builder(requestContext);
            Scope[] standardScopes = null;

            String grantType = null;
            String codeChallenge = null;
            String codeChallengeMethod = null;
            if (options != null) {
                grantType = options.optString(OPTION_KEY_GRANT_TYPE, null);
                codeChallenge = options.optString(OPTION_KEY_CODE_CHALLENGE, null);
                codeChallengeMethod = options.optString(OPTION_KEY_CODE_CHALLENGE_METHOD, null);
                JSONArray configuredScopeList = options.optJSONArray(OPTION_KEY_SCOPES);
                standardScopes = parseCustomScopeList(configuredScopeList);
            }
            if (standardScopes != null) {
                builder.addScopes(standardScopes); // Assuming 1 or more scopes will be passed
            }
            if (GRANT_TYPE_ACCESS_TOKEN.equals(grantType)) {
                builder.forGrantType(AuthorizeRequest.GrantType.ACCESS_TOKEN);
            } else if (GRANT_TYPE_AUTHORIZATION_CODE.equals(grantType)) {
                builder.forGrantType(AuthorizeRequest.GrantType.AUTHORIZATION_CODE);
            }
            // The proof key is attached only when both values are present; a challenge without a
            // method is silently dropped.
            if ( (codeChallenge != null) && (codeChallengeMethod != null) ) {
                builder.withProofKeyParameters(codeChallenge, codeChallengeMethod);
            }
            AuthorizationManager.authorize(builder.build());
        } catch (final Exception e) {
            final String exceptionErrMsg = "caught exception: " + e;
            Log.i(TAG, "startActionStandardAuthorization() ERROR: " + exceptionErrMsg);
            callbackContext.error(exceptionErrMsg);
        }
    }
}
