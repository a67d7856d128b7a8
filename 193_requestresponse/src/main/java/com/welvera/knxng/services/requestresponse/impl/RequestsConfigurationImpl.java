/*
 * Loads the messages stored under "Messages" in the config tree persistence service and builds
 * each one through MessageFactory. getRequests and getWaitingRequests narrow that list in further
 * passes. Every call reads storage again, so results reflect the current persisted state.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.knxng.services.requestresponse.configurable.RequestsConfiguration;
import com.welvera.knxng.services.requestresponse.factory.MessageFactory;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.AbstractMessage;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.persistence.service.AbstractConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(RequestsConfiguration.class)
public class RequestsConfigurationImpl extends AbstractConfiguration<AbstractMessage> implements
		RequestsConfiguration {

	Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public void doHandleEvent(Event event) {
	}

	@Override
	public List<AbstractMessage> getAll() {
		List<AbstractMessage> messageList = new ArrayList<AbstractMessage>();
		Map<String, Map<String, Object>> entitiesMap = configTreePersistenceService
				.getAllEntities("Messages");
		AbstractMessage message;
		for (Map.Entry<String, Map<String, Object>> messageMapEntry : entitiesMap.entrySet()) {
			Long messageId = null;
			try {
				// Entry keys are message ids, for example "42" becomes 42L, while "abc" is logged
				// and skipped.
				messageId = Long.parseLong(messageMapEntry.getKey());
			} catch (NumberFormatException ex) {
				logger.error("Could not instantiate the message because its id is not a long: {}",
						messageMapEntry.getKey());
				continue;
			}

			// The parsed id is written into the map returned by getAllEntities before
			// MessageFactory reads it.
			messageMapEntry.getValue().put("id", messageId);
			message = MessageFactory.createMessage(messageMapEntry.getValue(), messageId);
			// Entries for which the factory returns null are dropped without a log.
			if (message != null) {
				messageList.add(message);
			}
		}
		return messageList;
	}

	@Override
	public List<Request> getRequests() {
		List<Request> requests = new ArrayList<Request>();
		List<AbstractMessage> messages = getAll();
		for (AbstractMessage abstractMessage : messages) {
			if (abstractMessage.isRequest()) {
				// The cast relies on isRequest being true only for Request instances.
				requests.add((Request) abstractMessage);
			}
		}
		return requests;
	}

	@Override
	public List<Request> getWaitingRequests() {
		List<Request> waitingRequests = new ArrayList<Request>();
		List<Request> requests = getRequests();
		for (Request request : requests) {
			// Calling equals on the constant means a request with a null state is simply not
			// matched.
			if (MessageState.WAIT.equals(request.getState())) {
				waitingRequests.add(request);
			}
		}
		return waitingRequests;
	}
}
