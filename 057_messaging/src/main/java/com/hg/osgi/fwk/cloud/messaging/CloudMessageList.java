/*
 * Bundles several messages into one; a nested list passed in is replaced by its own messages, and
 * the content is their JSON array.
 */
package com.hg.osgi.fwk.cloud.messaging;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class CloudMessageList extends AbstractMessage {

	private List<AbstractMessage> messages;
	
	public CloudMessageList(List<AbstractMessage> messages) {
		this(messages.toArray(new AbstractMessage[0]));
	}
	public CloudMessageList(AbstractMessage[] messages) {
		this.messages = new ArrayList<>();
		for (AbstractMessage msg : messages) {
			// For example, [A, list(B, C)] stores A, B and C.
			if (msg instanceof CloudMessageList) {
				this.messages.addAll(((CloudMessageList)msg).messages);
			} else {
				this.messages.add(msg);
			}
		}
	}

	public AbstractMessage[] getMessages() {
		return this.messages.toArray(new AbstractMessage[0]);
	}

	@Override
	public String getContent() {
		// Serializes only the list, so no wrapper object appears.
		return new Gson().toJson(this.messages);
	}
}
