/*
 * Receives ZigBee Cluster Library frames for one profile, cluster and side through the OSGi event
 * service and answers the general attribute commands from a per-connection attribute cache.
 * setMessageFilter registers the instance as an EventHandler. handleEvent either handles each
 * event on the calling thread or queues it for run on a thread-pool worker. handleEventInternal
 * turns a message event into a ReceivedCommand, finds its metadata, parses the frame and
 * dispatches to processGeneralCommand or the overridable processClusterCommand. The attribute
 * handlers get state through getAttributeState, which builds entries from the supported-attribute
 * maps and the metadata and loads stored values via the ClustersManager; replies built here all go
 * through sendResponse.
 */
package com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common;

import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeEnumerationDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ProfileDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLFrameParser;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControl;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.SecurityDelegate;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * Implements EventHandler so it can be registered with the event service, and Runnable so the same
 * instance serves as the queue worker; subclasses override the process hooks and
 * handleCoordinatorConnection to add cluster-specific behaviour.
 */
public class Cluster implements EventHandler, Runnable  {

    /** Logger prefix */
    public final String LOG_PREFIX;

    /** The profile ID of the cluster. */
    protected final int profileId;

    /** The cluster ID of the cluster. */
    protected final int clusterId;

    /** The cluster description. */
    private ClusterDescription cluster;

    /** If specified is server or client cluster side. */
    protected final boolean isServer;

    /** The ID of the cluster. */
    protected final String id;

    /** The current state of the attributes, loaded from the database. */
    protected final Map<String, Attribute> iAttributes;

    /**
     * Contains all supported cluster attributes with the configuration of
     * each attributeID.
     */
    protected final Map<Integer, AttributeConfiguration> iSupportedAttributes;

    /**
     * Contains all supported cluster global attributes with the configuration
     * of each attributeID. Entries without a value get the default value from
     * the metadata in {@link #loadGlobalAttributesDefualtValues()}.
     */
    protected final Map<Integer, AttributeConfiguration> iSupportedGlobalAttributes;

    /**
     * OSGi LDAP filter fragment that setMessageFilter combines into the registration filter; while
     * it is null the cluster has no event registration.
     */
    protected String eventFilter;

    protected Log log;

    /**
     * Used by setMessageFilter to register the event handler service.
     */
    protected BundleContext bc;

    /** The clusters manager. */
    protected ClustersManager cManager;

    /** The <code>EventHandler</code> service registration reference. */
    private ServiceRegistration sReg;

    /** The events queue of the cluster. */
    private final List<Event> eQueue = new LinkedList<Event>();
    /**
     * Guards eQueue and running; handleEvent, run and dispose all synchronize on it.
     */
    private final Object eQueueLock = new Object();
    /**
     * True while a pool worker owns the queue; handleEvent sets it when it submits this instance,
     * and run clears it when it finds the queue empty, both under eQueueLock.
     */
    private boolean running;

    /**
     * Creates new <code>Cluster</code> instance with the specified cluster ID
     * and profile ID.
     *
     * @param profileId the profile ID of the cluster.
     * @param clusterId the cluster ID of the cluster.
     * @param isServer the server cluster side.
     */
    public Cluster(ClustersManager cManager, int profileId, int clusterId,
            boolean isServer, BundleContext bc, Log log) {
        this.cManager = cManager;
        this.profileId = profileId;
        this.clusterId = clusterId;
        // Prefix for every log line, built from the profile and cluster IDs in hexadecimal and the
        // side name, so messages from different cluster instances can be told apart.
        this.LOG_PREFIX = "[Cluster: "
                + ByteUtils.toHexString(profileId, 4, true, true) + "|"
                + ByteUtils.toHexString(clusterId, 2, true, true) + "|"
                + (isServer ? "Server" : "Client") + "] ";
        this.isServer = isServer;
        this.bc = bc;
        this.log = log;
        // Key passed to the ClustersManager when storing and loading attributes; see Id for its
        // format.
        this.id = Id(profileId, clusterId, isServer);
        // Attribute cache keyed by connection PID and attribute ID, filled lazily by
        // getAttributeState and emptied by dispose.
        this.iAttributes = new HashMap<String, Attribute>();
        this.iSupportedAttributes = new HashMap<Integer, AttributeConfiguration>();
        this.iSupportedGlobalAttributes = new HashMap<Integer, AttributeConfiguration>();
    }

    /**
     * Returns the live map, not a copy, so entries are added in place; getAttributeState,
     * isSuppoortedAttribute and discoverAttributes all read it.
     */
    public Map<Integer, AttributeConfiguration> getSupportedAttributes() {
        return iSupportedAttributes;
    }

    /**
     * Live map of global attribute configurations; loadGlobalAttributesDefualtValues fills in
     * missing values and removes entries without a default.
     */
    public Map<Integer, AttributeConfiguration> getSupportedGlobalAttributes() {
        return iSupportedGlobalAttributes;
    }

    /**
     * Unregisters the event handler, drops cached attribute state and empties the event queue; a
     * worker still running finishes its current event, then finds the queue empty, clears running
     * and exits.
     */
    public void dispose() {
        if (sReg != null) {
            sReg.unregister();
            sReg = null;
        }

        iAttributes.clear();

        synchronized (eQueueLock) {
            eQueue.clear();
            eQueueLock.notifyAll();
        }

        log.info(LOG_PREFIX + "Cluster " + getClusterName() + " was disposed.");
    }

    /**
     * Gets the ID of the cluster.
     *
     * @return The ID of the cluster.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the message filter.
     *
     * @return The message filter.
     */
    public String getMessageFilter() {
        return eventFilter;
    }

