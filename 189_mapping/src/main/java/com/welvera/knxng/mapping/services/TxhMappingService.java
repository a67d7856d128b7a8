package com.welvera.knxng.mapping.services;

import com.welvera.knxng.mapping.entity.MappableInstallation;
import com.welvera.knxng.mapping.exception.MappingException;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallation;

/**
 * Service allowing mapping of the TxH installation file to a mappable model
 * (that can be stored in db) 
 *
 */
public interface TxhMappingService {
	
	/**
	 * Mapping the TxhInstallation model to a mappable installation.
	 * @param inputModel TxhInstallation Model resulting of the TXH input parsing 
	 * @return MappableInstallation ready to be stored on DB
	 * @throws MappingException thrown when a mapping problem occurs during the
	 * procedure
	 */
	MappableInstallation mapTxhInputModel(TxhInstallation inputModel) throws MappingException;

}
