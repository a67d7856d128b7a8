/*
 * Builds and publishes the localization services as an OSGi Declarative Services component. On
 * activation it constructs the FEC, RF SEC and TP SEC implementations from the injected references
 * and keeps the TP SEC one in its own field. It then registers each service with the framework as
 * an EventHandler, using that service's own event dictionary. Deactivation unregisters them and
 * nulls the fields, so both getters return null before activation and after deactivation. The
 * constructors receive the reference values current at activation; a later bind or unbind changes
 * only this component's fields, not the services already built.
 */
package com.welvera.txa100.easy.knx.localization.impl;

import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.LocalizationDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.knx.localization.LocalizationService;
import com.welvera.txa100.easy.knx.localization.LocalizationServiceFactory;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.coupler.CouplerFiltersControllerService;
import com.welvera.utils.events.EventConsumerManager;
import com.zalnoren.util.timer.Timer;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

@Component
@Service
public class LocalizationServiceFactoryImpl implements LocalizationServiceFactory {

	@Reference
	private EventConsumerManager eventConsumerManager;
	@Reference
	private KnxCommunicator knxCommunicator;
	@Reference
	private EventAdmin eventAdmin;
	@Reference
	private GroupAddressRepository groupAddressRepository;
	@Reference
	private ChannelDAO channelDao;
	@Reference
	private Timer timer;
	@Reference
	private KnxCouplerDAO couplerDAO;
	@Reference
	private CouplerFiltersControllerService couplerFiltersControllerService;
	@Reference
	private ProductDAO productDAO;
	@Reference
	private LocalizationDAO localizationDAO;

	/**
	 * Created in activate and set to null in deactivate; holds the three services in construction
	 * order.
	 */
	private Collection<LocalizationService> localizationServices;

	/**
	 * The same object as the third entry of localizationServices, exposed on its own by
	 * getTpSecLocalizationService.
	 */
	private LocalizationTpSecServiceImpl localizationTpSecService;

	/**
	 * Null until registration and again after unregistering; the null check in registerServices
	 * relies on this.
	 */
	private Collection<ServiceRegistration<?>> serviceRegistrations;

	@Activate
	protected void activate(BundleContext bc) {
		this.localizationServices = new ArrayList<LocalizationService>();
		this.localizationServices.add(
				new LocalizationFecServiceImpl(eventConsumerManager, knxCommunicator, eventAdmin, groupAddressRepository, channelDao));
		this.localizationServices.add(new LocalizationRfSecServiceImpl(eventConsumerManager, knxCommunicator, eventAdmin, groupAddressRepository,
				channelDao, timer, couplerDAO, couplerFiltersControllerService));
		localizationTpSecService = new LocalizationTpSecServiceImpl(eventConsumerManager, knxCommunicator, eventAdmin, groupAddressRepository, channelDao,
				timer, productDAO, localizationDAO);

		this.localizationServices.add(localizationTpSecService);
		// Registration comes after all three services are in the list, because registerServices
		// iterates the list only once.
		this.registerServices(bc);
	}

	/**
	 * A second call while registrations exist does nothing, so no service is registered twice.
	 */
	private void registerServices(BundleContext bc) {
		if (serviceRegistrations == null) {
			serviceRegistrations = new ArrayList<ServiceRegistration<?>>();
			for (LocalizationService localizationService : localizationServices) {
				// Each service supplies its own topic and filter dictionary, so EventAdmin matches
				// events against each handler's subscription separately.
				serviceRegistrations
						.add(bc.registerService(EventHandler.class.getName(), localizationService, localizationService.getEventDictionnary()));
			}
		}
	}

	/**
	 * Unregistering first stops event delivery to the handlers before the list that held them is
	 * cleared.
	 */
	@Deactivate
	protected void deactivate() {
		unregisterServices();
		this.localizationServices.clear();
		this.localizationServices = null;
		this.localizationTpSecService = null;
	}

	private void unregisterServices() {
		if (serviceRegistrations != null) {
			for (ServiceRegistration<?> serviceRegistration : serviceRegistrations) {
				serviceRegistration.unregister();
			}
			// Reset to null so that a later activate can register the services again.
			serviceRegistrations = null;
		}
	}

	@Override
	public Collection<LocalizationService> getLocalizationServices() {
		return this.localizationServices;
	}

	@Override
	public LocalizationService getTpSecLocalizationService() {
		return this.localizationTpSecService;
	}

	/**
	 * Each bind method stores the given reference in its matching field; services built earlier
	 * keep the value they received.
	 */
	protected void bindEventConsumerManager(EventConsumerManager eventConsumerManager) {
		this.eventConsumerManager = eventConsumerManager;
	}

	/**
	 * Each unbind method clears its field only when the given object is the one currently held, so
	 * unbinding an old reference after a newer one was bound leaves the newer one in place.
	 */
	protected void unbindEventConsumerManager(EventConsumerManager eventConsumerManager) {
		if (this.eventConsumerManager == eventConsumerManager) {
			this.eventConsumerManager = null;
		}
	}

	protected void bindKnxCommunicator(KnxCommunicator knxCommunicator) {
		this.knxCommunicator = knxCommunicator;
	}

	protected void unbindKnxCommunicator(KnxCommunicator knxCommunicator) {
		if (this.knxCommunicator == knxCommunicator) {
			this.knxCommunicator = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	protected void unbindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		if (this.groupAddressRepository == groupAddressRepository) {
			this.groupAddressRepository = null;
		}
	}

	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO channelDao) {
		if (this.channelDao == channelDao) {
			this.channelDao = null;
		}
	}

	protected void bindTimer(Timer timer) {
		this.timer = timer;
	}

	protected void unbindTimer(Timer timer) {
		if (this.timer == timer) {
			this.timer = null;
		}
	}

	protected void bindCouplerDAO(KnxCouplerDAO couplerDAO) {
		this.couplerDAO = couplerDAO;
	}

	protected void unbindCouplerDAO(KnxCouplerDAO couplerDAO) {
		if (this.couplerDAO == couplerDAO) {
			this.couplerDAO = null;
		}
	}

	protected void bindCouplerFiltersControllerService(CouplerFiltersControllerService couplerFiltersControllerService) {
		this.couplerFiltersControllerService = couplerFiltersControllerService;
	}

	protected void unbindCouplerFiltersControllerService(CouplerFiltersControllerService couplerFiltersControllerService) {
		if (this.couplerFiltersControllerService == couplerFiltersControllerService) {
			this.couplerFiltersControllerService = null;
		}
	}

	/**
	 * productDAO and localizationDAO are passed only to the TP SEC service at activation.
	 */
	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO productDAO) {
		if (this.productDAO == productDAO) {
			this.productDAO = null;
		}
	}

	protected void bindLocalizationDAO(LocalizationDAO localizationDAO) {
		this.localizationDAO = localizationDAO;
	}

	protected void unbindLocalizationDAO(LocalizationDAO localizationDAO) {
		if (this.localizationDAO == localizationDAO) {
			this.localizationDAO = null;
		}
	}
}
