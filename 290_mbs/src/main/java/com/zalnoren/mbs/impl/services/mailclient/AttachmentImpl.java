package com.zalnoren.mbs.impl.services.mailclient;

import com.zalnoren.mbs.services.mailclient.Attachment;

import java.util.Dictionary;

/**
 * Class representing an attachment of <code>Message</code>.
 */
public class AttachmentImpl implements Attachment {

    /**
     * Index of <code>MessagePart</code> that this attachment concerns.
     */
    protected static final String ATT_INDEX = "ATTACHMENT INDEX";

    /**
     * The type of this attachment when represented by a MessagePart.
     */
    protected static final String ATT_TYPE = "ATTACHMENT TYPE";

    /**
     * The value of ATT_TYPE indicating that the attachment is represented
     * with a File.
     */
    protected static final String ATT_TYPE_FILE = "file";

    /**
     * The value of ATT_TYPE indicating that the attachment is represented
     * with a MessagePart.
     */
    protected static final String ATT_TYPE_PART = "part";

    /**
     * The value of ATT_TYPE indicating that the attachment is represented
     * with an InputStream.
     */
    protected static final String ATT_TYPE_STREAM = "stream";

    /**
     * Offset in the structured attachments file, where the information for
     * this attachment starts.
     */
    protected static final String ATT_OFFSET = "ATTACHMENT OFFSET";

    /**
     * The attachment boundary, if this attachment is part of a multipart file.
     */
    protected static final String ATT_BOUNDARY = "ATTACHMENT BOUNDARY";

    /**
     * Name of the <code>Attachment</code>.
     */
    public static final String ATT_NAME = "ATTACHMENT NAME";

    /**
     * Size of the <code>Attachment</code> in bytes.
     */
    public static final String ATT_SIZE = "ATTACHMENT SIZE";

    /**
     * Disposition of the <code>Attachment</code>.
     */
    public static final String ATT_DISP = "ATTACHMENT DISPOSITION";

    /**
     * Location of the raw <code>Attachment</code> data.
     */
    public static final String ATT_LOCATION = "ATTACHMENT LOCATION";

    /**
     * Content type.
     */
    public static final String CONTENT_TYPE = "Content-Type";

    /**
     * Instance of <code>Dictionary</code> containing this
     * <code>Attachment</code>.
     */
    private Dictionary properties;

    /**
     * Creates new <code>Attachment</code>, using the dictionary provided.
     *
     * @param props All properties of the new <code>Attachment</code>.
     */
    public AttachmentImpl(final Dictionary props) {
        // Keeps the given dictionary rather than a copy, so the setters write straight into the
        // caller's dictionary.
        this.properties = props;
    }

    /**
     * Gets the name of <code>Attachment</code>.
     *
     * @return <code>Attachment</code>'s name.
     */
    public String getName() {
        // The value must be a String, or the cast throws ClassCastException.
        return (String)this.properties.get(ATT_NAME);
    }

    /**
     * Gets the disposition of <code>Attachment</code>.
     *
     * @return <code>Attachment</code>'s disposition.
     */
    public String getDisposition() {
        return (String)this.properties.get(ATT_DISP);
    }

    /**
     * Returns the location, from which to get the attachment data.
     *
     * @return Location of attachment's data or <code>null</code>, if
     *         no location has been set.
     */
    public Object getLocation() {
        return this.properties.get(ATT_LOCATION);
    }

    /**
     * Returns size of <code>Attachment</code> in bytes.
     *
     * @return Size of <code>Attachment</code> in bytes or <code>0</code>, if
     *         <code>Attachment</code> size is unknown.
     */
    public int getSize() {
        // The stored size must be an Integer. Any other type fails the cast. A missing size reads
        // as 0.
        final Integer size = (Integer)this.properties.get(ATT_SIZE);
        if (size != null) {
            return size.intValue();
        }
        return 0;
    }

    /**
     * Returns <code>Attachment</code>'s content type.
     *
     * @return Content type of this attachment or <code>null</code>, if it is
     *         unknown.
     */
    public String getContentType() {
        // The key is the header name itself, so a dictionary built from message headers can be
        // read directly.
        return (String)this.properties.get(CONTENT_TYPE);
    }

    /**
     * Sets <code>Attachment</code>'s name.
     *
     * @param name The name, which will be passed to this <code>Attachment</code>.
     */
    public void setName(final String name) {
        this.properties.put(ATT_NAME, name);
    }

    /**
     * Sets <code>Attachment</code>'s disposition.
     *
     * @param disposition The disposition, which will be set to this
     *                    <code>Attachment</code>.
     */
    public void setDisposition(final String disposition) {
        this.properties.put(ATT_DISP, disposition);
    }

    /**
     * Sets <code>Attachment</code>'s location.
     *
     * @param location <code>Attachment</code>'s new location.
     */
    public void setLocation(final String location) {
        this.properties.put(ATT_LOCATION, location);
    }

    /**
     * Sets <code>Attachment</code>'s content type.
     *
     * @param contentType The new content type of this <code>Attachment</code>.
     */
    public void setContentType(final String contentType) {
        this.properties.put(CONTENT_TYPE, contentType);
    }

    /**
     * Adds specified property and value to the dictionary representing
     * <code>Attachment</code>.
     *
     * @param key Key of the property.
     * @param value Value of the property.
     */
    protected void put(final Object key, final Object value) {
        // This is the package's access point for the protected keys, such as ATT_INDEX, ATT_TYPE
        // and ATT_OFFSET, which have no public setters.
        this.properties.put(key, value);
    }

    /**
     * Gets property associated with specified key.
     *
     * @param key Key of the property.
     * @return Property corresponding to specified key.
     */
    protected Object get(final Object key) {
        return this.properties.get(key);
    }

}
