/*
 * Sends data streams to a configured host as asynchronous multipart HTTPS POSTs and reports each
 * transfer's outcome to the registered status callbacks. Activation copies the component
 * properties into a string table, assigns and persists a river UUID if none is set, builds the
 * river config and starts a status thread. send builds the multipart request, starts it on the
 * HTTP client and hands the resulting future to the status thread, along with a callback that
 * routes completion, failure or cancellation to the matching handler. The HTTP client and save URI
 * are created on first use and cleared on deactivate; modified restarts the component but keeps
 * its callbacks and ConfigurationAdmin.
 */
package com.ge.dspmicro.httpriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httpriver.send.api.HttpRiverSendRequest;
import com.ge.dspmicro.httpriver.send.api.IHttpRiverConfig;
import com.ge.dspmicro.httpriver.send.api.IHttpRiverSend;
import com.ge.dspmicro.httpriver.send.api.TransferStatus;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import aQute.bnd.annotation.component.Modified;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.ge.dspmicro.httpriver.send", provide = {IHttpRiverSend.class, IRiverSend.class},
configurationPolicy = ConfigurationPolicy.require,
designateFactory = HttpRiverSendImpl.HttpRiverConfiguration.class)
public class HttpRiverSendImpl implements IHttpRiverSend, IRiverSend {

    protected static Logger _logger = LoggerFactory.getLogger(HttpRiverSendImpl.class);
    // Supplies the log and exception message text, looked up by key and sometimes formatted with
    // an argument.
    private static HttpRiverResources _resources = HttpRiverResources.getInstance();

    private static final String URI_SCHEME_HTTP = "https";
    private static final String URI_PATH_VERSION = "/v1";
    private static final String URI_PATH_SAVE  = "/v1/save";

    private static final String DEFAULT_FILE_NAME = "userfile";

    // Part names of the multipart body; the content type, disposition and description names are
    // also the property keys that transfer reads.
    private static final String PARAM_TRANSFER_ID = "transferId";        // UUID of transfer
    private static final String PARAM_RIVER_ID = "riverId";              // UUID of river sender
    private static final String PARAM_RIVER_NAME = "riverName";          // String name of river sender
    private static final String PARAM_CONTENT_TYPE = "contentType";      // String content type
    private static final String PARAM_CONTENT_DISPOSITION = "contentDisposition";  // String content disposition [OPTIONAL]
    private static final String PARAM_CONTENT_DESCRIPTION = "contentDescription";  // String content description [OPTIONAL]
    private static final String PARAM_TIMESTAMP = "timestamp";           // Timestamp
    private static final String PARAM_DATA = "data";                     // InputStream to data bytes


    // Created on first send by getHttpClient, closed and set to null on deactivate, so the next
    // send creates a new one.
    protected IHttpClient asyncHttpClient;

    // Null before activation and after deactivation, in which case getRiverId and getRiverName
    // return null.
    private HttpRiverConfigImpl httpRiverConfig;
    private HttpRiverStatusThread statusThread;

    // Status callbacks notified by every handler; add and remove lock on the set itself.
    private HashSet<IRiverStatusCallback> callbacks = new HashSet<IRiverStatusCallback>();
    // Cached by getSaveDataUri and cleared on deactivate, so a changed destination host is used
    // after a modified restart.
    private URI saveDataUri;

    private ConfigurationAdmin configAdmin;
    // Holds only a route whose name is "HTTP River Route"; null until one is bound.
    private IValidateRoute httpRiverSenderRoute;
    private IPredixCloudHttpClientFactory predixHttpClientFactory;

    // Metatype description of a factory configuration; with the required policy, each factory
    // configuration gives a separate sender instance with its own river name and destination host.
    @Meta.OCD(name = "%httpRiverSend.name")
    interface HttpRiverConfiguration {
        @Meta.AD(id="com.ge.dspmicro.httpriver.send.river.name",
            required = true,
            name = "%riverName.name",
            description = "%riverName.description",
            deflt = "")
        String riverName();

        @Meta.AD(id="com.ge.dspmicro.httpriver.send.destination.host",
        required = true,
        name = "%destinationHost.name",
        description = "%destinationHost.description",
        deflt = "")
    String destinationHost();
    }

    public HttpRiverSendImpl() {
    }

