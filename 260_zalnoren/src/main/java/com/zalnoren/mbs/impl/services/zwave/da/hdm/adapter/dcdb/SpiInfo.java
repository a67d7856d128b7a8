package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveApplicationSubVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveApplicationVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveLibraryType;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProtocolSubVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProtocolVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * SPI info representation for corresponding provider holders. Contains parsed
 * from annotations data combined from the provider holders and the
 * registration it self.
 *
 */
@LogSource
public class SpiInfo {
    /**
     * Logger
     */
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(SpiInfo.class);

    /**
     * The command class, -1 if undefined
     */
    public final int cc;

    /**
     * Manufacturer ID, -1 if undefined
     */
    public final int manufacturerId;

    /**
     * Product type ID, -1 if undefined
     */
    public final int productTypeId;

    /**
     * Product ID, -1 if undefined
     */
    public final int productId;

    /**
     * Application Version, -1 if undefined
     */
    public final int applicationVersion;

    /**
     * Application Sub Version, -1 if undefined
     */
    public final int applicationSubVersion;

    /**
     * Protocol Version, -1 if undefined
     */
    public final int protocolVersion;

    /**
     * Protocol Sub Version, -1 if undefined
     */
    public final int protocolSubVersion;

    /**
     * Library Type, -1 if undefined
     */
    public final int libraryType;

    /**
     * The provider holder the ZWaveDeviceClassSpi comes from
     */
    public final ProviderHolder providerHolder;

    /**
     * The ZWaveDeviceClassSpi class
     */
    public final Class<? extends ZWaveDeviceClassSpi> dcSpi;

    /**
     * Versions of the CC this {@link ZWaveDeviceClassSpi} is valid is
     * comma separated value of version integers <b>NOTE:</b> the C frame
     * application defines 0xFFFFFFFF as "ANY version" here we mark it as
     * {@link Integer#MIN_VALUE}, because but value is negative, but in Java
     * terms 0xFFFFFFFF is unsigned value.
     */
    public final TreeSet<Integer> ccVer = new TreeSet<Integer>();

    /**
     * "Required CC for skip-check match
     */
    public final HashSet<Integer> requiredCC = new HashSet<Integer>();
    /**
     * Precalculated hash code.<br>
     * Since the content of this class is immutable the original hash code will
     * be cached.{@link #hashCode()}
     */
    private final int hash;
    /**
     * Command classes that are forbidden to have their own
     * {@link ZWaveDeviceClassSpi}. These command classes are not "functional"
     * and are used as decorators or utilities for functional CommandClasses.
     */
    private static final HashSet<Integer> forbiddenCommandClasses = new HashSet<Integer>();
    static {
        forbiddenCommandClasses.add(132);
        forbiddenCommandClasses.add(134);
        forbiddenCommandClasses.add(152);
        forbiddenCommandClasses.add(32);
        forbiddenCommandClasses.add(114);
        forbiddenCommandClasses.add(133);
        forbiddenCommandClasses.add(33);
        forbiddenCommandClasses.add(86);
        forbiddenCommandClasses.add(90);
        forbiddenCommandClasses.add(142);
        forbiddenCommandClasses.add(96);
        forbiddenCommandClasses.add(94);
        forbiddenCommandClasses.add(34);
    }

