/*
 * Gathers the KNX group addresses found by an ETS import into one list of
 * ImportKnxGroupAddressBean entries that only grows. Callers add either parsed GroupAddress maps
 * or ready-made beans, and read the result back through a read-only view.
 */
package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.devices.objects.ImportKnxGroupAddressBean;
import com.welvera.domovea.migration.ets.knxproj.GroupAddress;
import com.zalnoren.mbs.services.knx.KnxUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EtsImportResult {
    private final List<ImportKnxGroupAddressBean> etsKnxGroupAddressList = new ArrayList<>();

    public EtsImportResult() {
        this(null);
    }

    public EtsImportResult(Map<String, GroupAddress> groupAddressMap) {
        addAllEtsKnxGroupAddressMap(groupAddressMap);
    }

    public List<ImportKnxGroupAddressBean> getEtsKnxGroupAddressList() {
        return Collections.unmodifiableList(etsKnxGroupAddressList);
    }

    /**
     * Final because the constructor calls it; a null map adds nothing, and each int address is
     * rendered by KnxUtil as three slash-separated levels.
     */
    public final void addAllEtsKnxGroupAddressMap(Map<String, GroupAddress> groupAddressMap) {
        if (groupAddressMap != null) {
            groupAddressMap.values().forEach(groupAddress -> {
                etsKnxGroupAddressList.add(new ImportKnxGroupAddressBean(groupAddress.getName(),
                        KnxUtil.toString(groupAddress.getAddress(), 3, '/'), null));
            });
        }
    }

    public void addAllEtsKnxGroupAddressList(List<ImportKnxGroupAddressBean> etsKnxGroupAddressList) {
        this.etsKnxGroupAddressList.addAll(etsKnxGroupAddressList);
    }
}
