package com.welvera.knxng.domovea.mapping.identifier.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.ChannelCatalogReference;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(DeviceIdentifierMapper.class)
public class DeviceIdentifierMapperImpl implements DeviceIdentifierMapper {

	private Logger logger = LoggerFactory.getLogger(getClass());
	
	@Reference
	private ProductDAO productDAO;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private DeviceMapper deviceMapper;

	/**
	 * Map which associates for a given EE device id, a collection of Domovea V2
	 * ids
	 */
	private Map<String, Collection<Integer>> txa100DomoveaV2IdMapping = new HashMap<>();

	/**
	 * Map which associates for a Domovea device v2 id, the EE device id
	 */
	private Map<Integer, String> domoveaV2Txa100IdMapping = new HashMap<>();

	/**
	 * Map which associates each Domovea v1 id with a Domovea v2 id
	 */
	private Map<Integer, Integer> domoveaV1DomoveaV2IdMapping = new HashMap<>();

	private volatile boolean isInitialized = false;

	/**
	 * Return the Domovea V2 ids corresponding to the EE product id
	 * 
	 * @param txa100Id
	 *            a product id
	 * @return a collection of Domovea V2 ids
	 */
	protected Collection<Integer> getDomoveaId(String txa100Id) {
		initializeIfNecessary();
		Collection<Integer> mapping = txa100DomoveaV2IdMapping
				.get(txa100Id);
		// Unknown ids give a fresh empty list, but a known id returns the cached list itself, so
		// callers that change it change the cache.
		return mapping == null ? new ArrayList<Integer>() : mapping;
	}

	/**
	 * Return the Domovea V2 id corresponding to the EE channel id
	 * 
	 * @param txa100Id
	 *            a EE channel id
	 * @return a Domovea V2 id
	 */
	public Integer getChannelDomoveaV2Id(Long txa100Id) {
		initializeIfNecessary();
		if (txa100Id != null) {
			Collection<Integer> domoveaIds = getDomoveaId(String.valueOf(txa100Id));
			// Only the first v2 id is returned; for a channel id, putDeviceIds(Channel) adds
			// exactly one per call.
			return domoveaIds.isEmpty() ? null : domoveaIds.iterator().next();
		}
		return null;
	}

	/**
	 * Return the Domovea V2 ids corresponding to the EE product id
	 * 
	 * @param txa100Id
	 *            a EE product id
	 * @return a Collection of Domovea V2 ids
	 */
	public Collection<Integer> getDomoveaV2Ids(Long txa100Id) {
		initializeIfNecessary();
		if (txa100Id != null) {
			return getDomoveaId(String.valueOf(txa100Id));
		}
		return new ArrayList<>();
	}

	/**
	 * Return the EE device id corresponding to the Domovea device id
	 * 
	 * @param domoveaId
	 *            a Domovea device id
	 * @return a EE device id
	 */
	public String getTxa100Id(Integer domoveaId) throws DomoveaMappingException {
		initializeIfNecessary();
		if (domoveaId != null) {
			final String txa100DeviceId = domoveaV2Txa100IdMapping
					.get(domoveaId);
			if (txa100DeviceId != null) {
				return txa100DeviceId;
			}
		}
		// Thrown both for a null id and for an id that is not in the cache.
		throw new DomoveaMappingException(
				"no corresponding device for DOMOVEA device of id " + domoveaId);
	}

	/**
	 * Fill the caches if necessary
	 * 
	 * @return true if a cache initialization was performed
	 */
	protected boolean initializeIfNecessary() {
		// The flag is checked without a lock; two threads can both see false and run
		// initializeCache in turn, and the second run appends the same v2 ids to the product lists
		// again.
		if (!isInitialized) {
			initializeCache();
			return true;
		}
		return false;
	}

	@Override
	public synchronized void initializeCache() {

		// Passing null to getChannels fetches the channel list used to fill all three caches; each
		// channel is handled on its own, so one failure is logged and skipped.
		final List<Channel> channelList = channelDAO.getChannels(null);
		final Set<String> mappedProductIds = new HashSet<>();

		for (Channel channel : channelList) {
			try {
				final Product product = productDAO.findById(channel
						.getProductId());
				// A product that is exported as a whole is mapped by product id with all its
				// device ids; the channel itself is tried only when the product is not exported.
				if (deviceMapper.isAnExportedDevice(product)) {
					if (mappedProductIds.add(String.valueOf(product.getId()))) {
						putDeviceIds(product);
					}
				} else if (deviceMapper.isAnExportedDevice(channel)) {
					putDeviceIds(channel);
				}
			} catch (DomoveaMappingException e) {
				logger.error(
						"error while initializing Domovea device id from persistence",
						e);
			}
		}
		// The flag is set even when some channels failed, so those channels are not retried until
		// clear() is called.
		isInitialized = true;
	}

	/**
	 * Map the EE product id with the Domovea v2 and v1 ids of its channels
	 * 
	 * @param product
	 *            EE product
	 */
	public synchronized void putDeviceIds(Product product) throws DomoveaMappingException {
		for (Map.Entry<Integer, Integer> v1V2Ids : deviceMapper.getDeviceIds(
				product).entrySet()) {
			putIdsInMaps(String.valueOf(product.getId()), v1V2Ids.getValue(), v1V2Ids.getKey());
		}
	}

