/*
 * Wraps each parameter read and write of the base parameter service in an RF coupler filter
 * session. Every operation first starts and locks filters built for routed
 * point-to-point/broadcast traffic in localization mode. It then delegates to the superclass and,
 * in a finally block, unlocks and stops the filters, so they are held only for one call. KNX and
 * channel failures come out as a ChannelException with code PARAMETER_ERROR. The filter controller
 * is the only shared state, set and cleared by the OSGi bind and unbind methods.
 */
package com.welvera.txa100.easy.knx.rf.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.txa100.easy.knx.product.ParameterService;
import com.welvera.txa100.easy.knx.product.impl.ParameterServiceImpl;
import com.welvera.txa100.knx.communication.coupler.CouplerFiltersControllerService;
import com.welvera.txa100.knx.communication.coupler.RfFilterBuilder;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a ParameterService carrying propertyMedia=RF, so a consumer can pick this RF
 * variant by filtering on that service property.
 */
@Component
@Service(value = { ParameterService.class })
@Properties(value = { @Property(name = "propertyMedia", value = "RF") })
public class RfParameterServiceImpl extends ParameterServiceImpl {

	Logger logger = LoggerFactory.getLogger(this.getClass());

	// Set by bindCouplerFiltersControllerService and cleared by the unbind method below; every
	// operation uses it to open and close the filter session.
	@Reference
	CouplerFiltersControllerService couplerFiltersControllerService;

	@Override
	public Parameter readParameter(final IndividualAddress address, final Parameter parameter) throws ChannelException {
		// Stays null only on the exception path, which rethrows, so a normal return always carries
		// the superclass result.
		Parameter returnedParameter = null;
		// The filter start sits inside the try, so even if starting or locking fails, the finally
		// block still calls unlockAndStopFilters.
		try {
			// start and lock the RF filters
			this.couplerFiltersControllerService
					.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
			// do the reading
			returnedParameter = super.readParameter(address, parameter);
			this.logger.debug("Parameter found : " + returnedParameter.getValue());
		} catch (ChannelException | AbstractKnxException e) {
			this.logger.debug("Parameter not found");
			// A ChannelException from the superclass is wrapped again too, so callers always see
			// PARAMETER_ERROR with the original failure as the cause.
			throw new ChannelException(e, ChannelExceptionCode.PARAMETER_ERROR);
		} finally {
			// Runs on success and failure alike, so no path leaves the filters locked or running.
			this.couplerFiltersControllerService.unlockAndStopFilters();
		}
		return returnedParameter;
	}


	@Override
	public void writeParameter(final IndividualAddress address, final Parameter parameter) throws ChannelException {
		// Same bracket as the read: filters are locked before the delegated write and released in
		// finally whatever the outcome.
		try {
			// start and lock the RF filters
			this.couplerFiltersControllerService
					.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
			// do the writing
			super.writeParameter(address, parameter);
		} catch (ChannelException | AbstractKnxException e) {
			throw new ChannelException(e, ChannelExceptionCode.PARAMETER_ERROR);
		} finally {
			this.couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	// Raw-property variant: the index, id, count, start index and data bytes are passed to the
	// superclass unchanged inside the same filter bracket.
	@Override
	public void writeParameter(final IndividualAddress individualAddress, final int objectIndex, final int propertyId,
			final int count, final int startIndex, final byte[] data) throws ChannelException {
		try {
			// start and lock the RF filters
			this.couplerFiltersControllerService
					.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
			// do the writing
			super.writeParameter(individualAddress, objectIndex, propertyId, count, startIndex, data);
		} catch (ChannelException | AbstractKnxException e) {
			throw new ChannelException(e, ChannelExceptionCode.PARAMETER_ERROR);
		} finally {
			this.couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	@Override
	public void writeParameters(final IndividualAddress address, final List<Parameter> parameters) throws ChannelException {
		try {
			// start and lock the RF filters
			this.couplerFiltersControllerService
					.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
			// do the writing
			super.writeParameters(address, parameters);
		} catch (ChannelException | AbstractKnxException e) {
			throw new ChannelException(e, ChannelExceptionCode.PARAMETER_ERROR);
		} finally {
			this.couplerFiltersControllerService.unlockAndStopFilters();
		}
	}
	
	// defaultValueArray, count and the parameter list go to the superclass unchanged; only the
	// filter bracket and the error code are added here.
	@Override
	public void writePrivateParameters(final IndividualAddress address, final byte[] defaultValueArray, final int count,
			final List<Parameter> parameters) throws ChannelException {
		try {
			// start and lock the RF filters
			this.couplerFiltersControllerService
					.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
			// do the writing
			super.writePrivateParameters(address, defaultValueArray, count, parameters);
		} catch (ChannelException | AbstractKnxException e) {
			throw new ChannelException(e, ChannelExceptionCode.PARAMETER_ERROR);
		} finally {
			this.couplerFiltersControllerService.unlockAndStopFilters();
		}
	}
	
	
	
	/*
	 * Bind/unbind by dependency injection (OSGi DS)
	 */
	protected void bindCouplerFiltersControllerService(final CouplerFiltersControllerService couplerFiltersControllerService) {
		this.couplerFiltersControllerService = couplerFiltersControllerService;
	}

	protected void unbindCouplerFiltersControllerService(final CouplerFiltersControllerService service) {
		// Clears only when the departing service is the one held, so an unbind for a service
		// already replaced by a newer bind leaves the current reference intact.
		if (this.couplerFiltersControllerService == service) {
			this.couplerFiltersControllerService = null;
		}
	}


}
