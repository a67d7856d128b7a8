/*
 * Exposes the input/output manager as JSON GET endpoints under /v1/system/io for LEDs and the two
 * switch states. Each endpoint asks the manager for a domain object and converts it to a DTO, LEDs
 * through the mapper and switch states through their integer value. Numeric LED ids are turned
 * into LedFunction values before lookup. The manager arrives through the bind and unbind methods
 * or the second constructor.
 */
package com.hg.osgi.fwk.services.rest.inputsoutputs.impl;

import com.hg.osgi.fwk.rest.inputsoutputs.dto.FrontSwitchDTO;
import com.hg.osgi.fwk.rest.inputsoutputs.dto.LedDTO;
import com.hg.osgi.fwk.rest.inputsoutputs.dto.NetworkSwitchDTO;
import com.hg.osgi.fwk.rest.inputsoutputs.mapper.AbstractInputsOutputsMapper;
import com.hg.osgi.fwk.rest.inputsoutputs.mapper.AbstractInputsOutputsMapperImpl;
import com.hg.osgi.fwk.services.inputsoutputs.FrontSwitchState;
import com.hg.osgi.fwk.services.inputsoutputs.InputsOutputsManager;
import com.hg.osgi.fwk.services.inputsoutputs.Led;
import com.hg.osgi.fwk.services.inputsoutputs.LedFunction;
import com.hg.osgi.fwk.services.inputsoutputs.NetworkSwitchState;
import com.hg.osgi.fwk.services.inputsoutputs.exception.InputOutputException;
import com.hg.osgi.fwk.services.inputsoutputs.exception.InputOutputExceptionCode;
import com.hg.osgi.fwk.services.rest.inputsoutputs.InputsOutputsRestService;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1/system/io")
@Service(Object.class)
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Properties({ @Property(name = "Publish", value = "true"),
		@Property(name = "javax.ws.rs", boolValue = true),
		@Property(name = "WebAppConfig.Category", value = "REST"),
		@Property(name = "WebAppConfig.FrontAlias", value = "io"),
		@Property(name = "WebAppConfig.Name", value = "IO REST Web Service") })
public class InputsOutputsRestServiceImpl implements InputsOutputsRestService {
	// Message prefix shared by the exception in getLed and the warning in addLedToList, followed
	// by the requested id.
	private static final String IMPOSSIBLE_TO_FIND_LED_WITH_ID = "Impossible to find led with id ";
	// Set by bindInputsOutputsManager or the second constructor, and cleared by
	// unbindInputsOutputsManager.
	@Reference
	InputsOutputsManager inputsOutputsManager;
	private final AbstractInputsOutputsMapper inputsOutputsMapper = new AbstractInputsOutputsMapperImpl();
	private final Logger logger = LoggerFactory.getLogger(getClass());

	public InputsOutputsRestServiceImpl() {
	}

	public InputsOutputsRestServiceImpl(InputsOutputsManager inputsOutputsManager) {
		this.inputsOutputsManager = inputsOutputsManager;
	}

	@GET
	@Path("/leds/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public LedDTO getLed(@PathParam("id") final Long ledId) throws InputOutputException {
		final LedFunction ledFunction = getFunction(ledId);
		Led led = null;
		if (ledFunction != null) {
			led = this.inputsOutputsManager.getLedByFunction(ledFunction);
		}
		if (led == null) {
			throw new InputOutputException(IMPOSSIBLE_TO_FIND_LED_WITH_ID 
					+ String.valueOf(ledId), InputOutputExceptionCode.LED_NOT_FOUND);
		}
		return this.inputsOutputsMapper.ledToLedDTO(led);
	}

	@GET
	@Path("/leds")
	@Produces(MediaType.APPLICATION_JSON)
	public List<LedDTO> getLeds(@QueryParam("id") List<Long> ledIds) {
		List<Led> leds = new ArrayList<>();
		if ((ledIds != null) && (!ledIds.isEmpty())) {
			for (Long id : ledIds) {
				addLedToList(leds, id);
			}
		} else {
			leds = this.inputsOutputsManager.getLeds();
		}
		return this.inputsOutputsMapper.ledsToLedsDTO(leds);
	}

	@GET
	@Path("/frontswitch")
	@Produces(MediaType.APPLICATION_JSON)
	public FrontSwitchDTO getFrontSwitchState() {
		FrontSwitchDTO frontSwitchDTO = null;
		final FrontSwitchState frontSwitchState = this.inputsOutputsManager.getFrontSwitchState();
		if (frontSwitchState != null) {
			frontSwitchDTO = new FrontSwitchDTO(frontSwitchState.getIntValue());
		}
		return frontSwitchDTO;
	}

	@GET
	@Path("/networkswitch")
	@Produces(MediaType.APPLICATION_JSON)
	public NetworkSwitchDTO getNetworkSwitchState() {
		NetworkSwitchDTO networkSwitchDTO = null;
		final NetworkSwitchState networkSwitchState = this.inputsOutputsManager.getNetworkSwitchState();
		if (networkSwitchState != null) {
			networkSwitchDTO = new NetworkSwitchDTO(networkSwitchState.getIntValue());
		}
		return networkSwitchDTO;
	}

	private void addLedToList(List<Led> leds, Long id) {
		final Led led = this.inputsOutputsManager.getLedByFunction(getFunction(id));
		if (led != null) {
			leds.add(led);
		} else {
			this.logger.warn(IMPOSSIBLE_TO_FIND_LED_WITH_ID + String.valueOf(id));
		}
	}

	// Uses intValue, so a Long beyond int range wraps before lookup: 4294967297 becomes 1.
	private LedFunction getFunction(Long ledId) {
		if (ledId != null) {
			return LedFunction.getEnum(ledId.intValue());
		}
		return null;
	}

	protected void bindInputsOutputsManager(final InputsOutputsManager inoutputsManager) {
		this.inputsOutputsManager = inoutputsManager;
	}
	
	// Clears the field only when the departing manager is the one held, so a late unbind leaves an
	// already bound replacement in place.
	protected void unbindInputsOutputsManager(final InputsOutputsManager inoutputsManager) {
		if (this.inputsOutputsManager == inoutputsManager) {
			this.inputsOutputsManager = null;
		}
	}
}
