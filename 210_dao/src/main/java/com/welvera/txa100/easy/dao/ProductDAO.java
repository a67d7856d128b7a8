package com.welvera.txa100.easy.dao;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.requestresponse.common.entity.ProductState;

import java.util.List;
import java.util.Set;

public interface ProductDAO extends DAO<Product>{

	/**
	 * Returns the updated Product and throws DAOException on failure.
	 */
	Product updateState(Long id, ProductState state) throws DAOException;
	
	/**
	 * Check if a product with a given id exists
	 * 
	 * @param id product id
	 * @return true if a product with this id exists in database
	 */
	boolean idExists(Long id);

	/**
	 * Retrieves all group addresses  associated to a product (by platform)
	 */
	Set<GroupAddress> getGroupAddresses(long productId);
	
	/**
	 * For use during delivery process
	 */
	List<Product> findAllWithReload();
	
	/**
	 * Returns nothing, so callers keep working with the instance they passed in.
	 */
	void updateVersion(Product product);

	/**
	 * Returns a boolean to report the outcome, unlike ChannelDAO.updateLocation, which returns
	 * void.
	 */
	boolean updateLocation(Long id, String location);

}