    /**
     * Constructor taking already parsed values
     *
     * @param dcSpi
     * @param providerHolder
     * @param vers
     * @param cRequiredCC
     * @param ids asList: manufacturerId, productTypeId, productId, applicationVersion, applicationSubVersion, protocolVersion, protocolSubVersion, libraryType, cc
     */
    public SpiInfo(final Class<? extends ZWaveDeviceClassSpi> dcSpi
                   , final ProviderHolder providerHolder
                   , final int[] vers
                   , final Set<Integer> cRequiredCC
                   , final Integer... ids) {
        // Slots are read in the order manufacturerId, productTypeId, productId,
        // applicationVersion, applicationSubVersion, protocolVersion, protocolSubVersion,
        // libraryType, cc. This matches the ids list in the javadoc, so callers must keep that
        // order.
        int[] ints = new int[9];
        // Missing slots get -1, the same "undefined" value the annotation constructor uses. The
        // two marker holders instead fill every missing slot with the int extremes.
        int defInt = -1;
        if (providerHolder == ProviderHolder.MAX_PROVIDER) {
            defInt = Integer.MAX_VALUE;
        } else if (providerHolder == ProviderHolder.MIN_PROVIDER) {
            defInt = Integer.MIN_VALUE;
        }
        for (int i = 0; i < ints.length; i++) {
            // A short or null-holed ids array is padded, not rejected. For example, ids = {10, 20}
            // with an ordinary holder gives manufacturerId 10, productTypeId 20 and -1 for the
            // other seven slots.
            ints[i] = i < ids.length && ids[i] != null ? ids[i] : defInt;
        }
        final int
                manufacturerId = ints[0]
        , productTypeId = ints[1]
        , productId = ints[2]
        , applicationVersion = ints[3]
        , applicationSubVersion = ints[4]
        , protocolVersion = ints[5]
        , protocolSubVersion = ints[6]
        , libraryType = ints[7]
        , cc = ints[8];
        //version fields
        this.dcSpi = dcSpi;
        this.providerHolder = providerHolder;
        this.cc = cc;
        this.manufacturerId = manufacturerId;
        this.productId = productId;
        this.productTypeId = productTypeId;
        this.protocolVersion = protocolVersion;
        this.protocolSubVersion = protocolSubVersion;
        this.libraryType = libraryType;
        this.applicationVersion = applicationVersion;
        this.applicationSubVersion = applicationSubVersion;
        //command class versions and required command classes
        if (vers == null || vers.length <= 0) {
            ccVer.clear();
        } else {
            // This sorts the caller's array in place, so the caller sees its vers reordered after
            // the call.
            Arrays.sort(vers);
            for (int i : vers) {
                ccVer.add(i);
            }
        }
        if (cRequiredCC != null) {
            requiredCC.addAll(cRequiredCC);
        } else {
            requiredCC.clear();
        }
        //cache hash code
        hash = calculateHashCode();
    }

