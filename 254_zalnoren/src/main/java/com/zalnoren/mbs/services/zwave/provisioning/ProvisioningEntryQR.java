/*
 * Decodes a numeric QR provisioning string into a ProvisioningEntry plus the requested security
 * classes and a version number. parseProvisioningEntryQR reads fixed positions: a two-digit
 * version at index 2, a five-digit checksum at 4 to 9, three digits of requested keys at 9 to 12,
 * and eight five-digit DSK groups at 12 to 52. Information types follow from index 52 to the end.
 * The checksum is checked over everything from index 9 before the DSK and information types are
 * parsed, and a malformed digit run or a short string ends in a runtime exception from parseInt or
 * substring.
 */
package com.zalnoren.mbs.services.zwave.provisioning;

import com.zalnoren.mbs.services.zwave.commandclasses.CCSecurity2;
import com.zalnoren.mbs.services.zwave.util.Util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

public class ProvisioningEntryQR
{
    // S2 version
    public static final int VERSION_S2_ONLY = 0;
    // Smart start version
    public static final int VERSION_SMART_START = 1;

    private final ProvisioningEntry entry;
    private final int version;
    /**
     * Security classes decoded from the three digits at index 9; they are kept apart from any
     * AdvancedJoining record inside the entry.
     */
    private final Set<CCSecurity2.SecurityClass> requestedKeys;

    public ProvisioningEntryQR(ProvisioningEntry pe, Set<CCSecurity2.SecurityClass> requestedKeys, int version)
    {
        this.entry = pe;
        this.version = version;
        this.requestedKeys = requestedKeys;
    }

    public ProvisioningEntry getEntry()
    {
        return entry;
    }

    public int getVersion()
    {
        return version;
    }

    public Set<CCSecurity2.SecurityClass> getRequestedKeys()
    {
        return requestedKeys;
    }

    @Override
    public String toString()
    {
        return "ProvisioningEntryQR{" + "entry=" + entry + ", version=" + version + ", requestedKeys=" + requestedKeys + '}';
    }

    /**
     * Parses a string from QR code according to Z-Wave specification and creates a ProvisioningEntryQR.
     *
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public static final ProvisioningEntryQR parseProvisioningEntryQR(String qr) throws IOException
    {

        // Characters 0 and 1 are skipped and never checked; only the version digits at 2 and 3 are
        // read here.
        int pos = 2;

        // A non-numeric version throws NumberFormatException, an IllegalArgumentException, before
        // the checksum is tested.
        int version = Integer.parseInt( qr.substring(pos, pos + 2));

        // checksum check
        validateChecksum( qr.substring( 9), qr.substring( 4, 9));

        byte[] dsk = getDSKFromQR(qr);

        // Three decimal digits are cast to a byte, so 135 becomes the bit pattern 0x87 before the
        // key set is decoded.
        Set<CCSecurity2.SecurityClass> requestedKeys = CCSecurity2.SecurityClass.parseRequestedKeys( (byte)Integer.parseInt( qr.substring(9, 12)) );

        Set<InformationType> infos = getInfosFromQRString( qr);

        return new ProvisioningEntryQR( new ProvisioningEntry(dsk, infos), requestedKeys, version);
    }

    private static void validateChecksum(String qr, String checksum) throws IOException
    {
        try
        {
            // The digest covers the text after the checksum, encoded as UTF-8; for a digit-only
            // string that is one byte per character.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();
            md.update(qr.getBytes(Charset.forName("UTF-8")));
            byte[] encoded = md.digest();

            // first two bytes of the hash as a 16-bit number
            int digit16bit = (encoded[0] & 0xFF) << 8 | (encoded[1] & 0xFF);

            // Five decimal digits are compared with a 16-bit value, so a checksum above 65535
            // never matches. A non-numeric checksum throws NumberFormatException instead of
            // IOException.
            if(digit16bit != Integer.parseInt(checksum))
            {
                throw new IOException("The checksum of the QR code is not correct: " + checksum);
            }
        }
        catch( NoSuchAlgorithmException e)
        {
            // A missing SHA-1 provider is reported as the same exception type as a wrong checksum.
            throw new IOException(e);
        }
    }

    /**
     * Eight five-digit groups starting at index 12 end at index 52, which is where
     * getInfosFromQRString begins. Util.from5DigitIntArr turns the decimal values into the DSK
     * bytes.
     */
    private static byte[] getDSKFromQR(String qr)
    {
        int[] dskint = new int[8];

        int i = 0, j = 12;

        while(i < dskint.length)
        {
            dskint[i] = Integer.parseInt( qr.substring(j, j + 5));
            j += 5;
            i++;
        }

        byte[] dskbyte = Util.from5DigitIntArr(dskint, 0, dskint.length);
        return dskbyte;
    }