    /**
     * Sets the message filter.
     *
     * @param eventFilter The message filter.
     */
    public void setMessageFilter(String eventFilter) {
        if (log.getDebug()) {
            log.debug(LOG_PREFIX + "Set cluster filter: " + eventFilter, null);
        }
        this.eventFilter = eventFilter;

        // Any earlier registration is removed first, so calling this again replaces the filter,
        // and a null filter only unregisters.
        if (sReg != null) {
            log.info(LOG_PREFIX + "Remove cluster " + getClusterName());
            sReg.unregister();
            sReg = null;
        }

        // Without metadata the cluster stays unregistered even when a filter is given; this call
        // does not retry, so only a later setMessageFilter call registers it.
        if (getZCLMetadata() == null) {
            return;
        }

        if (eventFilter != null) {
            // Subscribes to three topics: ZigBee messages, device added and device removed.
            Dictionary properties = new Hashtable(2, 1.0F);
            properties.put("event.topics",
                    new String[] { "com/zalnoren/mbs/services/zigbee/message",
                            "com/zalnoren/mbs/services/zigbee/added",
                            "com/zalnoren/mbs/services/zigbee/removed" });

            // Cluster specific filter
            String filter = "(|(joining.the.network=true)(event.topics=com/zalnoren/mbs/services/zigbee/removed)"
                    + eventFilter + ")";
            // An event passes if it marks a device joining, is a removal event, or matches the
            // cluster's own fragment, which must itself be a complete parenthesized LDAP filter;
            // for example the fragment (cluster.id=6) yields
            // (|(joining.the.network=true)(event.topics=com/zalnoren/mbs/services/zigbee/removed)(cluster.id=6)).
            properties.put("event.filter", filter);

            // The handler is wrapped by SecurityDelegate before registration; matching events
            // reach handleEvent.
            sReg = bc.registerService(EventHandler.class.getName(),
                    SecurityDelegate.wrap(EventHandler.class, this, null, bc), properties);

            log.info(LOG_PREFIX + "Cluster " + getClusterName() + " was added.");

            // Notify the cluster of the already available coordinator connections
            Iterator<Map.Entry<String, CoordinatorConnection>> i = cManager
                    .getCoordinatorConnections().entrySet().iterator();
            // Each connection the ClustersManager currently holds is passed to
            // handleCoordinatorConnection, which does nothing here unless a subclass overrides it.
            while (i.hasNext()) {
                Map.Entry<String, CoordinatorConnection> eConnection = i.next();
                handleCoordinatorConnection(eConnection.getKey(), eConnection
                        .getValue());
            }
        }
    }

    /**
     * Looks the description up once and caches it; when metadata is missing it returns null and
     * tries again on the next call.
     */
    public ClusterDescription getClusterDescription() {
        if (cluster == null) {
            ZCLMetaDataService zcl = getZCLMetadata();
            if (zcl != null) {
                this.cluster = zcl.getGeneralClusterDescription(clusterId,
                        Integer.MAX_VALUE);
            }
        }

        return cluster;
    }

    public boolean isServerCluster() {
        return isServer;
    }

    public ZCLMetaDataService getZCLMetadata() {
        return cManager.getZCLMetadata();
    }

    public Timer getTimer() {
        return cManager.getTimer();
    }

    public EventAdmin getEventAdmin() {
        return cManager.getEventAdmin();
    }

    /**
     * Stores persistently the state of an attribute.
     *
     * @param attrId the attribute that will be stored in the database.
     */
    public void dbStoreAttribute(Attribute attrId) {
        // Delegates to the ClustersManager with this cluster's Id as the storage key.
        cManager.dbStoreAttribute(getId(), attrId);
    }

    /**
     * Gets the current state of an attribute of particular connection and cluster.
     *
     * @param connectionPid the PAN service PID.
     * @param attrId the attribute ID.
     * @return the current attribute state.
     */
    protected Attribute getAttributeState(String connectionPid,
            int attrId) {
        // A null PID yields null before any lookup.
        if (connectionPid == null) {
            return null;
        }

        // Cache key such as conn1-0 for attribute 0 on connection conn1, so the same attribute on
        // two connections has two separate entries.
        String id = connectionPid + '-' + attrId;
        Attribute attr = iAttributes.get(id);
        if (attr == null) {
            // Uses the server or client section of the cluster metadata according to the side of
            // this cluster.
            ClusterSectionDescription section = isServer ? getClusterDescription()
                    .getServerSectionDescription()
                    : getClusterDescription().getClientSectionDescription();

            // check if the attribute is supported for this cluster
            AttributeConfiguration def = getSupportedAttributes().get(
                    new Integer(attrId));
            // A cluster-specific configuration takes precedence over a global one with the same
            // ID.
            if (def == null) {
                // check if the attribute is global
                def = getSupportedGlobalAttributes().get(new Integer(attrId));
            }

            AttributeDescription attrDescription = section
                    .getAttributeDescription(attrId);
            // An Attribute is created only when both a configuration and a metadata description
            // exist, and its stored value is loaded before it is cached; otherwise null is
            // returned and nothing is cached, so the lookup repeats on the next call.
            if (def != null && attrDescription != null) {
                attr = new Attribute(connectionPid, this, def, attrDescription);
                cManager.dbLoadAttribute(getId(), attr);
                iAttributes.put(id, attr);
            }
        }
        return attr;
    }

    /**
     * Validates if the specified attribute is supported.
     *
     * @param attrId the attribute ID.
     * @return true if the specified attribute is supported for this cluster.
     */
    protected boolean isSuppoortedAttribute(int attrId) {
        // check if the attribute is supported for this cluster
        return getSupportedAttributes().containsKey(new Integer(attrId))
                || getSupportedGlobalAttributes().containsKey(new Integer(attrId));
    }

    /**
     * Obtains CoordinatorConnection identified by its PAN service PID.
     *
     * @param pid PAN service PID.
     * @return CoordinatorConnection
     */
    protected CoordinatorConnection getCoordinatorConnection(String pid) {
        return cManager.getCoordinatorConnection(pid);
    }

    /**
     * Obtains ZigBeeDevice identified by its ieee address.
     *
     * @param ieeeAddress IEEE address as byte array.
     * @param networkAddress NWK address as byte array.
     *
     * @return ZigBeeDevice object
     */
    public ZigBeeDevice getDeviceByIEEEAddress(byte[] ieeeAddress,
            byte[] networkAddress) {
        return cManager.getDeviceByIEEEAddress(ieeeAddress, networkAddress);
    }

    /**
     * Hook for device-added events, given the event's network and IEEE addresses; empty in this
     * class.
     */
    protected void processDeviceAnnounce(byte[] networkAddress, byte[] ieeeAddress) {
        // to be implemented by descendants
    }

    /**
     * Hook for device-removed events, given the event's PAN service PID and IEEE address; empty in
     * this class.
     */
    protected void processDeviceRemoved(String connectionPid, byte[] ieeeAddress) {
        // to be implemented by descendants
    }

    /**
     * Returning false makes handleEventInternal send an unsupported-command default response, so
     * an override must return true for each command it handles.
     */
    protected boolean processClusterCommand(CommandDescription command,
            Object[] parameters, ReceivedCommand iReceivedCmd) throws ZigBeeException {
        // to be implemented by descendants
        return false;
    }

