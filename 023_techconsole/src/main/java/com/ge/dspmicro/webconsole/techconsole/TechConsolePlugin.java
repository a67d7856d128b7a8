/*
 * Serves the technician console page inside the Felix web console and accepts file uploads for it.
 * renderContent stores a localized cloud-upload description in the request's variable resolver and
 * writes an HTML template that the constructor loads once. doPost sends the "upload" action
 * through upload and getFileItems. Those read multipart items from a request attribute, reject
 * empty files, sanitize the names and pass each item to the config manager taken from the
 * Activator's service tracker. Any other action goes to the superclass. The reply is JSON
 * describing the first stored file, or the file name and message of a FileConfigException.
 */
package com.ge.dspmicro.webconsole.techconsole;

import com.ge.dspmicro.webconsole.techconsole.model.FileInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.felix.webconsole.DefaultVariableResolver;
import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.apache.felix.webconsole.WebConsoleUtil;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Technician Console Plugin.
 */
public class TechConsolePlugin extends SimpleWebConsolePlugin {
    
    private static TechConsoleResources _resources = TechConsoleResources.getInstance();
    
    private static final String CLOUD_UPLOAD_DESCRIPTION = "cloudUploadDescription";
    
    // Constants for accessing parameters from the parameter map
    private static final String KEY_UPLOAD_FILE_ITEMS = "filesToUpload";
    /**
     * Request attribute that upload reads as a map from parameter names to values; the uploaded
     * FileItem array sits in it under KEY_UPLOAD_FILE_ITEMS.
     */
    private static final String KEY_FILE_UPLOAD_INFO_MAP = "org.apache.felix.webconsole.fileupload";
    
    private static final String KEY_ACTION = "action";
    private static final String UPLOAD_ACTION = "upload";
    private static final String FILE_UPLOAD_RESPONSE_TYPE = "application/json";
    private static final String KEY_DEST_DIR = "destdir";
    
    /**
     *  The Logger for this class
     */
    static Logger _logger = LoggerFactory.getLogger(TechConsolePlugin.class);
    
	private static final String CATEGORY = "Technician Console";
	private static final long serialVersionUID = 6616444879517733819L;
	private static final String TITLE = "%techconsole.pluginTitle";
	private static final String LABEL = "techconsole";
	
	private static final String[] CSS_REFS = {
				"/techconsole/res/css/bootstrap.min.css",
				"/techconsole/res/css/bootstrap-theme.min.css",
				"/techconsole/res/css/app.css",
			};
	
	
    private final String TEMPLATE;
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Default constructor
	 */
    public TechConsolePlugin() {
        super(LABEL, TITLE, CSS_REFS);
        
        // The page body is read once here and every renderContent call reuses the same string.
        TEMPLATE = readTemplateFile("/res/body.html");
    }
    
    /**
     * Render the content of this plugin, this is mainly passing back the HTML/JS page except when submitting config
     * @see org.apache.felix.webconsole.SimpleWebConsolePlugin#renderContent(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
	protected void renderContent(HttpServletRequest req, HttpServletResponse response) throws ServletException,
			IOException {
		
		// The cast assumes the console's resolver is a DefaultVariableResolver; the description
		// must be stored before the template is written.
		DefaultVariableResolver vars = (DefaultVariableResolver) WebConsoleUtil.getVariableResolver(req);
		vars.put(CLOUD_UPLOAD_DESCRIPTION, getCloudUploadDescription());

        response.getWriter().println( TEMPLATE );
	}

    /**
     * Generate a description for this plugin regarding how to upload config
     * 
     * @return the localized description text
     */
    private String getCloudUploadDescription() {
        boolean hasConfigReadyCallback = getTechConsoleConfigManager().isConfigReadyCallbackSet();
        String predixCloudUrl = getTechConsoleConfigManager().getPredixCloudServiceUrl();
        String extraUploadUrl = getTechConsoleConfigManager().getExtraUploadServiceUrl();
        
        // These two flags, together with hasConfigReadyCallback, pick one of six message variants:
        // both URLs set, neither set, or exactly one set.
        boolean hasBothUrl = (predixCloudUrl != null && extraUploadUrl != null);
        boolean noUrl = (predixCloudUrl == null && extraUploadUrl == null);
        
        // In the both-URL case the callback key gets the extra URL first, while the generic key
        // gets the Predix URL first.
        if (hasConfigReadyCallback) {
            // do the text with notification from callback
            if (hasBothUrl) {
                // has the extra upload string and predix cloud url both
                return _resources.getString("TechConsole.config.push.both.with.callback.description", extraUploadUrl, predixCloudUrl);
            } else if (noUrl) {
                // With no URL configured, the message argument is itself the localized "undefined"
                // text.
                return _resources.getString("TechConsole.config.push.with.callback.description", 
                        _resources.getString("TechConsole.config.push.cloud.url.undefined")
                        );
            } else {
                // Exactly one URL is non-null on this branch; for example, a null Predix URL with
                // an extra URL set passes the extra URL.
                return _resources.getString("TechConsole.config.push.with.callback.description", extraUploadUrl != null ? extraUploadUrl : predixCloudUrl);
            }
            
        } else {
            // do the text without notification from callback
            if (hasBothUrl) {
                // has the extra upload string and predix cloud url both
                return _resources.getString("TechConsole.config.push.both.generic.description", predixCloudUrl, extraUploadUrl);
            } else if (noUrl) {
                return _resources.getString("TechConsole.config.push.generic.description", 
                        _resources.getString("TechConsole.config.push.cloud.url.undefined")
                        );
            } else {
                return _resources.getString("TechConsole.config.push.generic.description", extraUploadUrl != null ? extraUploadUrl : predixCloudUrl);
            }
        }
        
    }

