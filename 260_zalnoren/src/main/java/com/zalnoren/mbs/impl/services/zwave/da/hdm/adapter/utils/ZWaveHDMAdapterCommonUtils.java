package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * A class that exposes functionality shared by multiple classes of the Z-Wave HDM Adapter.
 */
@LogSource
public final class ZWaveHDMAdapterCommonUtils {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveHDMAdapterCommonUtils.class);

    /** A prefix used when creating UUIDs */
    private static final String DA_UID_PREFIX = "da:item:";

    /**
     * An optional event handler priority.
     * <p>
     * It is put in the event handler properties created by this class when {@link #ZWAVE_EVENT_HANDLER_PRIORITY} is
     * set.
     */
    public static final String PROPERTY_EVENT_HANDLER_PRIORITY = "mbs.events.handlerPriority";

    /** A property determining the event handler priority. */
    public static final String PROPERTY_ZWAVE_EVENT_HANDLER_PRIORITY = "zwave.events.handlerPriority";

    /** The specified by {@link #PROPERTY_ZWAVE_EVENT_HANDLER_PRIORITY} default event handler priority */
    public static final Integer ZWAVE_EVENT_HANDLER_PRIORITY = Integer.getInteger(PROPERTY_ZWAVE_EVENT_HANDLER_PRIORITY);

    public static final String HASH_ALGORITHM_NAME_SHA_256 = "SHA-256";
    public static final String HASH_ALGORITHM_NAME_MD5 = "MD5";
    public static final String CHARSET_NAME_UTF_8 = "UTF-8";

    /**
     * The default controller listener filter.
     * <p>
     * The filter matches either the Z-Wave Controller service id or the controller house ID.
     * 
     * @param serviceId
     *            the Z-Wave Controller service id of the Z-Wave Controller object whose house ID is passed.
     * @param ctrlHouseId
     *            the scope's controller house ID.
     * @return the filter
     */
    public static final String getDefaultControllerListenerFilter(long serviceId, int ctrlHouseId) {
        // An LDAP-style OR filter. For example, serviceId 12 and house ID 5 give
        // "(|(service.id=12)(mbs.zwave.houseId=5))".
        return "(|(service.id=" + serviceId + ")" + "(" + "mbs.zwave.houseId" + "=" + ctrlHouseId
               + "))";
    }

    /**
     * @see #getDefaultEventHandlerProperties(int, float)
     */
    public static final Dictionary<String, Object> getDefaultEventHandlerProperties(int count) {
        // A negative load factor tells the overload to use Hashtable's default load factor.
        return getDefaultEventHandlerProperties(count, -1.0f);
    }

    /**
     * Set the <tt>count</tt> places and a place for the event handler priority if it is set
     * {@link #ZWAVE_EVENT_HANDLER_PRIORITY}
     * 
     * @return the Hashtable with the needed size and possible values for the event priority handler
     */
    public static final Dictionary<String, Object> getDefaultEventHandlerProperties(int count, float hTableLoadFactor) {
        Hashtable<String, Object> props;
        if (ZWAVE_EVENT_HANDLER_PRIORITY != null) {
            // One extra slot is reserved because the priority entry is put in before the caller's
            // own entries.
            props = hTableLoadFactor < 0.0f ? new Hashtable<String, Object>(count + 1) : new Hashtable<String, Object>(
                                                                                                                        count + 1, // for the priority
                                                                                                                        hTableLoadFactor);
            props.put(PROPERTY_EVENT_HANDLER_PRIORITY, ZWAVE_EVENT_HANDLER_PRIORITY);
        } else {
            props = hTableLoadFactor < 0.0f ? new Hashtable<String, Object>(count) : new Hashtable<String, Object>(
                                                                                                                    count, hTableLoadFactor);
        }
        return props;
    }

    /**
     * Creates an event handler properties dictionary and populates it with the needed default values for the event
     * handler.
     * <p>
     * The parameter values need to always be specified because otherwise the returned dictionary will be useless.
     * 
     * @param filter
     *            the event filter
     * @param topics
     *            the event topics
     * @return the created the returned properties dictionary
     */
    public static final Dictionary<String, Object> getDefaultEventHandlerProperties(String filter, String[] topics) {
        // Capacity 2 covers the two entries below; the priority entry, when present, adds one
        // more.
        Dictionary<String, Object> props = getDefaultEventHandlerProperties(2, 1.0f);
        props.put("event.filter", filter);
        props.put("event.topics", topics);

        return props;
    }

    /**
     * The digits for the hexadecimal notation of numbers.
     * <p>
     * Use only for number which take two bytes.
     */
    static char[] HEX_CHAR = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Creates a fixed length (4) hex string of the lowest two bytes of the value.
     * <p>
     * <b>The result is padded with leading zeros.</b>
     */
    public static final String toFixedLen4HEXString(int val) {
        StringBuffer sb = new StringBuffer(4);
        // Each nibble of the low 16 bits indexes HEX_CHAR, and higher bits are dropped. For
        // example, 0x1A3 gives "01a3" and 0x12345 gives "2345".
        sb.append(HEX_CHAR[(val & 0xf000) >>> 12]);
        sb.append(HEX_CHAR[(val & 0x0f00) >>> 8]);
        sb.append(HEX_CHAR[(val & 0x00f0) >>> 4]);
        sb.append(HEX_CHAR[(val & 0x000f)]);
        return sb.toString();
    }

    /**
     * Hash a given string with the given algorithm. The result is lower case hex representation of the resulting byte
     * array. If the algorithm is not supported <tt>null</tt> will be returned.
     * 
     * @param source
     *            the source to hash
     * @param algorithm
     *            the algorithm to perform the hash.
     * @return the lower case hex strig of the resulting byte array from this operation
     * @throws UnsupportedEncodingException
     */
    public static String doHash(String source, String algorithm) throws UnsupportedEncodingException {
        String generatedPassword = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // Hashing UTF-8 bytes makes the result the same whatever the platform default charset
            // is.
            byte[] bytes = md.digest(source.getBytes(CHARSET_NAME_UTF_8));

            StringBuffer sb = new StringBuffer();
            synchronized (sb) {
                for (int i = 0; i < bytes.length; i++) {
                    // Translates a lower case hex string and add it to the StringBuffer
                    sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
                }
                generatedPassword = sb.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            if (logger.enabled) {
                logger.trace_debug_new("ZWaveHDMAdapterCommonUtils.java", 163, 1, e,
                                       "Error performing algorithm %s over %s.", new Object[] {algorithm, source});
            }
        }
        // This is null when the algorithm is unavailable, and the null is passed on to callers.
        return generatedPassword;
    }

    /**
     * A unique String that is based on the {@code clazz}.
     * <p>
     * The resulting String is created by concatenating two hashes, one created with SHA-256 and one created with MD5
     * algorithms.
     * 
     * @param clazz
     *            the class whose name is the base for generating the hashes.
     * @return the generated String
     */
    public static final String generateProvidedChildDevUIDPostfix(Class<?> clazz) throws UnsupportedEncodingException {
        String className = clazz.getName();

        StringBuffer sb = new StringBuffer();
        synchronized (sb) {
            // The result is 64 hex characters from SHA-256 followed by 32 from MD5, 96 in total.
            // If either algorithm is unavailable, the string "null" ends up in its place.
            sb.append(doHash(className, HASH_ALGORITHM_NAME_SHA_256)).append(doHash(className, HASH_ALGORITHM_NAME_MD5));
            return sb.toString();
        }
    }

    /**
     * Generates a unique identifier for a {@link ZWaveDeviceClassSpi} instance (DC or Aggregate DC). The produced
     * identifier <b>will be different for secured and non-secured</b> versions of the same device class.
     * 
     * @param zwDCSpiProviderUID
     *            the Z-Wave DA Adapter UID
     * @param zwDCSpi
     *            device class spi instance for which you want to get UID
     * @param zWaveNetworkAccess
     *            needed zWave info access
     * @return returns <b>ID</b> string for device class spi
     */
    public static final String generateUID(String zwDCSpiProviderUID,
                                           ZWaveDeviceClassSpi zwDCSpi,
                                           ZWaveNetworkAccess zWaveNetworkAccess) {
        // The resulting ID should look like this:
        // da:item:ZWave/<househId>/<node_id>{:<secure_postfix>}{#endpointId}/<zwDCSpiProviderUID>{/<CCID>}/<ClassName>{/<id_postfix>}
        StringBuilder sb = new StringBuilder();
        // da:item:
        sb.append(DA_UID_PREFIX)
        // ZWave
          .append("ZWave")
          // /
          .append("/")
          // <master houseId in hexFormat>
          .append(String.format("%08X", zWaveNetworkAccess.getController().getHouseId() & 0xFFFFFFFF))
          // /
          .append("/")
          // <node_id>
          .append(zWaveNetworkAccess.getDevice().getNodeID());
        // {:<secure_postfix>}
        if (zWaveNetworkAccess.isSecure()) {
            // The secure marker makes the UID of a secured device class differ from the
            // non-secured one.
            sb.append(":secure");
        }
        // #endpointId (omitted for the root device)
        if (zWaveNetworkAccess.getChannel() != 0) {
            // Channel 0 is the root device, so it gets no endpoint part.
            sb.append("#");
            sb.append(zWaveNetworkAccess.getChannel());
        }
        sb
        // /
          .append("/")
          // <zwDCSpiProviderUID>
          .append(zwDCSpiProviderUID);
        // {/<CCID>}
        ZWaveCommandClassId ccId = zwDCSpi.getClass().getAnnotation(ZWaveCommandClassId.class);
        if (ccId != null) {
            sb.append("/")
              // CCID<hex_format_with_0x_preffix>
              .append(String.format("0x%02X", ccId.value() & 0xFF));
        }
        sb
        // /
          .append("/")
          // <ClassName>
          .append(zwDCSpi.getClass().getSimpleName());
        // {/<id_postfix>}
        if (zwDCSpi.getUIDPostfix() != null) {
            sb
            // /
              .append("/")
              // <id_postfix>
              .append(zwDCSpi.getUIDPostfix());
        }
        return sb.toString();
    }

    /**
     * Creates a map with the ZW system attributes associated with the CC represented by the DC spi class
     * <tt>spiClazz</tt>. The ZW system attributes are:
     * <ul>
     * <li><tt>zwave.cc.id</tt> - cc id;</li>
     * <li><tt>zwave.cc.min.supported.version</tt> - the min version of the CC supported by the spi (Integer);</li>
     * <li><tt>zwave.cc.max.supported.version</tt> - the max version of the CC supported by the spi (Integer);</li>
     * <li><tt>zwave.cc.version</tt> - the CC version on the device (Integer)
     * </li>
     * </ul>
     * 
     * @param zwNetAccess
     *            the network access that holds the device
     * @param spiClazz
     *            the DC spi - must be annotated with <tt>@ZWaveCommandClassVersion</tt>,
     *            <tt>@ZWaveCommandClassId</tt> and possibly <tt>@ZWaveImplementedCommandClassVersion</tt>
     * @return a map with the attributes, or <tt>null</tt> if the spi class is not annotated with
     *         <tt>@ZWaveCommandClassId</tt>
     * @see ZWaveCommandClassVersion#value()
     */
    public static final Map<String, Object> generateDefaultAttributes(ZWaveNetworkAccess zwNetAccess,
                                                                      Class<? extends ZWaveDeviceClassSpi> spiClazz) {
        Map<String, Object> attributes = null;
        // Obtain the versions and the CCID from the data imported by the DC.
        ZWaveCommandClassId ccId = spiClazz.getAnnotation(ZWaveCommandClassId.class);
        if (ccId != null) {
            int ccVersion = zwNetAccess.getCommandClassVersion(ccId.value());

            ZWaveCommandClassVersion ccSuppVersion = spiClazz.getAnnotation(ZWaveCommandClassVersion.class);
            ZWaveImplementedCommandClassVersion implementedCCVersion = spiClazz.getAnnotation(ZWaveImplementedCommandClassVersion.class);

            int minVersion, maxVersion;
            // An annotation missing from the class here throws NullPointerException. An empty
            // value array throws ArrayIndexOutOfBoundsException in the last branch.
            int[] versions = ccSuppVersion.value();
            // Integer.MIN_VALUE marks an open upper bound, resolved by the implemented CC version
            if (versions.length == 1) {
                // A single Integer.MIN_VALUE with an implemented version means the range runs from
                // 1 up to the implemented version. Without an implemented version, MIN_VALUE
                // itself becomes both bounds.
                if (versions[0] == Integer.MIN_VALUE && implementedCCVersion != null) {
                    minVersion = 1;
                    maxVersion = implementedCCVersion.value();
                } else {
                    minVersion = versions[0];
                    maxVersion = versions[0];
                }
            } else if (versions.length == 2) {
                if (versions[1] == Integer.MIN_VALUE && implementedCCVersion != null) {
                    minVersion = versions[0];
                    maxVersion = implementedCCVersion.value();
                } else {
                    minVersion = versions[0];
                    maxVersion = versions[1];
                }
            } else {
                // With three or more values, the first and last are taken as the bounds, so the
                // values are expected in ascending order.
                minVersion = versions[0];
                maxVersion = versions[versions.length - 1];
            }
            attributes = new HashMap<String, Object>();
            attributes.put("zwave.cc.id", ccId.value());
            attributes.put("zwave.cc.min.supported.version", minVersion);
            attributes.put("zwave.cc.max.supported.version", maxVersion);
            attributes.put("zwave.cc.version", ccVersion);
        } else {
            // When the class has no command class id, this logs the problem and returns null
            // rather than a map.
            logger.trace_error_new("ZWaveHDMAdapterCommonUtils.java", 257, 2, new Exception(),
                                   "Could not obtain the ZWaveCommandClassId System Annotation for Functional Item %s of node id %d . No System Attributes will be generated ",
                                   new Object[] {spiClazz, Integer.valueOf(zwNetAccess.getDevice().getNodeID())});
        }
        return attributes;
    }

    /**
     * Gets the max value of the array.
     * 
     * @param array
     * @return
     */
    public static final int getMax(int[] array) {
        // An empty array throws, and a null array throws too.
        int res = array[0];
        for (int i = 1; i < array.length; i++) {
            if (array[i] > res) {
                res = array[i];
            }
        }
        return res;
    }
}
