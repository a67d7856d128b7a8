/*
 * Watches a set of KNX group addresses, keeps the last value-carrying frame seen on each one, and
 * compares that frame's value with a value and operator supplied by a caller. Activation registers
 * the functional item and subscribes to connect and disconnect events. Registering an address adds
 * it to the frames map, creates or refreshes a filtered frame-event subscription, and sends a
 * group read. Frame events store frames, a disconnect resets every stored frame to null, and a
 * connect re-reads all addresses on a background thread. evaluateFrame decodes the stored frame
 * and the caller's string into two datapoint objects of the same type and compares them.
 */
package com.welvera.domovea.bus.knx.services.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welvera.domovea.bus.knx.services.KnxMonitor;
import com.welvera.domovea.utils.ComparableUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.dpt.Creator;
import com.zalnoren.mbs.services.knx.dpt.DPT;
import com.zalnoren.mbs.services.knx.dpt.DPTException;
import com.zalnoren.mbs.services.knx.dpt.DPTUtility;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.mbs.services.knx.dpt.DatapointTypeMetadata;
import com.zalnoren.mbs.services.knx.layerApp.MulticastService;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The component declares no services of its own; it registers itself as an EventHandler through
 * the bundle context in registerEventHandler.
 */
@Component(service = {})
public class KnxMonitorImpl extends AbstractFunctionalItem implements KnxMonitor, EventHandler {

    private static final int MINIMUM_POOL_SIZE = 0;

    private static final int MAXIMUM_POOL_SIZE = 1;

    private static final long KEEP_ALIVE_TIME = 60L;

    // With a core size of zero, at most one thread and an unbounded queue, re-read batches run one
    // at a time in submission order, and the idle thread ends after 60 seconds.
    private ExecutorService threadPool = new ThreadPoolExecutor(MINIMUM_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactoryBuilder().setNameFormat("Thread for KnxMonitor - %d").build());

    @Reference
    DataLink dataLink;

    // 47 is the character code of '/', so the indexOf search and the slash delimiter in
    // getGroupAddress refer to the same character.
    private static final int UNICODE_SLASH = 47;
    private static final char CHAR_DELIMITER_SLASH = (char) UNICODE_SLASH;
    private static final char CHAR_DELIMITER_POINT = '.';

    private ServiceRegistration<?> knxFrameServiceRegistration;

    private ServiceRegistration<?> knxConnectionServiceRegistration;

    private Logger logger = LoggerFactory.getLogger(KnxMonitorImpl.class);

    // Keys are the registered group addresses as returned by KnxUtil.toAddress and also drive the
    // event filter; a value is the last accepted frame, or null before one arrives or after a
    // disconnect.
    private final Map<Integer, L_Data_cEMI> frames = new HashMap<>();

    public KnxMonitorImpl() {
        super("fim:bus:KnxMonitor");
    }

