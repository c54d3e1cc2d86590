/*
 * Registers an OIDC-based identity provider under the id "ad", shown as "Azure AD"; create wraps
 * the stored model in a standard OIDC config and passes it with the session to ADIdentityProvider.
 */
package com.bellavik;

import org.keycloak.broker.oidc.OIDCIdentityProviderConfig;
import org.keycloak.broker.oidc.OIDCIdentityProviderFactory;
import org.keycloak.models.IdentityProviderModel;
import org.keycloak.models.KeycloakSession;

public class ADIdentityProviderFactory extends OIDCIdentityProviderFactory {

    @Override
    public String getId() {
        return "ad";
    }

    @Override
    public String getName() {
        return "Azure AD";
    }

    @Override
    public ADIdentityProvider create(KeycloakSession session, IdentityProviderModel model) {
        // The model's settings, such as its token URL, are read through this OIDC config wrapper.
        return new ADIdentityProvider(session, new OIDCIdentityProviderConfig(model));
    }
}