    /* (non-Javadoc)
     * @see org.apache.felix.webconsole.AbstractWebConsolePlugin#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {

        String action = WebConsoleUtil.getParameter(req, KEY_ACTION);
        // destDir may be null. It is sanitized later in upload, where a null name throws a
        // FileConfigException that ends up in the JSON reply.
        String destDir = WebConsoleUtil.getParameter(req, KEY_DEST_DIR);

        if (UPLOAD_ACTION.equals(action)) {
            PrintWriter responseWriter = resp.getWriter();
            resp.setContentType(FILE_UPLOAD_RESPONSE_TYPE);
            ObjectNode result = mapper.createObjectNode();
            List<FileInfo> filesUploaded = null;
            // upload throws FileConfigException for an empty file or an invalid name. Any other
            // runtime exception still reaches the finally block and then propagates.
            try {
                filesUploaded = upload(req, destDir);
                // only the first item from the returned list is reported
                if (filesUploaded.size() > 0) {
                    // send json with filename, size and timestamp
                    result.put("FileName", filesUploaded.get(0).getFileName());
                    // Only the first stored file is described: if three files are uploaded, the
                    // reply carries the first one's name, size and timestamp. An empty list gives
                    // "{}".
                    result.put("Bytes", filesUploaded.get(0).getBytes());
                    result.put("Timestamp", filesUploaded.get(0).getTimestamp());                          
                }
            } catch (FileConfigException e) {
                // On failure the JSON carries the offending file's name and the localized message
                // under "Error" instead of the size and timestamp fields.
                result.put("FileName", e.getFileName());
                result.put("Error", e.getMessage());
            } finally {
                // Written in finally so that a JSON body is sent and the writer closed on every
                // path through the try block.
                responseWriter.write(result.toString());
                responseWriter.close();
            }
        } else {
            // Requests without the upload action keep the default web console handling.
            super.doPost(req, resp);
        }       
    }

    /**
     * Upload the files from attribute key specified in KEY_UPLOAD_FILE_ITEMS
     * 
     * @param request
     * @param destDir
     * @return A list of FileInfo of the files uploaded.
     */
    private List<FileInfo> upload(HttpServletRequest request, String destDir) {
        List<FileInfo> uploadedFiles = new ArrayList<FileInfo>();
        
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>) request.getAttribute(KEY_FILE_UPLOAD_INFO_MAP);
        // With no multipart attribute nothing is uploaded, and doPost replies with an empty JSON
        // object.
        if ( params == null )
        {
            return uploadedFiles;
        }
        
        // All items are checked before any is stored, so one empty file rejects the whole batch.
        FileItem[] filesToUpload = getFileItems(params, KEY_UPLOAD_FILE_ITEMS);
        for ( int i = 0; i < filesToUpload.length; i++ )
        {
            final FileItem fileItem = filesToUpload[i];
            if (_logger.isDebugEnabled()) {
                _logger.debug("Uploading file: " + fileItem.getName() + " to " + destDir);
            }
            // Names are sanitized item by item, so an invalid file name throws partway through the
            // loop after earlier items have already been passed to uploadFile.
            FileInfo uploadedFile = getTechConsoleConfigManager()
                    .uploadFile(TechConsoleUtil.sanitizeFolderName(_logger, destDir),
                                TechConsoleUtil.sanitizeFileName(_logger, fileItem.getName()),
                                fileItem);
            
            uploadedFiles.add(uploadedFile);
        }
        
        return uploadedFiles;
    }
    
    private FileItem[] getFileItems(Map<String, Object> params, String name)
    {
        List<FileItem> files = new ArrayList<FileItem>();

        // The value under the given name is assumed to be a FileItem array; a missing entry yields
        // an empty result.
        FileItem[] items = (FileItem[]) params.get(name);
        if (items != null)
        {
            for (int i = 0; i < items.length; i++)
            {
                // ensure the file is not an attempt to add a parameter
                // by erroneously creating a file item from a form field
                if (!items[i].isFormField())
                {
                    // also check for zero length files
                    if (items[i].getSize() > 0L)
                    {
                        files.add(items[i]);
                    }
                    else
                    {
                        // An empty file is rejected rather than skipped, and its name is carried
                        // so doPost can report which file failed.
                        throw TechConsoleUtil.createFileConfigException(_logger, items[i].getName(), "TechConsole.config.upload.empty.content.error", null);
                    }
                }
                
            }
        }

        // Form fields are silently dropped, and the surviving non-empty file items keep their
        // original order.
        return files.toArray(new FileItem[files.size()]);
    }

	@Override
	public String getCategory() {
		return CATEGORY;
	}
	
    private ITechConsoleConfigManager getTechConsoleConfigManager() {
        // The service is looked up from the tracker on each call, so getCloudUploadDescription
        // performs three separate lookups.
        return Activator.techConsoleConfigMgrTracker.getService();
    }

}
