/*
 * Keeps the set of localization items and drives the device-side localization mode. Public calls
 * update LocalizationDAO state and send requests through the RequestManager, and results come back
 * later as OSGi events. doHandleEvent routes FINISHED and ERROR request events by their "action"
 * property into item-added or removed notifications, mode start or stop bookkeeping, or an error
 * event, and routes DETECTED events into a toggle of the matching channel. After the start request
 * finishes, the timer drives refresh requests and the final stop. In combined
 * localization-and-visualization mode, a target is expanded to its linked channels, and any new
 * target first removes the previous set.
 */
package com.welvera.easy.services.localization.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.localization.exception.LocalizationExceptionCode;
import com.welvera.easy.localization.model.LocalizationEffectsEnum;
import com.welvera.easy.localization.model.LocalizationItem;
import com.welvera.easy.localization.model.LocalizationItemTypesEnum;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.localization.LocalizationManager;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.LocalizationDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.dao.utils.LinkedChannelsService;
import com.welvera.txa100.request.factory.LocalizationRequestFactory;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles localization items and generates requests for localization
 * items.
 *
 */
@Component
@Service
@Properties({ @Property(name = EventConstants.EVENT_TOPIC, 
	value={
		"com/welvera/knxng/services/requestEvent/Request/FINISHED",
		"com/welvera/knxng/services/requestEvent/Request/ERROR",
		"com/welvera/knxng/services/localizationitem/DETECTED"}) })
public class LocalizationManagerImpl extends AbstractAsyncEventHandler implements LocalizationManager, TimerListener,EventHandler {

	private Logger logger = LoggerFactory.getLogger(getClass());
	private static final String UNKNOWN_ITEM_TYPE = "Unknown item type";

	// Used only through postEvent, so every notification this class sends is delivered
	// asynchronously.
	@Reference
	EventAdmin eventAdminService;

	@Reference
	RequestManager requestManager;

	// Null once unbound; localizationModeStarted and localizationModeStopped skip all timer work
	// in that case.
	@Reference
	private Timer timer;
	
	@Reference
	private LinkedChannelsService linkedChannelsService;
	
	@Reference
	ChannelDAO channelDao;
	
	@Reference
	ProductDAO productDAO;
	
	@Reference
	private LocalizationDAO localizationDAO;
	
	// Runs the stopped bookkeeping directly instead of waiting for a FINISHED event for the stop
	// request: timers are removed, items are cleared, pending add and remove requests are dropped
	// and STOPPED is posted.
	@Deactivate
	protected void deactivate() {
		stopLocalization();
		localizationModeStopped();
	}

	// Stores the duration first because localizationModeStarted later reads it back from the DAO
	// to schedule the refresh notification. Timers start only when the FINISHED event for this
	// request arrives. A failed request is only logged, so the caller gets no exception for it.
	@Override
	public void startLocalization(int duration) throws LocalizationException {

		logger.info("Localization: Start localization mode for " + duration + "ms");
		localizationDAO.setDuration(duration);
		try {
			requestManager.processRequestSynchronously(LocalizationRequestFactory.createStartLocalizationModeRequest());
		} catch (RequestResponseException e) {
			logger.error("Impossible to add stop localization request to the requestManager", e);
		}
	}

	// The visualized channel id is reset to 0 only if the synchronous request did not throw.
	// Timers and items are cleared later by localizationModeStopped, either on the
	// stopLocalizationMode FINISHED event or directly on deactivate.
	@Override
	public void stopLocalization() {
		
		logger.info("Localization: Stop localization mode");
		try {
			requestManager.processRequestSynchronously(LocalizationRequestFactory.createStopLocalizationModeRequest());
			localizationDAO.setVisualizedChannelId(0L);
		} catch (RequestResponseException e) {
			logger.error("Impossible to add stop localization request to the requestManager", e);
		}
		
	}

