/*
 * Builds a Channel from a catalog entry and a product's channel entry through a fixed template in
 * createChannel: a subclass creates the concrete channel object, then product data, catalog data,
 * function data and connection codes are filled in, in that order. The channel under construction
 * lives in the shared protected field, so every step and both subclass hooks write into the same
 * object. Product values for picture and ascii code are applied first, and the catalog only fills
 * them when they are still null or empty. Subclasses decide how function blocks and connection
 * code lists are added, usually through the two protected helpers at the end.
 */
package com.welvera.txa100.easy.factory.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.ChannelCatalogReference;
import com.welvera.easy.channel.model.ChannelCategoryEnum;
import com.welvera.easy.channel.model.ChannelUseEnum;
import com.welvera.easy.channel.model.ConnectionCodesLists;
import com.welvera.easy.channel.model.FunctionalBlock;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.Category;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.txa100.easy.factory.FunctionalBlockFactory;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractChannelFactory{

	protected static Logger logger = LoggerFactory.getLogger(AbstractChannelFactory.class);

	/**
	 * Channel under construction. createNewChannel replaces it at the start of every createChannel
	 * call and the later steps fill it in, so its value is only meaningful until createChannel
	 * returns it.
	 */
	protected Channel channel;
	protected CatalogService catalogService;
	protected FunctionalBlockFactory functionalBlockFactory;
	
	public AbstractChannelFactory(CatalogService catalogService,
			FunctionalBlockFactory functionalBlockFactory) {
		this.catalogService = catalogService;
		this.functionalBlockFactory = functionalBlockFactory;
	}

	/**
	 * Must assign a new instance to channel, because every later step of createChannel
	 * dereferences that field.
	 */
	public abstract void createNewChannel(Long channelId);
	
	protected abstract void completeChannelWithFunctionInfos(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct, int objectIndex, int propertyId, Integer userFunctionId) ;
	
	protected abstract void completeChannelWithConnectionCodesInfo(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct) ;
	
	public Channel createChannel(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct, Map<String, Object> context,
			int baseOffset, Integer userFunctionId, Long channelId) {
		
		createNewChannel(channelId);
		
		// Product infos must come before catalog infos: the catalog only supplies picture and
		// ascii code where the product left them null or empty, so swapping these calls would let
		// catalog values win over product values.
		completeChannelWithProductInfos(channelOfProduct, context, baseOffset);
		
		completeChannelWithCatalogInfos(channelCatalog);
		
		// The property id is read from the channel only after the product and catalog steps, then
		// handed with the object index to the function step.
		int propertyId = channel.getPropertyId();
		int objectIndex = getObjectIndex(context,channelOfProduct);
		
		completeChannelWithFunctionInfos(channelCatalog, channelOfProduct, objectIndex, propertyId,userFunctionId);
		
		completeChannelWithConnectionCodesInfo(channelCatalog, channelOfProduct);
		
		return channel;
	}
	
	private void completeChannelWithProductInfos(ChannelOfProduct channelOfProduct, Map<String, Object> context, int baseOffset) {
		channel.setContext(context);
		channel.setIndex(channelOfProduct.getIndex());
		// A null localization index falls back to the index, e.g. index 5 with no localization
		// index gives localization index 5.
		if(channelOfProduct.getLocalizationIndex() != null ) {
			channel.setLocalizationIndex(channelOfProduct.getLocalizationIndex());
		}else {
			// by default equal to the index
			channel.setLocalizationIndex(channelOfProduct.getIndex());
		}
		channel.setDisplayIndex(channelOfProduct.getDisplayIndex());
		channel.setBaseOffset(baseOffset);
		
		completeWithOptionalProperties(channelOfProduct);
		
		// Only FEC products take the first byte of the product's object index array, which must
		// then hold at least one byte; every other profile gets 0.
		if(ProductProfile.FEC.equals(channel.getProductProfile()))	{
			// FEC products carry their own object index
			channel.setObjectIndex(channelOfProduct.getObjectIndex()[0]);
		}else {
			channel.setObjectIndex(0);
		}
		if(channelOfProduct.getInitParameterFrames() != null) {
			channel.setInitParameterFrames(channelOfProduct.getInitParameterFrames().getInitParameterFrame());
		}
		
		// An empty picture string counts as missing, so the catalog picture is used later in
		// completeChannelWithCatalogInfos.
		if(channelOfProduct.getPicture() != null && channelOfProduct.getPicture().length() > 0) {
			// picture from product takes precedence
			channel.setPicture(channelOfProduct.getPicture());
		}
		if(channelOfProduct.getAsciiCode() != null && channelOfProduct.getAsciiCode().length > 0) {
			// ascii code from product takes precedence
			channel.setAsciiCode(channelOfProduct.getAsciiCode());
		}
	}

	/**
	 * Copies each optional flag only when the product sets it; a null Boolean leaves whatever
	 * value the channel already has.
	 */
	private void completeWithOptionalProperties(ChannelOfProduct channelOfProduct) {
		if(channelOfProduct.isIsFpl() != null) {
			channel.setFpl(channelOfProduct.isIsFpl());
		}
		if(channelOfProduct.isIsSensor() != null) {
			channel.setSensor(channelOfProduct.isIsSensor());
		}
		if(channelOfProduct.isBattery() != null) {
			channel.setBattery(channelOfProduct.isBattery());
		}
		if(channelOfProduct.isLogical() != null) {
			channel.setLogical(channelOfProduct.isLogical());
		}
		if(channelOfProduct.isLedcontrol() != null) {
			channel.setLedcontrol(channelOfProduct.isLedcontrol());
		}
		if(channelOfProduct.isMasterslave() != null) {
			channel.setMasterslave(channelOfProduct.isMasterslave());
		}
		if(channelOfProduct.isInfrared() != null) {
			channel.setInfrared(channelOfProduct.isInfrared());
		}
		
		if(channelOfProduct.isIsNoRocker() != null) {
			channel.setNoRocker(channelOfProduct.isIsNoRocker());
		}
		
	}

	private void completeChannelWithCatalogInfos(ChannelCatalog channelCatalog) {
		channel.setChannelCatalogReference(new ChannelCatalogReference(channelCatalog.getChannelType()));
		channel.setContainerSize(channelCatalog.getContainerSize());
		channel.setInput(channelCatalog.isIsInput());
		channel.setOutput(channelCatalog.isIsOutput());
		channel.setSupervisable(channelCatalog.isIsDomovea());
		channel.setExportable(channelCatalog.isIsExportableDefaultValue());
		
		// E.g. a product with an empty picture string and a catalog picture keeps the catalog one,
		// while a non-empty product picture set earlier is kept.
		if(channel.getPicture() == null || channel.getPicture().length() == 0) {
			// fall back to the picture of the catalog
			channel.setPicture(channelCatalog.getPicture());
		}
		if(channel.getAsciiCode() == null || channel.getAsciiCode().length == 0) {
			// fall back to the ascii code of the catalog
			channel.setAsciiCode(channelCatalog.getAsciiCode());
		}
		
		// Category and use are both LIGHT only when the catalog category id equals the Binary
		// category value; any other id gives OTHER for both.
		channel.setCategory(((Category.Binary.value() == channelCatalog.getCategoryid()) ? ChannelCategoryEnum.LIGHT : ChannelCategoryEnum.OTHER));
		channel.setUse(((Category.Binary.value() == channelCatalog.getCategoryid()) ? ChannelUseEnum.LIGHT :  ChannelUseEnum.OTHER));
		
	}

	/**
	 * Reads the profile from the context rather than from the channel: the value under
	 * product.profile must be a non-null Integer or the unboxing fails, and for FEC the first byte
	 * of the product object index is returned.
	 */
	private int getObjectIndex(Map<String, Object> context, ChannelOfProduct channelOfProduct) {
		int objectIndex  = 0;
		if(ProductProfile.FEC.getIntValue() == ((Integer) context.get("product.profile")).intValue()) {
			// FEC products carry their own object index
			byte[] byteObjectIndex = channelOfProduct.getObjectIndex();
			objectIndex = byteObjectIndex[0];
		}else {
			objectIndex = 0;
		}
		return objectIndex;
	}
	
	protected void completeChannelWithFunctionalBlocks(ChannelCatalog channelCatalog,
			ChannelOfProduct channelOfProduct, Integer userFunctionId, int objectIndex, int propertyId) {
		Collection<FunctionalBlock> functionalBlocks = functionalBlockFactory.create(channelCatalog, channelOfProduct, userFunctionId, objectIndex, propertyId, channel);
		// Appends the created blocks to the channel's existing list instead of replacing it.
		channel.getFunctionalBlocks().addAll(functionalBlocks);
	}
	
	protected void completeChannelWithConnectionCodesLists(ChannelCatalog channelCatalog,
			ChannelOfProduct channelOfProduct, boolean isGeneric) {
		Map<Integer, ConnectionCodesLists> connectionCodesLists = ConnectionCodesListsFactory.createConnectionCodesLists(channelCatalog, channelOfProduct, isGeneric);
		// Replaces any connection code map already set on the channel; isGeneric is passed through
		// unchanged.
		channel.setConnectionCodesLists(connectionCodesLists);
	}
	
}