    private static Set<InformationType> getInfosFromQRString(String qr )
    {
        Set<InformationType> informationTypes = new HashSet<>();
        InformationType informationType = null;

        // The loop runs until pos reaches the end of the string, so a trailing partial field makes
        // substring throw StringIndexOutOfBoundsException.
        int pos = 52;

        while(pos < qr.length())
        {
            // type and critical are given as one number so we must divide it by two to gain the type,
            // as the critical bit is the least significant bit
            int type = Integer.parseInt( qr.substring( pos, pos + 2)) >> 1;
            pos += 2;
            // len is used only by the name, location and unknown-type cases; the other cases
            // consume a fixed number of digits and ignore it.
            int len = Integer.parseInt( qr.substring( pos, pos + 2));
            pos += 2;

            // For example, a record starting 05 01 gives type 2, so the next three digits are read
            // as the interval.
            switch( type )
            {
                case ProductType.PRODUCT_TYPE_INFORMATION_TYPE:
                {
                    // One five-digit group carries both classes: 04097 is 0x1001, so the generic
                    // class is 0x10 and the specific class 0x01. pos moves only after both reads.
                    int genericDeviceClass = Integer.parseInt( qr.substring( pos, pos + 5)) >> 8;
                    int specificDeviceClass = Integer.parseInt( qr.substring( pos, pos + 5)) & 0xFF;
                    pos += 5;
                    int installerIconType = Integer.parseInt( qr.substring( pos, pos + 5));
                    pos += 5;

                    informationType = new ProductType( genericDeviceClass, specificDeviceClass, installerIconType);

                    break;
                }
                case ProductId.PRODUCT_ID_INFORMATION_TYPE:
                {
                    // Manufacturer, product type and product id are each one five-digit group,
                    // taken as a 16-bit value.
                    int manufacturerID = Integer.parseInt( qr.substring( pos, pos + 5));
                    pos += 5;
                    int productType = Integer.parseInt( qr.substring( pos, pos + 5));
                    pos += 5;
                    int productId = Integer.parseInt( qr.substring( pos, pos + 5));
                    pos += 5;
                    // The version group is split like the device classes: the high byte goes to
                    // the version and the low byte to the sub-version.
                    int applicationVersion = Integer.parseInt( qr.substring(pos, pos + 5)) >> 8;
                    int applicationSubVersion = Integer.parseInt( qr.substring(pos, pos + 5)) & 0xFF;
                    pos += 5;

                    informationType = new ProductId( manufacturerID, productType, productId, applicationVersion, applicationSubVersion);

                    break;
                }
                case MaxInclusionRequestInterval.MAX_INCLUSION_REQUEST_INTERVAL_INFORMATION_TYPE:
                {
                    int interval = Integer.parseInt( qr.substring( pos, pos + 3));
                    pos += 3;

                    informationType = new MaxInclusionRequestInterval( interval);

                    break;
                }
                case 3:
                {
                    // Two digits give uuidFormat, then eight five-digit groups each supply two
                    // bytes, filling all 16 bytes of uuidData.
                    int uuidFormat = Integer.parseInt( qr.substring( pos, pos + 2));
                    pos += 2;
                    byte[] uuidData = new byte[ 16];
                    int y = 0;

                    while(y < 16)
                    {
                        int val = Integer.parseInt( qr.substring( pos, pos + 5));
                        uuidData[y] = (byte)( val >> 8 );
                        uuidData[y + 1] = (byte)( val & 0xFF );
                        pos += 5;
                        y += 2;
                    }

                    informationType = new UUID16( uuidFormat, uuidData);

                    break;
                }
                case Name.NAME_INFORMATION_TYPE:
                {
                    // len counts bytes and each byte is three decimal digits, so a length of 2
                    // uses six characters; for example, 072105 gives 72 and 105.
                    byte[] nameData = new byte[ len];

                    int y = 0;
                    while(y < nameData.length )
                    {
                        nameData[ y++] = (byte)Integer.parseInt( qr.substring( pos, pos + 3));
                        pos += 3;
                    }

                    informationType = new Name( nameData);

                    break;
                }
                case Location.LOCATION_INFORMATION_TYPE:
                {
                    byte[] locationData = new byte[ len];

                    int y = 0;
                    while(y < locationData.length )
                    {
                        locationData[ y++] = (byte)Integer.parseInt( qr.substring( pos, pos + 3));
                        pos += 3;
                    }

                    informationType = new Location( locationData);

                    break;
                }
                case SmartStartInclusionSetting.SMART_START_INCLUSION_SETTING_INFORMATION_TYPE:
                {
                    // The setting takes three digits and is kept as an int; it is cut to a byte
                    // only when serialized.
                    int smartStartInclusionSetting = Integer.parseInt( qr.substring( pos, pos + 3));
                    pos += 3;

                    informationType = new SmartStartInclusionSetting( smartStartInclusionSetting);

                    break;
                }
                case AdvancedJoining.ADVANCED_JOINING_INFORMATION_TYPE:
                {
                    // The three digits are cast to a byte before decoding, as with the top-level
                    // requested keys.
                    Set<CCSecurity2.SecurityClass> advancedJoiningKeys = CCSecurity2.SecurityClass.parseRequestedKeys( (byte)Integer.parseInt( qr.substring( pos, pos + 3)));
                    pos += 3;

                    informationType = new AdvancedJoining( advancedJoiningKeys);

                    break;
                }
                case BootstrappingMode.BOOTSTRAPPING_MODE_INFORMATION_TYPE:
                {
                    int bootstrappingMode = Integer.parseInt( qr.substring( pos, pos + 3));
                    pos += 3;

                    informationType = new BootstrappingMode( bootstrappingMode);

                    break;
                }
                case NetworkStatus.NETWORK_STATUS_INFORMATION_TYPE:
                {
                    // Node id and status are two consecutive three-digit fields.
                    int newtworkStatusAssignedNodeId = Integer.parseInt( qr.substring( pos, pos + 3));
                    pos += 3;
                    int networkStatusNetworkStatus = Integer.parseInt( qr.substring( pos, pos + 3));
                    pos += 3;

                    informationType = new NetworkStatus( newtworkStatusAssignedNodeId, networkStatusNetworkStatus);

                    break;
                }
                default:
                {
                    // Unknown information type: keep its raw bytes
                    byte[] qrData = new byte[ len];

                    int c = 0;
                    while(c < qrData.length )
                    {
                        qrData[ c++] = (byte)Integer.parseInt( qr.substring( pos, pos + 3));
                        pos += 3;
                    }

                    // type is already shifted right, so QRCompatible receives the record type
                    // without its critical bit.
                    informationType = new QRCompatible( type, qrData);
                }
            }

            if(informationType != null)
            {
                informationTypes.add( informationType);
            }
        }

        return informationTypes;
    }

}