	// Validation throws BAD_REQUEST for a missing channel or product. A channel already in the DAO
	// is ignored, while products skip that duplicate check and are passed on again. The DAO is
	// updated before the request is added, so a failure to add the request is only logged and
	// leaves the DAO changed.
	@Override
	public void addLocalizationItem(LocalizationItem item,boolean manualLoc,Long clientKey) throws LocalizationException {
		
		validateLocalizationItem(item);

		if(item.getItemType() != LocalizationItemTypesEnum.PRODUCT && localizationDAO.contains(item)) {
			logger.debug("channel is already a localized channel. It can not be added.");
		} else {
			// removeLocalizationChannels ends by clearing the DAO, so in combined mode the item
			// added below starts a fresh set.
			if(localizationDAO.isLocalizationAndVisualization()) {
				removeLocalizationChannels(clientKey);
			}
			// Any type other than CHANNEL goes to the product list, including a type that
			// validation only logged as unknown.
			if(item.getItemType() == LocalizationItemTypesEnum.CHANNEL) {
				localizationDAO.addOrRemoveChannelToLocalizationItems(item, true);
			} else {
				localizationDAO.addOrRemoveProductToLocalizationItems(item, true);
			}
			try {
				if(localizationDAO.isLocalizationAndVisualization()) {
					// In combined mode the requests are built only from the linked channels, each
					// with manualLoc false; for example, linked channels 7 and 9 give two DAO
					// entries and two add requests. In the other mode a single request for the
					// item carries the caller's manualLoc.
					Set<Long> ids = linkedChannelsService.getChannels(item.getItemId());
					for(Long id : ids) {
						LocalizationItem localizationChannel = localizationDAO.createLocalizationItem(id);
						localizationDAO.addOrRemoveChannelToLocalizationItems(localizationChannel, true);
						requestManager.addRequest(LocalizationRequestFactory.createAddLocalizationItemRequest(localizationChannel,false,clientKey));					
					}
					
				} else {
					requestManager.addRequest(LocalizationRequestFactory.createAddLocalizationItemRequest(item,manualLoc,clientKey));
				}
				
			} catch (RequestResponseException e) {
				logger.error("Impossible to add addLocalizationitemRequest to the requestManager", e);
			}
		}

	}

	// Clears the DAO at once and again when the removeLocalizationItems FINISHED event arrives;
	// the request is queued rather than processed synchronously.
	@Override
	public void removeLocalizationItems() {
		
		localizationDAO.clearItems();
		
		try {
			requestManager.addRequest(LocalizationRequestFactory.createRemoveLocalizationItemsRequest());
		} catch (RequestResponseException e) {
			logger.error("Impossible to add removeLocalizationItemsRequest to the requestManager", e);
		}
		
	}

	// Mirrors addLocalizationItem: validateItemId resolves the id, a channel that is not present
	// is ignored, and products always pass. Unlike the add path, the current set is not cleared
	// first, and remove requests for linked channels carry the caller's manualLoc.
	@Override
	public void removeLocalizationItem(Long id,boolean manualLoc,Long clientKey) throws LocalizationException {
		
		LocalizationItem item = localizationDAO.validateItemId(id);

		if(item.getItemType() != LocalizationItemTypesEnum.PRODUCT && !localizationDAO.contains(item)) {
			logger.debug("channel is not a localized channel. It can not be removed.");
		} else {
			if(item.getItemType() == LocalizationItemTypesEnum.CHANNEL) {
				localizationDAO.addOrRemoveChannelToLocalizationItems(item, false);
			} else {
				localizationDAO.addOrRemoveProductToLocalizationItems(item, false);
			}
			try {
				if(localizationDAO.isLocalizationAndVisualization()) {
					Set<Long> ids = linkedChannelsService.getChannels(item.getItemId());
					for(Long idChannel : ids) {
						LocalizationItem localizationChannel = localizationDAO.createLocalizationItem(idChannel);
						localizationDAO.addOrRemoveChannelToLocalizationItems(localizationChannel, false);
						// Each request is built from localizationChannel, so every linked channel
						// gets its own remove request.
						requestManager.addRequest(LocalizationRequestFactory.createRemoveLocalizationItemRequest(localizationChannel,manualLoc,clientKey));
					}
					
				} else {
					requestManager.addRequest(LocalizationRequestFactory.createRemoveLocalizationItemRequest(item,manualLoc,clientKey));					
				}
				
			} catch (RequestResponseException e) {
				logger.error("Impossible to add removeLocalizationitemRequest to the requestManager", e);
			}
		}
	}

	// timer ids: 1 = refresh request, 2 = refresh notification, 3 = stop localization mode
	@Override
	public void timer(int timerId) {
		// Id 1 queues a refresh request, and failures are only logged. Id 2 posts REFRESH and
		// registers id 3 with the value 30000, and id 3 sends the stop request.
		switch (timerId) {
		case 1:
			try {
				requestManager.addRequest(LocalizationRequestFactory.createRefreshLocalizationModeRequest());
			} catch (RequestResponseException e) {
				logger.error("Impossible to add request to start localization to the request manager", e);
			}
			break;
		case 2:
			logger.debug("localization mode refreshed");
			eventAdminService.postEvent(new Event("com/welvera/knxng/services/localization/REFRESH", new HashMap<String, Object>()));
			timer.addNotifyListener(this, 1, 0, 30000L, 3);
			break;
		case 3:
			stopLocalization();
			break;
		default:
			logger.info("Received an unknown timer : " + timerId);			
			break;
		}
		
	}

