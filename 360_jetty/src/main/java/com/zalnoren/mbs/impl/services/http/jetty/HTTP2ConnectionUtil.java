/*
 * Builds Jetty connection factories and a TLS connector that serves HTTP/2 and HTTP/1.1 chosen by
 * ALPN. The HTTP/2 factories get per-connection rate control derived from the config's
 * maxEventsPerSecond.
 */
package com.zalnoren.mbs.impl.services.http.jetty;

import com.zalnoren.mbs.impl.services.http.jetty.config.HttpConfig;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http2.parser.RateControl;
import org.eclipse.jetty.http2.parser.WindowRateControl;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class HTTP2ConnectionUtil {
	private HTTP2ConnectionUtil(){}

	public static ServerConnector getSSLConnector(Server server, SslContextFactory sslContextFactory, HttpConfig config, HttpConfiguration httpsConfig){
		ConnectionFactory h2 = getConnectionFactory(httpsConfig, config.maxEventsPerSecond());
		ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();// currently no params
		// ALPN falls back to HTTP/1.1 when the client offers no protocol it knows.
		alpn.setDefaultProtocol("http/1.1");
		// Passing ALPN's protocol as the TLS factory's next protocol hands each decrypted
		// connection to ALPN, which selects h2 or HTTP/1.1; both factories share httpsConfig.
		SslConnectionFactory ssl = new SslConnectionFactory(sslContextFactory, alpn.getProtocol());
		ServerConnector sslConnector = new ServerConnector(server,ssl,alpn,h2,
				new HttpConnectionFactory(httpsConfig));
		return sslConnector;
	}
	
	public static ConnectionFactory getConnectionFactory(HttpConfiguration httpConfig, int maxEventsPerSecond){
		HTTP2ServerConnectionFactory h2 = new HTTP2ServerConnectionFactory(httpConfig);
		// Every connection this factory creates gets a RateControl from the factory chosen by
		// maxEventsPerSecond.
		h2.setRateControlFactory(getRateControlFactory(maxEventsPerSecond));
		return h2;
	}
	
	protected static RateControl.Factory getRateControlFactory(int maxEventsPerSecond){
		// Zero or a positive value gives a windowed limit of that many events per second; a
		// negative value such as -1 disables the limit for every endpoint.
		if(maxEventsPerSecond >= 0){
			return new WindowRateControl.Factory(maxEventsPerSecond);
		}else{//no rate control
			return new RateControl.Factory(){
				@Override
				public RateControl newRateControl(EndPoint endPoint) {
					return RateControl.NO_RATE_CONTROL;
				}
			};
		}
	}
}
