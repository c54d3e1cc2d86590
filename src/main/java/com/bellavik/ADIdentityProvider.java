/*
 * Extends Keycloak's OIDC identity provider so the token request sent for an authorization code
 * also names a target resource. The callback hands back an inner endpoint that reuses the parent's
 * handling of the redirect and logout callbacks. Only its token-request step changes: a resource
 * parameter is appended before the code is exchanged.
 */
package com.bellavik;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.keycloak.OAuth2Constants;
import org.keycloak.broker.oidc.OIDCIdentityProvider;
import org.keycloak.broker.oidc.OIDCIdentityProviderConfig;
import org.keycloak.broker.provider.util.SimpleHttp;
import org.keycloak.events.EventBuilder;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

public class ADIdentityProvider extends OIDCIdentityProvider {

    /**
     * The form field name added to the token request; the value sent is GRAPH_API_RESOURCE.
     */
    private static final String RESOURCE_PARAM = "resource";

    private static final String GRAPH_API_RESOURCE = "https://graph.windows.net";

    public ADIdentityProvider(KeycloakSession session, OIDCIdentityProviderConfig config) {
        super(session, config);
    }

    @Override
    public Object callback(RealmModel realm, AuthenticationCallback callback, EventBuilder event) {
        // Each callback gets a new inner endpoint, which can reach the provider's constants.
        return new CustomEndpoint(callback, realm, event);
    }

    public class CustomEndpoint extends OIDCIdentityProvider.OIDCEndpoint {
        public CustomEndpoint(AuthenticationCallback callback, RealmModel realm, EventBuilder event) {
            super(callback, realm, event);
        }

        @Override
        public SimpleHttp generateTokenRequest(String authorizationCode) {
            // The parent builds the full code-exchange request first, then one more form parameter
            // is appended.
            return super.generateTokenRequest(authorizationCode).param(RESOURCE_PARAM, GRAPH_API_RESOURCE);
        }

        /**
         * The JAX-RS annotations are repeated here so this override stays mapped to the same GET
         * request with the same query parameters.
         */
        @GET
        @Override
        public Response authResponse(@QueryParam(OAuth2Constants.STATE) String state,
                                     @QueryParam(OAuth2Constants.CODE) String authorizationCode,
                                     @QueryParam(OAuth2Constants.ERROR) String error) {
            return super.authResponse(state, authorizationCode, error);
        }

        /**
         * The logout_response sub-path is declared again so logout redirects still reach the
         * parent's handler.
         */
        @GET
        @Path("logout_response")
        @Override
        public Response logoutResponse(@Context UriInfo uriInfo, @QueryParam("state") String state) {
            return super.logoutResponse(uriInfo, state);
        }

    }
}
