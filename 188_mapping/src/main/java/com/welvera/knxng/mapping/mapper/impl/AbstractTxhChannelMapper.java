package com.welvera.knxng.mapping.mapper.impl;

import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.channel.model.MappableChannelImpl;
import com.welvera.easy.product.model.MappableProduct;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.knxng.mapping.exception.MappingException;
import com.welvera.knxng.mapping.mapper.TxhMapper;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannel;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannelInfo;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannelLoc;
import com.hg.osgi.fwk.parsing.txh.entity.TxhLinkChannel;
import com.hg.osgi.fwk.utils.binary.BinaryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Superclass to provide common services for the TXH channel mappers
 */
public abstract class AbstractTxhChannelMapper implements TxhMapper<TxhChannelInfo, MappableChannel> {
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * the catalog service used to look up products and channels
	 */
	protected CatalogService catalogService;
	
	/**
	 * the product imported from the floors and links
	 */
	protected MappableProduct[] mappableProducts;
	
	/**
	 * the list of products known by the catalog
	 */
	protected List<MappableProduct> catalogKnownProducts;
	
	/**
	 * Create an instance of AbstractTxhChannelMapper
	 * 
	 * @param catalogService 
	 * 			the catalog service
	 * @param mappableProducts 
	 * 			the product imported from the floors and links
	 * @param catalogKnownProducts 
	 * 			the products in the catalog that are in the imported products
	 * @throws MappingException 
	 * 				if the passed parameters are invalid
	 */
	public AbstractTxhChannelMapper(CatalogService catalogService, MappableProduct[] mappableProducts, List<MappableProduct> catalogKnownProducts) throws MappingException{
		this.catalogService = catalogService;
		// The products are checked and copied before any channel is mapped, so a failed init
		// leaves no half-built mapper and later changes to the caller's array or list do not reach
		// this instance.
		init(mappableProducts, catalogKnownProducts);
	}
	
	private void init(MappableProduct[] mappableProducts, List<MappableProduct> catalogKnownProducts) throws MappingException{
		if(mappableProducts == null || catalogKnownProducts == null)
			throw new MappingException("invalid parameters");
		
		// Copies keep the product table fixed for the mapper's lifetime; the entries themselves
		// are shared, not cloned.
		this.mappableProducts = Arrays.copyOf(mappableProducts, mappableProducts.length);
		this.catalogKnownProducts = new ArrayList<MappableProduct>(catalogKnownProducts);
	}
	
	/**
	 * Map an array of channels
	 * 
	 * @param channels 
	 * 			the channels to map
	 * @return 
	 * 			the array of mapped channels
	 * @throws MappingException 
	 * 			if the parameters are invalid
	 */
	protected MappableChannel[] mapChannels(TxhChannel[] channels) throws MappingException{
		// A null array is an error, but an empty one gives an empty result.
		if(channels == null)
			throw new MappingException("installation has no channel to map");
		
		// The result keeps the position of each input channel, so skipped or failed channels leave
		// a null slot at their own index instead of shifting later channels.
		MappableChannel[] mappableChannels = new MappableChannel[channels.length];
		
		int channelPos = 0;
		for(TxhChannel txhChannel : channels){
			
			if(channelHasToBeMapped(txhChannel)){
				try{
					// A failure on one channel is logged and leaves its slot null, so the
					// remaining channels are still mapped.
					mappableChannels[channelPos] = mapChannel(txhChannel);
				}catch(MappingException exception){
					logger.error("mapping of channel number '" + channelPos + "' failed", exception);
				}
			}else{
				logger.debug("channel number '" + channelPos + "' is not mapped");
			}
			// The position advances for every channel, mapped or not, to keep slots aligned with
			// the input.
			channelPos++;
		}
		
		return mappableChannels;
	}
	
