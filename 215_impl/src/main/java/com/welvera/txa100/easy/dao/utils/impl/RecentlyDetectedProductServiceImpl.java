/*
 * Tracks newly learned products with their channels, so that a channel id can be traced back to
 * its product. Two concurrent maps are kept in step. One maps each product id to the set of its
 * channel ids, read from the channel DAO when the product is added. The other maps each of those
 * channel ids back to the product id. Adding a product fills both maps, and removing it clears its
 * entry and every reverse entry it listed.
 */
package com.welvera.txa100.easy.dao.utils.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.utils.RecentlyDetectedProductService;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(RecentlyDetectedProductService.class)
public class RecentlyDetectedProductServiceImpl implements RecentlyDetectedProductService {

    @Reference
    private ChannelDAO channelDao;

    /** Map where keys are newly learned products id and values product channel id */
    private Map<Long, Collection<Long>> mapOfNewProductChannels = new ConcurrentHashMap<Long, Collection<Long>>();

    /**
     * Map where keys are products channel id and values (ia) Product id
     */
    private Map<Long, Long> mapOfChannels = new ConcurrentHashMap<Long, Long>();

    @Override
    public void clear() {
        // Both maps are cleared together so that no reverse entry outlives its product.
        mapOfNewProductChannels.clear();
        mapOfChannels.clear();
    }

    @Override
    public void addIfNewProduct(Product product) {
        // Products not flagged as new are ignored, so this may be called for every product loaded.
        if (product.isNew()) {
            add(product.getId());
        }
    }

    @Override
    public void remove(Long productId) {

        // Removing from the forward map first yields the channel ids needed to clear the reverse
        // map; an unknown product returns null and nothing more happens.
        Collection<Long> channelsId = mapOfNewProductChannels.remove(productId);

        if (!CollectionUtils.isNullOrEmpty(channelsId)) {
            for (Long channelId : channelsId) {
                // ConcurrentHashMap rejects null keys, so null ids are skipped.
                if (channelId != null) {
                    mapOfChannels.remove(channelId);
                }
            }
        }
    }

    public boolean isEmpty() {
        return mapOfNewProductChannels.isEmpty() && mapOfChannels.isEmpty();
    }

    public boolean isNewProduct(Long productId) {
        return mapOfNewProductChannels.containsKey(productId);
    }

    public Long getNewlyDetectedProductIdByChannelId(Long channelId) {
        return mapOfChannels.get(channelId);
    }

    /**
     * Whatever is the type of the channel it is tested
     */
    protected boolean isChannelOfANewProduct(Long channelId) {
        return mapOfChannels.containsKey(channelId);
    }

    public void add(Long productId) {

        // A product already tracked keeps its first channel set; the DAO is not queried again.
        if (isNewProduct(productId)) {
            return;
        }
        Collection<Long> channelIds = getChannelIdsByProductId(productId);
        // A product with no channels is still stored with an empty set, so isNewProduct returns
        // true for it. Example: product 7 with channels 11 and 12 gives {7=[11,12]} here and
        // {11=7, 12=7} in the loop below.
        mapOfNewProductChannels.put(productId, channelIds);
        for (Long channelId : channelIds) {
            mapOfChannels.put(channelId, productId);
        }
    }

    private Collection<Long> getChannelIdsByProductId(Long productId) {
        ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
        Map<String, Object> filterDevice = channelFilterBuilder.withProductIds(Arrays.asList(productId)).build();
        List<Channel> channels = channelDao.getChannels(filterDevice);
        // The set drops duplicate ids. It holds only the channels stored at the moment of this
        // call.
        Collection<Long> channelsId = new HashSet<Long>(channels.size());
        for (Channel c : channels) {
            channelsId.add(c.getId());
        }
        return channelsId;

    }

    /**
     * Bind ChannelDAO.
     * 
     * @param channelDao
     */
    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    /**
     * Unbind ChannelDAO.
     * 
     * @param dao
     */
    protected void unbindChannelDao(ChannelDAO dao) {
        if (channelDao == dao) {
            channelDao = null;
        }
    }
}
