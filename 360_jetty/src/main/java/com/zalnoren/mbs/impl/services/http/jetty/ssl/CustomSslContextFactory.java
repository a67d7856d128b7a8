/*
 * A Jetty SslContextFactory that can hold a preset SSLParameters and copy selected fields from it
 * onto the parameters Jetty passes to customize. When no preset is stored, Jetty's default
 * customization runs unchanged.
 */
package com.zalnoren.mbs.impl.services.http.jetty.ssl;

import javax.net.ssl.SSLParameters;

import org.eclipse.jetty.util.ssl.SslContextFactory;

public class CustomSslContextFactory extends SslContextFactory {
    private SSLParameters sslParameters;

    public void setSSLparameters(SSLParameters sslParameters) {
        this.sslParameters = sslParameters;
    }

    public SSLParameters getSSLParameters() {
        return sslParameters;
    }

    @Override
    public SSLParameters customize(SSLParameters sslParams) {
        // Without stored parameters, the incoming object goes through the parent's handling
        // instead.
        if (sslParameters == null)
            return super.customize(sslParams);
        // Only the fields copied below are taken from the stored object; any other fields of it
        // are ignored.
        sslParams.setEndpointIdentificationAlgorithm(sslParameters.getEndpointIdentificationAlgorithm());
        sslParams.setUseCipherSuitesOrder(sslParameters.getUseCipherSuitesOrder());
        sslParams.setSNIMatchers(sslParameters.getSNIMatchers());
        sslParams.setCipherSuites(sslParameters.getCipherSuites());
        // Protocols come from the factory's own selected list, not from the stored parameters.
        sslParams.setProtocols(getSelectedProtocols());
        sslParams.setWantClientAuth(sslParameters.getWantClientAuth());
        sslParams.setNeedClientAuth(sslParameters.getNeedClientAuth());
        return sslParams;
    }

}