    @Activate
    public void activate(ComponentContext ctx) {
        // Values are converted with toString so HttpRiverConfigImpl receives only strings; the
        // UUID key is not part of the metatype and is filled in below if absent.
        Dictionary<String, Object> origDictionary = ctx.getProperties();
        if (origDictionary != null) {
            Hashtable<String, String> riverProps = new Hashtable<String, String>();
            Enumeration<String> keys = origDictionary.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                riverProps.put(key,  origDictionary.get(key).toString());
            }
			String riverIdStr = riverProps.get("com.ge.dspmicro.httpriver.send.river.uuid");
			// A missing or empty UUID means this configuration has never been activated, so a new
			// UUID is generated, written to ConfigurationAdmin and used for this activation as
			// well.
			if (riverIdStr == null || riverIdStr.length() == 0) {
				// If there is no River ID, generate one and persist it back into the configuration.
				String riverInstancePid = riverProps.get("service.pid");
				UUID newRiverId = generateAndPersistRiverId(riverInstancePid);
				riverProps.put("com.ge.dspmicro.httpriver.send.river.uuid", newRiverId.toString());
			}
			// Create the main config to deal with here on.
			httpRiverConfig = new HttpRiverConfigImpl(riverProps);
            // A new status thread is started on each activation; modified stops the previous one
            // through deactivate first.
            statusThread = new HttpRiverStatusThread();
            new Thread(statusThread).start();

            // The factory reference is optional, so activation succeeds without it, but send
            // throws until a factory is bound.
            if (predixHttpClientFactory == null) {
                _logger.warn(_resources.getString("HttpRiverSendImpl.no_client_on_startup"));
            }

        } else {
            // Without properties there is no host or name to send with, so activation fails with a
            // RiverException.
            String message = _resources.getString("HttpRiverSendImpl.config.read.fail");
            _logger.error(message);
            throw new RiverException(message);
        }
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        if (callbacks != null) {
            callbacks.clear();
        }
        // The underlying client is closed; an IOException is ignored so the rest of deactivation
        // still runs.
        if (asyncHttpClient != null) {
            try {
                CloseableHttpClient client = (CloseableHttpClient) asyncHttpClient.getHttpClient();
                if (client != null) {
                    client.close();
                }
            } catch (IOException e) {
                // Squash this exception.
            }
            asyncHttpClient = null;
        }
        if (statusThread != null) {
            statusThread.stop();
        }