	@Override
	public void doHandleEvent(Event event) {
		
		// The topics are the three listed in the component properties. Request events arrive for
		// every request, so the handlers below filter by action name.
		switch (event.getTopic()) {
		case "com/welvera/knxng/services/requestEvent/Request/FINISHED":
			onRequestFinished((Map<String, Object>)event .getProperty("responseProperties"));
			break;
		case "com/welvera/knxng/services/requestEvent/Request/ERROR":
			onRequestError((Map<String, Object>)event .getProperty("responseProperties"));
			break;
		case "com/welvera/knxng/services/localizationitem/DETECTED":
			try {
				onChannelDetected(event);
			} catch (LocalizationException e) {
				logger.error("Impossible to handle channel detection",e);
			}
			break;
		default:
			logger.debug("received a topic not managed: "
					+ event.getTopic());
			break;
		}
	}

	// Only the five localization request actions become a localization ERROR event with a fixed
	// message. Errors for removeLocalizationItems and for unrelated requests fall into the default
	// branch and are only logged.
	private void onRequestError(Map<String, Object> properties) {
		
		String action = getAction(properties);
		if(action!=null) {
			switch (action) {
			case "addLocalizationItem":
			case "removeLocalizationItem":
			case "startLocalizationMode":
			case "stopLocalizationMode":
			case "refreshLocalizationMode":
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("message", "Error during localization");
				eventAdminService.postEvent(new Event("com/welvera/knxng/services/localization/ERROR", params));
				break;
			default :
				logger.debug("Ignore this error");
				break;
			}
		} else {
			logger.debug("treatRequestError : Action is null, impossible to treat response");
		}
		
	}

	// Returns null both for a null map and for a map without "action"; both callers treat null as
	// nothing to do.
	private String getAction(Map<String, Object> properties) {
		if (properties != null) {
			return (String) properties.get("action");
		}
		logger.debug("Properties are null, impossible to treat response");
		return null;
	}

	// refreshLocalizationMode and unrelated actions reach the default branch and only log.
	// removeLocalizationItems clears the DAO a second time after the early clear done by the
	// public method.
	private void onRequestFinished(Map<String, Object> properties) {
		
		String action = getAction(properties);
		if(action!=null) {
			switch (action) {
			case "addLocalizationItem":
				itemAdded(properties);
				break;
			case "removeLocalizationItem":
				itemRemoved(properties);
				break;
			case "removeLocalizationItems":
				localizationDAO.clearItems();
				break;
			case "startLocalizationMode":
				localizationModeStarted();
				break;
			case "stopLocalizationMode":
				localizationModeStopped();
				break;			
			default :
				logger.debug("LocalizationManager onRequestFinished : No action to do for this topic : " + action);
				break;
			}
		} else {
			logger.debug("treatRequestFinished : Action is null, impossible to treat response");
		}
		
	}

	private void itemAdded(Map<String, Object> properties) {
		
		LocalizationItem addedItem = (LocalizationItem) properties.get("item");
		if(addedItem != null) {
			// A missing clientKey becomes 0L, and a missing or non-Boolean manualLoc becomes
			// false, so listeners always receive both keys.
			Long clientKey = properties.get("clientKey") == null ? 0L : (Long)properties.get("clientKey");
			boolean manualLoc = Boolean.TRUE.equals(properties.get("manualLoc"));
			sendTopicAddedOrRemovedEvent(addedItem, true, manualLoc,clientKey);
		} else {
			logger.error("Added item is null, impossible to treat response");
		}
		
	}

	private void itemRemoved(Map<String, Object> properties) {
		LocalizationItem removedItem = (LocalizationItem) properties.get("item");
		if(removedItem != null) {
			// Same defaults as itemAdded, so ADDED and REMOVED payloads have the same shape.
			Long clientKey = properties.get("clientKey") == null ? 0L : (Long)properties.get("clientKey");
			boolean manualLoc = Boolean.TRUE.equals(properties.get("manualLoc"));

			sendTopicAddedOrRemovedEvent(removedItem, false, manualLoc, clientKey);
		} else {
			logger.error("Removed item is null, impossible to treat response");
		}
	}
	
