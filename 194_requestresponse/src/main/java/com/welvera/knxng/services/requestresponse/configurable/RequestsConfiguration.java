/*
 * Extends the persistence Configuration for AbstractMessage with bulk reads of all messages, of
 * requests and of waiting requests. It also updates one named property of a stored object, which
 * may throw ConfigurationException.
 */
package com.welvera.knxng.services.requestresponse.configurable;

import com.welvera.txa100.requestresponse.common.entity.AbstractMessage;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.persistence.service.Configuration;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationException;

import java.util.List;

public interface RequestsConfiguration extends Configuration<AbstractMessage> {

	List<AbstractMessage> getAll();

	List<Request> getWaitingRequests();

	List<Request> getRequests();

	void updateProperty(String id, Long objectId, String property, Object value) throws ConfigurationException;

}