	/**
	 * Check if a channel has to be mapped
	 * 
	 * @param txhChannel
	 * 			the channel to check
	 * @return
	 * 			 true if the channel has to be mapped, false otherwise
	 */
	protected boolean channelHasToBeMapped(TxhChannel txhChannel){
		boolean channelHasToBeMapped = true;
		
		if(txhChannel == null){
			logger.debug("null channel");
			channelHasToBeMapped =  false;
		}else{
			// The product id is used directly as an index into the product array, so an id outside
			// its bounds throws instead of returning false.
			if(mappableProducts[txhChannel.getProductId()] == null){
				logger.debug("no product with id " + txhChannel.getProductId() + " found for channel");
				channelHasToBeMapped = false;
			}else{
				// Uses equals on the products, so the catalog list must hold entries equal to
				// those in the imported array.
				if(!catalogKnownProducts.contains(mappableProducts[txhChannel.getProductId()])){
					logger.debug("The product with id " + txhChannel.getProductId() + " is not found in the catalog");
					channelHasToBeMapped = false;
				}
			}
			
			//link entry is empty 
			if(txhChannel instanceof TxhLinkChannel && ((TxhLinkChannel)txhChannel).getChannelCode() == 0){
				channelHasToBeMapped = false;
			}else if(txhChannel instanceof TxhChannelLoc){
				// A free location channel is skipped; the result is combined with the product
				// checks so it cannot turn a rejected channel back on.
				channelHasToBeMapped = channelHasToBeMapped && !((TxhChannelLoc)txhChannel).isFree();
			}
		}
		
		return channelHasToBeMapped;
	}
	
	/**
	 * Map a channel
	 * 
	 * @param txhChannel 
	 * 			the channel to map
	 * @return 
	 * 			 the mapped channel
	 * @throws MappingException if the channel cannot be mapped
	 */
	protected MappableChannel mapChannel(TxhChannel txhChannel) throws MappingException{
		MappableChannel mappableChannel = new MappableChannelImpl();
		
		// The catalog channel is looked up first because that lookup may set fields on the new
		// channel, and the catalog reference it sets is read later to find the channel of product.
		ChannelCatalog catalogChannel = getChannelInCatalog(txhChannel, mappableChannel);
		ProductCatalog productCatalog = getProductInCatalog(txhChannel);
		
		mapCatalogEntity(catalogChannel, productCatalog, mappableChannel);
		// TXH data is applied after the catalog data, so it is written last.
		mapTxhEntity(txhChannel, mappableChannel);
		
		return mappableChannel;
	}
	
	private ProductCatalog getProductInCatalog(TxhChannel txhChannel) throws MappingException{
		// This assumes channelHasToBeMapped already accepted the channel, so the product slot is
		// not null.
		MappableProduct mappableProduct = mappableProducts[txhChannel.getProductId()];
		String catalogReference = mappableProduct.getProductCatalogReference();
		// The product lookup uses both the catalog reference and the raw channel info.
		ProductCatalog productCatalog = catalogService.getProduct(catalogReference, mappableProduct.getDD2().getRawChannelInfo());
		if(productCatalog == null)
			throw new MappingException("product not found with reference " + catalogReference);
		return productCatalog;
	}
	
	/**
	 * Get the corresponding channel in the catalog
	 * @param txhChannel 
	 * 			the channel used to get the corresponding channel in catalog
	 * @param targetChannel 
	 * 			the channel where some fields are already set (user enetered values, method must not alter user entered values)
	 * @return 
	 * 			the channel in catalog corresponding to the given channel
	 * @throws MappingException 
	 * 			if no channel is found
	 */
	protected abstract ChannelCatalog getChannelInCatalog(TxhChannel txhChannel, MappableChannel targetChannel) throws MappingException;
	
	/**
	 * Map an entity with the information from the catalog channel and product
	 * 
	 * @param catalogChannel 
	 * 			the catalog channel
	 * @param productCatalog 
	 * 			the product of the catalog
	 * @param mappableChannel 
	 * 			the mappableChannel
	 * @throws MappingException 
	 * 			if the mapping failed
	 */
	protected void mapCatalogEntity(ChannelCatalog catalogChannel, ProductCatalog productCatalog, MappableChannel mappableChannel) throws MappingException{
		mappableChannel.setDevice(catalogChannel.isIsDeviceChannel());
		mappableChannel.setSupervisable(catalogChannel.isIsDomovea());
		
		mergeOtherProperitesOfCatalog(productCatalog, mappableChannel);
	}
	