    protected boolean processGeneralCommand(CommandDescription command,
            Object[] parameters, ReceivedCommand iReceivedCmd) throws ZigBeeException {
        // manufacturer specific general commands are not processed here
        if (!iReceivedCmd.isManufacturerSpecific()) {
            // Manufacturer-specific general commands skip the switch and return false, which leads
            // to an unsupported-command default response.
            int commandId = command.getIdentifier();
            // Each listed ID returns true even when its handler replies with error statuses; any
            // other ID returns false.
            switch (commandId) {
                case 0:
                    readAttributes(parameters, iReceivedCmd);
                    return true;

                case 2:
                    writeAttributes(parameters, iReceivedCmd);
                    return true;

                case 3:
                    writeAttributesUndivided(parameters, iReceivedCmd);
                    return true;

                case 5:
                    writeAttributesNoResponse(parameters, iReceivedCmd);
                    return true;

                case 6:
                    configureReporting(parameters, iReceivedCmd);
                    return true;

                case 8:
                    readReportingConfiguration(parameters, iReceivedCmd);
                    return true;

                case 10:
                    // Answered only with a default response of status 0, which sendDefaultResponse
                    // suppresses when the sender disabled default responses.
                    sendDefaultResponse(iReceivedCmd, 10, 0);
                    return true;

                case 11:
                    if (log.getDebug()) {
                        // A received default response needs no reply; parameters[0] and
                        // parameters[1] are only logged as the command and its status.
                        log.debug(LOG_PREFIX + "Received default response for command " + parameters[0]
                                + " with status " + parameters[1], null);
                    }
                    return true;

                case 12:
                    discoverAttributes(parameters, iReceivedCmd);
                    return true;

                default:
                    break;
            }
        }

        return false;
    }

