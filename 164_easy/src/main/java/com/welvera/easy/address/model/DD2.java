package com.welvera.easy.address.model;

import com.welvera.easy.channel.model.ChannelInfo;
import com.welvera.easy.product.model.ProductCatalogReference;
import com.welvera.easy.product.model.ProductProfile;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Class representation of the descriptor type 2 defined as an array of 14 bytes.
 *
 */
public class DD2 {

    private static final int DD2_LENGTH = 14;

    private ProductCatalogReference prdRef;
    private ProductProfile profile;
    private final List<ChannelInfo> channelsInfo = new ArrayList<>();

    public DD2(byte[] bytes) {

        if (bytes.length != DD2_LENGTH) {
            throw new ValidationException("DD2", "The byte array argument is not a 14 bytes array.");
        }

        // Bytes 0..4 are the catalog reference; byte 5 carries the profile flag in its top bit.
        prdRef = new ProductCatalogReference(Arrays.copyOf(bytes, 5));

        // Extract information according to the product profile , FEC or SEC
        if ((bytes[5] & 0x80) == 0x80) {
            profile = ProductProfile.FEC;
        } else {
            profile = ProductProfile.SEC;
            // This writes into the array returned by the reference, so it relies on getBytes
            // exposing the stored array rather than a copy.
            prdRef.getBytes()[4] = 0x10;
            // Sec profile detected, lets extract the channel info until
            // the first empty entry
            for (int i = 6; i < bytes.length; i += 2) {
                // The low byte is masked to avoid sign extension; the final 0xFFFF mask trims the
                // high byte's sign bits, so {0x81, 0x02} gives 0x8102.
                int data = (bytes[i] << 8 | bytes[i + 1] & 0xFF) & 0xFFFF;
                if (data == 0) {
                    break;
                }
                channelsInfo.add(new ChannelInfo(data));
            }
        }
    }

    /**
     * Get the raw bits of the channel info contained inside the DD2
     *
     * @return the channel info bits
     */
    public byte[] getRawChannelInfo() {

        // We need an array containing all channel data, so we can get them
        // just as we received them from the bus
        byte[] result = new byte[8];
        int pos = 0;
        if(this.channelsInfo != null){
            for(ChannelInfo channelInfo : this.channelsInfo) {
                byte[] channelInfoBytes = channelInfo.getBytes();
                System.arraycopy(channelInfoBytes, 0, result, pos, channelInfoBytes.length);
                // Advances by a fixed 2, so each channel entry is assumed to be 2 bytes; a fifth
                // entry would overflow the 8-byte buffer.
                pos += 2;
            }
        }
        return result;
    }

    /**
     * Creates a DD2.
     *
     * @param prdRef the product catalog reference
     * @param profile   the product profile
     */
    public DD2(ProductCatalogReference prdRef, ProductProfile profile) {

        // This constructor leaves channelsInfo empty, so getBytes writes eight zero channel bytes.
        this.prdRef = prdRef;
        this.profile = profile;
    }

    public ProductProfile getProfile() {
        return profile;
    }

    public void setProfile(ProductProfile profile) {
        this.profile = profile;
    }

    public ProductCatalogReference getProductCatalogReference() {
        return prdRef;
    }

    public boolean hasChannelInfo() {
        return !CollectionUtils.isNullOrEmpty(this.channelsInfo);
    }

    /**
     * Get the channel information of the product, one entry per 2 bytes of channel data.
     *
     * @return the channelInfo
     */
    public List<ChannelInfo> getChannelInfo() {
        return channelsInfo;
    }

	@Override
	public int hashCode() {
		return Objects.hash(channelsInfo, prdRef, profile);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof DD2)) {
			return false;
		}
		DD2 other = (DD2) obj;
		return Objects.equals(channelsInfo, other.channelsInfo) 
				&& Objects.equals(prdRef, other.prdRef) && Objects.equals(profile, other.profile);
	}

	@Override
	public String toString() {
		return "DD2 [prdRef=" + prdRef + ", profile=" + profile + ", channelsInfo=" + channelsInfo + "]";
	}

    /**
     * Get the DD2 as 14 bytes array
     *
     * @return the DD2 bytes
     */
    public byte[] getBytes() {
        // Copying to 14 bytes pads past the 5-byte reference with zeros before the profile and
        // channel bytes are filled in.
        byte[] dd2Bytes = Arrays.copyOf(prdRef.getBytes(), DD2_LENGTH);

        // Only the FEC flag bit is written; any other bits of byte 5 from the input are not kept.
        dd2Bytes[5] = (byte) (ProductProfile.FEC.equals(profile) ? 0x80 : 0x00);

        byte[] rawChannelInfo = getRawChannelInfo();
        System.arraycopy(rawChannelInfo, 0, dd2Bytes, 6, rawChannelInfo.length);
        return dd2Bytes;
    }
}
