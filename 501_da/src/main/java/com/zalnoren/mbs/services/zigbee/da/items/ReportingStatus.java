/*
 * Holds an attribute identifier and a nullable status, both fixed at construction, and defines
 * value equality over the pair. equals accepts only an object of exactly the same runtime class,
 * and hashCode mixes in the same two fields, so equal objects always hash alike.
 */
package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Represents the status of attribute reporting configuration.
 * 
 */
@Version("1.0.0")
public class ReportingStatus {

    protected final int attributeIdentifier;

    protected final Integer status;

    /**
     * Constructs <code>ReportingStatus</code>
     * 
     * @param attributeIdentifier the identifier of the attribute
     * @param status the status of the <code>ReportingConfiguration</code>
     */
    @Constructor({"attributeIdentifier", "status"})
    public ReportingStatus(int attributeIdentifier, Integer status) {
        this.attributeIdentifier = attributeIdentifier;
        this.status = status;
    }

    /**
     * @return the status of the <code>ReportingConfiguration</code>
     */
    @Description("The status of attribute reporting configuration.")
    public Integer getStatus() {
        return status;
    }

    /**
     * @return the identifier of the attribute
     */
    @Description("The identifier of the attribute that the reporting "
            + "configuration details apply to.")
    public int getAttributeIdentifier() {
        return attributeIdentifier;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing exact classes keeps equality symmetric with subclasses that add fields; a
        // subclass that calls this from its own equals still passes, since both sides share its
        // class.
        if (null == obj || obj.getClass() != getClass()) {
            return false;
        }
        ReportingStatus another = (ReportingStatus) obj;
        // A null status matches only another null status.
        return attributeIdentifier == another.attributeIdentifier
                && (status == null ? another.status == null : status.equals(another.status));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int hashCodeMultiplier = 31;
        // For identifier 5, a null status gives 31 + 5 = 36, while status 0 gives 31 * 36 + 0 =
        // 1116.
        int hashCode = hashCodeMultiplier + attributeIdentifier;
        if (null != status) {
            hashCode = hashCodeMultiplier * hashCode + status.hashCode();
        }
        return hashCode;
    }
}
