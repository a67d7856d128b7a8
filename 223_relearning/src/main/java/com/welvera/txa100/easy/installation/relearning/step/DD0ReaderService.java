package com.welvera.txa100.easy.installation.relearning.step;

import com.welvera.easy.address.model.DD0;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.DDReaderException;

/**
 * Reads the DD0 of a single device, addressed by its individual address.
 */
public interface DD0ReaderService {

	/**
	 * Read DD0 of a device at the given individual address
	 */
	DD0 readDD0(IndividualAddress ia) throws DDReaderException;
}
