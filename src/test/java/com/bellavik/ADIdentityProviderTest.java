/*
 * Checks that the token request built by the AD provider's callback endpoint carries the Graph API
 * resource. A dynamic proxy stands in for the session, the HTTP client provider and the HTTP
 * client at once, and captures the posted request instead of sending it. The provider comes from
 * ServiceLoader with only a token URL configured. Its endpoint then gets the session and URI info
 * injected before it builds a request for the code "alice".
 */
package com.bellavik;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ServiceLoader;

import javax.ws.rs.core.UriInfo;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.jboss.resteasy.spi.ResteasyUriInfo;
import org.junit.Test;
import org.keycloak.broker.provider.IdentityProviderFactory;
import org.keycloak.connections.httpclient.HttpClientProvider;
import org.keycloak.models.IdentityProviderModel;
import org.keycloak.models.KeycloakSession;

public class ADIdentityProviderTest {

    /**
     * Set by the proxy's execute handler to the POST the provider tried to send.
     */
    private HttpPost sent;

    @Test
    public void tokenRequestAsksForGraphApi() throws Exception {
        KeycloakSession session = (KeycloakSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {KeycloakSession.class, HttpClientProvider.class, HttpClient.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("execute")) {
                        // Any other call returns the proxy itself, so chained lookups of provider
                        // and client resolve to this same object.
                        return proxy;
                    }
                    sent = (HttpPost) args[0];
                    return null;
                });
        IdentityProviderModel model = new IdentityProviderModel();
        model.getConfig().put("tokenUrl", "https://login.microsoftonline.com/common/oauth2/token");
        // Takes the first factory found, so the AD factory must be the first one registered on the
        // classpath.
        IdentityProviderFactory factory = ServiceLoader.load(IdentityProviderFactory.class).iterator().next();
        ADIdentityProvider.CustomEndpoint endpoint =
                (ADIdentityProvider.CustomEndpoint) factory.create(session, model).callback(null, null, null);
        ResteasyProviderFactory.pushContext(KeycloakSession.class, session);
        ResteasyProviderFactory.pushContext(UriInfo.class, new ResteasyUriInfo(URI.create("http://localhost/")));
        // Both contexts are pushed first so that injection can fill the endpoint's session and URI
        // fields.
        ResteasyProviderFactory.getInstance().injectProperties(endpoint);

        endpoint.generateTokenRequest("alice").asResponse();

        // The form body is URL-encoded, so ":" appears as %3A and "/" as %2F.
        assertTrue(EntityUtils.toString(sent.getEntity()).contains("resource=https%3A%2F%2Fgraph.windows.net"));
    }
}
