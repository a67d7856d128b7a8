/*
 * Decorates an SSLSocketFactory so that every socket it hands out gets its cipher suites and TLS
 * protocols from the device factory's TLS configuration. Each createSocket overload delegates to
 * the wrapped factory, casts the result to SSLSocket and passes it through configureSocket. An
 * empty configured list means the wrapped factory's or the socket's own values are kept. The
 * cipher-suite queries report the configured list in the same way.
 */
package com.zalnoren.mbs.impl.services.onvif;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wrapper for preferred SSLSocketFactory.
 */
public class SSLSocketFactoryWrapper extends SSLSocketFactory {
    // Wrapped socket factory.
    private final SSLSocketFactory origin;
    private final OnvifDeviceImpl onvifDevice;
    private final OnvifTLSConfiguration tlsConfiguration;

    public SSLSocketFactoryWrapper(SSLSocketFactory origin, OnvifDeviceImpl onvifDevice) {
        this.origin = origin;
        this.onvifDevice = onvifDevice;
        // The configuration object is captured once here; its lists are read again for every
        // socket.
        this.tlsConfiguration = onvifDevice.getFactory().getTLSConfiguration();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return setupPreferredDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return setupPreferredSupportedCipherSuites();
    }

	@Override
	public Socket createSocket(String host, int port) throws IOException {
        logMessage("Creating socket type 1, host: " + host + ", port: " + port, host);
	    // The cast assumes the wrapped factory returns SSL sockets; any other socket type throws
	    // ClassCastException.
	    return configureSocket((SSLSocket) origin.createSocket(host, port), host);
	}
	
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		logMessage("Creating socket type 2, host: " + host + ", port: " + port, host.getHostAddress());
		return configureSocket((SSLSocket) origin.createSocket(host, port), host.getHostAddress());
	}
	
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
	    logMessage("Creating socket type 3, socket: " + s + ", host: " + host + ", port: " + port + ", autoClose: " + autoClose, host);
		return configureSocket((SSLSocket) origin.createSocket(s, host, port, autoClose), host);
	}
	
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		logMessage("Creating socket type 4, host: " + host + ", port: " + port + ", localHost: " + localHost + ", localPort: " + localPort, host);
		return configureSocket((SSLSocket) origin.createSocket(host, port, localHost, localPort), host);
	}
	
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		logMessage("Creating socket type 4, address: " + address + ", port: " + port + ", localAddress: " + localAddress + ", localPort: " + localPort, address.getHostAddress());
		return configureSocket((SSLSocket) origin.createSocket(address, port, localAddress, localPort), address.getHostAddress());
	}
	
	/**
	 * With configured protocols [TLSv1.2] the socket enables exactly TLSv1.2; with an empty list
	 * it keeps its current protocols.
	 */
	public String[] setupPreferredSupportedProtocols(SSLSocket sslSocket) {
	    List<String> enabledTLSVersionsByConfig = this.tlsConfiguration.getProtocols();  
	    return enabledTLSVersionsByConfig.isEmpty()? sslSocket.getEnabledProtocols()
                : enabledTLSVersionsByConfig.toArray(new String[0]);
	}
    
    private String[] setupPreferredDefaultCipherSuites() {
        List<String> enabledCipherSuites = this.tlsConfiguration.getCipherSuites();

        // With an empty configured list, the wrapped factory's defaults are used.
        return enabledCipherSuites.isEmpty() ? origin.getDefaultCipherSuites() : enabledCipherSuites
                .toArray(new String[0]);
    }
	
	private String[] setupPreferredSupportedCipherSuites() {
		List<String> enabledCipherSuites = this.tlsConfiguration.getCipherSuites();

		return enabledCipherSuites.isEmpty() ? origin.getSupportedCipherSuites() : enabledCipherSuites.toArray(new String[0]);
	}
	
    private Socket configureSocket(SSLSocket socket, String host) {
        // Uses the default-suite choice, so an empty configuration restores the wrapped factory's
        // defaults, not every supported suite.
        String[] cipherSuites = setupPreferredDefaultCipherSuites();

        logMessage("Set enabled Cipher Suites: " + Arrays.toString(cipherSuites), host);

		socket.setEnabledCipherSuites(cipherSuites);
		
		String[] protocols = setupPreferredSupportedProtocols(socket);
		logMessage("Set enabled TLS protocols: " + Arrays.toString(protocols), host);
		socket.setEnabledProtocols(protocols);

		return socket;
	}

	private void logMessage(String s, String host) {
        // Falls back to the host when the device has no ID yet.
        Log.debug("[ONVIF SSL][" + (onvifDevice.getID() == null ? host : onvifDevice.getID()) + "] " + s);
    }
}
