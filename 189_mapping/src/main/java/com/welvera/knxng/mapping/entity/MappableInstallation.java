package com.welvera.knxng.mapping.entity;

import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.dao.coupler.model.CouplerConfiguration;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.product.model.MappableProduct;

import java.util.Arrays;
import java.util.Collection;

/**
 * 
 * Installation ready to be stored in the DB 
 *
 */
public class MappableInstallation {
	
	/**
	 * Products contained in the installation
	 */
	private MappableProduct[] products;
	
	/**
	 * Channels contained in the installation
	 */
	private MappableChannel[] channels;
	
	/**
	 * GroupLinks of the installation
	 */
	private Collection<GroupLink> groupLinks;
	
	/**
	 * Localization channels of the installation
	 */
	private MappableChannel[] localizationChannels;
	
	/**
	 * Coupler configuration
	 */
	private CouplerConfiguration coupler;
	
	/**
	 * MappableChannels in the progfile which doesn't match any mappableProducts.
	 */
	private Collection<MappableChannel> fileMissingChannels;
	
	/**
	 * 
	 * @return MappableProduct[] Products contained in the installation
	 */
	public MappableProduct[] getProducts() {
		// The live array is returned, so a caller writing into it changes this installation's
		// products.
		return this.products;
	}
	/**
	 * 
	 * @param mappableProducts
	 */
	public void setProducts(MappableProduct[] mappableProducts) {
		// A null argument is ignored and leaves any earlier products in place; the array is copied
		// so later edits to the caller's array do not reach this object.
		if (mappableProducts != null) {
			this.products = Arrays.copyOf(mappableProducts, mappableProducts.length);
		}
	}
	/**
	 * 
	 * @return MappableChannel[]  Channels contained in the installation
	 */
	public MappableChannel[] getChannels() {
		return this.channels;
	}
	
	/**
	 * 
	 * @param channels
	 */
	public void setChannels(MappableChannel[] channels) {
		// Null is ignored, keeping the previous channels; otherwise a shallow copy of the array is
		// stored.
		if (channels != null) {
			this.channels = Arrays.copyOf(channels, channels.length);
		}
	}
	/**
	 * 
	 * @return Collection<GroupLink> that hold the links between installation products and channels
	 */
	public Collection<GroupLink> getGroupLinks() {
		return this.groupLinks;
	}
	/**
	 * 
	 * @param groupLinks
	 */
	public void setGroupLinks(Collection<GroupLink> groupLinks) {
		// Unlike the array setters, the collection is stored as given and null does clear it.
		this.groupLinks = groupLinks;
	}
	/**
	 * 
	 * @return MappableChannel[] installation localization channels
	 */
	public MappableChannel[] getLocalizationChannels() {
		return this.localizationChannels;
	}
	/**
	 * 
	 * @param localizationChannels
	 */
	public void setLocalizationChannels(MappableChannel[] localizationChannels) {
		// Null is ignored and the earlier localization channels stay; elements are shared, only
		// the array is copied.
		if (localizationChannels != null) {
			this.localizationChannels = Arrays.copyOf(localizationChannels, localizationChannels.length);
		}
	}
	/**
	 * 
	 * @return CouplerConfiguration
	 */
	public CouplerConfiguration getCoupler() {
		return coupler;
	}
	/**
	 * 
	 * @param coupler
	 */
	public void setCoupler(CouplerConfiguration coupler) {
		this.coupler = coupler;
	}
	/**
	 * 
	 * @return Collection<MappableChannel> MappableChannels in the progfile which doesn't match any mappableProducts.
	 */
	public Collection<MappableChannel> getFileMissingChannels() {
		return fileMissingChannels;
	}
	/**
	 * 
	 * @param fileMissingChannels
	 */
	public void setFileMissingChannels(Collection<MappableChannel> fileMissingChannels) {
		// The caller's collection is kept by reference, so changes made through it after this call
		// show here.
		this.fileMissingChannels = fileMissingChannels;
	}

}
