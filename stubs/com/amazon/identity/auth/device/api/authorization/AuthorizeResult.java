/*
 * Stand-in for Amazon's Login with Amazon SDK, which no registry serves. It signs nobody in for
 * real: see AuthorizationManager.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
    private final String accessToken;
    private final String authorizationCode;
    private final String clientId;
    private final String redirectUri;
    private final User user;

    AuthorizeResult(String accessToken, String authorizationCode, String clientId, String redirectUri, User user) {
        this.accessToken = accessToken;
        this.authorizationCode = authorizationCode;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.user = user;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getClientId() {
        return clientId;
    }

    public String getRedirectURI() {
        return redirectUri;
    }

    public User getUser() {
        return user;
    }
}