	// The payload carries the item id, the integer value of its type, clientKey and manualLoc. The
	// item's type must be non-null for getIntValue to be called.
	private void sendTopicAddedOrRemovedEvent(LocalizationItem item, boolean add, boolean manualLoc, Long clientKey) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", item.getItemId());
		params.put("type", item.getItemType().getIntValue());
		params.put("clientKey", clientKey);	
		params.put("manualLoc", manualLoc);	

		if(add) {
			eventAdminService.postEvent(new Event("com/welvera/knxng/services/localizationitem/ADDED", params));
		} else {
			eventAdminService.postEvent(new Event("com/welvera/knxng/services/localizationitem/REMOVED", params));
		}
	}
	
	private void localizationModeStarted() {
		
		// Removing ids 1 to 3 first clears whatever schedule an earlier start or refresh
		// notification left. Id 2 is then registered with the stored duration minus 30000 and id 1
		// with 60000. STARTED is posted even when no timer is bound.
		localizationDAO.localizationModeStarted();
		if(timer != null) {
			timer.removeListener(this, 1);
			timer.removeListener(this, 2);
			timer.removeListener(this, 3 );
			// Example: a stored duration of 120000 gives 90000 here; adding the 30000 that case 2
			// later registers for id 3 gives back 120000.
			timer.addNotifyListener(this, 1, 0, localizationDAO.getLocalization().getDuration() - 30000, 2);
			timer.addNotifyListener(this, 1, 1, 60000L, 1);
		}

		eventAdminService.postEvent(new Event("com/welvera/knxng/services/localization/STARTED", new HashMap<String, Object>()));
		
	}

	// Also called directly from deactivate. Timers are removed first so no refresh or stop fires
	// afterwards. Then the DAO mode and items are cleared, pending item requests are dropped and
	// STOPPED is posted.
	private void localizationModeStopped() {
		
		if(timer != null) {
			timer.removeListener(this, 1);
			timer.removeListener(this, 2);
			timer.removeListener(this, 3 );
		}

		localizationDAO.localizationModeStopped();
		localizationDAO.clearItems();
		removeLocalizationRequests();
		eventAdminService.postEvent(new Event("com/welvera/knxng/services/localization/STOPPED", new HashMap<String, Object>()));
		
	}

	// Without this step, add and remove item requests still queued would be sent after the mode
	// has stopped. The two request types are passed under the requestTypes key.
	private void removeLocalizationRequests() {
		
		Map<String, Object> filter = new HashMap<String, Object>();
		filter.put("requestTypes", Arrays.asList("addLocalizationItem", "removeLocalizationItem"));
		requestManager.removeRequests(filter);
	}
	
	// Both properties are checked for null before the Integer casts, and a missing one only logs
	// and returns. The channel lookup filters on the product's individual address, a one-element
	// index list and isDevice false. Every matching channel is passed on.
	private void onChannelDetected(Event event) throws LocalizationException {

		if (event.getProperty("channelIndex") == null) {
			logger.error("Detect a channel with channel index null");
			return;
		}
		if (event.getProperty("individualAddress") == null) {
			logger.error("Detect a channel with product individual address null");
			return;
		}

		Integer channelIndex = (Integer) event.getProperty(
				"channelIndex");
		Integer individualAddress = (Integer) event
				.getProperty("individualAddress");

		Map<String, Object> filters = new HashMap<String, Object>();
		filters.put("channelProductIndividualAddressFilter",
				individualAddress);
		filters.put("Index",
				Arrays.asList(channelIndex));
		filters.put("isDevice", false);

		List<Channel> channels = this.channelDao.getChannels(filters);
		onPhysicalLocalization(channels);

	}
	
	// A null or empty list does nothing. In combined mode only the first channel counts: if its id
	// is among the current item ids its visualization is removed, otherwise it becomes the new
	// target, both with clientKey 0. In the other mode each channel is toggled separately.
	private void onPhysicalLocalization(List<Channel> channels) throws LocalizationException {

		if (channels != null && !channels.isEmpty()) {
			if(localizationDAO.isLocalizationAndVisualization()) {
				List<Long> ids = new ArrayList<>();
				for(LocalizationItem localizationItem :localizationDAO.getLocalizationItems() ) {
					ids.add(localizationItem.getItemId());
				}
				Channel channel = channels.get(0);
				if(ids.contains(channel.getId())) {
					this.removeVisualizationItem(channel.getId(),0L);
				} else {
					this.addVisualizationItem(channel.getId(),0L);
				}
			} else {
				for (Channel channel : channels) {
					sendLocalizationItem(channel);
				}
			}
		}
	}

	// Toggles a channel as a manual localization with clientKey 0: if the DAO holds it, it is
	// removed, otherwise it is added.
	private void sendLocalizationItem(Channel c) throws LocalizationException {
		LocalizationItem item = localizationDAO.createLocalizationItem(c.getId());

		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("id", item.getItemId());
		params.put("type", item.getItemType().getIntValue()) ;
		
		if(localizationDAO.contains(item)){
			removeLocalizationItem(item.getItemId(),true, 0L);
		} else {
			addLocalizationItem(item,true,0L);
		}
	}
	
	// Only CHANNEL and PRODUCT are checked against their DAOs. Any other type is logged and
	// accepted, so callers go on with it.
	private void validateLocalizationItem(LocalizationItem item) throws LocalizationException {
		switch(item.getItemType()) {
		case CHANNEL:
			Channel channel = channelDao.getChannel(item.getItemId());
			if(channel==null) {
				throw new LocalizationException("No channel found with id " + item.getItemId(), LocalizationExceptionCode.BAD_REQUEST);
			}
			break;
		case PRODUCT:
			Product product = productDAO.findById(item.getItemId());
			if(product==null) {
				throw new LocalizationException("No product found with id " + item.getItemId(), LocalizationExceptionCode.BAD_REQUEST);				
			}
			break;
		default:
			logger.error(UNKNOWN_ITEM_TYPE + item.getItemType());
			break;
		}
	}

	@Override
	public void updateLocalizationEffect(Integer effect) throws LocalizationException {
		// The DAO converts and stores the effect. Requests go out only for items whose effect
		// differs, and UPDATED is posted even if adding a request failed, because that failure is
		// caught below.
		LocalizationEffectsEnum localizationEffect = localizationDAO.updateLocalizationeffect(effect);

		// update localization items effect
		changeEffectOfLocalizationItems(localizationEffect);
		eventAdminService.postEvent(new Event("com/welvera/knxng/services/localization/UPDATED", new HashMap<String, Object>()));
	}

	private void changeEffectOfLocalizationItems(LocalizationEffectsEnum newEffect) throws LocalizationException {
	
		// Each item's effect must be non-null for the equals check. The loop stops at the first
		// failed request, so later items keep their old effect, and requests already added stay
		// queued.
		for (LocalizationItem localizationItem : localizationDAO.getLocalizationItems()) {
			try {
				// change effect only if needed
				if (!localizationItem.getEffect().equals(newEffect)) {
					requestManager.addRequest(LocalizationRequestFactory.changeEffectOfLocalizationItemRequest(localizationItem, newEffect));
				}
			} catch (RequestResponseException e) {
				logger.error("Impossible to add changeEffectOfLocalizationItemRequest to the requestManager", e);
				break;
			}
		}
	}
	

	@Override
	public void addVisualizationItem(Long idChannelTarget,Long clientKey) throws LocalizationException {
		// A null id is rejected before any state changes. The visualized id is stored in every
		// mode, but events and requests happen only in combined mode.
		if(idChannelTarget==null) {
			throw new LocalizationException("No id found : " + idChannelTarget, LocalizationExceptionCode.BAD_REQUEST);
		}
		localizationDAO.setVisualizedChannelId(idChannelTarget);
		if(localizationDAO.isLocalizationAndVisualization()){
			sendVisualizationEvent(idChannelTarget,clientKey,true);
			// ADDED is posted and the old set removed before the channel is looked up, so an
			// unknown id throws BAD_REQUEST after the previous items are already gone.
			removeLocalizationChannels(clientKey);
		
			Channel channel = channelDao.getChannel(idChannelTarget);
			if(channel==null){
				throw new LocalizationException("No channel found with id " + idChannelTarget, LocalizationExceptionCode.BAD_REQUEST);
			}
			Set<Long> ids = linkedChannelsService.getChannels(channel.getId());
		
			try{
				// Each linked channel gets a DAO entry and an add request with manualLoc false.
				// The first failed request ends the loop, and the entries already added stay.
				for(Long id : ids) {
					LocalizationItem localizationChannel = localizationDAO.createLocalizationItem(id);
					localizationDAO.addOrRemoveChannelToLocalizationItems(localizationChannel, true);
					requestManager.addRequest(LocalizationRequestFactory.createAddLocalizationItemRequest(localizationChannel,false,clientKey));
				}
			} catch (RequestResponseException e) {
				logger.error("Impossible to make a createAddLocalizationItemRequest", e);
			}
		}
	}

	@Override
	public void removeVisualizationItem(Long idChannelTarget,Long clientKey) throws LocalizationException {
		if(idChannelTarget==null) {
			throw new LocalizationException("No id found : " + idChannelTarget, LocalizationExceptionCode.BAD_REQUEST);
		}
        // The visualized id is reset to 0 in every mode, and the given id is not checked against
        // the DAO. Only combined mode posts DELETED and sends remove requests for the current set.
        localizationDAO.setVisualizedChannelId(0L);
		if(localizationDAO.isLocalizationAndVisualization()){
			sendVisualizationEvent(idChannelTarget,clientKey,false);
			removeLocalizationChannels(clientKey);
		}
	}

	// Sends remove requests with manualLoc false for two DAO lists: localization channels, each
	// taken out of the DAO first, and localization items, rebuilt from their ids. Both loops share
	// one catch, so the first failure ends them, yet the final clear still empties the DAO.
	private void removeLocalizationChannels(Long clientKey) {
		try {
			for(LocalizationItem localizationChannel : localizationDAO.getLocalizationChannels()) {
				LocalizationItem itemToDelete = localizationDAO.removeLocalizationItem(localizationChannel);
				requestManager.addRequest(LocalizationRequestFactory.createRemoveLocalizationItemRequest(itemToDelete,false,clientKey));
			}
			
			for(LocalizationItem localizationItem : localizationDAO.getLocalizationItems()) {
				LocalizationItem itemToDelete = localizationDAO.createLocalizationItem(localizationItem.getItemId());
				requestManager.addRequest(LocalizationRequestFactory.createRemoveLocalizationItemRequest(itemToDelete,false,clientKey));
			}
		} catch (RequestResponseException e1) {
			logger.error("Impossible to add removeLocalizationItemsRequest to the requestManager", e1);
		}
		
		localizationDAO.clear();
	}

	// Payload keys are channelid and clientKey; the add flag picks ADDED, otherwise DELETED.
	private void sendVisualizationEvent(Long id,Long clientKey,boolean add) {
		Map<String,Object> params = new HashMap<>();
		params.put("channelid", id);	
		params.put("clientKey", clientKey);	
		if(add){
			eventAdminService.postEvent(new Event("com/welvera/knxng/services/visualization/ADDED", params));	
		} else {
			eventAdminService.postEvent(new Event("com/welvera/knxng/services/visualization/DELETED", params));
		}
		
	}
	
	protected void bindEventAdminService(EventAdmin eventAdminService){
		this.eventAdminService=eventAdminService;
	}
	
	protected void unbindEventAdminService(EventAdmin admin){
		// Clears only if the field still holds the departing service, so a later bind is not
		// undone; the unbind methods below follow the same rule.
		if(eventAdminService==admin){
			this.eventAdminService=null;
		}
	}
	
	protected void bindRequestManager(RequestManager requestManager){
		this.requestManager=requestManager;
	}
	
	protected void unbindRequestManager(RequestManager manager){
		if(requestManager==manager){
			this.requestManager=null;
		}
	}
	
	protected void bindTimer(Timer timer){
		this.timer=timer;
	}
	
	protected void unbindTimer(Timer timer){
		if(this.timer==timer){
			this.timer=null;
		}
	}
	
	protected void bindLinkedChannelsService(LinkedChannelsService linkedChannelsService){
		this.linkedChannelsService=linkedChannelsService;
	}
	
	protected void unbindLinkedChannelsService(LinkedChannelsService service){
		if(linkedChannelsService==service){
			this.linkedChannelsService=null;
		}
	}
	
	protected void bindChannelDao(ChannelDAO channelDao){
		this.channelDao=channelDao;
	}
	
	protected void unbindChannelDao(ChannelDAO dao){
		if(channelDao==dao){
			this.channelDao=null;
		}
	}
	
	protected void bindProductDAO(ProductDAO productDAO){
		this.productDAO=productDAO;
	}
	
	protected void unbindProductDAO(ProductDAO dao){
		if(productDAO==dao){
			this.productDAO=null;
		}
	}
	
	protected void bindLocalizationDAO(LocalizationDAO localizationDAO){
		this.localizationDAO=localizationDAO;
	}
	
	protected void unbindLocalizationDAO(LocalizationDAO dao){
		if(localizationDAO==dao){
			this.localizationDAO=null;
		}
	}
}
