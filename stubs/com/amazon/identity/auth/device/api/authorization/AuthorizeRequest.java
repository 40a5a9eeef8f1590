/*
 * Stand-in for Amazon's Login with Amazon SDK, which no registry serves. It signs nobody in for
 * real: see AuthorizationManager.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AuthorizeRequest {
    public enum GrantType { ACCESS_TOKEN, AUTHORIZATION_CODE }

    final RequestContext requestContext;
    final List<Scope> scopes;
    final GrantType grantType;

    private AuthorizeRequest(Builder builder) {
        requestContext = builder.requestContext;
        scopes = new ArrayList<>(builder.scopes);
        grantType = builder.grantType;
    }

    public static class Builder {
        private final RequestContext requestContext;
        private final List<Scope> scopes = new ArrayList<>();
        private GrantType grantType = GrantType.ACCESS_TOKEN;

        public Builder(RequestContext requestContext) {
            this.requestContext = requestContext;
        }

        public Builder addScopes(Scope... scopes) {
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public Builder forGrantType(GrantType grantType) {
            this.grantType = grantType;
            return this;
        }

        /** The stand-in has no token endpoint that would check the verifier, so nothing is kept. */
        public Builder withProofKeyParameters(String codeChallenge, String codeChallengeMethod) {
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(this);
        }
    }
}
