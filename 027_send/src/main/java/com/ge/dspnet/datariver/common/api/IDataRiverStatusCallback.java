package com.ge.dspnet.datariver.common.api;

import com.ge.dspmicro.river.api.TransferStatus;

/**
 * Older form of the river status callback: told of each status change of a data river transfer.
 */
public interface IDataRiverStatusCallback {
    /**
     * Gets every status of the river, whatever its content category.
     */
    void transferStatusChange(TransferStatus transferStatus);
}
