/*
 * Declares factory reset and restart of one device, given by individual address, serial number and
 * product code, plus an argument-free reset of unknown products. All three fail with
 * MasterResetException.
 */
package com.welvera.txa100.easy.knx.product;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.easy.product.model.SerialNumber;

public interface MasterResetService {
	public void factoryReset(IndividualAddress individualAddressDevice, SerialNumber serialNumber, Integer productCode) throws MasterResetException;
    /**
     * Takes productCode before serialNumber, the reverse of factoryReset's order.
     */
    public void restart(IndividualAddress address, Integer productCode, SerialNumber serialNumber) throws MasterResetException;
    public void factoryResetUnknownProducts() throws MasterResetException;
    public String getProfileProperty();
    public String getMediaTypeProperty();
}