    /**
     * Constructor of full spi info
     *
     * @param dcSpi the dcSpi class
     * @param providerHolder the holder object
     * @throws InvalidZWaveDeviceClassSpiException if any annotation is wrong
     */
    public SpiInfo(final Class<? extends ZWaveDeviceClassSpi> dcSpi, final ProviderHolder providerHolder) throws InvalidZWaveDeviceClassSpiException {
        final ZWaveCommandClassId zccid = dcSpi.getAnnotation(ZWaveCommandClassId.class);
        final ZWaveManufacturerId zmid = dcSpi.getAnnotation(ZWaveManufacturerId.class);
        final ZWaveProductId zpid = dcSpi.getAnnotation(ZWaveProductId.class);
        final ZWaveProductTypeId zptid = dcSpi.getAnnotation(ZWaveProductTypeId.class);
        final ZWaveProtocolVersion zpv = dcSpi.getAnnotation(ZWaveProtocolVersion.class);
        final ZWaveProtocolSubVersion zpsv = dcSpi.getAnnotation(ZWaveProtocolSubVersion.class);
        final ZWaveLibraryType zlt = dcSpi.getAnnotation(ZWaveLibraryType.class);
        final ZWaveApplicationVersion zapv = dcSpi.getAnnotation(ZWaveApplicationVersion.class);
        final ZWaveApplicationSubVersion zasv = dcSpi.getAnnotation(ZWaveApplicationSubVersion.class);
        final ZWaveCommandClassVersion zccv = dcSpi.getAnnotation(ZWaveCommandClassVersion.class);
        final ZWaveRequiredCommandClasses zrcc = dcSpi.getAnnotation(ZWaveRequiredCommandClasses.class);
        //sanity checks
        checkAllowedCommandClasses(zccid, zrcc, dcSpi);
        checkConsistentManufacturerSpecific(zmid, zpid, zptid);
        checkConsistentAppVersion(zapv, zasv, zmid, zptid, zpid);
        checkConsistentProtocolVersion(zpv, zpsv, zmid, zptid, zpid);
        checkConsistentLibraryType(zlt, zpsv, zmid, zptid, zpid);
        //regular version fields and checks, more checks can be added if needed
        if (zccid != null) {
            // If a command class id is given, it is checked against forbiddenCommandClasses before
            // it is stored.
            cc = zccid.value();
        } else {
            // A SPI may omit the command class only if it carries manufacturer specific info.
            // checkConsistentManufacturerSpecific has already ensured that zmid implies all three
            // ids are present.
            cc = -1; // we know that is definitively invalid
            if (zmid == null) {
                final String message = String.format("ZWaveDeviceClassSpi: %s form providerHolder: %s is not annotated properly!"
                                                     + " Both @ZWaveCommandClassId and manufacturer specific info are missing"
                                                     , dcSpi.getName()
                                                     , providerHolder.getClass().getName());
                logger.trace_warning_new("SpiInfo.java", 211, 0, message, new Object[0]);
                throw new InvalidZWaveDeviceClassSpiException(message);
            }
        }
        // Explicit versions only make sense together with a command class id. Versions given
        // without an id are rejected rather than ignored.
        if (zccv != null && zccv.value().length > 0) {
            if (zccid == null) {
                final String message = String.format("ZWaveDeviceClassSpi: %s form providerHolder: %s is not annotated properly!"
                                                     + " @ZWaveCommandClassVersion is present without @ZWaveCommandClassId"
                                                     , dcSpi.getName()
                                                     , providerHolder.getClass().getName());
                logger.trace_warning_new("SpiInfo.java", 222, 0, message, new Object[0]);
                throw new InvalidZWaveDeviceClassSpiException(message);
            }
            //annotation and ccid are both present check compatibility
            sanityCheckVersions(zccv, dcSpi, providerHolder);
        } else {
            ccVer.clear();
            // No version annotation, or an empty one, means the SPI matches any version. The
            // matching methods test for this single MIN_VALUE marker.
            ccVer.add(Integer.MIN_VALUE); //ANY_VERSION_INT
        }
        // Duplicates in the required list are silently merged by the set, unlike duplicate
        // versions, which throw.
        if (zrcc != null && zrcc.value().length > 0) {
            for (final int cc : zrcc.value()) {
                requiredCC.add(cc);
            }
        } else {
            requiredCC.clear();
        }

        //continue populating the required fields
        this.manufacturerId = zmid != null ? zmid.value() : -1;
        this.productTypeId = zptid != null ? zptid.value() : -1;
        this.productId = zpid != null ? zpid.value() : -1;
        this.applicationVersion = zapv != null ? zapv.value() : -1;
        this.applicationSubVersion = zasv != null ? zasv.value() : -1;
        this.protocolVersion = zpv != null ? zpv.value() : -1;
        this.protocolSubVersion = zpsv != null ? zpsv.value() : -1;
        this.libraryType = zlt != null ? zlt.value() : -1;
        this.providerHolder = providerHolder;
        this.dcSpi = dcSpi;

        //cache hash code
        hash = calculateHashCode();
        // The guard avoids building the multi-line toString when debug output is off.
        if (logger.enabled) {
            logger.trace_debug_new("SpiInfo.java", 257, 0, "Created SpiInfo for: %s", new Object[]{toString()});
        }
    }

    /**
     * Sanity check, for valid set of present annotated fields.<br> throws
     * {@link InvalidZWaveDeviceClassSpiException} if any check fails
     *
     * @throws InvalidZWaveDeviceClassSpiException if the annotations are not
     * valid
     */
    private void checkAllowedCommandClasses(final ZWaveCommandClassId zccid
                                            , final ZWaveRequiredCommandClasses zrcc
                                            , final Class<? extends ZWaveDeviceClassSpi> dcSpi) throws InvalidZWaveDeviceClassSpiException {
        // Only the primary command class is tested against the forbidden list. Required command
        // classes may still name entries from it.
        if (zccid != null && forbiddenCommandClasses.contains(zccid.value())) {
            final String msg = String.format("The command class %d is not allowed in @ZWaveCommandClassId. Offending SPI %s"
                                             , zccid.value(), dcSpi.getName());
            // This will be mostly CCs that are not functional:
            // Multiple Channel, Encapsulation, Basic, Version e.t.c
            logger.trace_error_new("SpiInfo.java", 270, 2, msg, new Object[0]);
            throw new InvalidZWaveDeviceClassSpiException(msg);
        }
    }

