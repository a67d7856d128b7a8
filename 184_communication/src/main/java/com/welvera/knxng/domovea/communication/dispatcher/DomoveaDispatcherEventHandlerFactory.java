/*
 * Builds, on activation, one DomoveaDispatcherPropertiesUtils from the injected services and
 * registers the dispatcher handlers that DomoveaDispatcherEventHandler looks up by topic. Every
 * handler shares the EventTransmissionManager singleton, which forwards outgoing events to
 * EventAdmin and suppresses echoes. The referenced services must be bound before activation,
 * because initEventHandlers reads them then. The handlers and utils keep the references they
 * received at that moment, so a later bind changes only this class's field until the next
 * activation.
 */
package com.welvera.knxng.domovea.communication.dispatcher;

import com.welvera.knxng.device.group.persistence.DeviceGroupDAO;
import com.welvera.knxng.domovea.communication.common.AbstractDomoveaEventHandlerFactory;
import com.welvera.knxng.domovea.communication.common.EventTransmissionManager;
import com.welvera.knxng.domovea.communication.common.GroupIdMatcher;
import com.welvera.knxng.domovea.communication.dispatcher.device.impl.DeviceAddedEventDispatcher;
import com.welvera.knxng.domovea.communication.dispatcher.device.impl.DeviceFunctionChangedEventDispatcher;
import com.welvera.knxng.domovea.communication.dispatcher.device.impl.DeviceRelearnedEventDispatcher;
import com.welvera.knxng.domovea.communication.dispatcher.device.impl.DeviceRemovedEventDispatcher;
import com.welvera.knxng.domovea.communication.dispatcher.device.impl.DeviceUpdatedEventDispatcher;
import com.welvera.knxng.domovea.communication.dispatcher.device.impl.DeviceUseChangedEventDispatcher;
import com.welvera.knxng.domovea.communication.dispatcher.group.impl.DeviceAddedToGroupEventDispatcher;
import com.welvera.knxng.domovea.communication.dispatcher.group.impl.DeviceRemovedFromGroupEventDispatcher;
import com.welvera.knxng.domovea.communication.dispatcher.group.impl.GroupAddedEventDispatcher;
import com.welvera.knxng.domovea.communication.dispatcher.group.impl.GroupImportedEventDispatcher;
import com.welvera.knxng.domovea.communication.dispatcher.group.impl.GroupRemovedEventDispatcher;
import com.welvera.knxng.domovea.communication.dispatcher.group.impl.TopologyUpdatedEventDispatcher;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.translation.TranslationService;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventAdmin;

@Component
@Service(DomoveaDispatcherEventHandlerFactory.class)
public class DomoveaDispatcherEventHandlerFactory extends AbstractDomoveaEventHandlerFactory {

	/**
	 * Each bind method replaces its field. Each unbind method clears it only when the argument is
	 * the instance held, so an unbind that arrives after a replacement was bound leaves the
	 * replacement in place.
	 */
	@Reference
	private DeviceGroupDAO deviceGroupDAO;
	@Reference
	private LocationsService locationsService;
	@Reference
	private TranslationService translationService;
	@Reference
	private EventAdmin eventAdmin;
	@Reference
	private DeviceIdentifierMapper deviceIdentifierMapper;
	@Reference
	private GroupIdMatcher groupIdMatcher;

	/**
	 * Created in initEventHandlers and nulled on deactivate. The same instance is passed to every
	 * handler that needs properties.
	 */
	private DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils;
	private BundleContext bundleContext;

	/**
	 * The BundleContext is passed on to the utils, which read the user language property from it.
	 */
	@Activate
	protected void activate(BundleContext bundleContext) {

		// super.activate calls initEventHandlers, which reads bundleContext, so the context is
		// assigned first.
		this.bundleContext = bundleContext;
		super.activate();
	}

	@Override
	@Deactivate
	protected void deactivate() {
		// The base deactivate drops the handler list, so getEventHandler returns null for every
		// topic afterwards.
		super.deactivate();
		this.dispatcherPropertiesUtils = null;
	}

	@Override
	protected void initEventHandlers() {
		dispatcherPropertiesUtils = new DomoveaDispatcherPropertiesUtils(deviceGroupDAO, locationsService,
				translationService, groupIdMatcher, bundleContext);
		// getInstance uses eventAdmin only when no instance exists yet; otherwise the existing
		// manager, with its stored events, is reused.
		EventTransmissionManager eventTransmissionManager = EventTransmissionManager.getInstance(eventAdmin);

		// device event handlers
		topicsEventHandlers.add(new DeviceAddedEventDispatcher(eventTransmissionManager, dispatcherPropertiesUtils));
		topicsEventHandlers.add(new DeviceRelearnedEventDispatcher(eventTransmissionManager));
		topicsEventHandlers.add(new DeviceRemovedEventDispatcher(eventTransmissionManager, dispatcherPropertiesUtils));
		topicsEventHandlers.add(new DeviceUpdatedEventDispatcher(eventTransmissionManager, dispatcherPropertiesUtils));
		topicsEventHandlers
				.add(new DeviceUseChangedEventDispatcher(eventTransmissionManager, dispatcherPropertiesUtils));
		topicsEventHandlers
				.add(new DeviceFunctionChangedEventDispatcher(eventTransmissionManager, dispatcherPropertiesUtils));

		// device group handlers
		topicsEventHandlers.add(new DeviceAddedToGroupEventDispatcher(dispatcherPropertiesUtils, eventTransmissionManager,
				deviceIdentifierMapper));
		topicsEventHandlers.add(new DeviceRemovedFromGroupEventDispatcher(dispatcherPropertiesUtils,
				eventTransmissionManager, deviceIdentifierMapper));
		topicsEventHandlers.add(new GroupAddedEventDispatcher(dispatcherPropertiesUtils, eventTransmissionManager));
		topicsEventHandlers.add(new GroupImportedEventDispatcher(dispatcherPropertiesUtils, eventTransmissionManager));
		topicsEventHandlers.add(new GroupRemovedEventDispatcher(eventTransmissionManager, groupIdMatcher));
		
		// topology handlers
		topicsEventHandlers.add(new TopologyUpdatedEventDispatcher(dispatcherPropertiesUtils, eventTransmissionManager));
	}

	protected void bindDeviceGroupDAO(DeviceGroupDAO deviceGroupDAO) {
		this.deviceGroupDAO = deviceGroupDAO;
	}

	protected void unbindDeviceGroupDAO(DeviceGroupDAO deviceGroupDAO) {
		if (this.deviceGroupDAO == deviceGroupDAO) {
			this.deviceGroupDAO = null;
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

	protected void bindTranslationService(TranslationService translationService) {
		this.translationService = translationService;
	}

	protected void unbindTranslationService(TranslationService translationService) {
		if (this.translationService == translationService) {
			this.translationService = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	/**
	 * Clearing this field does not reach the manager singleton, which keeps the EventAdmin it was
	 * created with.
	 */
	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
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

	protected void bindGroupIdMatcher(GroupIdMatcher groupIdMatcher) {
		this.groupIdMatcher = groupIdMatcher;
	}

	/**
	 * The GroupIdMatcher is shared by the utils and GroupRemovedEventDispatcher through the
	 * references they took at activation.
	 */
	protected void unbindGroupIdMatcher(GroupIdMatcher groupIdMatcher) {
		if (this.groupIdMatcher == groupIdMatcher) {
			this.groupIdMatcher = null;
		}
	}

}
