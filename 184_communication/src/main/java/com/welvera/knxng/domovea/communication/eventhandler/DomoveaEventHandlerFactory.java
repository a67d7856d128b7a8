/*
 * Builds and owns the set of topic handlers that DomoveaEventHandler asks for by topic through
 * getEventHandler. OSGi Declarative Services injects each collaborator through the bind and unbind
 * methods, and initEventHandlers then passes those references into the constructors of the device
 * and group handlers, adding each one to the inherited topicsEventHandlers collection. Every
 * handler keeps the references it was given when it was constructed, so a service rebound later is
 * not seen by handlers already built. A single DeviceMover is shared by three group handlers, and
 * the parameter handler instance is reused inside the device-updated handler.
 */
package com.welvera.knxng.domovea.communication.eventhandler;

import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.device.group.DeviceGroupManager;
import com.welvera.knxng.device.group.persistence.DeviceGroupDAO;
import com.welvera.knxng.domovea.communication.common.AbstractDomoveaEventHandlerFactory;
import com.welvera.knxng.domovea.communication.common.GroupIdMatcher;
import com.welvera.knxng.domovea.communication.eventhandler.device.impl.DomoveaDeviceAddedEventHandler;
import com.welvera.knxng.domovea.communication.eventhandler.device.impl.DomoveaDeviceRemovedEventHandler;
import com.welvera.knxng.domovea.communication.eventhandler.device.impl.DomoveaDeviceUpdatedEventHandler;
import com.welvera.knxng.domovea.communication.eventhandler.device.impl.DomoveaParameterUpdatedEventHandler;
import com.welvera.knxng.domovea.communication.eventhandler.group.impl.DeviceMover;
import com.welvera.knxng.domovea.communication.eventhandler.group.impl.DomoveaDeviceAddedToGroupEventHandler;
import com.welvera.knxng.domovea.communication.eventhandler.group.impl.DomoveaDeviceCommandedEventHandler;
import com.welvera.knxng.domovea.communication.eventhandler.group.impl.DomoveaDeviceRemovedFromGroupEventHandler;
import com.welvera.knxng.domovea.communication.eventhandler.group.impl.DomoveaGroupAddedEventHandler;
import com.welvera.knxng.domovea.communication.eventhandler.group.impl.DomoveaGroupRemovedEventHandler;
import com.welvera.knxng.domovea.communication.eventhandler.group.impl.DomoveaGroupUpdatedEventHandler;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.welvera.txa100.easy.channel.ChannelManager;
import com.welvera.txa100.easy.channel.ParameterChannelManager;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.product.ProductManagerExposed;
import com.hg.osgi.fwk.services.topology.LocationsService;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Published under its own class as the service name, which is the type DomoveaEventHandler
 * references, so a lookup by that type finds this component.
 */
@Component
@Service(DomoveaEventHandlerFactory.class)
public class DomoveaEventHandlerFactory extends AbstractDomoveaEventHandlerFactory {

	// handlers for deviceId
	@Reference
	private ChannelManager channelManager;

	@Reference
	private DeviceIdentifierMapper deviceIdentifierMapper;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private DeviceMapper deviceMapper;

	// handlers for parameterId
	@Reference
	private ParameterChannelManager parameterChannelManager;

	/**
	 * Given only to the parameter handler, which uses it to look up catalog labels for parameter
	 * values.
	 */
	@Reference
	private CatalogService catalogService;

	@Reference
	private ProductManagerExposed productManager;

	// device group
	@Reference
	private DeviceGroupManager deviceGroupManager;

	/**
	 * Passed to the three group-level handlers: group added, removed and updated.
	 */
	@Reference
	private LocationsService locationsService;

	/**
	 * Passed only to the group-added and group-removed handlers.
	 */
	@Reference
	private GroupIdMatcher groupIdMatcher;
	
	/**
	 * Used only to build the shared DeviceMover, together with productDAO below.
	 */
	@Reference
	private DeviceGroupDAO deviceGroupDAO;
	
	@Reference
	private ProductDAO productDAO;

	/**
	 * The override adds only the SCR activation marker; all the work happens in the base class.
	 */
	@Override
	@Activate
	protected void activate() {
		super.activate();
	}

	/**
	 * Mirrors activate and adds only the SCR deactivation marker.
	 */
	@Override
	@Deactivate
	protected void deactivate() {
		super.deactivate();
	}

