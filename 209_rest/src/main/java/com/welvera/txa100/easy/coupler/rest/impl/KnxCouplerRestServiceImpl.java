/*
 * Publishes coupler control under the "/v1/system/coupler" path as an immediate OSGi component.
 * POST "/discover" has the CouplerDiscoverer reset and rediscover the coupler. POST
 * "/conflict/{action}" passes a user-chosen action to the discoverer's conflict resolution and
 * returns the cause code. GET "/current" returns a JSON snapshot built by CouplerMapper from the
 * DAO and the discoverer. Both references are fields set by the bind methods, and
 * KnxCouplerExceptionMapper turns a KnxCouplerException raised here into a 500 response.
 */
package com.welvera.txa100.easy.coupler.rest.impl;

import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.txa100.easy.coupler.CouplerConflictActionEnum;
import com.welvera.txa100.easy.coupler.CouplerConflictCauseEnum;
import com.welvera.txa100.easy.coupler.CouplerDiscoverer;
import com.welvera.txa100.easy.coupler.rest.KnxCouplerRestService;
import com.welvera.txa100.easy.coupler.rest.dto.CouplerDTO;
import com.welvera.txa100.easy.coupler.rest.mapper.CouplerMapper;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.hg.osgi.fwk.utils.validation.EnumUtils;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * The Class KnxCouplerRestServiceImpl.
 */
@Path("/v1/system/coupler")
@Component(immediate = true)
@Properties({ @Property(name = "javax.ws.rs", boolValue = true),
    @Property(name = "WebAppConfig.Category", value = "REST"),
    @Property(name = "WebAppConfig.FrontAlias", value = "/v1/system/coupler"),
    @Property(name = "WebAppConfig.Name", value = "REST locations") })
@Service
public class KnxCouplerRestServiceImpl implements KnxCouplerRestService {

    /**
     * The coupler DAO.
     */
    @Reference
    private KnxCouplerDAO couplerDAO;

    /**
     * The coupler discoverer.
     */
    @Reference
    private CouplerDiscoverer couplerDiscoverer;

    /*
     * (non-Javadoc)
     * 
     * @see com.welvera.txa100.easy.coupler.rest.KnxCouplerRestService#discover()
     */
    @POST
    @Path("/discover")
    @Override
    public void discover() throws KnxCouplerException {
        // The POST completes only after resetAndDiscoverCoupler returns or throws.
        couplerDiscoverer.resetAndDiscoverCoupler();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.welvera.txa100.easy.coupler.rest.KnxCouplerRestService#setConflict(int)
     */
    @POST
    @Path("/conflict/{action}")
    @Override
    public int setConflict(@PathParam("action") final int action) throws KnxCouplerException {
        // EnumUtils turns the integer from the path into a CouplerConflictActionEnum, and the
        // discoverer then resolves the pending conflict with that action.
        final CouplerConflictActionEnum actionEnum = EnumUtils.getEnum(CouplerConflictActionEnum.class, action);
        final CouplerConflictCauseEnum resolveConflict = couplerDiscoverer.resolveConflict(actionEnum);
        // A null cause is reported as -1. Otherwise the cause's integer value is returned, e.g. a
        // cause whose getIntValue is 2 yields 2.
        return (resolveConflict == null) ? -1 : resolveConflict.getIntValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.welvera.txa100.easy.coupler.rest.KnxCouplerRestService#getCurrentCoupler()
     */
    @GET
    @Path("/current")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public CouplerDTO getCurrentCoupler() {
        // The DAO and discoverer are read at call time, so each GET reflects the current state.
        // Both must be bound, since the mapper dereferences them directly.
        return CouplerMapper.getCouplerDTOFromCoupler(couplerDAO, couplerDiscoverer);
    }

    /**
     * Bind coupler DAO.
     *
     * @param couplerDAO the coupler DAO
     */
    protected void bindCouplerDAO(final KnxCouplerDAO couplerDAO) {
        this.couplerDAO = couplerDAO;
    }

    /**
     * Unbind coupler DAO.
     *
     * @param couplerDAO the coupler DAO
     */
    protected void unbindCouplerDAO(final KnxCouplerDAO couplerDAO) {
        // Only the instance being unbound is cleared, so a newer DAO that was bound first stays in
        // place.
        if (this.couplerDAO == couplerDAO) {
            this.couplerDAO = null;
        }
    }

    /**
     * Bind coupler discoverer.
     *
     * @param couplerDiscoverer the coupler discoverer
     */
    protected void bindCouplerDiscoverer(final CouplerDiscoverer couplerDiscoverer) {
        this.couplerDiscoverer = couplerDiscoverer;
    }

    /**
     * Unbind coupler discoverer.
     *
     * @param couplerDiscoverer the coupler discoverer
     */
    protected void unbindCouplerDiscoverer(final CouplerDiscoverer couplerDiscoverer) {
        // Uses the same identity check as the DAO unbind.
        if (this.couplerDiscoverer == couplerDiscoverer) {
            this.couplerDiscoverer = null;
        }
    }
}
