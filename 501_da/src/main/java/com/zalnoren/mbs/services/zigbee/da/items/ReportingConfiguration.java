package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.datatype.ValidationException;

import java.math.BigInteger;

/**
 * Represents the configuration for reporting or receiving an attribute.
 * 
 */
@Version("1.0.0")
public final class ReportingConfiguration extends ReportingStatus {

    private final Integer attributeDataType;

    private final Integer minimumReportingInterval;

    private final Integer maximumReportingInterval;

    private final Number reportableChange;

    /**
     * Constructs new <code>ReportingConfiguration</code> for reporting
     * attribute.
     * 
     * @param attributeIdentifier the identifier of the attribute
     * @param attributeDataType the data type of attribute
     * @param minimumReportingInterval a minimum interval in seconds between
     *        issuing reports of the specified attribute
     * @param maximumReportingInterval a maximum interval in seconds between
     *        issuing reports of the specified attribute
     * @param reportableChange the minimum change to the attribute that will
     *        result in a report being issued
     * @param status the status of this configuration (check the ZigBee
     *        specification for specifying this value).
     * @throws IllegalArgumentException if <code>status</code> is null and the
     *         data type or any of the intervals is null, or any of the
     *         arguments is invalid
     */
    @Constructor({"attributeIdentifier", "attributeDataType", "minimumReportingInterval",
            "maximumReportingInterval", "reportableChange", "status"})
    public ReportingConfiguration(int attributeIdentifier, Integer attributeDataType,
            Integer minimumReportingInterval, Integer maximumReportingInterval,
            Number reportableChange, Integer status) {
        // The status is handed to the superclass first; a non-null status marks a status-only
        // reply, so the checks below are skipped for it.
        super(attributeIdentifier, status);
        // Validation runs only when no status is given, which is how both create methods call this
        // constructor.
        if (status == null) {
            // Throws IllegalArgumentException before any field is set, so an invalid configuration
            // is never built.
            validate(attributeDataType, minimumReportingInterval, maximumReportingInterval,
                    reportableChange);
        }
        this.attributeDataType = attributeDataType;
        this.minimumReportingInterval = minimumReportingInterval;
        this.maximumReportingInterval = maximumReportingInterval;
        // With no data type the reportable change is kept as given; otherwise it is widened to the
        // class the data type expects, so equal values built from Integer or Long compare equal.
        this.reportableChange = attributeDataType == null ? reportableChange : convert(
                reportableChange, attributeDataType.intValue());
    }

    /**
     * @return the data type of the attribute that is to be reported.
     */
    @Description("The data type of the attribute that is to be reported.")
    public Integer getAttributeDataType() {
        return attributeDataType;
    }

    /**
     * @return the minimum interval, in seconds, between issuing reports of the
     *         specified attribute.
     */
    @Description("The minimum interval, in seconds, between issuing reports of "
            + "the specified attribute.")
    public Integer getMinimumReportingInterval() {
        return minimumReportingInterval;
    }

    /**
     * @return the maximum interval, in seconds, between issuing reports of the
     *         specified attribute.
     */
    @Description("The maximum interval, in seconds, between issuing reports of "
            + "the specified attribute.")
    public Integer getMaximumReportingInterval() {
        return maximumReportingInterval;
    }

