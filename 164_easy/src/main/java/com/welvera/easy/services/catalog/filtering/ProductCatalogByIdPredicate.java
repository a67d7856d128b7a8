/*
 * Accepts a product catalog whose id matches one of the configured product ids, and for some
 * partial ids also checks its channels against the channel info bytes paired with that id. apply
 * walks the map until one entry matches. A twelve-character id must match exactly and any other id
 * by prefix, after which areSameChannels decodes the info into two-byte entries and compares them
 * with the product's channels in index order. isMoreReadableData marks where those entries end.
 */
package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.catalog.ProductProfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProductCatalogByIdPredicate implements Predicate<ProductCatalog> {

    /**
     * Kept as passed in, not copied. Keys shorter than 12 characters must have at least 8, because
     * substring(0, 8) is taken, and each value holds the channel info checked by areSameChannels.
     */
    private final Map<String, byte[]> products;

    /**
     * Constructor with the {@link com.welvera.easy.services.catalog.ProductCatalog} Ids and their channel info
     *
     * @param productsWithChannelInfo {@link com.welvera.easy.services.catalog.ProductCatalog} Ids mapped to their channel info
     */
    public ProductCatalogByIdPredicate(Map<String, byte[]> productsWithChannelInfo) {
        products= productsWithChannelInfo;
    }

    @Override
    public boolean apply(ProductCatalog input) {
        boolean productIsCompatible = false;
        // The flag is overwritten for each entry, so a failed entry leaves it false and the next
        // entry is tried. The loop stops at the first success, and an empty map gives false.
        Iterator<Map.Entry<String, byte[]>> productIdIterator= products.entrySet().iterator();
        while(productIdIterator.hasNext() && !productIsCompatible) {
            Map.Entry<String, byte[]> productRefChannelInfo= productIdIterator.next();
            String productId= productRefChannelInfo.getKey();
            if (productId.length() == 12) {
                productIsCompatible = productId.equals(input.getId());
            } else {
                // SEC-profile products only need the first eight characters of a shorter id as
                // their prefix; other products need the whole id. For example, the id ABCDEFGHIJ
                // matches any SEC product whose id starts with ABCDEFGH.
                String shortId= productId.substring(0, 8);
                boolean isSec= ProductProfile.SEC.equals(input.getProfile());
                productIsCompatible= (input.getId().startsWith(isSec ? shortId : productId));
                // A product id ending in "00" is accepted on the prefix alone. Any other id must
                // also pass the channel check against this entry's info.
                if (productIsCompatible && !input.getId().endsWith("00")) {
                    productIsCompatible= areSameChannels(input, productRefChannelInfo.getValue());
                }
            }
        }
        return productIsCompatible;
    }

    /**
     * Each two-byte entry of channelInfo describes a run of identical channels. The top three bits
     * of the first byte hold the count minus one (so 1 to 8), and the low five bits plus the
     * second byte form the channel code. The product's channels up to index 32 must follow these
     * runs in order.
     */
    private boolean areSameChannels(ProductCatalog input, byte[] channelInfo) {
        boolean same= true;
        int nbChannelsOfCurrentType= 0;
        int numberOfInstance= 0;
        int channelInfoIndex= 0;
        List<ChannelOfProduct> channelsOfProduct = input.getChannels().getChannel();
        // Sorts the product's own channel list in place, so the caller sees the new order
        // afterwards.
        Collections.sort(channelsOfProduct, new Comparator<ChannelOfProduct>() {
             @Override
             public int compare(ChannelOfProduct o1, ChannelOfProduct o2) {
                 return o1.getIndex()-o2.getIndex();
             }
        });
        Iterator<ChannelOfProduct> it= channelsOfProduct.iterator();
        ChannelOfProduct channelProduct= it.hasNext() ? it.next() : null;
        while (channelProduct != null && channelProduct.getIndex() <= 32 && same) {
            if (channelProduct.getChannelref() != null) {
                // Bytes 2 and 3 of the channel reference form the code that is compared with the
                // current entry; a null reference fails the check.
                byte[] channelCode= Arrays.copyOfRange(channelProduct.getChannelref(), 2, 4);
                // The & 7 mask removes the sign extension caused by promoting a negative byte. For
                // example, 0x23 gives (35 >>> 5) & 7 = 1, so two instances, and a code low byte of
                // 35 & 31 = 3.
                numberOfInstance= ((channelInfo[channelInfoIndex] >>> 5) & 7) + 1;
                if (Arrays.equals(channelCode, new byte[] {(byte)(channelInfo[channelInfoIndex] & 31), channelInfo[channelInfoIndex + 1]})) {
                    nbChannelsOfCurrentType++;
                } else {
                    same= false;
                }
                // When an entry's count is reached exactly, the scan moves to the next pair. If no
                // pair follows, the loop breaks and any channels left after that are not examined.
                if (nbChannelsOfCurrentType > numberOfInstance) {
                    same = false;
                } else if (nbChannelsOfCurrentType == numberOfInstance) {
                    channelInfoIndex += 2;
                    if (isMoreReadableData(channelInfo, channelInfoIndex)) {
                        nbChannelsOfCurrentType= 0;
                    } else {
                        break;
                    }
                }
            } else {
                same= false;
            }
            channelProduct= it.hasNext() ? it.next() : null;
        }

        // The last entry's count must be met exactly, and no unread entries may remain; otherwise
        // the product has fewer channels than described.
        if (numberOfInstance != nbChannelsOfCurrentType) {
            same = false;
        }
        if (isMoreReadableData(channelInfo, channelInfoIndex)) {
            same = false;
        }
        return same;
    }

    private boolean isMoreReadableData(byte[] channelInfo, int channelInfoIndex) {
        // Pairs are read only at offsets 0, 2, 4 and 6, and a zero pair ends the list early.
        // Because channelInfo[index + 1] is read, the array needs index + 2 bytes.
        return (channelInfoIndex <= 6) && (!Arrays.equals(new byte[] {0, 0}, new byte[] {channelInfo[channelInfoIndex], channelInfo[channelInfoIndex + 1]}));
    }

}
