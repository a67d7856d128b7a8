/*
 * Sends each channel's init parameter frames by turning every frame into a request and queuing it
 * on the injected request manager. Sending works per channel; the list form repeats it for each
 * channel in list order, and the manager reference follows the framework's bind and unbind calls.
 */
package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.easy.link.InitParameterFramesService;
import com.welvera.txa100.request.factory.ChannelRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service(InitParameterFramesService.class)
public class InitParameterFramesServiceImpl implements InitParameterFramesService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	
	@Reference
	RequestManager requestManager;

	@Activate
	protected void activate() {
		logger.info("Service InitParameterFramesServiceImpl started.");
	}

	@Override
	public void sendFrames(Channel channel) {
		//Retrieve channel init parameters request
		List<ChannelOfProduct.InitParameterFrames.InitParameterFrame> initParameterFrames = channel.getInitParameterFrames();
		
		// A channel whose frame list is null or empty queues nothing.
		if(CollectionUtils.isNullOrEmpty(initParameterFrames)) {
			return;
		}
		
		for (ChannelOfProduct.InitParameterFrames.InitParameterFrame initParameterFrame : initParameterFrames) {
			Request request = null;
			request = ChannelRequestFactory.createInitParameterFrame(channel, initParameterFrame);
			
			//Ask the requestManager to send the frame.
			try {
				// Queueing is per frame: if one request is refused, the error is logged and the
				// remaining frames are still queued, so only part of a channel's frames may go
				// out.
				requestManager.addRequest(request);
			} catch (RequestResponseException e) {
				logger.error("Impossible to add init parameter frames to the requestManager", e);
			}
		}
		
	}

	public void sendFrames(List<Channel> channels) {
		// A null or empty channel list is a no-op rather than an error.
		if(CollectionUtils.isNullOrEmpty(channels)) {
			return;
		}

		for (Channel channel : channels) {
			sendFrames(channel);
		}
	}

	protected void bindRequestManager(final RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	protected void unbindRequestManager(final RequestManager manager) {
		// Only the manager currently held is cleared, so unbinding a stale instance leaves a newer
		// binding intact.
		if (requestManager == manager) {
			requestManager = null;
		}
	}
}