    private void sanityCheckVersions(final ZWaveCommandClassVersion zccv
                                     , final Class<? extends ZWaveDeviceClassSpi> dcSpi
                                     , final ProviderHolder providerHolder) throws InvalidZWaveDeviceClassSpiException {
        // ccVer is empty when this runs, because it is only called from the annotation
        // constructor, so any failed add means the annotation itself repeats a value.
        for (final int i : zccv.value()) {
            final boolean newValueAdded = ccVer.add(i);
            //check for duplicate values
            if (!newValueAdded) {
                final String message = String.format("ZWaveDeviceClassSpi: %s form providerHolder: %s is not annotated properly!"
                                                     + " @ZWaveCommandClassVersion contains '%d' multiple times."
                                                     , dcSpi.getName(), providerHolder.getClass().getName(), i);
                logger.trace_warning_new("SpiInfo.java", 285, 13, message, new Object[0]);
                throw new InvalidZWaveDeviceClassSpiException(message);
            }
        }
    }

    /**
     * If the profile part is specified all members are present So if one of the
     * following is present the others should be as well:<br> Manufacturer ID,
     * Product type, Product ID.<br> If none of them is specified then the value
     * of the attributes are treated as ANY
     */
    private void checkConsistentManufacturerSpecific(final ZWaveManufacturerId zmid
                                                     , final ZWaveProductId zpid
                                                     , final ZWaveProductTypeId zptid) throws InvalidZWaveDeviceClassSpiException {
        // The rule is all three or none. For example, zmid and zptid without zpid fail through the
        // first and third terms.
        if ((zpid != null && (zptid == null || zmid == null))
            || (zptid != null && (zmid == null || zpid == null))
            || (zmid != null && (zptid == null || zpid == null))) {
            throw new InvalidZWaveDeviceClassSpiException("If one of @ZWaveManufacturerId, @ZWaveProductTypeId or @ZWaveProductId is present"
                                                          + " the other two are required.");
        }
    }

    /**
     * Application version and application sub version annotations are
     * manufacturer specific variables so the preconditions for the
     * variables of that object are also preconditions for theirs SubType. So:
     * {@link ZWaveApplicationSubVersion} is available if the manufacturer specific
     * subtypes AND {@link ZWaveApplicationVersion} are present<br> so an
     * exception should triggered if:<br> the {@link ZWaveApplicationSubVersion}
     * is present<br> but the {@link ZWaveApplicationVersion} is missing
     *
     */
    private void checkConsistentAppVersion(final ZWaveApplicationVersion zapv, final ZWaveApplicationSubVersion zasv
                                            , final ZWaveManufacturerId zmid, final ZWaveProductTypeId zptid, final ZWaveProductId zpid) throws InvalidZWaveDeviceClassSpiException {
        // A sub version needs its version. The version in turn needs the full manufacturer triple,
        // so a sub version implies all four annotations.
        if (zasv != null) {
            if (zapv == null) {
                throw new InvalidZWaveDeviceClassSpiException("@ZWaveApplicationSubVersion present but required @ZWaveApplicationVersion is missing.");
            }
        }
        if (zapv != null) {
            if (zmid == null || zptid == null || zpid == null) {
                throw new InvalidZWaveDeviceClassSpiException("@ZWaveApplicationVersion present but required @ZWaveManufacturerId or @ZWaveProductTypeId"
                                                             + " or @ZWaveProductId is missing.");
            }
        }
    }