	/**
	 * Appends newly built handler instances on every call and never clears topicsEventHandlers
	 * first.
	 */
	@Override
	protected void initEventHandlers() {
		// device
		this.topicsEventHandlers.add(new DomoveaDeviceRemovedEventHandler(this.channelManager,
				this.deviceIdentifierMapper, this.channelDAO, this.deviceMapper));
		this.topicsEventHandlers.add(new DomoveaDeviceAddedEventHandler(this.channelManager, this.deviceIdentifierMapper));
		
		// Kept in a local because the same instance is also handed to the device-updated handler,
		// which calls it directly; it subscribes to no topic itself.
		DomoveaParameterUpdatedEventHandler parameterUpdatedEventHandler = new DomoveaParameterUpdatedEventHandler(
				this.parameterChannelManager, this.deviceIdentifierMapper, this.catalogService);
		this.topicsEventHandlers.add(parameterUpdatedEventHandler);

		// Receives the parameter handler, so a device update on a channel also applies its timer
		// duration.
		this.topicsEventHandlers.add(new DomoveaDeviceUpdatedEventHandler(this.channelManager, parameterUpdatedEventHandler,
				this.deviceIdentifierMapper, this.productManager));

		// group
		// TODO: check if this shall be instantiated somewhere else
		final DeviceMover deviceMover = new DeviceMover(this.channelDAO, this.deviceMapper, this.productDAO, this.deviceGroupManager, this.channelManager, this.deviceGroupDAO, this.productManager);
		// The DeviceMover built above is shared with the removed-from-group and group-removed
		// handlers, so any state it holds is common to all three.
		this.topicsEventHandlers.add(new DomoveaDeviceAddedToGroupEventHandler(this.deviceIdentifierMapper,
				this.deviceGroupManager, deviceMover));
		this.topicsEventHandlers.add(new DomoveaDeviceCommandedEventHandler(this.deviceIdentifierMapper,
				this.deviceGroupManager));
		this.topicsEventHandlers.add(new DomoveaDeviceRemovedFromGroupEventHandler(this.deviceIdentifierMapper,
				this.deviceGroupManager, deviceMover));
		this.topicsEventHandlers.add(new DomoveaGroupAddedEventHandler(this.locationsService,
				this.groupIdMatcher));
		this.topicsEventHandlers.add(new DomoveaGroupRemovedEventHandler(this.locationsService,
				this.groupIdMatcher, deviceMover));
		this.topicsEventHandlers.add(new DomoveaGroupUpdatedEventHandler(this.locationsService));
	}

	/**
	 * Under the default static reference policy, SCR binds the service before activation, so the
	 * field is set by the time the handlers are constructed.
	 */
	protected void bindChannelManager(ChannelManager channelManager) {
		this.channelManager = channelManager;
	}

	/**
	 * Each unbind clears its field only when the field still holds the instance being unbound, so
	 * an unbind that arrives after a replacement was bound does not wipe the new service.
	 */
	protected void unbindChannelManager(ChannelManager channelManager) {
		if (this.channelManager == channelManager) {
			this.channelManager = null;
		}
	}

	protected void bindDeviceIdentifierMapper(DeviceIdentifierMapper deviceIdentifierMapper) {
		this.deviceIdentifierMapper = deviceIdentifierMapper;
	}

	protected void unbindDeviceIdentifierMapper(DeviceIdentifierMapper deviceIdentifierMapper) {
		if (this.deviceIdentifierMapper == deviceIdentifierMapper) {
			this.deviceIdentifierMapper = null;
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO channelDAO) {
		if (this.channelDAO == channelDAO) {
			this.channelDAO = null;
		}
	}

	protected void bindDeviceMapper(DeviceMapper deviceMapper) {
		this.deviceMapper = deviceMapper;
	}

	protected void unbindDeviceMapper(DeviceMapper deviceMapper) {
		if (this.deviceMapper == deviceMapper) {
			this.deviceMapper = null;
		}
	}

	protected void bindParameterChannelManager(ParameterChannelManager parameterChannelManager) {
		this.parameterChannelManager = parameterChannelManager;
	}

	protected void unbindParameterChannelManager(ParameterChannelManager parameterChannelManager) {
		if (this.parameterChannelManager == parameterChannelManager) {
			this.parameterChannelManager = null;
		}
	}

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	protected void unbindCatalogService(CatalogService catalogService) {
		if (this.catalogService == catalogService) {
			this.catalogService = null;
		}
	}

	protected void bindProductManager(ProductManagerExposed productManager) {
		this.productManager = productManager;
	}

	protected void unbindProductManager(ProductManagerExposed productManager) {
		if (this.productManager == productManager) {
			this.productManager = null;
		}
	}

	/**
	 * Shared by the add-to-group, commanded and removed-from-group handlers and by the
	 * DeviceMover.
	 */
	protected void bindDeviceGroupManager(DeviceGroupManager deviceGroupManager) {
		this.deviceGroupManager = deviceGroupManager;
	}

	protected void unbindDeviceGroupManager(DeviceGroupManager deviceGroupManager) {
		if (this.deviceGroupManager == deviceGroupManager) {
			this.deviceGroupManager = null;
		}
	}

	protected void bindLocationsService(LocationsService locationsService) {
		this.locationsService = locationsService;
	}

	protected void unbindLocationsService(LocationsService locationsService) {
		if (this.locationsService == locationsService) {
			this.locationsService = null;
		}
	}

	protected void bindGroupIdMatcher(GroupIdMatcher groupIdMatcher) {
		this.groupIdMatcher = groupIdMatcher;
	}

	protected void unbindGroupIdMatcher(GroupIdMatcher groupIdMatcher) {
		if (this.groupIdMatcher == groupIdMatcher) {
			this.groupIdMatcher = null;
		}
	}

	protected void bindDeviceGroupDAO(DeviceGroupDAO deviceGroupDAO) {
		this.deviceGroupDAO = deviceGroupDAO;
	}

	protected void unbindDeviceGroupDAO(DeviceGroupDAO deviceGroupDAO) {
		if (this.deviceGroupDAO == deviceGroupDAO) {
			this.deviceGroupDAO = null;
		}
	}

	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO productDAO) {
		if (this.productDAO == productDAO) {
			this.productDAO = null;
		}
	}
}
