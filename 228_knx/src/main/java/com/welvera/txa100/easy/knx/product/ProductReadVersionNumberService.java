package com.welvera.txa100.easy.knx.product;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.MediaType;

public interface ProductReadVersionNumberService {

	/**
	 * Method to read the version number of the KNX device provided via its individual address of the specified media type.
	 * @param individualAddress Individual address of the KNX device
	 * @param mediaType Media type to use to reach the KNX device
	 * @param applicationVersionNumberInReturnedSupportEntry Default value of the version number
	 * @return The version number of the KNX device provided via its individual address of the specified media type
	 */
	public Integer readVersionNumber(IndividualAddress individualAddress, MediaType mediaType, Integer applicationVersionNumberInReturnedSupportEntry);

}