        // Clearing these makes the next activate and send rebuild the config and URI from the
        // current properties.
        httpRiverConfig = null;
        saveDataUri = null;
        configAdmin = null;
    }

    @Modified
    public void modified(ComponentContext ctx) {
        // deactivate clears the callbacks and ConfigurationAdmin, so both are copied first and
        // restored before activate; otherwise callbacks bound earlier would be lost and generating
        // a river UUID would have no ConfigurationAdmin.
        HashSet<IRiverStatusCallback> keptCallbacks = new HashSet<IRiverStatusCallback>(callbacks);
        ConfigurationAdmin keptConfigAdmin = configAdmin;
        deactivate(ctx);
        callbacks.addAll(keptCallbacks);
        configAdmin = keptConfigAdmin;
        activate(ctx);
    }



	// Returns a random UUID and stores it in the configuration under the UUID key; read or update
	// failures become RiverExceptions, and if no Configuration is returned the UUID is still
	// returned but not persisted.
	private UUID generateAndPersistRiverId(String riverInstancePid) {
		UUID newRiverId = UUID.randomUUID();
		Configuration config;
		try {
	    		config = configAdmin.getConfiguration(riverInstancePid);
		} catch (IOException e) {
         		String msg = _resources.getString("HttpRiverSendImpl.config.read.fail");
         		_logger.error(msg, e);
         		throw new RiverException(msg, e);
		}
		if (config != null) {
 	    		Dictionary<String,Object> configProps = config.getProperties();
			configProps.put("com.ge.dspmicro.httpriver.send.river.uuid", newRiverId.toString());
			try {
				config.update(configProps);
			} catch (IOException e) {
				String msg = _resources.getString("HttpRiverSendImpl.config.update.failed");
				_logger.error(msg, e);
				throw new RiverException(msg, e);
			}
		}
		return newRiverId;
	}

    @Override
    public IHttpRiverConfig getRiverConfig() {
        return httpRiverConfig;
    }

    // Creates the client on first call; if the factory throws ConfigurationException it is logged
    // and null is returned, and creation is tried again on the next call.
    protected IHttpClient getHttpClient() {
        if (asyncHttpClient == null) {
            try {
                asyncHttpClient = predixHttpClientFactory.createPredixCloudHttpClient();
            } catch (ConfigurationException cfe) {
                _logger.error("createPredixCloudHttpClient failed.", cfe);
            }
        }
        return asyncHttpClient;
    }

    // The transfer UUID is captured so each of the three outcomes can be reported for the right
    // transfer.
    protected FutureCallback<HttpResponse> createTransferCallback(final UUID transferId) {
        return new FutureCallback<HttpResponse>() {

            @Override
            public void completed(HttpResponse response) {
                handleRequestCompleted(transferId, response);
            }

            @Override
            public void failed(Exception ex) {
                handleRequestFailed(transferId, ex);
            }

            @Override
            public void cancelled() {
                handleRequestCancelled(transferId);
            }
        };
    }


    /**
     * Sends the request asynchronously as a multipart POST; the outcome is reported
     * to the registered status callbacks through the status thread.
     */
    @Override
    public UUID send(HttpRiverSendRequest request) {
        // The factory is checked before the request, so with no factory even a null request gives
        // a RiverException rather than a NullPointerException.
        if (predixHttpClientFactory == null) {
            throw new RiverException(new IllegalStateException(_resources.getString("HttpRiverSendImpl.no_identity_configured")));
        }
        if (request == null) {
            String message = _resources.getString("HttpRiverSendImpl.param.null");
            throw new NullPointerException(message);
        }
        HttpPost transferRequest  = new HttpPost(getSaveDataUri());

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Transfer ID, river ID, river name, content type and timestamp are always sent;
        // disposition and description parts are added only when non-null and non-empty.
        builder.addPart(PARAM_TRANSFER_ID, new StringBody(request.getTransferId().toString(), ContentType.MULTIPART_FORM_DATA));
        builder.addPart(PARAM_RIVER_ID, new StringBody(getRiverId().toString(), ContentType.MULTIPART_FORM_DATA));
        builder.addPart(PARAM_RIVER_NAME, new StringBody(getRiverName(), ContentType.MULTIPART_FORM_DATA));
        builder.addPart(PARAM_CONTENT_TYPE, new StringBody(request.getContentType().getMimeType(), ContentType.MULTIPART_FORM_DATA));
        String value = request.getContentDisposition();
        if (value != null && value.length() > 0) {
            builder.addPart(PARAM_CONTENT_DISPOSITION, new StringBody(value, ContentType.MULTIPART_FORM_DATA));
        }
        value = request.getContentDescription();
        if (value != null && value.length() > 0) {
            builder.addPart(PARAM_CONTENT_DESCRIPTION, new StringBody(request.getContentDescription(), ContentType.MULTIPART_FORM_DATA));
        }
        // Uses java.sql.Timestamp's text form in local time, of the shape yyyy-mm-dd
        // hh:mm:ss.fffffffff.
        builder.addPart(PARAM_TIMESTAMP, new StringBody(new Timestamp(System.currentTimeMillis()).toString(), ContentType.MULTIPART_FORM_DATA));
        String filename = request.getFileName();
        // A null or empty file name becomes "userfile" in the data part's filename.
        if (filename == null || filename.length() == 0) {
            filename = DEFAULT_FILE_NAME;
        }
        // The request's stream is wrapped, not read here; its bytes are read when the entity is
        // written.
        builder.addPart(PARAM_DATA, new InputStreamBody(request.getStream(), ContentType.APPLICATION_OCTET_STREAM, filename));
        HttpEntity multipartEntity = builder.build();
        transferRequest.setEntity(multipartEntity);
        Future<HttpResponse> result = getHttpClient().sendRequestAsync(transferRequest);
        // The transfer UUID is returned at once; its result reaches the callbacks later as a
        // TransferStatus.
        statusThread.addRequest(result, createTransferCallback(request.getTransferId()));
        return request.getTransferId();
    }

    private void handleRequestCompleted(UUID transferId, HttpResponse response) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("handleRequestCompleted() invoked with \n" +
                    "UUID: " + transferId + "\n" +
                    "HttpResponse: " + response);
        }
        HttpEntity responseEntity = response.getEntity();
        // A response with no entity is read as an empty stream, so the response text becomes an
        // empty string.
        try (InputStream responseStream = (responseEntity == null) ? new ByteArrayInputStream(new byte[0]) : responseEntity.getContent();
                Scanner scanner = new Scanner(responseStream);
                ) {
            int responseStatusCode = response.getStatusLine().getStatusCode();
            String responseString;
            // The \A delimiter makes the whole stream one token, so next returns the full body; an
            // empty body has no token and gives "".
            scanner.useDelimiter("\\A");
            responseString = (scanner.hasNext() ? scanner.next() : "");
            // Codes of 400 and above are logged as errors and lower codes as info, e.g. 201 as
            // info and 404 as error; either way callbacks get the real code and body.
            if (responseStatusCode >= 400) {
                String message = _resources.getString("HttpRiverSendImpl.transfer.completed.with.error");
                _logger.error(message);
                _logger.error("[" + responseStatusCode + "] " + responseString);
            } else {
                _logger.info(_resources.getString("HttpRiverSendImpl.transfer.completed"));
                _logger.info("["  + responseStatusCode + "] " + responseString);
            }
            TransferStatus transferStatus = new TransferStatus(transferId, getRiverName(), responseStatusCode, responseString);
            for (IRiverStatusCallback callback : callbacks) {
                callback.transferStatusChange(transferStatus);
            }
        } catch (UnsupportedOperationException | IOException e) {
            String message = _resources.getString("HttpRiverSendImpl.transfer.completed.with.error");
            _logger.error(message, e);
            throw new RiverException(message, e);
        }

    }

    private void handleRequestFailed(UUID transferId, Exception ex) {
        String message = _resources.getString("HttpRiverSendImpl.transfer.failed");
        _logger.error(message);
        // Failures are reported with code 500 and the exception message, which may be null.
        TransferStatus transferStatus = new TransferStatus(transferId, getRiverName(), 500, ex.getMessage());
        for (IRiverStatusCallback callback : callbacks) {
            callback.transferStatusChange(transferStatus);
        }

    }

    private void handleRequestCancelled(UUID transferId) {
        String message = _resources.getString("HttpRiverSendImpl.transfer.cancelled");
        _logger.error(message);
        // Cancellation is also reported with code 500, with the localized cancellation message as
        // its text.
        TransferStatus transferStatus = new TransferStatus(transferId, getRiverName(), 500, message);
        for (IRiverStatusCallback callback : callbacks) {
            callback.transferStatusChange(transferStatus);
        }
    }

    private URI getSaveDataUri() {
        if (saveDataUri == null) {
            String host = httpRiverConfig.getDestinationHost();
            String uriString = URI_SCHEME_HTTP + "://" + host + URI_PATH_SAVE;
            URI uri;
            try {
                uri = new URI(uriString);
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Destination URL: " + uri.toString());
                }
            } catch (URISyntaxException e) {
                String message = _resources.getString("HttpRiverSendImpl.url.invalid", uriString);
                _logger.error(message, e);
                throw new RiverException(message, e);
            }
            this.saveDataUri = uri;
        }
        return this.saveDataUri;
    }

    // Any number of callbacks may be bound; removeRiverStatusCallback is the matching unbind
    // method.
    @Reference(type='*')
    public void addRiverStatusCallback(IRiverStatusCallback callback) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("HttpRiverSendImpl.callback.added"));
        }
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void removeRiverStatusCallback(IRiverStatusCallback callback) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("HttpRiverSendImpl.callback.removed"));
        }
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    // The ConfigurationAdmin is needed by generateAndPersistRiverId during activation when no
    // river UUID is set.
    @Reference
    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = null;
    }

    @Reference(type='*')
    public void addValidateRoute(IValidateRoute validateRoute) {
        if (("HTTP River Route").equals(validateRoute.getRouteName()) ) {
            this.httpRiverSenderRoute = validateRoute;
        }
    }

    // Clears the field whenever any route with that name goes away.
    public void removeValidateRoute(IValidateRoute validateRoute) {
        if (("HTTP River Route").equals(validateRoute.getRouteName()) ) {
            this.httpRiverSenderRoute = null;
        }
    }

    @Override
    public UUID getRiverId() {
        return (httpRiverConfig == null) ? null : httpRiverConfig.getRiverId();
    }

    @Override
    public String getRiverName() {
        return (httpRiverConfig == null) ? null : httpRiverConfig.getName();
    }


    public IValidateRoute getValidateRoute() {
        return this.httpRiverSenderRoute;
    }

    @Override
    public UUID transfer(InputStream data, Map<String, String> properties) {
        // The property listing is built only when debug logging is on.
        if (_logger.isDebugEnabled()) {
            String debugPrint = "\nTransfer request properties: ";
            if (properties == null) {
                debugPrint = debugPrint + "null";
            } else {
                for (String key : properties.keySet()) {
                    debugPrint = debugPrint + "\n" + key + "=" + properties.get(key);
                }
            }
            _logger.debug(debugPrint);
        }
        HttpRiverSendRequest request = new HttpRiverSendRequest(data);
        if (properties != null) {
            String value = null;
            value = properties.get(PARAM_CONTENT_TYPE);
            if (value != null && value.length() > 0) {
                // ContentType.create takes the whole value as the MIME type without a charset,
                // e.g. "text/plain".
                request.setContentType(ContentType.create(value));
            }
            value = properties.get(PARAM_CONTENT_DISPOSITION);
            if (value != null && value.length() > 0) {
                request.setContentDisposition(value);
            }
            value = properties.get(PARAM_CONTENT_DESCRIPTION);
            if (value != null && value.length() > 0) {
                request.setContentDescription(value);
            }
        }
        return send(request);
    }


    // Optional binding; while it is unbound, send and transfer throw a RiverException.
    @Reference(type='?')
    public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory) {
        this.predixHttpClientFactory = predixHttpClientFactory;
    }

    public void unsetPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory) {
        this.predixHttpClientFactory = null;
    }

}
