/*
 * Builds Apache HTTP clients whose SSL context trusts either a configured trust store file or the
 * runtime's default trust material, and gives out the same kind of client through both factory
 * interfaces. Activation keeps the bundle context that sslContext reads its properties from, then
 * builds one shared client and registers it as a service. Deactivation unregisters that service
 * before closing the client.
 */
package com.ge.dspmicro.httpclient.impl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

/**
 * Makes the program's HTTP clients, and registers one shared client as an IHttpClient service for
 * the parts that take a client rather than a factory. HTTPS servers are trusted by the
 * certificates of the trust store named by the setting com.ge.dspmicro.httpclient.truststore.path
 * (with .password and .type), or, without it, by the Java runtime's own trust store.
 */
@Component(name = "com.ge.dspmicro.httpclient", immediate = true, provide = { IHttpClientFactory.class, IPredixCloudHttpClientFactory.class })
public class HttpClientFactoryImpl implements IHttpClientFactory, IPredixCloudHttpClientFactory {

    // Prefix of the framework properties read by sslContext; "path", "type" and "password" are
    // appended, e.g. TRUSTSTORE + "path".
    static final String TRUSTSTORE = "com.ge.dspmicro.httpclient.truststore.";

    // Set at the start of activate because sslContext reads the trust store properties through it,
    // so createHttpClient needs activate to have run first.
    private BundleContext context;
    private IHttpClient shared;
    private ServiceRegistration<IHttpClient> sharedRegistration;

    @Activate
    public void activate(ComponentContext ctx) throws ConfigurationException {
        context = ctx.getBundleContext();
        shared = createHttpClient();
        sharedRegistration = context.registerService(IHttpClient.class, shared, null);
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // Unregistering before closing keeps new consumers from getting the shared client while it
        // is closed; the null check covers an activation that threw before registering.
        if (sharedRegistration != null) {
            sharedRegistration.unregister();
            sharedRegistration = null;
        }
        deleteHttpClient(shared);
        shared = null;
    }

    @Override
    public IHttpClient createHttpClient() throws ConfigurationException {
        return new HttpClientImpl(HttpClientBuilder.create().setSSLContext(sslContext()).build());
    }

    @Override
    public IHttpClient createPredixCloudHttpClient() throws ConfigurationException {
        return createHttpClient();
    }

    @Override
    public void deleteHttpClient(IHttpClient client) {
        // Only clients of this class are closed; any other IHttpClient, and null, are ignored.
        if (client instanceof HttpClientImpl) {
            ((HttpClientImpl) client).close();
        }
    }

    private SSLContext sslContext() throws ConfigurationException {
        String path = context.getProperty(TRUSTSTORE + "path");
        // An unset or empty path falls back to the runtime's default SSL context, and type and
        // password are not read.
        if (path == null || path.isEmpty()) {
            return SSLContexts.createSystemDefault();
        }
        String type = context.getProperty(TRUSTSTORE + "type");
        String password = context.getProperty(TRUSTSTORE + "password");
        try (InputStream in = new FileInputStream(path)) {
            // An unset or empty type uses the JVM's default keystore type; an unset password loads
            // the store with a null password.
            KeyStore store = KeyStore.getInstance(type == null || type.isEmpty() ? KeyStore.getDefaultType() : type);
            store.load(in, password == null ? null : password.toCharArray());
            return SSLContexts.custom().loadTrustMaterial(store, null).build();
        } catch (Exception e) {
            // Any failure, such as a missing file, unknown type or wrong password, becomes a
            // ConfigurationException tied to the path property.
            throw new ConfigurationException(TRUSTSTORE + "path", e.toString(), e);
        }
    }
}
