/*
 * Servlet that accepts multipart/form-data uploads of installation files and passes each file part
 * to the FileUploader. Each uploaded file is first written to a temporary file by the uploader,
 * then uploaded under its base name, and the temporary file is removed afterwards. setFileUploader
 * must have been called and init must have run before any request, since doPost relies on both.
 */
package com.welvera.knxng.services.rest.installation.impl;

import com.welvera.knxng.services.installation.FileUploader;
import com.welvera.knxng.services.installation.exception.InstallationException;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallationFileUploadRestServiceImpl extends HttpServlet {
    private FileUploader fileUploader;
    protected static final String TMP_FOLDER = "/tmp";
    private static final long serialVersionUID = 1L;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private ServletFileUpload servletFileUpload;

    @Override
    public void init() throws ServletException {
        this.servletFileUpload = new ServletFileUpload(new DiskFileItemFactory());
    }

    public void setFileUploader(final FileUploader fileUploader) {
        this.fileUploader = fileUploader;
    }

    private void uploadFile(final String fileName, final InputStream fileContent) throws InstallationException {
        Path tmpFilePath = null;
        try {
            // The finally block asks the uploader to remove the temporary file whether the upload
            // succeeds or throws.
            tmpFilePath = this.fileUploader.writeInstallationFileToTmp(fileContent);
            this.fileUploader.upload(tmpFilePath, fileName);
        } finally {
            this.fileUploader.removeTemporaryInstallationFile(tmpFilePath);
        }
    }

    @Override
    protected synchronized void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException {
        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new ServletException("Content type is not multipart/form-data");
        }
        try {
            List<FileItem> items = this.servletFileUpload.parseRequest(request);

            for (FileItem item : items) {
                if (!item.isFormField()) {
                    // FilenameUtils.getName keeps only the last path segment of the
                    // client-supplied name, e.g. "C:\docs\home.txa" becomes "home.txa".
                    String fileName = FilenameUtils.getName(item.getName());
                    InputStream fileContent = item.getInputStream();
                    uploadFile(fileName, fileContent);
                }
            }
        } catch (Exception e) {
            this.logger.error("Cannot upload installation file", e);
            throw new ServletException(e);
        }
    }
}