    /**
     * Protocol version and protocol sub version are manufacturer specific
     * variables so the preconditions for the variables of that object are also
     * preconditions for theirs SubType. So:
     * {@link ZWaveProtocolSubVersion} is available if the manufacturer specific subtypes AND
     * {@link ZWaveProtocolVersion} are present<br> so an exception should triggered if:<br> the {@link ZWaveProtocolSubVersion}
     * is present<br> but the {@link ZWaveProtocolVersion} is missing
     *
     */
    private void checkConsistentProtocolVersion(final ZWaveProtocolVersion zpv, final ZWaveProtocolSubVersion zpsv
                                                , final ZWaveManufacturerId zmid, final ZWaveProductTypeId zptid, final ZWaveProductId zpid) throws InvalidZWaveDeviceClassSpiException {
        // The same chain applies as for application version: sub version, then version, then the
        // manufacturer triple.
        if (zpsv != null) {
            if (zpv == null) {
                throw new InvalidZWaveDeviceClassSpiException("@ZWaveProtocolSubVersion present but required @ZWaveProtocolVersion is missing.");
            }
        }
        if (zpv != null) {
            if (zmid == null || zptid == null || zpid == null) {
                throw new InvalidZWaveDeviceClassSpiException("@ZWaveProtocolVersion present but required @ZWaveManufacturerId or @ZWaveProductTypeId"
                                                              + " or @ZWaveProductId is missing.");
            }
        }
    }