    /**
     * Verifies the value of an attribute to be in defined from description set.
     *
     * @param attr to verify enumeration and ranges.
     * @param value to check if it is in the range.
     * @return true if the attribute is in definedValues set, otherwise false.
     */
    protected boolean isValidAttribute(Attribute attr, Object value) {
        // A missing description or a null value counts as valid, so only enumerated types that
        // list keys or ranges can ever reject a value.
        AttributeDescription description = attr.getDescription();
        // valid is value or description not defined
        if (description == null || value == null) {
            return true;
        }

        int type = description.getType();
        // 8-bit and 16-bit enumeration types
        if (type == 48 || type == 49) {
            if (!(description instanceof AttributeEnumerationDescription)) {
                return true; // valid if not enumeration implemented
            }
            AttributeEnumerationDescription aEnum = (AttributeEnumerationDescription) description;

            // Exact keys are compared with equals, so the boxed type of the value must match the
            // key type; an Integer 2 does not equal a Long 2.
            Enumeration aEnumValues = aEnum.getEnumeratedKeys();
            if (aEnumValues != null) {
                while (aEnumValues.hasMoreElements()) {
                    if (value.equals(aEnumValues.nextElement())) {
                        return true;
                    }
                }
            }

            // Ranges are int pairs of low and high, both inclusive, and apply only to Number
            // values; with a range of 3 to 7, a value of 5 passes and 8 fails.
            Enumeration aEnumValuesRange = aEnum.getEnumeratedRangeKeys();
            if (aEnumValuesRange != null && value instanceof Number) {
                int keyNumber = ((Number) value).intValue();
                while (aEnumValuesRange.hasMoreElements()) {
                    int[] range = (int[]) aEnumValuesRange.nextElement();
                    if (keyNumber >= range[0] && keyNumber <= range[1]) {
                        return true;
                    }
                }
            }
            // An enumeration that lists neither keys nor ranges accepts every value; one that
            // lists either rejects a value that matches none of them.
            if (aEnumValues == null && aEnumValuesRange == null) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Overridable write used by all three write handlers; this version only sets the value on the
     * Attribute.
     */
    protected void writeAttribute(Attribute attr, Object value) {
        attr.setValue(value);
    }

    /**
     * Overridable read used by readAttributes; this version only returns the Attribute's value.
     */
    protected Object readAttribute(Attribute attr) {
        return attr.getValue();
    }

    /**
     * This command can be used to read one or more attribute.
     *
     * @param parameters the command parameters.
     * @throws ZigBeeException to stop processing the command.
     */
    protected void readAttributes(Object[] parameters, ReceivedCommand iReceivedCmd)
            throws ZigBeeException {
        if (log.getDebug()) {
            log.debug(LOG_PREFIX + "Received READ_ATTRIBUTES from device: "
                    + ByteUtils.bytesToHexString(iReceivedCmd.getIEEEAddress()),
                    null);
        }

        // parameters[0] holds the requested attribute IDs as Integers, as produced by the frame
        // parser.
        Object[] attrIds = (Object[]) parameters[0];
        List responseRecords = new ArrayList();

        // One response record per requested ID, in request order, duplicates included.
        for (int i = 0; i < attrIds.length; i++) {
            Object[] resRecord;
            int attrId = ((Integer) attrIds[i]).intValue();
            if (isSuppoortedAttribute(attrId)) {
                Attribute attr = getAttributeState(
                        iReceivedCmd.getConnectionPid(),
                        attrId);
                if (attr.isReadable()) {
                    // A success record has four fields: the ID, status 0, the data type from the
                    // metadata and the value from readAttribute; failure records carry only the ID
                    // and a status.
                    resRecord = new Object[4];
                    resRecord[0] = attrIds[i];
                    resRecord[1] = new Integer(0);
                    resRecord[2] = new Integer(attr.getDescription().getType());
                    resRecord[3] = readAttribute(attr);
                    if (log.getDebug()) {
                        log.debug(LOG_PREFIX + "Read Attribute (" + attrIds[i]
                                + "): SUCCESS", null);
                    }
                } else {
                    // Status 1 marks an attribute that is supported but not readable, logged as
                    // FAILURE.
                    resRecord = arr(attrIds[i], new Integer(1));
                    if (log.getDebug()) {
                        log.debug(LOG_PREFIX + "Read Attribute (" + attrIds[i]
                                + "): FAILURE", null);
                    }
                }
            } else {
                // Status 134 marks an ID in neither supported map, logged as
                // UNSUPPORTED_ATTRIBUTE.
                resRecord = arr(attrIds[i], new Integer(134));
                if (log.getDebug()) {
                    log.debug(LOG_PREFIX + "Read Attribute (" + attrIds[i]
                            + "): UNSUPPORTED_ATTRIBUTE", null);
                }
            }

            responseRecords.add(resRecord);
        }

        // The record array is the single parameter of general command 1, sent back through
        // sendGeneralCommand.
        Object[] response = new Object[] { responseRecords.toArray() };
        sendGeneralCommand(1, response, iReceivedCmd);
    }

    /**
     * This command can be used to write a set of attributes. Each supported,
     * writable attribute with a valid value is written and the status of every
     * attribute is reported.
     *
     * @param parameters the command parameters.
     * @throws ZigBeeException to stop processing the command.
     */
    protected void writeAttributes(Object[] parameters, ReceivedCommand iReceivedCmd)
            throws ZigBeeException {
        if (log.getDebug()) {
            log.debug(LOG_PREFIX + "Received WRITE_ATTRIBUTES from device: "
                    + ByteUtils.bytesToHexString(iReceivedCmd.getIEEEAddress()),
                    null);
        }

        Object[] resRecord;
        List responseRecords = new ArrayList();
        boolean failure = false;

        // Each write record is attribute ID, data type and value, in that order.
        Object[] attrs = (Object[]) parameters[0];
        for (int i = 0; i < attrs.length; i++) {
            Object[] attrRecord = (Object[]) attrs[i];
            Integer iAttrId = (Integer) attrRecord[0];
            Integer iAttrType = (Integer) attrRecord[1];

            // Checks run in a fixed order: supported, type equal to the metadata type, writable,
            // valid value; the first one that fails sets the status to 134, 141, 136 or 135 as
            // logged.
            if (isSuppoortedAttribute(iAttrId.intValue())) {
                Attribute attr = getAttributeState(iReceivedCmd.getConnectionPid(), iAttrId.intValue());
                if (iAttrType.intValue() == attr
                        .getDescription().getType()) {
                    if (attr.isWritable()) {
                        if (isValidAttribute(attr, attrRecord[2])) {
                            // Each accepted value is written as soon as its record is checked, so
                            // earlier writes stay even if a later record fails; these records are
                            // status then ID, the reverse of the read records.
                            writeAttribute(attr, attrRecord[2]);
                            resRecord = arr(new Integer(0), iAttrId);

                            if (log.getDebug()) {
                                log.debug(LOG_PREFIX + "Write Attribute ("
                                        + iAttrId + "): SUCCESS", null);
                            }
                        } else {
                            failure = true;
                            resRecord = arr(new Integer(135), iAttrId);

                            if (log.getDebug()) {
                                log.debug(LOG_PREFIX + "Write Attribute ("
                                        + iAttrId + "): INVALID_VALUE", null);
                            }
                        }
                    } else {
                        failure = true;
                        resRecord = arr(new Integer(136), iAttrId);

                        if (log.getDebug()) {
                            log.debug(LOG_PREFIX + "Write Attribute ("
                                    + iAttrId + "): READ_ONLY", null);
                        }
                    }
                } else {
                    failure = true;
                    resRecord = arr(new Integer(141), iAttrId);

                    if (log.getDebug()) {
                        log.debug(LOG_PREFIX + "Write Attribute (" + iAttrId
                                + "): INVALID_DATA_TYPE", null);
                    }
                }
            } else {
                failure = true;
                resRecord = arr(new Integer(134), iAttrId);

                if (log.getDebug()) {
                    log.debug(LOG_PREFIX + "Write Attribute (" + iAttrId
                            + "): UNSUPPORTED_ATTRIBUTE", null);
                }

            }
            responseRecords.add(resRecord);
        }

        Object[] response;
        // If no record failed, the reply is the single status-0 record from success(); otherwise
        // every record, successful ones included, is returned. For example, writing IDs 16 and 17
        // where 17 is read-only writes 16 and replies with records 0,16 and 136,17.
        if (failure) {
            response = new Object[] { responseRecords.toArray() };
        } else {
            response = success();
        }

        sendGeneralCommand(4, response, iReceivedCmd);
    }

    /**
     * This command can be used to write a set of attributes only if all of
     * them can be written; otherwise none of them is written.
     *
     * @param parameters the command parameters.
     * @throws ZigBeeException to stop processing the command.
     */
    protected void writeAttributesUndivided(Object[] parameters, ReceivedCommand iReceivedCmd)
            throws ZigBeeException {
        if (log.getDebug()) {
            log.debug(LOG_PREFIX
                    + "Received WRITE_ATTRIBUTES_UNDIVIDED from device: "
                    + ByteUtils.bytesToHexString(iReceivedCmd.getIEEEAddress()),
                    null);
        }

        Object[] resRecord;
        List failureRecords = new ArrayList();
        // Collects the accepted writes, which are applied only after every record has been
        // checked.
        Map<Attribute, Object> undividedAttrs = new HashMap<Attribute, Object>();

        Object[] attrs = (Object[]) parameters[0];
        for (int i = 0; i < attrs.length; i++) {
            Object[] attrRecord = (Object[]) attrs[i];
            Integer iAttrId = (Integer) attrRecord[0];
            Integer iAttrType = (Integer) attrRecord[1];

            if (isSuppoortedAttribute(iAttrId.intValue())) {
                Attribute attr = getAttributeState(iReceivedCmd
                        .getConnectionPid(), iAttrId.intValue());
                if (iAttrType.intValue() == attr
                        .getDescription().getType()) {
                    if (attr.isWritable()) {
                        if (isValidAttribute(attr, attrRecord[2])) {
                            undividedAttrs.put(attr, attrRecord[2]);
                            // Accepted records get status 1, logged as PENDING; this list is sent
                            // only when some other record fails.
                            resRecord = arr(new Integer(1), iAttrId);

                            if (log.getDebug()) {
                                log.debug(LOG_PREFIX
                                        + "Write Attribute Undivided ("
                                        + iAttrId + "): PENDING", null);
                            }
                        } else {
                            resRecord = arr(new Integer(135), iAttrId);

                            if (log.getDebug()) {
                                log.debug(LOG_PREFIX
                                        + "Write Attribute Undivided ("
                                        + iAttrId + "): INVALID_VALUE", null);
                            }
                        }
                    } else {
                        resRecord = arr(new Integer(136), iAttrId);

                        if (log.getDebug()) {
                            log.debug(LOG_PREFIX
                                    + "Write Attribute Undivided (" + iAttrId
                                    + "): READ_ONLY", null);
                        }
                    }
                } else {
                    resRecord = arr(new Integer(141), iAttrId);

                    if (log.getDebug()) {
                        log.debug(LOG_PREFIX
                                + "Write Attribute Undivided (" + iAttrId
                                + "): INVALID_DATA_TYPE", null);
                    }
                }
            } else {
                resRecord = arr(new Integer(134), iAttrId);

                if (log.getDebug()) {
                    log.debug(LOG_PREFIX
                            + "Write Attribute Undivided (" + iAttrId
                            + "): UNSUPPORTED_ATTRIBUTE", null);
                }

            }

            failureRecords.add(resRecord);
        }

        Object[] response;
        // All or nothing: the values are written only if every request record was accepted. The
        // map is keyed by the cached Attribute, so an ID listed twice collapses to one entry, the
        // count falls short of attrs.length and nothing is written. An empty request gives two
        // zero counts and a success reply.
        if (undividedAttrs.size() == attrs.length) {
            Iterator<Map.Entry<Attribute, Object>> i = undividedAttrs.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<Attribute, Object> entry = i.next();
                writeAttribute(entry.getKey(), entry.getValue());
            }
            response = success();
        } else {
            // Nothing is written, and every record, pending ones included, is returned.
            response = new Object[] { failureRecords.toArray() };
        }

        sendGeneralCommand(4, response, iReceivedCmd);
    }

    /**
     * This command can be used to write an arbitrary set of attributes,
     * without a response being sent back to the originator.
     *
     * @param parameters the command parameters.
     * @throws ZigBeeException to stop processing the command.
     */
    protected void writeAttributesNoResponse(Object[] parameters, ReceivedCommand iReceivedCmd)
            throws ZigBeeException {
        if (log.getDebug()) {
            log.debug(LOG_PREFIX
                    + "Received WRITE_ATTRIBUTES_NO_RSP from device: "
                    + ByteUtils.bytesToHexString(iReceivedCmd.getIEEEAddress()),
                    null);
        }

        // Same record layout and checks as writeAttributes, but failing records are skipped
        // silently, and since processGeneralCommand returns true, no reply of any kind is sent.
        Object[] attrs = (Object[]) parameters[0];
        for (int i = 0; i < attrs.length; i++) {
            Object[] attrRecord = (Object[]) attrs[i];
            int attrId = ((Integer) attrRecord[0]).intValue();
            Integer iAttrType = (Integer) attrRecord[1];

            if (isSuppoortedAttribute(attrId)) {
                Attribute attr = getAttributeState(iReceivedCmd
                        .getConnectionPid(), attrId);
                // All three conditions must hold; otherwise the record is ignored without a log
                // entry.
                if (iAttrType.intValue() == attr
                        .getDescription().getType() && attr.isWritable()
                        && isValidAttribute(attr, attrRecord[2])) {
                    writeAttribute(attr, attrRecord[2]);

                    if (log.getDebug()) {
                        log.debug(LOG_PREFIX
                                + "Write Attribute No Response (" + attrId + ")",
                                null);
                    }
                }
            }
        }
    }

    /**
     * Answers a configure reporting request. Reporting is not configured here,
     * so every record is answered with an error status.
     *
     * @param parameters the command parameters.
     * @throws ZigBeeException to stop processing the command.
     */
    protected void configureReporting(Object[] parameters, ReceivedCommand iReceivedCmd)
            throws ZigBeeException {
        if (log.getDebug()) {
            log.debug(LOG_PREFIX + "Received CONFIGURE_REPORTING from device: "
                    + ByteUtils.bytesToHexString(iReceivedCmd.getIEEEAddress()),
                    null);
        }

        // Each configuration record echoes a field at index 0 and carries the attribute ID at
        // index 1; each reply record is the status, that echoed field and the ID.
        Object[] reportsConfigurations = (Object[]) parameters[0];
        List responseRecords = new ArrayList();
        for (int i = 0; i < reportsConfigurations.length; i++) {
            Object[] config = (Object[]) reportsConfigurations[i];
            Integer iAttrId = (Integer) config[1];

            Object[] resRecord = new Object[3];
            resRecord[1] = config[0];
            resRecord[2] = iAttrId;

            Attribute state = getAttributeState(iReceivedCmd.getConnectionPid(), iAttrId.intValue());

            // No reporting is configured here: unsupported or eventable attributes get 134, and
            // all other attributes get 140, as the log messages name them.
            if (!isSuppoortedAttribute(iAttrId.intValue()) || state.isEventable()) {
                resRecord[0] = new Integer(134);

                if (log.getDebug()) {
                    log.debug(LOG_PREFIX + "Configure Reporting (" + iAttrId
                            + "): UNSUPPORTED_ATTRIBUTE", null);
                }
            } else {
                resRecord[0] = new Integer(140);

                if (log.getDebug()) {
                    log.debug(LOG_PREFIX + "Configure Reporting (" + iAttrId
                            + "): UNREPORTABLE_ATTRIBUTE", null);
                }
            }

            responseRecords.add(resRecord);
        }

        // The records are sent back as general command 7.
        Object[] response = { responseRecords.toArray() };
        sendGeneralCommand(7, response, iReceivedCmd);
    }

    /**
     * This command can be used to read the configuration of reporting of attribute.
     *
     * @param parameters the command parameters.
     * @throws ZigBeeException to stop processing the command.
     */
    protected void readReportingConfiguration(Object[] parameters, ReceivedCommand iReceivedCmd)
            throws ZigBeeException {
        if (log.getDebug()) {
            log.debug(LOG_PREFIX
                    + "Received READ_REPORTING_CONFIG from device: "
                    + ByteUtils.bytesToHexString(iReceivedCmd.getIEEEAddress()),
                    null);
        }

        // Same record layout as configureReporting: the echoed field at index 0 and the attribute
        // ID at index 1.
        Object[] readReports = (Object[]) parameters[0];
        List responseRecords = new ArrayList();
        for (int i = 0; i < readReports.length; i++) {
            Object[] readReport = (Object[]) readReports[i];
            Integer iAttrId = (Integer) readReport[1];

            Object[] resRecord = new Object[3];
            resRecord[1] = readReport[0];
            resRecord[2] = iAttrId;

            Attribute state = getAttributeState(iReceivedCmd
                    .getConnectionPid(), iAttrId.intValue());

            // Supported eventable attributes get 139, logged as NOT_FOUND; other supported ones
            // get 140; unsupported ones get 134.
            if (isSuppoortedAttribute(iAttrId.intValue())) {
                if (state.isEventable()) {
                    resRecord[0] = new Integer(139);

                    if (log.getDebug()) {
                        log.debug(LOG_PREFIX
                                + "Read Reporting Configuration (" + iAttrId
                                + "): NOT_FOUND", null);
                    }
                } else {
                    resRecord[0] = new Integer(140);

                    if (log.getDebug()) {
                        log.debug(LOG_PREFIX
                                + "Read Reporting Configuration (" + iAttrId
                                + "): UNREPORTABLE_ATTRIBUTE", null);
                    }
                }
            } else {
                resRecord[0] = new Integer(134);

                if (log.getDebug()) {
                    log.debug(LOG_PREFIX
                            + "Read Reporting Configuration (" + iAttrId
                            + "): UNSUPPORTED_ATTRIBUTE", null);
                }
            }

            responseRecords.add(resRecord);
        }

        Object[] response = { responseRecords.toArray() };
        sendGeneralCommand(9, response, iReceivedCmd);
    }

    /**
     * This command can be used to discover the attributes which are supported
     * by a cluster.
     *
     * @param readReports the command parameters.
     * @throws ZigBeeException to stop processing the command.
     */
    protected void discoverAttributes(Object[] readReports, ReceivedCommand iReceivedCmd)
            throws ZigBeeException {
        if (log.getDebug()) {
            log.debug(LOG_PREFIX + "Received DISCOVER_ATTRIBUTES from device: "
                    + ByteUtils.bytesToHexString(iReceivedCmd.getIEEEAddress()),
                    null);
        }

        List discoveredAttrs = new ArrayList();
        // readReports[0] is the first ID to include, and readReports[1] is the largest number of
        // IDs to return.
        int startAttrId = ((Integer) readReports[0]).intValue();
        int maxAttrIds = ((Integer) readReports[1]).intValue();
        Boolean discoveryComplete = Boolean.TRUE;

        // The keys of both maps are merged and sorted in ascending order; an ID present in both
        // maps appears twice.
        List supportedAttributes = new ArrayList();
        supportedAttributes.addAll(getSupportedAttributes().keySet());
        supportedAttributes.addAll(getSupportedGlobalAttributes().keySet());
        Collections.sort(supportedAttributes);
        Iterator<Integer> i = supportedAttributes.iterator();
        while (i.hasNext()) {

            Integer iAttrId = i.next();
            Attribute state = getAttributeState(iReceivedCmd.getConnectionPid(), iAttrId.intValue());

            // IDs below the start are skipped; the rest are added as ID and data-type pairs until
            // maxAttrIds entries exist.
            if (iAttrId.intValue() < startAttrId) {
                continue;
            } else if (discoveredAttrs.size() < maxAttrIds) {
                discoveredAttrs.add(arr(iAttrId, new Integer(
                        state.getDescription().getType())));

                if (log.getDebug()) {
                    log.debug(LOG_PREFIX + "Discover Attribute (" + iAttrId + ")", null);
                }
            }

            // Once the limit is reached, discovery is incomplete only if more sorted IDs remain.
            // With supported IDs 0, 1, 5 and 9, start 1 and max 2, the reply is 1 and 5 with
            // complete FALSE; with max 3 it is 1, 5 and 9 with TRUE, since nothing follows 9. A
            // max of 0 stops at the first ID at or above the start.
            if (discoveredAttrs.size() == maxAttrIds) {
                // have more elements ?
                if (i.hasNext()) {
                    discoveryComplete = Boolean.FALSE;
                }

                break;
            }
        }

        // The reply is the completion flag followed by the array of ID and type pairs, sent as
        // general command 13.
        Object[] response = arr(discoveryComplete, discoveredAttrs.toArray());
        sendGeneralCommand(13, response, iReceivedCmd);

        if (log.getDebug()) {
            log.debug(LOG_PREFIX + "Discover Attribute Complete: " + discoveryComplete, null);
        }
    }

    /**
     * This method is invoked for each available <code>CoordinatorConnection</code>
     * when the message filter of the cluster is set.
     *
     * @param connectionPid The "service.pid" of the <code>CoordinatorConnection</code>.
     * @param connection The <code>CoordinatorConnection</code>.
     */
    public void handleCoordinatorConnection(String connectionPid, CoordinatorConnection connection) {
        // to be implemented by descendants
    }

    /**
     * Handles events from device.
     *
     * @param event the <code>Event</code> object.
     */
    public void handleEvent(Event event) {
        // Decides under eQueueLock whether a worker is already draining the queue. Without a
        // thread pool, the event is handled on the calling thread while the lock is held, so such
        // events run one at a time.
        synchronized (eQueueLock) {
            if (!running) {
                ThreadPoolManager tpManager = cManager.getThreadPoolManager();
                if (tpManager == null) {
                    handleEventInternal(event);
                } else {
                    // The first event after an idle period starts a worker; running stays true
                    // until run empties the queue, so later events are only appended.
                    eQueue.add(event);
                    running = true;
                    tpManager.execute(this, "[ZigBee]" + LOG_PREFIX + " Event Queue");
                }
            } else {
                eQueue.add(event);
            }
        }
    }

    /**
     * Runnable interface implementation.
     * The method handles the events placed in the queue.
     */
    public void run() {
        // Drains the queue in FIFO order, handling each event outside the lock so that handleEvent
        // can keep appending in the meantime.
        while (true) {
            if (!running) {
                break;
            }
            Event event = null;
            synchronized (eQueueLock) {
                if (!eQueue.isEmpty()) {
                    event = eQueue.remove(0);
                } else {
                    // running is cleared in the same locked block that sees the queue empty, so an
                    // event added afterwards starts a new worker instead of waiting in the queue.
                    running = false;
                    return;
                }
            }
            if (event != null) {
                handleEventInternal(event);
            }
        }
    }

    /**
     *
     * Handles events internally from handler.
     *
     * @param event the <code>Event</code> object.
     */
    private void handleEventInternal(Event event) {
        try {
            // Device-added and device-removed topics go to their hooks and stop here; every other
            // event is treated as a ZigBee message.
            if ("com/zalnoren/mbs/services/zigbee/added".equals(event.getTopic())) {
                byte[] networkAddress = (byte[]) event
                        .getProperty("network.address");
                byte[] ieeeAddress = (byte[]) event
                        .getProperty("ieee.address");
                processDeviceAnnounce(networkAddress, ieeeAddress);
                return;
            }

            if ("com/zalnoren/mbs/services/zigbee/removed".equals(event.getTopic())) {
                byte[] ieeeAddress = (byte[]) event
                        .getProperty("ieee.address");
                String connectionPid = (String) event.getProperty("pan.service.pid");
                processDeviceRemoved(connectionPid, ieeeAddress);
                return;
            }

            // profile.id is unboxed without a null check, so a message event lacking it throws,
            // and the outer catch only logs it.
            int profileId = ((Integer) event
                    .getProperty("profile.id")).intValue();
            if (profileId == 0) {
                if (log.getDebug()) {
                    log.debug(LOG_PREFIX + "Skip ZDO Events.", null);
                }
                return; // skip zdo events, we are only for device, server, general commands
            }

            ProfileDescription profile = getZCLMetadata().getProfileDescription(profileId);
            ZCLFrame frame = (ZCLFrame) event.getProperty("frame");
            if (frame == null) {
                log.warning(LOG_PREFIX + "No frame contained in the ZigBee event!", null);
                return;
            }

            // A server-side cluster accepts only frames not initiated by a server, and a
            // client-side cluster only server-initiated ones, so each instance handles one
            // direction.
            if (FrameControlImpl.isServerInitiatedFrame(frame.getFrameControl()) == isServer) {
                if (log.getDebug()) {
                    log.debug(LOG_PREFIX + "Received command was send to the opposite side of the cluster.", null);
                }
                return; // the message must be for the opposite side of the cluster.
            }

            String connectionPid = (String) event.getProperty("pan.service.pid");
            CoordinatorConnection connection = getCoordinatorConnection(connectionPid);
            // Events from a connection the ClustersManager does not know are dropped without a
            // reply, because sendResponse transmits through that connection.
            if (connection == null) {
                log.error(LOG_PREFIX + "Coordinator connection is not available for pid: " + connectionPid, null);
                return;
            }

            int clusterId = ((Integer) event
                    .getProperty("cluster.id")).intValue();
            ClusterDescription cluster = null;
            // Manufacturer-specific frames first look for a manufacturer extension of the cluster
            // and fall back to the general description when none is found.
            if (FrameControlImpl.isManufacturerSpecificFrame(frame.getFrameControl())) {
                cluster = getZCLMetadata().getClusterExtension(clusterId, Integer.MAX_VALUE, frame.getManufacturerCode());
            }
            if (cluster == null) {
                cluster = getZCLMetadata().getGeneralClusterDescription(clusterId, Integer.MAX_VALUE);
            }

            if (cluster == null) {
                log.warning(LOG_PREFIX + "No metadata available for cluster : "
                        + clusterId, null);
                return;
            }

            // source
            byte[] ieeeAddress = (byte[]) event.getProperty("ieee.address");
            byte[] networkAddress = (byte[])  event.getProperty("network.address");
            Integer pSourceEndpoint = ((Integer) event.getProperty("source.endpoint"));
            // A missing source or destination endpoint becomes -1.
            int srcEndpoint = (pSourceEndpoint == null) ? -1 : pSourceEndpoint.intValue();
            // destination
            Integer pDestinationEndpoint = ((Integer) event.getProperty("destination.endpoint"));
            int destEndpoint = (pDestinationEndpoint == null) ? -1 : pDestinationEndpoint.intValue();

            ReceivedCommand iReceivedCmd = new ReceivedCommand(
                    connection,
                    profile,
                    cluster,
                    ieeeAddress,
                    networkAddress,
                    destEndpoint,
                    srcEndpoint,
                    frame);

            if (log.getDebug()) {
                log.debug(LOG_PREFIX + iReceivedCmd, null);
            }

            // A missing description means the command ID is unknown; it is answered with an
            // unsupported-status default response.
            CommandDescription command = getCommandDescription(iReceivedCmd);
            if (command == null) {
                log.warning(LOG_PREFIX + "No metadata available for command: "
                        + iReceivedCmd.getCommandIdentifier(), null);
                sendUnsupportedResponse(iReceivedCmd.getCommandIdentifier(), iReceivedCmd);
                return;
            }

            Object[] parameters = null;
            boolean processed = false;
            // A parse failure of any kind is logged with the raw frame bytes and answered as
            // unsupported.
            try {
                parameters = ZCLFrameParser
                        .parseZCLFrame(
                                getZCLMetadata(),
                                command,
                                frame,
                                iReceivedCmd.getOctetStringEncoding(),
                                iReceivedCmd.getCharStringEncoding());
            } catch (Throwable t) {
                log.error(LOG_PREFIX + "Error while parsing ZCL frame " + ByteUtils.bytesToHexString(frame.getFrameData()), t);
                sendUnsupportedResponse(iReceivedCmd.getCommandIdentifier(), iReceivedCmd);
                return;
            }

            // An exception from a handler is logged and leaves processed false, so the sender
            // still gets an unsupported default response.
            try {
                if (iReceivedCmd.isClusterSpecific()) {
                    processed = processClusterCommand(command, parameters, iReceivedCmd);
                } else {
                    processed = processGeneralCommand(command, parameters, iReceivedCmd);
                }
            } catch (Throwable t) {
                log.error("Error while delivering ZCL notification to device "
                        + ByteUtils.bytesToHexString(ieeeAddress), t);
            }

            if (!processed) {
                sendUnsupportedResponse(command.getIdentifier(), iReceivedCmd);
            }
        } catch (Throwable t) {
            // Anything else that throws, such as a failed cast of an event property, is only
            // logged.
            log.error(t.getMessage(), t);
        }
    }

    /**
     * Gets the <code>CommandDescription</code> of the received command.
     *
     * @param iReceivedCmd the received command.
     * @return the command description.
     */
    private CommandDescription getCommandDescription(ReceivedCommand iReceivedCmd) {
        int cmdId = iReceivedCmd.getCommandIdentifier();
        // Cluster-specific commands are looked up in the server section only: generated commands
        // for server-initiated frames, received commands otherwise.
        if (iReceivedCmd.isClusterSpecific()) {
            ClusterSectionDescription csd = iReceivedCmd.getClusterDescription().getServerSectionDescription();
            return iReceivedCmd.isServerInitiated()
                    ? csd.getGeneratedCommandDescription(cmdId)
                    : csd.getReceivedCommandDescription(cmdId);
        } else {
            // General commands are looked up among the generated commands first, then among the
            // received ones.
            ClusterSectionDescription csd = getZCLMetadata()
                    .getGeneralCommandsDescription().getServerSectionDescription();
            CommandDescription cmd = csd.getGeneratedCommandDescription(cmdId);
            if (cmd == null) {
                cmd = csd.getReceivedCommandDescription(cmdId);
            }
            return cmd;
        }
    }

    protected void sendUnsupportedResponse(int cmdId, ReceivedCommand iReceivedCmd) {
        if (log.getDebug()) {
            log.debug(LOG_PREFIX + "Received unsupported command " + cmdId
                    + " from device: "
                    + ByteUtils.bytesToHexString(iReceivedCmd.getIEEEAddress()),
                    null);
        }

        // Send failures are logged rather than thrown, so the event path continues.
        try {
            sendDefaultResponse(iReceivedCmd, cmdId, getUnsupportedStatus(iReceivedCmd));
        } catch (ZigBeeException e) {
            log.error(LOG_PREFIX
                    + "Error while sending default response to device: "
                    + ByteUtils.bytesToHexString(iReceivedCmd.getIEEEAddress()),
                    e);
        }

    }

    /**
     * Picks one of four status codes from the manufacturer-specific and cluster-specific flags of
     * the received command.
     */
    private int getUnsupportedStatus(ReceivedCommand iReceivedCmd) {
        if (iReceivedCmd.isManufacturerSpecific()) {
            if (iReceivedCmd.isClusterSpecific()) {
                return 131;
            } else {
                return 132;
            }
        } else {
            if (iReceivedCmd.isClusterSpecific()) {
                return 129;
            } else {
                return 130;
            }
        }
    }

    private void sendGeneralCommand(int cmdId, Object[] parameters, ReceivedCommand iReceivedCmd)
            throws ZigBeeException {
        // Uses the description of the command as the client section of the general commands
        // receives it, and sends it with the cluster-specific flag off.
        CommandDescription description = getZCLMetadata()
                .getGeneralCommandsDescription().getClientSectionDescription()
                .getReceivedCommandDescription(cmdId);

        sendResponse(iReceivedCmd, description, parameters, false);
    }

    private Object[] success() {
        // Shape: a parameter array holding a record array holding one record whose only field is
        // status 0.
        return new Object[] { new Object[] { new Object[] { new Integer(0) } } };
    }

    private Object[] arr(Object o1, Object o2) {
        return new Object[] { o1, o2 };
    }

    /**
     * Falls back to the decimal cluster ID when no metadata is available.
     */
    private String getClusterName() {
        ClusterDescription description = getClusterDescription();
        if (description == null) {
            return Integer.toString(clusterId);
        } else {
            return description.getName();
        }
    }

    /**
     * Sends a Default response to the received command, unless the default
     * response is disabled and the status is success.
     *
     * @param iReceivedCmd the received command
     * @param cmdId the ID of the received command
     * @param status the status code for the response
     * @throws ZigBeeException to stop processing the command.
     */
    public void sendDefaultResponse(ReceivedCommand iReceivedCmd, int cmdId,
            int status) throws ZigBeeException {
        // Error statuses are always sent; a success status is suppressed when the received frame
        // disabled default responses.
        if (iReceivedCmd.isDefaultResponseDisabled() && status == 0) {
            return;
        }

        // The default response parameters are the received command ID and the status.
        Object[] response = new Object[] { new Integer(cmdId), new Integer(status) };

        CommandDescription defaultResponse = getZCLMetadata()
                .getGeneralCommandsDescription().getClientSectionDescription()
                .getReceivedCommandDescription(11);

        sendResponse(iReceivedCmd, defaultResponse, response, false);
    }

    /**
     * Sends a response to the received command with its transaction
     * sequence number.
     *
     * @param iReceivedCmd the received command.
     * @param command the command description.
     * @param parameters the command parameters.
     * @param isClusterSpecific whether the command is cluster specific.
     * @throws ZigBeeException to stop processing the command.
     */
    public void sendResponse(ReceivedCommand iReceivedCmd, CommandDescription command,
            Object[] parameters, boolean isClusterSpecific) throws ZigBeeException {
        // Uses the received command's transaction number, so the reply carries the same number as
        // the request.
        sendResponse(iReceivedCmd, iReceivedCmd.getTransactionId(), command, parameters, isClusterSpecific);
    }

    /**
     * Sends a response to the received command with the given transaction
     * sequence number.
     *
     * @param iReceivedCmd the received command.
     * @param transactionId the ZCL transaction sequence number.
     * @param command the command description.
     * @param parameters the command parameters.
     * @param isClusterSpecific whether the command is cluster specific.
     * @throws ZigBeeException to stop processing the command.
     */
    public void sendResponse(ReceivedCommand iReceivedCmd, int transactionId,
            CommandDescription command, Object[] parameters, boolean isClusterSpecific)
            throws ZigBeeException {
        // The manufacturer-specific flag is copied from the received command, and the direction
        // argument is the negation of its server-initiated flag, so the reply goes toward the
        // other side of the cluster.
        FrameControl frameControl = new FrameControlImpl(
                isClusterSpecific,
                iReceivedCmd.isManufacturerSpecific(),
                !iReceivedCmd.isServerInitiated(),
                true);

        // The manufacturer code and string encodings come from the received command, so the reply
        // is encoded with the same settings the request was parsed with.
        ZCLFrame frame = ZCLFrameParser.createZCLFrame(
                getZCLMetadata(),
                command,
                parameters,
                frameControl.getFrameControlByte(),
                iReceivedCmd.getManufacturerCode(),
                transactionId,
                iReceivedCmd.getOctetStringEncoding(),
                iReceivedCmd.getCharStringEncoding());

        // Built from the received command's IEEE and network addresses, endpoints, profile ID and
        // cluster ID, then handed to the transmit service of the connection the command arrived
        // on.
        ZigBeeMessage response = new ZigBeeMessageImpl(iReceivedCmd.getIEEEAddress(),
                iReceivedCmd.getNwkAddress(), iReceivedCmd.getSourceEndpoint(),
                iReceivedCmd.getDestinationEndpoint(),
                iReceivedCmd.getProfileDescription().getIdentifier(),
                iReceivedCmd.getClusterDescription().getIdentifier(), frame,
                1);
        iReceivedCmd.getConnection().getTransmitService().sendZigBeeMessage(response);
    }

    public static String Id(int profileId, int clusterId, boolean isServer) {
        // Id(260, 6, true) gives 260-6-true; the profile and cluster IDs appear in decimal.
        return new StringBuilder().append(profileId).append('-')
                .append(clusterId).append('-').append(isServer).toString();
    }

    /**
     * Load the default values of all supported global attributes if they are not provided.
     */
    protected void loadGlobalAttributesDefualtValues() {
        // Without metadata nothing changes, and null values stay in place.
        if (getZCLMetadata() == null) {
            return;
        }

        Iterator<Map.Entry<Integer, AttributeConfiguration>> iEntry = iSupportedGlobalAttributes.entrySet().iterator();
        while (iEntry.hasNext()) {
            Map.Entry<Integer, AttributeConfiguration> entry = iEntry.next();
            // Only entries without a configured value are changed; explicitly configured values
            // are kept.
            if (entry.getValue().getValue() == null) {
                int attributeId = entry.getKey().intValue();
                String newValue = getDefaultValue(attributeId);
                if (newValue != null) {
                    // Replaced through Map.Entry.setValue, which a HashMap entry supports during
                    // iteration.
                    entry.setValue(new AttributeConfiguration(newValue, true));
                } else {
                    log.warning(LOG_PREFIX + "No default value for global attribute: " + attributeId, null);
                    // Removal goes through the iterator so the loop continues without
                    // ConcurrentModificationException; the ID then no longer counts as a supported
                    // global attribute.
                    iEntry.remove();
                }
            }
        }
        if (log.getDebug()) {
            log.debug(LOG_PREFIX + "Global attributes with loaded default values: " + iSupportedGlobalAttributes, null);
        }
    }

    /**
     * Gets default value of specified attribute by its ID
     * according to specification.
     *
     * @param attrId Attribute ID
     * @return String representation of attribute default value
     */
    protected String getDefaultValue(int attrId) {
        // Returns null at each missing step: no cluster description, no section for this side, no
        // attribute description, or no default in it.
        ClusterDescription cd = getClusterDescription();
        if (cd == null) {
            return null;
        }

        ClusterSectionDescription csd = isServerCluster() ? cd.getServerSectionDescription()
                : cd.getClientSectionDescription();
        if (csd == null) {
            return null;
        }

        AttributeDescription ad = csd.getAttributeDescription(attrId);
        if (ad != null && ad.getDefault() != null) {
            // The default is converted to its string form according to the attribute's data type.
            return DataTypes.typeToString(ad.getDefault(), ad.getType());
        } else {
            return null;
        }
    }

}
