/*
 * Assembles a CouplerDTO from the coupler stored in the DAO and the status held by the discoverer.
 * A field is filled only where a source value exists.
 */
package com.welvera.txa100.easy.coupler.rest.mapper;

import com.welvera.txa100.easy.coupler.CouplerConflictCauseEnum;
import com.welvera.txa100.easy.coupler.CouplerDiscoverer;
import com.welvera.txa100.easy.coupler.rest.dto.CouplerDTO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;

/**
 * The Class CouplerMapper.
 */
public class CouplerMapper {
    private CouplerMapper() {

    }

    /**
     * return a coupler DTO.
     *
     * @param couplerDAO the coupler DAO
     * @param couplerDiscoverer the coupler discoverer
     * @return the couplerDTO from coupler
     */
    public static CouplerDTO getCouplerDTOFromCoupler(final KnxCouplerDAO couplerDAO,
            final CouplerDiscoverer couplerDiscoverer) {

        final CouplerDTO couplerDTO = new CouplerDTO();
        // With no stored coupler the serial number is left unset, while availability is still
        // copied below.
        if (couplerDAO.getCoupler() != null) {
            couplerDTO.setSerialNumber(couplerDAO.getCoupler().getSerialNumber().toString());
        }

        couplerDTO.setAvailable(couplerDAO.isCouplerAvailable());

        final CouplerConflictCauseEnum couplerStatus = couplerDiscoverer.getCouplerStatus();
        // A null status leaves both status and statusName unset. Otherwise both come from the same
        // constant: getIntValue supplies the number and name() the constant's Java identifier.
        if (couplerStatus != null) {
            couplerDTO.setStatus(couplerStatus.getIntValue());
            couplerDTO.setStatusName(couplerStatus.name());
        }

        return couplerDTO;
    }
}