	private void mergeOtherProperitesOfCatalog(ProductCatalog productCatalog, MappableChannel mappableChannel) throws MappingException{
		// Throws when no matching channel exists, so the flags below are never half applied.
		ChannelOfProduct channelOfProduct = getChannelOfProductInCatalog(productCatalog, mappableChannel);
		
		mappableChannel.setIndex(channelOfProduct.getIndex());
		
		// Only flags the catalog defines are copied; null flags leave the channel's current value
		// untouched.
		if(channelOfProduct.isIsFpl() != null) mappableChannel.setFpl(channelOfProduct.isIsFpl());
		if(channelOfProduct.isIsSensor() != null) mappableChannel.setSensor(channelOfProduct.isIsSensor());
		if(channelOfProduct.isBattery() != null) mappableChannel.setBattery(channelOfProduct.isBattery());
		if(channelOfProduct.isLogical() != null) mappableChannel.setLogical(channelOfProduct.isLogical());
		if(channelOfProduct.isLedcontrol() != null) mappableChannel.setLedcontrol(channelOfProduct.isLedcontrol());
		if(channelOfProduct.isMasterslave() != null) mappableChannel.setMasterslave(channelOfProduct.isMasterslave());
		if(channelOfProduct.isInfrared() != null) mappableChannel.setInfrared(channelOfProduct.isInfrared());
	}
	
	private ChannelOfProduct getChannelOfProductInCatalog(ProductCatalog productCatalog, MappableChannel mappableChannel) throws MappingException{
		//compare the channel references with 6 bits zeroed on both sides
		byte[] channelCatalogReferenceToCompare = BinaryUtils.zeroContinuousBitsInByteArray(mappableChannel.getChannelCatalogReference().getBytes(), 6);
		
		// The first matching entry in catalog order wins when several mask to the same value.
		for(ChannelOfProduct channelofproduct : productCatalog.getChannels().getChannel()){
			byte[] channelCatalogReferenceMasked = BinaryUtils.zeroContinuousBitsInByteArray(channelofproduct.getChannelref(), 6);
			
			if(Arrays.equals(channelCatalogReferenceMasked, channelCatalogReferenceToCompare)){
				return channelofproduct;	
			}
		}
		throw new MappingException("channel of reference "+mappableChannel.getChannelCatalogReference().toString()+" not found in product of id "+productCatalog.getId());
	}
	
	/**
	 * Map an entity with the information from the TXH channel and product
	 * 
	 * @param txhChannel 
	 * 			the TXH channel
	 * @param mappableChannel 
	 * 			the mappableChannel
	 * @throws MappingException 
	 * 			if the mapping failed
	 */
	protected void mapTxhEntity(TxhChannel txhChannel, MappableChannel mappableChannel) throws MappingException{
		mappableChannel.setContext(mapContext(mappableProducts[txhChannel.getProductId()]));
		// The creation date is the time of mapping, not a value from the TXH file.
		mappableChannel.setCreateDate(DateTime.now());
	}
	
	/**
	 * Build the context map describing the given product
	 * 
	 * @param product
	 * 			the product, may be null
	 * @return
	 * 			the context map, empty if the product is null
	 */
	private Map<String, Object> mapContext(MappableProduct product){
		Map<String, Object> context = new HashMap<String, Object>();
		if(product != null){
			context.put("product.id", product.getId());
			// Absent values are stored as null entries, so the keys are always present for a
			// non-null product.
			context.put("product.media", product.getMedia() ==  null ? null : product.getMedia().getIntValue());
			context.put("product.profile", product.getProfile() == null ? null : product.getProfile().getIntValue());
			context.put("product.serialNumber", product.getSerialNumber() == null ? null :  product.getSerialNumber().toString());
			context.put("product.address", product.getIndividualAddress() == null ? null : product.getIndividualAddress().toString());
			context.put("product.catalogRef", product.getProductCatalogReference());
			context.put("product.channelInfo", product.getDD2().getRawChannelInfo());
			context.put("configurationObjectIndex", product.getConfigurationObjectIndex() == null ? null  : product.getConfigurationObjectIndex().toString());
		}
		return context;
	}
}