    @Reference(name = "fiAdminSpi", cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
    public void bindFiAdmin(FunctionalItemAdminSpi newFunctionalItemAdminSpi) {
        // fiAdminSpi is an inherited field; as a static mandatory reference it is bound before
        // activate passes it to register.
        fiAdminSpi = newFunctionalItemAdminSpi;
    }

    @Activate
    protected void activate(ComponentContext cc) {
        this.logger.info("KnxMonitor implementation activating.");
        super.register(cc.getBundleContext(), fiAdminSpi);
        this.registerEventHandlers();
        this.logger.info("KnxMonitor implementation activated.");

    }

    @Deactivate
    protected void deactivate() {
        this.logger.info("KnxMonitor implementation deactivating.");
        super.unregister();
        // Both event registrations are removed and reset to null, but the frames map is kept;
        // after a new activation, the frame subscription returns only with the next
        // registerAddress call.
        this.unregisterEventHandlers();
        this.logger.info("KnxMonitor implementation deactivated.");
    }

    @Override
    public void handleEvent(Event event) {

        this.logger.debug("{} : event received : {}", this.getClass(), event.toString());

        // Events on any other topic are ignored.
        switch (event.getTopic()) {
            case "com/zalnoren/mbs/services/knx/layerData/FrameEvent":
                this.handleEventTopicFrame(event);
                break;
            case "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent":
                this.handleEventTopicDisconnect();
                break;
            case "com/zalnoren/mbs/services/knx/layerData/ConnectEvent":
                // The reads are queued on the pool, so handleEvent returns without waiting for bus
                // requests. With nothing registered, there is nothing to re-read.
                if (!this.frames.isEmpty()) {
                    threadPool.execute(() -> handleEventTopicConnect());
                }
                break;
            default:
                break;
        }

    }

    // Sends one group read per registered address so values cleared at disconnect are fetched
    // again; the answers come back as frame events.
    void handleEventTopicConnect() {
        for (Integer address : this.frames.keySet()) {
            this.sendReadRequest(address);
        }
    }

    // Keys stay, so the addresses remain registered and the event filter is unchanged. Putting a
    // value for an existing key does not change the map's structure, so iterating keySet while
    // writing is allowed here.
    void handleEventTopicDisconnect() {
        synchronized (this.frames) {
            for (Integer address : this.frames.keySet()) {
                this.frames.put(address, null);
            }
        }
    }

    void handleEventTopicFrame(Event event) {
        // instanceof is false for a missing or null property, so only real L_Data_cEMI frames go
        // further.
        if (event.containsProperty("frame") && (event.getProperty("frame") instanceof L_Data_cEMI)) {
            L_Data_cEMI eventFrame = (L_Data_cEMI) event.getProperty("frame");

            if (eventFrame != null) {
                synchronized (this.frames) {
                    int addressDestination = eventFrame.getDestination();
                    // The same address and APCI conditions as in the event filter are checked
                    // again here, so frames with APCI 0 or 256 never replace a stored frame.
                    if (this.frames.containsKey(addressDestination) && eventFrame.getAPCI() != 0
                            && eventFrame.getAPCI() != 256) {
                        this.logger.info("Frame {} received on address {}", eventFrame.toString(), addressDestination);
                        this.frames.put(addressDestination, eventFrame);
                    }

                }
            }
        }
    }

    // An address containing '/', such as "1/2/3", is split on slashes; any other string, such as
    // "1.2.3", is passed to KnxUtil.toAddress with '.' as the delimiter.
    private static int getGroupAddress(String address) {

        char delimiter = (address.indexOf(UNICODE_SLASH) != -1) ? CHAR_DELIMITER_SLASH : CHAR_DELIMITER_POINT;
        return KnxUtil.toAddress(address, delimiter);
    }

    @Override
    public void registerAddress(String pAddress) {

        this.logger.info("Registers address {}", pAddress);
        int address = getGroupAddress(pAddress);
        synchronized (this.frames) {
            boolean addressRegistered = this.frames.containsKey(address);
            if (!addressRegistered) {
                this.frames.put(address, null);
                this.updateKnxFrameServiceRegistration();
                this.sendReadRequest(address);
                this.logger.info("Count address registered {}", this.frames.size());
            }
        }
        this.logger.info("Registers address {} finished", pAddress);
    }

    // The first call creates the frame-topic registration. Every call replaces its properties, so
    // the target filter always lists the current keys.
    private void updateKnxFrameServiceRegistration() {
        if (knxFrameServiceRegistration == null) {
            String[] topics = {"com/zalnoren/mbs/services/knx/layerData/FrameEvent"};
            knxFrameServiceRegistration = registerEventHandler(topics);
        }
        knxFrameServiceRegistration.setProperties(getKnxFrameServiceRegistrationProperties());
    }

    // The resulting filter lets an event through when its target equals one of the registered
    // addresses and its apci is neither 0 nor 256. An empty combined filter is left out, so the
    // topic alone then applies.
    private Dictionary<String, Object> getKnxFrameServiceRegistrationProperties() {

        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put(EventConstants.EVENT_TOPIC, "com/zalnoren/mbs/services/knx/layerData/FrameEvent");
        Collection<String> filters = new ArrayList<>();

        String filterTarget = getFilterTarget();
        if (filterTarget != null) {
            filters.add(filterTarget);
        }

        String filterAPCI = getFilterAPCI();
        if (filterAPCI != null) {
            filters.add(filterAPCI);
        }

        String filter = LdapFilterUtils.stringWithOperatorAnd(filters);
        if (filter != null && !filter.isEmpty()) {
            properties.put(EventConstants.EVENT_FILTER, filter);
        }

        return properties;

    }

    // Returns null when no address is registered. It reads the map without its own lock;
    // registerAddress calls it while holding the frames lock.
    private String getFilterTarget() {
        String result = null;

        Collection<String> collectionAddress = new ArrayList<>();
        this.frames.keySet().forEach(address -> {
            collectionAddress.add(address.toString());
        });

        if (!collectionAddress.isEmpty()) {

            result = LdapFilterUtils.stringWithOperatorOrForPropertyWithValues("target", collectionAddress);
        }

        return result;
    }

    private String getFilterAPCI() {

        Collection<String> collectionAPCI = new ArrayList<>();
        collectionAPCI.add(Integer.toString(0));
        collectionAPCI.add(Integer.toString(256));

        String result = LdapFilterUtils.stringNot(LdapFilterUtils.stringWithOperatorOrForPropertyWithValues("apci", collectionAPCI));
        return result;

    }

    // Builds a group read frame for the address and hands it to the data link. Failures are logged
    // and not thrown, so registration and reconnect continue for the other addresses.
    private void sendReadRequest(int address) {

        L_Data_cEMI frame = MulticastService.A_GroupValue_Read(address, 1, false);
        if (this.dataLink != null) {
            try {
                boolean res = this.dataLink.dataRequest(frame);
                this.logger.info("dataRequest result : " + res);
            } catch (IOException | InterruptedException ex) {
                this.logger.error("KnxMonitorImpl : failed to send request to knx field bus.", ex);
            }
        } else {
            this.logger.warn("KnxMonitorImpl : failed to send request to knx field bus because the dataling is null.");
        }
    }

    // Kept separate from the frame registration, so the frame filter can be rewritten without
    // touching the connect and disconnect subscription.
    private void registerEventHandlers() {
        String[] topics = {"com/zalnoren/mbs/services/knx/layerData/ConnectEvent",
                "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent"};
        this.knxConnectionServiceRegistration = registerEventHandler(topics);
    }

    // The same object is the handler for every registration; handleEvent tells the cases apart by
    // topic.
    private ServiceRegistration<?> registerEventHandler(String[] topics) {
        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put(EventConstants.EVENT_TOPIC, topics);
        return this.bundleContext.registerService(EventHandler.class, this, properties);
    }

    private void unregisterEventHandlers() {
        if (this.knxFrameServiceRegistration != null) {
            this.knxFrameServiceRegistration.unregister();
            this.knxFrameServiceRegistration = null;
        }

        if (this.knxConnectionServiceRegistration != null) {
            this.knxConnectionServiceRegistration.unregister();
            this.knxConnectionServiceRegistration = null;
        }
    }

    @Override
    public boolean evaluateFrame(String addressToEvaluate, int majorDatapointType, int minorDatapointType, String operator, String value) {

        this.logger.debug("KnxMonitorImpl : evaluate frame for address {}, majorDatapointType  {}, minorDatapointType  {}, value  {}.", addressToEvaluate, majorDatapointType,
                minorDatapointType, value);
        int address = getGroupAddress(addressToEvaluate);

        L_Data_cEMI frame = this.frames.get(address);

        if (frame == null) {
            this.logger.info("KnxMonitorImpl : no frame registered for address {}.", addressToEvaluate);
            return false;
        }

        return compare(majorDatapointType, minorDatapointType, operator, value, frame);

    }

    // Two instances of the same type are needed: dptCompared receives the caller's value and
    // dptToCompare the decoded frame. The length check runs before decoding, and any creation,
    // length or decoding failure yields false.
    private boolean compare(int majorDatapointType, int minorDatapointType, String operator, String value, L_Data_cEMI frame) {
        DPT dptCompared;
        DPT dptToCompare;
        try {
            dptCompared = Creator.createDPT(majorDatapointType, minorDatapointType);
            dptToCompare = Creator.createDPT(majorDatapointType, minorDatapointType);
        } catch (IllegalArgumentException ex) {
            this.logger.info("KnxMonitorImpl : can not create DPT with majorDatapointType " + majorDatapointType + ".", ex);
            return false;
        } catch (DPTException ex) {
            this.logger.info("KnxMonitorImpl : can not create DPT with majorDatapointType " + majorDatapointType + ", minorDatapointType " + minorDatapointType + ".", ex);
            return false;
        }

        if (!checkLength(frame, dptCompared)) {
            this.logger.info("KnxMonitorImpl : registered frame has not same length as DPT length");
            return false;
        }

        try {
            setValue(dptCompared, majorDatapointType, minorDatapointType, value);
            setValue(dptToCompare, frame);
        } catch (RuntimeException | DPTException ex) {
            this.logger.info("KnxMonitorImpl : can not set value " + value + "in the DPT or can not set value in the DPT corresponding to the KNX frame.", ex);
            return false;
        }

        return compareDPTs(dptToCompare, dptCompared, operator);
    }

    // Both values must have the same runtime class before ComparableUtils applies the operator. If
    // either value is null, the class check is skipped, and a non-Comparable valueCompared yields
    // false.
    private boolean compareDPTs(DPT dptToCompare, DPT dptCompared, String operator) {
        Object valueToCompare = dptToCompare.getValueObject();
        Object valueCompared = dptCompared.getValueObject();
        if (valueToCompare != null && valueCompared != null) {
            if (!valueToCompare.getClass().equals(valueCompared.getClass())) {
                this.logger.info("KnxMonitorImpl : values are differents. valueToCompare: " + valueToCompare.getClass() + ", valueCompared:" + valueCompared.getClass() + ".");
                return false;
            }
        }
        return valueCompared instanceof Comparable && ComparableUtils.compare((Comparable) valueToCompare, (Comparable) valueCompared, operator);
    }

    // For long data, the bit counts must match. For example, 2 data bytes give 16 bits, which must
    // equal the type's PDU bit length. Without long data, only types whose major number is at most
    // DPT_3's are accepted.
    private boolean checkLength(L_Data_cEMI frame, DPT dpt) {
        this.logger.info("dpt.getPDUBitsLength(): " + dpt.getPDUBitsLength());
        this.logger.info("frame.getFrameLength(): " + frame.getFrameLength());
        byte[] dataLong = frame.getDataLong();
        boolean isDataLong = (dataLong != null);
        if (isDataLong) {
            int frameLength = frame.getDataLong().length * 8;
            return dpt.getPDUBitsLength() == frameLength;
        } else {
            return dpt.getMajor() <= DatapointType.DPT_3.getMajorNumber();
        }
    }

    // Frames longer than 1 use the long data as the PDU. Otherwise, the short data's low 8 bits
    // form a one-byte PDU.
    private void setValue(DPT dpt, L_Data_cEMI frame) throws DPTException {
        if (frame.getFrameLength() > 1) {
            dpt.setPDU(frame.getDataLong());
        } else {
            //in this case frame.getDataShort() contains the DPDU
            dpt.setPDU(new byte[]{(byte) (frame.getDataShort() & 0xff)});
        }
    }

    // The display range comes from the exact major and minor type, and the raw range from the
    // major type alone. Scaling happens only when all four bounds exist.
    private void setValue(DPT dpt, int majorDatapointType, int minorDatapointType, Object value) throws DPTException {
        DatapointTypeMetadata metadata = getMetadata(majorDatapointType, minorDatapointType);
        Number minValueDisplay = metadata != null ? metadata.getMinValue() : null;
        Number maxValueDisplay = metadata != null ? metadata.getMaxValue() : null;

        this.logger.debug("KnxMonitorImpl : minValueDisplay {}, maxValueDisplay {}.", minValueDisplay, maxValueDisplay);

        DatapointTypeMetadata metadataRaw = getMetadata(majorDatapointType);
        Number minValueRaw = metadataRaw != null ? metadataRaw.getMinValue() : null;
        Number maxValueRaw = metadataRaw != null ? metadataRaw.getMaxValue() : null;

        this.logger.debug("KnxMonitorImpl : minValueRaw {}, maxValueRaw {}.", minValueRaw, maxValueRaw);

        Object valueToAffect = getValueToAffect(value, minValueDisplay, maxValueDisplay, minValueRaw, maxValueRaw);

        dpt.setValueObject(valueToAffect);
    }

    private Object getValueToAffect(Object value, Number minValueDisplay, Number maxValueDisplay, Number minValueRaw, Number maxValueRaw) {
        Object valueToAffect;
        boolean valuesDisplayNotNull = minValueDisplay != null && maxValueDisplay != null;
        boolean valuesRawNotNull = minValueRaw != null && maxValueRaw != null;

        // Numbers are parsed with the root locale, so the decimal separator is a dot whatever the
        // platform locale. NumberFormat also stops at the first character it cannot use, so
        // "12abc" parses as 12.
        Number numValue = parseNumber(value.toString());

        // With both ranges known, the parsed number is converted from the display range to the raw
        // range. Without ranges, the number is used as parsed: NumberFormat returns Long 12 for
        // "12" and Double 12.5 for "12.5". A non-numeric string is passed unchanged.
        if (numValue != null && valuesDisplayNotNull && valuesRawNotNull) {
            valueToAffect = DPTUtility.toRawValue(numValue, minValueRaw, maxValueRaw, minValueDisplay, maxValueDisplay);
        } else if (numValue != null) {
            valueToAffect = numValue;
        } else {
            valueToAffect = value;
        }
        return valueToAffect;
    }

    // Returns null for an unknown type combination, which makes getValueToAffect skip scaling.
    private DatapointTypeMetadata getMetadata(int major, int minor) {
        DatapointType datapointType = DatapointType.getDatapointType(major, minor);
        return (datapointType != null) ? DPTUtility.getMetadata(datapointType) : null;
    }

    private DatapointTypeMetadata getMetadata(int major) {
        DatapointType datapointType = DatapointType.getDatapointType(major);
        return (datapointType != null) ? DPTUtility.getMetadata(datapointType) : null;
    }

    // ParseException occurs only when the string has no leading number, so "abc" gives null.
    private Number parseNumber(String value) {
        try {
            return NumberFormat.getInstance(Locale.ROOT).parse(value);
        } catch (ParseException e) {
            this.logger.debug("this value " + value + "is not a number.");
            return null;
        }
    }

}