    /**
     * Library Type is a manufacturer specific value, so if the manufacturer
     * specific annotations are present than the annotation is allowed
     */
    private void checkConsistentLibraryType(final ZWaveLibraryType zlt, final ZWaveProtocolSubVersion zpsv
                                            , final ZWaveManufacturerId zmid, final ZWaveProductTypeId zptid, final ZWaveProductId zpid) throws InvalidZWaveDeviceClassSpiException {
        // The library type only requires the manufacturer triple. It does not depend on any
        // protocol annotation.
        if (zlt != null) {
            if (zmid == null || zptid == null || zpid == null) {
                throw new InvalidZWaveDeviceClassSpiException("@ZWaveLibraryType present but required @ZWaveManufacturerId or @ZWaveProductTypeId"
                                                              + " or @ZWaveProductId is missing.");
            }
        }
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    /**
     * Only used to calculate the hash code cached in {@link #hash}.
     *
     * @return the hash code of the current content
     */
    private int calculateHashCode() {
        // The field order here must stay in step with equals so that equal objects produce equal
        // hashes.
        int result = cc;
        result = 31 * result + manufacturerId;
        result = 31 * result + productTypeId;
        result = 31 * result + productId;
        result = 31 * result + applicationVersion;
        result = 31 * result + applicationSubVersion;
        result = 31 * result + protocolVersion;
        result = 31 * result + protocolSubVersion;
        result = 31 * result + libraryType;
        // TreeSet iteration is ascending, so the order in which versions were added does not
        // change the result.
        for (final int ccv : ccVer) {
            result = 31 * result + ccv;
        }
        for (final int cl : requiredCC) {
            result = 31 * result + cl;
        }
        result = 31 * result + providerHolder.hashCode();
        result = 31 * result + dcSpi.hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes exactly means an instance of a subclass is never equal to a plain
        // SpiInfo, even with identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SpiInfo spiInfo = (SpiInfo) o;
        return cc == spiInfo.cc
               && manufacturerId == spiInfo.manufacturerId
               && productTypeId == spiInfo.productTypeId
               && productId == spiInfo.productId
               && applicationVersion == spiInfo.applicationVersion
               && applicationSubVersion == spiInfo.applicationSubVersion
               && protocolVersion == spiInfo.protocolVersion
               && protocolSubVersion == spiInfo.protocolSubVersion
               && libraryType == spiInfo.libraryType
               && ccVer.equals(spiInfo.ccVer)
               && requiredCC.equals(spiInfo.requiredCC)
               && providerHolder.equals(spiInfo.providerHolder)
               && dcSpi.equals(spiInfo.dcSpi);
    }

    /**
     * This gives a compact one-line form. Unlike toString, cc comes ninth here, after libraryType.
     */
    public String toString_() {
        return String.format("SpiInfo:% 4d, % 4d, % 4d, % 4d, % 4d, % 4d, % 4d, % 4d, % 4d, %s, %s, %s"
                             , manufacturerId
                             , productTypeId
                             , productId
                             , applicationVersion
                             , applicationSubVersion
                             , protocolVersion
                             , protocolSubVersion
                             , libraryType
                             , cc
                             , providerHolder
                             , dcSpi.getSimpleName()
                             , versToString());
    }

    @Override
    public String toString() {
        return String.format("SpiInfo:"
                             + "\r\n  cc: % 4d" //1
                             + "\r\n  manufacturerId: % 4d" //2
                             + "\r\n  productTypeId: % 4d"//3
                             + "\r\n  productId: % 4d" //4
                             + "\r\n  applicationVersion: % 4d" //5
                             + "\r\n  applicationSubVersion: % 4d" //6
                             + "\r\n  protocolVersion: % 4d" //7
                             + "\r\n  protocolSubVersion: % 4d" //8
                             + "\r\n  libraryType: % 4d" //9
                             + "\r\n  providerHolder: %s" //10
                             + "\r\n  dcSpi.getSimpleName(): %s" //11
                             + "\r\n  versToString(): %s\r\n", //12
                             cc // 1
                             , manufacturerId // 2
                             , productTypeId // 3
                             , productId // 4
                             , applicationVersion // 5
                             , applicationSubVersion //6
                             , protocolVersion //7
                             , protocolSubVersion //8
                             , libraryType // 9
                             , providerHolder // 10
                             , dcSpi.getSimpleName() // 11
                             , versToString()); // 12
    }

    private String versToString() {
        if (ccVer.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            sb.append('{');
            // Each element is prefixed with ", ", so the set {2, 3} prints as "{, 2, 3}". The
            // any-version marker prints as its raw int value.
            for (final int i : ccVer) {
                sb.append(", ").append(i);
            }
            sb.append('}');
            return sb.toString();
        }
        // This is reached only for an empty set. The constructor-built any-version set prints its
        // MIN_VALUE instead.
        return "{ANY}";
    }

    public boolean isVersionSupported(final int classVersion) {
        // This is true either for an exact listing or when the any-version marker is present; no
        // range logic is applied.
        return ccVer.contains(classVersion) || ccVer.contains(Integer.MIN_VALUE);
    }

    /**
     * Does this SPI is specific for given <b>classVersion</b>?
     */
    public boolean isSpecificForVersion(final int classVersion) {
        // The any-version marker does not count here; only an exact listing returns true.
        return ccVer.contains(classVersion);
    }

    /**
     * Does the set of versions, this SPI is designed/valid for, matches given
     * <b>version</b>.<br> SPI with version set containing
     * {@link Integer#MIN_VALUE} means it is valid for all versions more than
     * the valid min.<br> <b>NOTE:</b> no check for null or negative values is
     * performed, so be sure to check
     *
     * @param version version to check
     *
     * @return true if the version set matches the given <b>version</b>
     */
    public boolean matchesVersion(final int version) {
        final boolean containsAll = ccVer.contains(Integer.MIN_VALUE);
        // A single entry is either the marker, which matches everything, or one exact version. For
        // example, {3} matches only 3.
        if (ccVer.size() == 1) {
            return containsAll || ccVer.first() == version;
        }
        // An exactly listed version always matches, whatever the other entries are.
        if (ccVer.contains(version)) {
            return true;
        }
        if (containsAll) {
            // With the marker, versions above the smallest exact one match. For example,
            // {MIN, 2, 5} matches 3, 5 and 6, but not 1.
            return version > getVersionsMin();
        }
        // This covers sets without the marker whose entries do not include version, and the empty
        // set.
        return false;
    }

    /**
     * Get the minimal version contained in the version set. Ignors the
     * special {@link Integer#MIN_VALUE}
     */
    public int getVersionsMin() {
        // A lone entry is returned as is, so a set holding only the marker yields
        // Integer.MIN_VALUE.
        if (ccVer.size() == 1) {
            return ccVer.first();
        } else {
            // For an empty set, or one with only MIN_VALUE among several entries, the loop finds
            // nothing and Integer.MAX_VALUE is returned.
            int min = Integer.MAX_VALUE;
            for (final int ver : ccVer) {
                if (ver != Integer.MIN_VALUE && ver < min) {
                    min = ver;
                }
            }
            return min;
        }
    }
}
