package com.zalnoren.mbs.impl.services.da.common.log;

/**
 * Holds values for the log object which has attributes added per log entity.
 * Typically each log entity could hold corresponding instances of this class
 * and there will be possible to differentiate messages from different threads
 * interpreting the same logic.
 *
 * Instances of this class are responsible for their own messages formatting.
 *
 */
public class ManagedLogObject {

    /** The header of the log message. */
    private String header;

    /** The application layer. */
    private String layer;

    /** Indicates whether this occassion has been registered as debug displayable. */
    private boolean hasDebug;

    /** The prefix to the message. */
    private String displayMsgPrefix;

    /**
     * Constructor that builds a log object for some id. This has the result that
     * the debug behaviour of the log object depends on corresponding log instance
     * property.
     *
     * @param id
     *            the id of the log object.
     * @param layer
     *            the application layer.
     * @param header
     *            the header of the log message.
     */
    protected ManagedLogObject(final String id, final String layer, final String header) {
        this.header = header;
        this.layer = layer;

        // Debug stays off until configuration sets it through set or setDebug.
        hasDebug = false;
        // The header and layer must be set before the prefix is built, as it reads both.
        setDisplayMsgPrefix(id);
    }

    /**
     * Sets whether the object is debug displayable.
     *
     * @param hasDebug
     *            whether debugs for this object are displayed.
     */
    public void setDebug(final boolean hasDebug) {
        this.hasDebug = hasDebug;
    }

    /**
     * Sets whether the object is debug displayable and changes the displaying
     * message prefix for this log object.
     *
     * @param hasDebug
     *            whether debugs for this object are displayed.
     * @param name
     *            the log object display name.
     */
    public void set(final String name, final boolean hasDebug) {
        setDebug(hasDebug);
        // The prefix is rebuilt, so later messages show the new name.
        setDisplayMsgPrefix(name);
    }

    /**
     * Indicates whether the debug is turned on/off for this object.
     *
     * @return whether the debug is turned on/off for this object.
     */
    public boolean hasDebug() {
        return hasDebug;
    }

    /**
     * Generates a prefix for the message according to this object.
     *
     * @param message
     *            the message to be prefixed.
     * @return the message with its prefix.
     */
    public String formatMessage(final String message) {
        return displayMsgPrefix + message;
    }

    /**
     * Builds the prefix for messages for this object.
     *
     * @param name
     *            the log object name (also display name for extern configuration)
     */
    private void setDisplayMsgPrefix(final String name) {
        // The prefix is built once here rather than per message; e.g. header "H", layer "L", name
        // "n" gives "[H] [L] [n] ".
        final StringBuffer sb = new StringBuffer(50);

        sb.append('[').append(header).append(']').append(' ');
        if (layer != null) {
            sb.append('[').append(layer).append(']').append(' ');
        }
        sb.append('[').append(name).append(']').append(' ');

        displayMsgPrefix = sb.toString();
    }

}
