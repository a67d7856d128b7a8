/*
 * Uploads a zipped configuration archive to a cloud REST endpoint as a multipart POST.
 * pushZipConfig builds the body with buildUploadPostRequest and posts it through the injected HTTP
 * client to the URL given at construction. Any status other than 200 is logged and rethrown as a
 * RuntimeException whose message comes from the shared resource bundle.
 */
package com.ge.dspmicro.webconsole.techconsole;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will manage communication with config management server
 */
public class CloudConfigManagementClient {

    static Logger _logger = LoggerFactory.getLogger(CloudConfigManagementClient.class);
    private static final String DEVICE_ID_KEY = "deviceid";
    private static final String UPLOAD_FILE_KEY = "file";
    /**
     * Shared resource lookup, used here only to format the upload error message.
     */
    private static TechConsoleResources _resources = TechConsoleResources.getInstance();

    /**
     * http client instance
     */
    private IHttpClient httpClient;

    /**
     * Cloud platform URL for uploading configs
     */
    private String restServerUrl;

    public CloudConfigManagementClient(IHttpClient httpClient, String restServerUrl) {
        this.httpClient = httpClient;
        this.restServerUrl = restServerUrl;
    }

    public String getRestServerUrl() {
        return restServerUrl;
    }

    public IHttpClient getHttpClient() {
        return httpClient;
    }

    public void pushZipConfig(String deviceId, Path zipConfigs, String fileName)
                    throws InterruptedException, URISyntaxException {

        HttpResponseWrapper response = null;

        // new URI throws URISyntaxException for a malformed stored URL before any request is sent.
        response = httpClient.post(new URI(restServerUrl),
                        buildUploadPostRequest(deviceId, zipConfigs, fileName));

        // Only exactly 200 counts as success, so a 201 or 204 reply still throws.
        if (response.getStatusCode() != 200) {
            String errMsg = _resources.getString("TechConsole.config.push.http.error",
                            response.getStatusCode(), response.getReasonPhrase());
            _logger.error(errMsg);
            throw new RuntimeException(errMsg);
        }
    }

    /**
     * Builds the multipart body holding the zipped configs and the device id
     */
    private HttpEntity buildUploadPostRequest(String deviceId, Path zipConfigs, String fileName) {

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        // The "file" part carries the file at zipConfigs typed application/zip, and the server
        // sees fileName as its name, not the path's own file name.
        builder.addBinaryBody(UPLOAD_FILE_KEY, zipConfigs.toFile(),
                        ContentType.create("application/zip"), fileName);

        // The device id travels as a separate plain-text field, "deviceid", in the same body.
        builder.addTextBody(DEVICE_ID_KEY, deviceId, ContentType.TEXT_PLAIN);

        return builder.build();
    }
}
