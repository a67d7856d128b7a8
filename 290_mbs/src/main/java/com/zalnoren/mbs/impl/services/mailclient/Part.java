package com.zalnoren.mbs.impl.services.mailclient;

import java.util.Dictionary;

/**
 * One MIME part of a message as parsed from storage. Its body is found again by byte offset.
 */
public interface Part {

    /**
     * Returns the headers for this part.
     *
     * @return Dictionary instance
     */
    Dictionary getHeaders();


    /**
     * Returns the content type for this part
     *
     * @return the content type or null.
     */
    String getContentType();

    /**
     * Returns the file name of this part when it is an attachment.
     *
     * @return the attachment file name
     */
    String getAttachmentFilename();

    /**
     * Returns the disposition of this part
     *
     * @return disposition or null
     */
    String getDisposition();

    /**
     * Returns true if this part is multipart.
     *
     * @return true if multipart
     */
    boolean isMultipart();

    /**
     * Returns the offset of the body part for this mail part.
     *
     * @return the offset <code>int</code> value
     */
    int getBodyOffset();

    /**
     * Returns the inner parts of this part (if any).
     *
     * @return the inner parts for the part
     */
    Part[] getInnerParts();

}
