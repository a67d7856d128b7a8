/*
 * Serves every request through the Equinox HttpServiceServlet, first offering it to an optional
 * websocket dispatcher servlet, which may handle it or let it fall through. The websocket servlet
 * may be attached before or after this servlet's own init; whichever comes second initializes it
 * with this servlet's ServletConfig. Init and destroy of the websocket servlet run with the thread
 * context class loader set to that servlet's loader and then restored, and a flag keeps each from
 * running twice. Failures there are logged, not thrown, so they never break this servlet's
 * lifecycle.
 */
package com.zalnoren.mbs.impl.services.http.jetty;

import com.zalnoren.mbs.services.websocket.servlet.WebsocketDispatcherServlet;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.equinox.http.servlet.HttpServiceServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet dispatches requests to the corresponding endpoints. Also it is the responsible 
 * for the initialization of the {@link WebsocketDispatcherServlet}. 
 */
public class RequestDispatcherServlet extends HttpServiceServlet {

	private static final Logger	LOGGER					= LoggerFactory.getLogger(RequestDispatcherServlet.class);

	private static final long	serialVersionUID		= 1L;
	
	/**
	 * Non-null only between init and destroy; setWebsocketDispatcherServlet uses it to decide
	 * between initializing now and waiting for init.
	 */
	private volatile ServletConfig config;
	private volatile WebsocketDispatcherServlet wsServlet;
	/**
	 * True only after a websocket servlet has been initialized and not yet destroyed.
	 */
	private volatile boolean isWsServletInitialized;
	
	public RequestDispatcherServlet() {
		super();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		this.config = config;
		if (wsServlet != null) {
			initWithOwnClassLoader(wsServlet, config);
		}
	}
	
	@Override
	public void destroy() {
		if (wsServlet != null) {
			destroyWithOwnClassLoader(wsServlet);
		}
		this.config = null;
		super.destroy();
	}
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		// The request goes to the Equinox dispatch when no websocket servlet is attached or when
		// it returns false.
		if (wsServlet == null || !wsServlet.processRequest(request, response)) {
			super.service(request, response);
		}
	}
	
	public void setWebsocketDispatcherServlet(WebsocketDispatcherServlet servlet) {
		this.wsServlet = servlet;
		if (this.config != null) {
			initWithOwnClassLoader(this.wsServlet, this.config);
		}
	}
	
	public WebsocketDispatcherServlet removeWebsocketDispatcherServlet() {
		// Destroys first and returns the destroyed instance, or null when none is set, so the
		// caller can release it.
		destroyWithOwnClassLoader(this.wsServlet);
		WebsocketDispatcherServlet result = this.wsServlet;
		this.wsServlet = null;
		return result;
	}	
	
	private void initWithOwnClassLoader(Servlet servlet, ServletConfig config) {
		if (!this.isWsServletInitialized) {
			// The flag is set before init runs, so a failed init still counts as initialized and
			// is later destroyed.
			this.isWsServletInitialized = true;
			ClassLoader oldClassloader = Thread.currentThread().getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(servlet.getClass().getClassLoader());
				servlet.init(config);
			} catch (Throwable e) {
				LOGGER.error("Failed to initialize WebsocketDispatcherServlet!", e); //$NON-NLS-1$
			} finally {
				// Restored in finally so the request or lifecycle thread keeps its own loader even
				// when init throws.
				Thread.currentThread().setContextClassLoader(oldClassloader);
			}
		}
	}
	
	private void destroyWithOwnClassLoader(Servlet servlet) {
		if (this.isWsServletInitialized) {
			this.isWsServletInitialized = false;
			ClassLoader oldClassloader = Thread.currentThread().getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(servlet.getClass().getClassLoader());
				servlet.destroy();
			} catch (Throwable e) {
				LOGGER.error("Failed to destroy WebsocketDispatcherServlet!", e); //$NON-NLS-1$
			} finally {
				Thread.currentThread().setContextClassLoader(oldClassloader);
			}
		}
	}	
}
