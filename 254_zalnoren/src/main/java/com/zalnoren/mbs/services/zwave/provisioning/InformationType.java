/*
 * Defines the common shape of a provisioning information record: a type number, a data length and
 * a criticality flag. parseInformationTypes turns a run of binary records into objects. On the
 * wire each record is one byte holding the type shifted left by one with the critical flag in bit
 * 0, then a length byte, then that many data bytes. Subclasses parse starting at the length byte
 * and serialize the same layout.
 */
package com.zalnoren.mbs.services.zwave.provisioning;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract base class for all informationType classes
 */
public abstract class InformationType
{
    /**
     * Bit 0 of a record's first byte; the subclasses whose isCritical returns true OR it into
     * their type byte.
     */
    protected static final int CRITICAL_MASK = 0x01;
    protected final int type;
    /**
     * Number of data bytes after the length byte. parseInformationTypes uses it to step to the
     * next record, so a parsing constructor must set it from the length byte it read.
     */
    protected final int length;

    protected InformationType(int type, int length)
    {
        this.type = type;
        this.length = length;
    }
    
    public final int type()
    {
        return type;
    }

    public abstract byte[] toByteArray();
    public abstract boolean isCritical();

    public final int length()
    {
        return length;
    }

    /**
     * Parses the informationTypes from a byte array, starting at the given index, that represents valid information types binary data.
     * @param inData  byte array representing binary data with informationTypes
     * @param from    index of the first information type
     * @return parsed {@link InformationType}(s)
     */
    public static Set<InformationType> parseInformationTypes(byte[] inData, int from)
    {
        Set<InformationType> result = new HashSet<>();

        InformationType infoType = null;
        int pos = from;
        int type = 0;

        while(pos < inData.length )
        {
            // Drops the critical bit. For example, a first byte of 0x04 gives type 2, and pos now
            // points at the length byte that each constructor below takes as its start. Input that
            // ends inside a record makes the constructor index past the array.
            type = (inData[pos++] >> 1) & 0xFF;

            switch( type )
            {
                case ProductType.PRODUCT_TYPE_INFORMATION_TYPE:
                {
                    infoType = new ProductType(inData, pos);
                    break;
                }
                case ProductId.PRODUCT_ID_INFORMATION_TYPE:
                {
                    infoType = new ProductId(inData, pos);
                    break;
                }
                case MaxInclusionRequestInterval.MAX_INCLUSION_REQUEST_INTERVAL_INFORMATION_TYPE:
                {
                    infoType = new MaxInclusionRequestInterval(inData, pos);
                    break;
                }
                case 3:
                {
                    infoType = new UUID16(inData, pos);
                    break;
                }
                case Name.NAME_INFORMATION_TYPE:
                {
                    infoType = new Name(inData, pos);
                    break;
                }
                case Location.LOCATION_INFORMATION_TYPE:
                {
                    infoType = new Location(inData, pos);
                    break;
                }
                case SmartStartInclusionSetting.SMART_START_INCLUSION_SETTING_INFORMATION_TYPE:
                {
                    infoType = new SmartStartInclusionSetting(inData, pos);
                    break;
                }
                case AdvancedJoining.ADVANCED_JOINING_INFORMATION_TYPE:
                {
                    infoType = new AdvancedJoining(inData, pos);
                    break;
                }
                case BootstrappingMode.BOOTSTRAPPING_MODE_INFORMATION_TYPE:
                {
                    infoType = new BootstrappingMode(inData, pos);
                    break;
                }
                case NetworkStatus.NETWORK_STATUS_INFORMATION_TYPE:
                {
                    infoType = new NetworkStatus(inData, pos);
                    break;
                }
                default:
                {
                    infoType = new QRCompatible(type, inData, pos);
                }
            }

            // None of the shown classes override equals, so two records with equal contents are
            // both kept in the set.
            result.add( infoType);
            // skip the length byte and the data of this information type
            pos += infoType.length() + 1;
        }

        return result;
    }

}
