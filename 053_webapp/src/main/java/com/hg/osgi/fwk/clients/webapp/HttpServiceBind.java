package com.hg.osgi.fwk.clients.webapp;

import com.hg.osgi.fwk.clients.webapp.config.WebAppRegistrationConfig;
import com.hg.osgi.fwk.security.httppermissions.context.HttpContextWithPermissions;
import com.hg.osgi.fwk.utils.http.DummyHttpContext;
import com.zalnoren.mbs.services.http.FiltersManager;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.util.acc.ACCAdmin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Designate(ocd = WebAppRegistrationConfig.class)
public class HttpServiceBind {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpServiceBind.class);

    private static final String PROPERTIES_FILE_PATH = "/application.properties";
    private static final String PROPERTIES_APP_NAME = "app.name";
    private static final String PROPERTIES_APP_PATH = "app.path";
    private static final String PROPERTIES_APP_REDIRECT = "app.redirect";

    private HttpService httpService;
    private FiltersManager filtersManager;
    private HttpRedirectFilter filter;
    private WebAppRegistrationConfig config;
    private PolicyAdmin policyAdmin;
    private ACCAdmin accAdmin;
    private ComponentContext compContext;
    private String redirectPath;
    private Map<String, String> registeredWebApps;

    /**
     * Method called on activation of the component.
     * 
     * @param ctxt the component context
     * @param config the web-app registration configuration
     */
    @Activate
    protected void activate(ComponentContext ctxt, WebAppRegistrationConfig config) {
        this.compContext = ctxt;
        this.config = config;
        registerResources();
    }

    /**
     * Method called on deactivation of the component.
     * 
     * @param ctxt the component context
     */
    @Deactivate
    protected void deactivate(ComponentContext ctxt) {
        unregisterResources();
    }

    /**
     * Register HTTP resources and filter.
     */
    private void registerResources() {
        // Must run before both registrations: it fills registeredWebApps and sets redirectPath,
        // which the filter step reads.
        this.registeredWebApps = listWebAppsToRegister();
        registerHttpResources();
        registerHttpRedirectFilter();
    }

    /**
     * Register the resources of all web-applications found.
     */
    private void registerHttpResources() {
        try {
            HttpContext defaultContext = httpService.createDefaultHttpContext();

            // Verify if we need to add Http Permissions Context.
            HttpContext httpContext = (config.enableHttpPermissions()) ? new HttpContextWithPermissions(defaultContext, policyAdmin, accAdmin) : defaultContext;

            // One NamespaceException stops the loop, so later web-apps are left unregistered while
            // earlier ones stay registered.
            for (Map.Entry<String, String> app : registeredWebApps.entrySet()) {
                LOGGER.debug("HttpServiceBind register resources url:{}, res: {}.", app.getKey(), app.getValue());
                httpService.registerResources(app.getKey(),
                        app.getValue(),
                        httpContext);
            }
        } catch (NamespaceException e) {
            LOGGER.error("An error occured during binding of root app with http service.", e);
        }
    }

    /**
     * Collects information from the application.properties file located in the bundle.
     * 
     * @return the web app properties.
     */
    private Map<String, String> listWebAppsToRegister() {
    	Map<String, String> webApps = new HashMap<>();
        try {
            // getResources returns every application.properties visible to the bundle, so several
            // web-apps can be registered from one component.
            Enumeration<URL> urls = compContext.getBundleContext().getBundle().getResources(PROPERTIES_FILE_PATH);
            if (urls != null) {
                while (urls.hasMoreElements()) {
                    readPropertyFile(webApps, urls.nextElement());
                }
            }
        } catch (IOException e) {
            LOGGER.error("HttpServiceBind an error occured while trying to get webapp information.", e);
        }
        return webApps;
    }

    /**
     * Read all required information from application.properties files.
     * 
     * @param webApps the map of web-applications
     * @param propertiesURL the path to application.properties file.
     */
    private void readPropertyFile(Map<String, String> webApps, URL propertiesURL) {
        try (InputStream stream = propertiesURL.openStream()) {
            // Load properties content.
            Properties properties = new Properties();
            properties.load(stream);

            // Extract the name.
            String name = config.baseUrl() + properties.getProperty(PROPERTIES_APP_NAME);

            // Extract the path to its resources.
            String path = properties.getProperty(PROPERTIES_APP_PATH);

            // Extracts redirect path.
            this.redirectPath = properties.getProperty(PROPERTIES_APP_REDIRECT);

            // Two files with the same resulting name keep only the later path.
            webApps.put(name, path);

        } catch (IOException ex) {
            LOGGER.error("HttpServiceBind an error occured while trying to read property file.", ex);
        }
    }

    /**
     * Registers a redirection filter to be able to redirect the url base path to the entry point.
     */
    private void registerHttpRedirectFilter() {
        // Without a redirect path no filter is created, leaving filter null for
        // unregisterResources.
        if (redirectPath != null && !redirectPath.isEmpty()) {
            LOGGER.debug("HttpServiceBind register redirect filter with url: {}.", redirectPath);
            DummyHttpContext dummy = new DummyHttpContext();
            this.filter = new HttpRedirectFilter(filtersManager, dummy, redirectPath);
            this.filter.registerFilter();
        }
    }

    /**
     * Unregisters all previously registered resources.
     */
    private void unregisterResources() {
        // Filter is removed before the resources so redirects stop before their targets go away.
        if (this.filter != null) {
            this.filter.unregisterFilter();
        }
        // Cleared so a later activation only redirects if the newly read files provide a path.
        this.redirectPath = null;

        // Unregisters every alias recorded at activation, including any that failed to register
        // during the loop.
        if (this.registeredWebApps != null) {
            for (String webApp : this.registeredWebApps.keySet()) {
                this.httpService.unregister(webApp);
            }
        }
    }

    /**
     * Method to bind an HttpService to this component.
     * 
     * @param service HttpService
     */
    @Reference
    protected void setHttpService(HttpService service) {
        this.httpService = service;
    }

    /**
     * Method to bind a FiltersManager to this component.
     *
     * @param service FiltersManager
     */
    @Reference
    protected void setFiltersManager(FiltersManager service) {
        this.filtersManager = service;
    }

    /**
     * Method to bind an PolicyAdmin to this component.
     *
     * @param service the policy admin.
     */
    @Reference
    protected void setPolicyAdmin(PolicyAdmin service) {
        this.policyAdmin = service;
    }

    /**
     * Method to bind an ACCAdmin to this component.
     *
     * @param service the ACCAdmin.
     */
    @Reference
    protected void setACCAdmin(ACCAdmin service) {
        this.accAdmin = service;
    }

}
