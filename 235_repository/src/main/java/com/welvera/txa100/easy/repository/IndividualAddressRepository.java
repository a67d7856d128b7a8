package com.welvera.txa100.easy.repository;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.address.model.IndividualAddressRange;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;

import java.util.Collection;

/**
 * Repository of individual addresses. The three generateAddress overloads differ in constraint: by
 * product, by media type alone without product restrictions, or within an explicit range.
 * Initialization either reads addresses already assigned to products or takes a raw address
 * collection. Removal works per product, per address, or per range; removeAddress only takes the
 * address out of the active set used when generating on that range.
 */
public interface IndividualAddressRepository {

	/**
	 * Erase the repository content
	 */
	void clear();

	/**
	 * Specialized method to generate an individual address for a product.
	 * @param product a product
	 */
	public IndividualAddress generateAddress(Product product) throws AddressingException;

	/**
	 * Generate an address without relying on any product restrictions
	 * @param mediaType
	 * @return An individual address
	 */
	public IndividualAddress generateAddress(MediaType mediaType) throws AddressingException;

	/**
	 * Initialize the repository with provided products filling with their already assigned addresses
	 * @param products
	 */
	void initializeWithProducts(Collection<Product> products);

	/**
	 * Initialize the repository with provided individual addresses.
	 * 
	 * @param preExistingAddresses
	 */
	void initializeWithAddresses(Collection<IndividualAddress> preExistingAddresses);
	
	
	/**
	 * Remove individual address assigned to provided product
	 * @param product
	 */
	void remove(Product product);
	
	/**
	 * Remove this address
	 * @param iA
	 */
	public void remove(IndividualAddress iA);

	/**
	 * Remove the provided individual address from the collection of active addresses to generate on a specific range
	 * 
	 * @param individualAddressRange
	 * @param individualAddress
	 */
	void removeAddress(IndividualAddressRange individualAddressRange, IndividualAddress individualAddress) ;


	/**
	 * Generate an individual address on a specific range
	 */
	public IndividualAddress generateAddress(IndividualAddressRange individualAddressRange) throws AddressingException;

}
