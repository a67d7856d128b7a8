/*
 * Defines one callback that accepts a batch of transferable items as a list.
 */
package com.ge.dspmicro.hoover.api.spillway;

import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.util.List;

public interface ITransferData {
    void transferData(List<ITransferable> data);
}
