/*
 * Loads a catalog XML document from a URL into four collections and makes them available to
 * readers on other threads. run() performs the load: loadFile moves the state from NOT_LOADED to
 * LOADING, importCatalog unmarshals the stream with JAXB and swaps in the parsed lists, and
 * catalogIsLoaded sets LOADED and wakes any waiters. Each getter first calls
 * waitForLoadingIsFinished, which blocks on loadingLock only while the state is LOADING.
 */
package com.welvera.easy.services.catalog.impl;

import com.welvera.easy.services.catalog.Catalog;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ObjectFactory;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.catalog.UserFunction;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogConfiguration implements Runnable {

    /**
     * Upper bound, in minutes, that each getter waits for a load in progress.
     */
    private static final int CATALOG_LOADING_TIMEOUT_MIN = 1;
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * These start empty, so getters return empty collections if run has not been called, the
     * stream was null, or parsing failed; importCatalog replaces them wholesale.
     */
    private Collection<ProductCatalog> products = new ArrayList<>();
    private Collection<ChannelCatalog> channels = new ArrayList<>();
    private Collection<ParameterCatalog> parameters = new ArrayList<>();
    private Collection<UserFunction> userFunctions = new ArrayList<>();

    private final URL catalogUrl;

    /**
     * Volatile so getters can read the state without holding loadingLock. It only moves forward,
     * from NOT_LOADED to LOADING to LOADED.
     */
    private volatile CatalogLoadingStateEnum catalogLoadingState;
    private Object loadingLock = new Object();

    public CatalogConfiguration(URL catalogUrl) {
        this.catalogUrl = catalogUrl;
        catalogLoadingState = CatalogLoadingStateEnum.NOT_LOADED;
    }

    public Collection<ChannelCatalog> getChannels() {
        waitForLoadingIsFinished(CATALOG_LOADING_TIMEOUT_MIN);
        return channels;
    }

    public Collection<ProductCatalog> getProducts() {
        waitForLoadingIsFinished(CATALOG_LOADING_TIMEOUT_MIN);
        return products;
    }

    public Collection<ParameterCatalog> getParameters() {
        waitForLoadingIsFinished(CATALOG_LOADING_TIMEOUT_MIN);
        return parameters;
    }

    public Collection<UserFunction> getUserFunctions() {
        waitForLoadingIsFinished(CATALOG_LOADING_TIMEOUT_MIN);
        return userFunctions;
    }

    private void importCatalog(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        try {
            Unmarshaller unmarshaller = JAXBContext.newInstance(ObjectFactory.class).createUnmarshaller();
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            // Disables external entity resolution in the stream reader that parses the document.
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            @SuppressWarnings("unchecked")
            JAXBElement<Catalog> root = (JAXBElement<Catalog>) unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(inputStream));
            // Only a root bound to Catalog replaces the collections; any other root leaves them
            // unchanged.
            if (root.getDeclaredType().equals(Catalog.class)) {
                Catalog catalog = root.getValue();
                products = catalog.getProducts().getProduct();
                channels = catalog.getChannels().getChannel();
                parameters = catalog.getParameters().getParameter();
                userFunctions = catalog.getUserfunctions().getUserfunction();
            }
        } catch (JAXBException | XMLStreamException e) {
            logger.error("Error while unmarshalling the xml catalog file", e);
        }
    }

    @Override
    public void run() {
        loadFile();
    }

    private void loadFile() {
        // Only the first run call loads; later calls see LOADING or LOADED and return at once.
        if (CatalogLoadingStateEnum.NOT_LOADED.equals(catalogLoadingState)) {
            catalogLoadingState = CatalogLoadingStateEnum.LOADING;
            try {
                if (catalogUrl != null) {
                    try (InputStream inputStream = catalogUrl.openStream()) {
                        importCatalog(inputStream);
                    } catch (IOException e) {
                        logger.error("Error while opening stream of catalog url {}", catalogUrl.getPath(), e);
                    }
                } else {
                    logger.error("catalog url is null");
                }
            } finally {
                // Done in finally so the state reaches LOADED and waiters are released even when
                // opening or parsing fails.
                catalogIsLoaded();
            }
        }
    }

    protected void catalogIsLoaded() {
        synchronized (loadingLock) {
            catalogLoadingState = CatalogLoadingStateEnum.LOADED;
            // Wakes every getter blocked in waitForLoadingIsFinished.
            loadingLock.notifyAll();
        }
    }

    // Blocks while the catalog is being loaded, for at most timeoutMin minutes
    protected void waitForLoadingIsFinished(int timeoutMin) {
        // Checked outside the lock so callers skip locking once loading is over or has not begun;
        // the loop below rechecks under the lock.
        if (CatalogLoadingStateEnum.LOADING.equals(catalogLoadingState)) {
            synchronized (loadingLock) {
                DateTime timeout = DateTime.now().plusMinutes(timeoutMin);
                while (CatalogLoadingStateEnum.LOADING.equals(catalogLoadingState) && timeout.isAfterNow()) {
                    try {
                        // Waits in 10-second slices so the deadline is rechecked even without a
                        // notify. With the 1-minute default, that is about six slices.
                        loadingLock.wait(10000l);
                    } catch (InterruptedException e) {
                        // The loop continues after an interrupt, so waiting still ends only on
                        // LOADED or the deadline.
                        logger.warn("thread interrupted while waiting for catalog loading", e);
                    }
                }
                if (CatalogLoadingStateEnum.LOADING.equals(catalogLoadingState)) {
                    logger.error("timeout is reached before catalog xml file has been loaded");
                    // Forced to LOADED so later callers stop waiting and read whatever collections
                    // are present.
                    catalogLoadingState = CatalogLoadingStateEnum.LOADED;
                }
            }
        }
    }

}