	/**
	 * Map the Domovea V2 id with its corresponding EE channel and the Domovea v1
	 * device
	 * 
	 * @param channel
	 *            the EE channel
	 */
	public synchronized void putDeviceIds(Channel channel) throws DomoveaMappingException {
		String txa100Id = String.valueOf(channel.getId());
		final Integer domoveaV2Id = generateDomoveaV2Id(channel);
		final Integer domoveaV1Id = deviceMapper.getDeviceId(channel);
		putIdsInMaps(txa100Id, domoveaV2Id, domoveaV1Id);
	}

	/**
	 * A product id can collect several v2 ids, while each v2 id and each v1 id keeps only the last
	 * value put for it.
	 */
	private void putIdsInMaps(String txa100Id, Integer domoveaV2Id,Integer domoveaV1Id) {
				if (txa100DomoveaV2IdMapping.get(txa100Id) == null) {
					txa100DomoveaV2IdMapping.put(txa100Id,
							new ArrayList<Integer>());
				}
				txa100DomoveaV2IdMapping.get(txa100Id).add(domoveaV2Id);
				domoveaV2Txa100IdMapping.put(domoveaV2Id, txa100Id);
				domoveaV1DomoveaV2IdMapping.put(domoveaV1Id, domoveaV2Id);
	}

	/**
	 * Generate a Domovea v2 id with some information from the channel such as
	 * its serial number, its channel catalog reference and its index.
	 * 
	 * @param channel
	 *            The EE channel
	 * @return a Domovea v2 id
	 * @throws DomoveaMappingException
	 */
	private Integer generateDomoveaV2Id(Channel channel)
			throws DomoveaMappingException {
		final SerialNumber productSerialNumber = channel
				.getProductSerialNumber();
		final ChannelCatalogReference channelCatalogReference = channel
				.getChannelCatalogReference();
		// Without a serial number or catalog reference no id can be built, and the channel is left
		// out of the caches.
		if (productSerialNumber != null && channelCatalogReference != null) {
			// The v2 id is a hash of serial number text, catalog reference text and index, so two
			// channels can share an id; the later one then replaces the earlier one in the reverse
			// map.
			return Objects.hash(productSerialNumber.toString(),
					channelCatalogReference.toString(), channel.getIndex());
		} else {
			throw new DomoveaMappingException(
					"DOMOVEA channel id can not be generated for channel "
							+ channel.getId());

		}
	}

	/**
	 * Clear all caches associating EE products and channels with Domovea
	 * devices
	 */
	@Override
	public synchronized void clear() {
		txa100DomoveaV2IdMapping.clear();
		domoveaV2Txa100IdMapping.clear();
		domoveaV1DomoveaV2IdMapping.clear();
		// Resetting the flag makes the next lookup rebuild all caches from the DAOs.
		isInitialized = false;
	}

	/**
	 * Return the map which associates each EE device with its list of Domovea
	 * devices
	 * 
	 * @return a Map
	 */
	public Map<String, Collection<Integer>> getTxa100DomoveaIdsMapping() {
		initializeIfNecessary();
		// The map is copied, but the id collections inside it are still the cached ones.
		return new HashMap<>(txa100DomoveaV2IdMapping);
	}

	/**
	 * Remove a device or a channel ID with all the associated Domovea devices
	 * from cache
	 * 
	 * @param txa100Id
	 *            EE device or channel id
	 */
	public synchronized void removeTxa100Id(Long txa100Id) {
		if (txa100Id != null) {
			// Initializing first prevents a later lazy load from bringing back the removed id.
			initializeIfNecessary();
			Collection<Integer> domoveaIds = txa100DomoveaV2IdMapping
					.remove(String.valueOf(txa100Id));
			if (domoveaIds != null) {
				for (Integer domoveaId : domoveaIds) {
					domoveaV2Txa100IdMapping.remove(domoveaId);
					// Removing from values() deletes only the first v1 entry that maps to this v2
					// id.
					domoveaV1DomoveaV2IdMapping.values()
							.remove(domoveaId);
				}
			}
		}
	}

	/**
	 * Check if the EE id corresponds to a channel
	 * 
	 * @param txa100Id
	 *            EE device or channel id
	 * @return true if given id is a channel id
	 */
	public boolean isChannel(Long txa100Id) {
		return channelDAO.contains(txa100Id);
	}

	/**
	 * Return a Domovea v2 device id corresponding to a Domovea v1 device id
	 * 
	 * @param domoveaV1Id
	 *            Domovea v1 device id
	 * @return Domovea v2 device id
	 */
	public Integer getDomoveaV2Id(Integer domoveaV1Id) {
		initializeIfNecessary();
		return domoveaV1DomoveaV2IdMapping.get(domoveaV1Id);
	}

	// Setters for OSGi Injections

	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}
	
	protected void unbindProductDAO(ProductDAO dao){
		// The reference is cleared only when the departing service is the one currently bound, so
		// a newer binding is kept.
		if(this.productDAO==dao){
			this.productDAO=null;
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}
	
	protected void unbindChannelDAO(ChannelDAO dao){
		if(this.channelDAO==dao){
			this.channelDAO=null;
		}
	}

	protected void bindDeviceMapper(DeviceMapper deviceMapper) {
		this.deviceMapper = deviceMapper;
	}
	
	protected void unbindDeviceMapper(DeviceMapper mapper){
		if(this.deviceMapper==mapper){
			this.deviceMapper=null;
		}
	}
}
