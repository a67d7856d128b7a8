/*
 * Registers the installation file upload servlet with the OSGi HttpService at
 * /v1/system/installationarchives/upload while the component is active, and removes it on
 * deactivation. On activation it creates an InstallationFileUploadRestServiceImpl, hands it the
 * bound FileUploader and registers it. A registration failure is logged, not rethrown, so
 * activation still completes.
 */
package com.welvera.knxng.services.rest.installation.impl;

import com.welvera.knxng.services.installation.FileUploader;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class HttpUploadBinder {

    @Reference
    HttpService httpService;

    @Reference
    private FileUploader fileUploader;

    private final static String URL = "/v1/system/installationarchives/upload";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Activate
    protected void activate(final ComponentContext ctxt) {
        registerResources();
    }

    @Deactivate
    protected void deactivate(final ComponentContext ctxt) {
        unregisterResources();
    }

    private void registerResources() {
        // A new servlet instance is created on each activation; the uploader is set before
        // registration because setFileUploader is the only way the servlet receives it.
        InstallationFileUploadRestServiceImpl uploadServlet = new InstallationFileUploadRestServiceImpl();
        uploadServlet.setFileUploader(fileUploader);

        try {
            this.httpService.registerServlet(URL, uploadServlet, null, null);
        } catch (ServletException | NamespaceException e) {
            this.logger.error("Cannot bind InstallationFileUploadRestServiceImpl servlet", e);
        }        
    }
    
    private void unregisterResources() {
        this.httpService.unregister(URL);
    }
    
    protected void bindHttpService(final HttpService httpService) {
        this.httpService = httpService;
    }

    /**
     * The field is cleared only when the departing service is the bound one.
     */
    protected void unbindHttpService(final HttpService service) {
        if (httpService == service) {
            httpService = null;
        }
    }

    protected void bindFileUploader(final FileUploader fileUploader) {
        this.fileUploader = fileUploader;
    }

    protected void unbindFileUploader(final FileUploader uploader) {
        if (fileUploader == uploader) {
            fileUploader = null;
        }
    }
}
