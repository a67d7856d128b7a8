/*
 * Turns a product context, and optionally a persisted channel record, into the list of channels
 * for that product. The context is validated and resolved to a catalog product, then regular
 * channels and device channels are loaded depending on the isDevice flag and the channel type
 * reference, with each regular channel built by the factory chosen from its catalog entry.
 * Channels rebuilt from persistence are then overlaid with the persisted map. One set of
 * sub-factories is built in the constructor and shared by all calls, including the function block
 * and parameter factories returned by the getters.
 */
package com.welvera.txa100.easy.factory.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.ChannelCatalogReference;
import com.welvera.easy.channel.model.LocalizationChannelImpl;
import com.welvera.easy.channel.model.LocalizationChannelType;
import com.welvera.easy.dao.channel.ChannelFactory;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;
import com.welvera.easy.services.catalog.MAMCCatalog;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.catalog.ProductProfile;
import com.welvera.txa100.easy.factory.BasicChannelFactory;
import com.welvera.txa100.easy.factory.ChannelsFactory;
import com.welvera.txa100.easy.factory.DataPointFactory;
import com.welvera.txa100.easy.factory.DeviceChannelFactory;
import com.welvera.txa100.easy.factory.FunctionalBlockFactory;
import com.welvera.txa100.easy.factory.GenericChannelFactory;
import com.welvera.txa100.easy.factory.LocalizationChannelFactory;
import com.welvera.txa100.easy.factory.ParameterFactory;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelsFactoryImpl implements ChannelsFactory {

	private static Logger logger = LoggerFactory.getLogger(ChannelsFactoryImpl.class);

	private CatalogService catalogService;
	private DeviceChannelFactory deviceChannelFactory;
	private GenericChannelFactory genericChannelFactory;
	private LocalizationChannelFactory localizationChannelFactory;
	private BasicChannelFactory basicChannelFactory;
	private FunctionalBlockFactory functionalBlockFactory;
	private ParameterFactory parameterFactory;

	public ChannelsFactoryImpl(CatalogService catalogService) {
		this.catalogService = catalogService;
		// catalogService must be set before init, since several factories receive it.
		init();
	}

	private void init() {
		// Order matters: the parameter factory feeds the function block factory, which is then
		// shared by every channel factory, so all channels reuse the same block and parameter
		// factories.
		this.parameterFactory = new ParameterFactoryImpl(catalogService);
		DataPointFactory dataPointFactory = new DataPointFactoryImpl();
		this.functionalBlockFactory = new FunctionalBlockFactoryImpl(dataPointFactory, parameterFactory);
		this.deviceChannelFactory = new DeviceChannelFactoryImpl(catalogService, functionalBlockFactory);
		this.genericChannelFactory = new GenericChannelFactoryImpl(catalogService, functionalBlockFactory, parameterFactory );
		this.localizationChannelFactory = new LocalizationChannelFactoryImpl(catalogService, functionalBlockFactory);
		this.basicChannelFactory = new BasicChannelFactoryImpl(catalogService, functionalBlockFactory);
	}

	@SuppressWarnings("unchecked")
	public List<Channel> createChannelsFromPersistence(Map<String, Object> persistenceProperties) {
		
		// Each value is cast directly, so a present value of another type throws
		// ClassCastException; an absent key gives null, which for index, function, channel id and
		// isDevice means no filter.
		Integer index = (Integer) persistenceProperties.get("Index");
		Integer userFunctionId = (Integer) persistenceProperties.get("SelectedFunction");
		Map<String, Object> context = (Map<String, Object>) persistenceProperties.get("Context");
		Boolean isDevice = (Boolean) persistenceProperties.get("isDevice");
		Long channelId =  (Long) persistenceProperties.get("channel.id");
		ChannelCatalogReference reference = null;
		// The type reference is built only when channeltype is present; with isDevice true it
		// switches loading from device channels to regular channels of that type.
		if(persistenceProperties.get("channeltype") != null) {
			reference = new ChannelCatalogReference((String) persistenceProperties.get("channeltype"));
		}
		List<Channel> catalogChannels = createChannelsFromContext(context, index, userFunctionId, channelId, isDevice, reference);
		return completeChannelsWithPersistenceInfos(persistenceProperties, catalogChannels);
	}

	public List<Channel> createChannelsFromContext(Map<String, Object> context) {
		// With every filter null, all default regular channels and all device channels of the
		// product are built.
		return createChannelsFromContext(context, null ,null ,null, null, null);
	}

	@SuppressWarnings("unchecked")
	private List<Channel> completeChannelsWithPersistenceInfos(Map<String, Object> persistenceProperties,
			List<Channel> catalogChannels) {
		List<Channel> result = new ArrayList<Channel>();
		// The same persistence map is applied to every catalog channel; a channel whose update
		// throws PersistenceException is logged and left out, so the result can be shorter than
		// the input.
		for (Channel catalogChannel : catalogChannels) {
			try {
				catalogChannel.fromMap(persistenceProperties);
				catalogChannel.mergePersistenceToCatalog((Map<String, Object>) persistenceProperties.get("FunctionalBlocks"), (Integer) persistenceProperties.get("SubUnit"));
				result.add(catalogChannel);
			} catch (PersistenceException e) {
				logger.error("Could not update the channel with the information of the map {0}", persistenceProperties, e);
			}
		}
		return result;
	}

	private List<Channel> createChannelsFromContext(Map<String, Object> ctxt, Integer filteredIndex, Integer userFunctionId, Long channelId, Boolean isDevice, ChannelCatalogReference reference) {
		List<Channel> channelList = new ArrayList<Channel>();
		// An invalid context or an unknown product yields an empty list rather than an exception.
		if (!isValidContext(ctxt)) {
			 logger.error("Channel Context is not valid when creating a channel from the context {0}", ctxt);
			return channelList;
		}

		ProductCatalog product = getProductFromCatalog(ctxt);
		if(product == null){
			logger.error("No product found in the catalog from the context {0} when creating its channels.", ctxt);
			return channelList;
		}

		if(isLoadChannels(isDevice, reference)) {
			loadChannelsFromCatalog(ctxt, filteredIndex, userFunctionId, channelId, channelList, product, reference);
		}
		if (isLoadDeviceChannels(isDevice, reference)) {
			loadChannelDevicesFromCatalog(ctxt, channelList, product, filteredIndex,  channelId);
		}

		return channelList;
	}

	private boolean isLoadDeviceChannels(Boolean isDevice, ChannelCatalogReference reference) {
		// Device channels load when isDevice is null, or when it is true and no type reference is
		// given; the null check comes first so a null Boolean is never unboxed.
		return isDevice == null || ((isDevice && (reference == null)));
	}

	private boolean isLoadChannels(Boolean isDevice, ChannelCatalogReference reference) {
		// Regular channels load when isDevice is null or false, or when a type reference is given,
		// so isDevice true with a reference loads only regular channels of that type.
		return isDevice == null || (!isDevice || (reference != null));
	}

	private void loadChannelsFromCatalog(Map<String, Object> ctxt, Integer filteredIndex, Integer userFunctionId,
			Long channelId, List<Channel> channelList, ProductCatalog product, ChannelCatalogReference reference) {
		// Iterates over a new list holding the product's channels in catalog order, and that order
		// fixes each channel's base offset.
		List<ChannelOfProduct> channels = new ArrayList<ChannelOfProduct>(product.getChannels().getChannel());
		int nbChannel = 0;
		int baseOffset = 0;
		// Skipped channels also add their datapoint count to the base offset before being passed over.
		for (ChannelOfProduct channelOfProduct : channels) {
			int index = channelOfProduct.getIndex();
			ChannelCatalog channelCatalog = catalogService.	getChannelCatalog(channelOfProduct.getChannelref());
			if (!isLoadChannel(filteredIndex, index, channelOfProduct.getMAMCParameterRef(), reference ,channelOfProduct.getChannelref())) {
				// E.g. with datapoint counts 4, 2 and 3 and the second channel filtered out, the
				// loaded channels get base offsets 0 and 6.
				baseOffset += channelCatalog.getNbDatapoint();
				continue;
			}
			Channel channel = createChannel(channelCatalog, channelOfProduct, ctxt, filteredIndex, userFunctionId, channelId, baseOffset);
			channel.setProductCommercialReference(product.getCommercialReference());
			channelList.add(channel);
			// For SEC products, nbChannel counts loaded channels whose class is not exactly
			// LocalizationChannelImpl; one with index above 32 gets that running count as
			// localization index, e.g. the third such channel with index 40 gets 3, while indexes
			// up to 32 keep the value set by their factory.
			if ((ProductProfile.SEC == product.getProfile()) && (channel.getClass() != LocalizationChannelImpl.class)){
				nbChannel++;
				if (channel.getIndex() > 32) {
					channel.setLocalizationIndex(nbChannel);
				} 
			}
			baseOffset += channelCatalog.getNbDatapoint(); // compute the base offset here being an instance of a catalog
		}
	}

	public Channel createChannel(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct, Map<String, Object> ctxt, Integer filteredIndex, Integer userFunctionId, Long channelId, int baseOffset) {
		// Delegates to the factory picked from the catalog entry; that factory's createChannel
		// runs the full build for this one channel.
		ChannelFactory channelFactory = getChannelFactory(channelCatalog);
		Channel channel = channelFactory.createChannel(channelCatalog, channelOfProduct, ctxt, baseOffset, userFunctionId, channelId);
		return channel;
	}

	private void loadChannelDevicesFromCatalog(Map<String, Object> ctxt, List<Channel> channelList, ProductCatalog product, Integer filteredIndex, Long channelId) {
		// A product without device channels adds nothing; device channels are filtered by index
		// only, with no MAMC parameter or type check.
		if (product.getDeviceChannels() != null) {
			List<DeviceChannelOfProduct> deviceChannels = product.getDeviceChannels().getDeviceChannel();
			for (DeviceChannelOfProduct deviceChannelOfProduct : deviceChannels) {
				int index = deviceChannelOfProduct.getIndex();
				if (!isLoadChannel(filteredIndex, index, null, null, null)) {
					continue;
				}
				Channel channel = deviceChannelFactory.createChannel(deviceChannelOfProduct, ctxt, channelId);
				channelList.add(channel);
			}
		}
	}
	
	private boolean isLoadChannel(Integer persistenceIndex , int catalogIndex, MAMCCatalog mamcCatalog, ChannelCatalogReference persitenceReference, byte[] catalogReference) {
		if (persistenceIndex == null) {
			// Without a persisted index, a channel loads if it has no MAMC parameter or its MAMC
			// parameter is the default one.
			return (mamcCatalog == null) || ((mamcCatalog != null) && mamcCatalog.isDefault());
		} 
		// With a persisted index, the catalog index must equal it and, when a reference was
		// persisted, the channel type must match it ignoring version.
		return ((persitenceReference == null) || persitenceReference.isEqualWithoutVersion(new ChannelCatalogReference(catalogReference))) && (catalogIndex == persistenceIndex);
		
	}
	
	private ChannelFactory getChannelFactory(ChannelCatalog channelCatalog) {
		byte[] channelType = channelCatalog.getChannelType();
		String channelRef = new ChannelCatalogReference(channelType).toString();
		// The checks run in order, so a generic channel goes to the generic factory even if its
		// type is listed as a localization type, and a channel matching none goes to the basic
		// factory.
		if(channelCatalog.isIsGenericChannel()) {
			return genericChannelFactory;
		}
		if (LocalizationChannelType.getTypes().contains(channelRef)) {
			return localizationChannelFactory;
		} else if(channelCatalog.isIsDeviceChannel()) {
			return deviceChannelFactory;
		}
		return basicChannelFactory;
	}

	private boolean isValidContext(Map<String, Object> context) {
		if (context == null)
			return false;
		// All eight keys must be non-null; &= evaluates every check, and any missing key makes the
		// context invalid.
		boolean valid = true;
		valid &= context.get("product.id") != null;
		valid &= context.get("product.media") != null;
		valid &= context.get("product.profile") != null;
		valid &= context.get("product.serialNumber") != null;
		valid &= context.get("product.address") != null;
		valid &= context.get("product.catalogRef") != null;
		valid &= context.get("product.channelInfo") != null;
		valid &= context.get("configurationObjectIndex") != null;
		return valid;
	}

	private ProductCatalog getProductFromCatalog(Map<String, Object> context) {
		// Looks the product up by its catalog reference and channel info bytes; the caller treats
		// a null result as an unknown product.
		return catalogService.getProduct((String) context.get("product.catalogRef"), (byte[]) context.get("product.channelInfo"));
	}

	@Override
	public FunctionalBlockFactory getFunctionalBlockFactory() {
		return functionalBlockFactory;
	}
	
	@Override
	public ParameterFactory getParameterFactory() {
		return parameterFactory;
	}
	
}