    /**
     * @return the minimum change to the attribute that will result in a report
     *         being issued.
     */
    @Description("The minimum change to the attribute that will result in a report being issued.")
    public Number getReportableChange() {
        return reportableChange;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // Fields are compared through areEqual because any of them may be null for a status-only
        // configuration.
        if (this == obj) {
            return true;
        }
        if (obj instanceof ReportingConfiguration) {
            ReportingConfiguration another = (ReportingConfiguration) obj;
            // The instanceof check is enough here because the class is final; super.equals still
            // compares the exact classes, the attribute identifier and the status.
            return super.equals(obj) && areEqual(this.attributeDataType, another.attributeDataType)
                    && areEqual(this.minimumReportingInterval, another.minimumReportingInterval)
                    && areEqual(this.maximumReportingInterval, another.maximumReportingInterval)
                    && areEqual(this.reportableChange, another.reportableChange);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int hashCodeMultiplier = 31;
        // Starts from the superclass hash so identifier and status take part. Null fields are
        // skipped rather than mixed in as zero.
        int hashCode = hashCodeMultiplier + super.hashCode();
        if (null != attributeDataType) {
            hashCode = hashCodeMultiplier * hashCode + attributeDataType.hashCode();
        }
        if (null != minimumReportingInterval) {
            hashCode = hashCodeMultiplier * hashCode + minimumReportingInterval.hashCode();
        }
        if (null != maximumReportingInterval) {
            hashCode = hashCodeMultiplier * hashCode + maximumReportingInterval.hashCode();
        }
        if (null != reportableChange) {
            hashCode = hashCodeMultiplier * hashCode + reportableChange.hashCode();
        }
        return hashCode;
    }

    /**
     * Creates a new <code>ReportingConfiguration</code> for receiving
     * attribute.
     * 
     * @param attributeIdentifier the identifier of the attribute
     * @param attributeDataType the data type of the attribute (check the
     *        {@link DataTypes ZigBee data type table}).
     * @param minimumReportingInterval a minimum interval in seconds between
     *        issuing reports of the specified attribute
     * @param maximumReportingInterval a maximum interval in seconds between
     *        issuing reports of the specified attribute
     * @return a new <code>ReportingConfiguration</code> instance with the given
     *         parameters
     */
    public static ReportingConfiguration create(int attributeIdentifier, int attributeDataType,
            int minimumReportingInterval, int maximumReportingInterval) {
        // A null reportable change and a null status mean full validation runs, and a discrete
        // data type is then accepted.
        return new ReportingConfiguration(attributeIdentifier, attributeDataType,
                minimumReportingInterval, maximumReportingInterval, null, null);
    }

    /**
     * Creates a new <code>ReportingConfiguration</code> for reporting
     * attribute.
     * 
     * @param attributeIdentifier the identifier of the attribute
     * @param attributeDataType the data type of the attribute (check the
     *        {@link DataTypes ZigBee data type table}).
     * @param minimumReportingInterval a minimum interval in seconds between
     *        issuing reports of the specified attribute
     * @param maximumReportingInterval a maximum interval in seconds between
     *        issuing reports of the specified attribute
     * @param reportableChange the minimum change to the attribute that will
     *        result in a report being issued
     * @return a new <code>ReportingConfiguration</code> instance with the given
     *         parameters
     */
    public static ReportingConfiguration create(int attributeIdentifier, int attributeDataType,
            int minimumReportingInterval, int maximumReportingInterval, Number reportableChange) {
        // The status is null, so validation runs and rejects a reportable change given for a
        // discrete data type.
        return new ReportingConfiguration(attributeIdentifier, attributeDataType,
                minimumReportingInterval, maximumReportingInterval, reportableChange, null);
    }

    /**
     * Rules checked in order: data type and both intervals present; data type supported and not
     * 224 or 225; maximum not below minimum unless it is 0; a reportable change only for
     * non-discrete types and valid for that type.
     */
    private static void validate(Integer attributeDataType, Integer minimumReportingInterval,
            Integer maximumReportingInterval, Number reportableChange) {
        if (attributeDataType == null || minimumReportingInterval == null
                || maximumReportingInterval == null) {
            throw new IllegalArgumentException(
                    "Incompatible arguments. Data type and intervals should not be null.");
        }
        if (!DataTypes.isTypeSupported(attributeDataType)
                || 224 == attributeDataType.intValue()
                || 225 == attributeDataType.intValue()) {
            throw new IllegalArgumentException("Unsupported data type : "
                    + DataTypes.typeToString(attributeDataType.intValue()));
        }
        // A maximum of 0 is allowed below any minimum. For example, minimum 10 with maximum 0
        // passes, while minimum 10 with maximum 5 throws.
        if (maximumReportingInterval.intValue() < minimumReportingInterval.intValue()
                && maximumReportingInterval.intValue() != 0) {
            throw new IllegalArgumentException("Maximum reporting interval - "
                    + maximumReportingInterval + " is less than minimum reporting interval - "
                    + minimumReportingInterval + ".");
        }
        final boolean discrete = DataTypes.isDescreteDataType(attributeDataType);
        if (discrete && reportableChange != null) {
            throw new IllegalArgumentException(
                    "Reportable change cannot be used for descrete data types.");
        }
        // For non-discrete types the change goes to DataTypes.validate even when it is null, so
        // whether null is accepted is decided there.
        if (!discrete) {
            try {
                DataTypes.validate(reportableChange, attributeDataType);
            } catch (ValidationException e) {
                // The ValidationException is kept as the cause so the type-specific reason is not
                // lost.
                throw new IllegalArgumentException("Invalid reportable change value.", e);
            }
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    private static boolean areEqual(Object firstObject, Object secondObject) {
        if (null == firstObject) {
            return null == secondObject;
        }
        return firstObject.equals(secondObject);
    }

    // Widens Integer values to Long, or Integer and Long values to BigInteger
    // for type 39, depending on the data type.
    private static Number convert(Number value, int type) {
        // Types not listed are returned unchanged. A null value is also returned unchanged, since
        // instanceof is false for null.
        switch (type) {
        case 12:
        case 13:
        case 14:
        case 15:
        case 28:
        case 29:
        case 30:
        case 31:
        case 35:
        case 36:
        case 37:
        case 38:
        case 44:
        case 45:
        case 46:
        case 47:
        case 226:
            if (value instanceof Integer) {
                return Long.valueOf(value.longValue());
            }
            return value;
        case 39:
            // For example, Long 5 becomes BigInteger 5, so it equals a BigInteger 5 passed in
            // directly.
            if (value instanceof Integer || value instanceof Long) {
                return BigInteger.valueOf(value.longValue());
            }
            return value;
        default:
            return value;
        }
    }
}
