/*
 * Wraps two caller-supplied maps with string keys, one for simple items and one for element items.
 * The getters hand back the same map instances, so later changes to those maps show through.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.services.onvif.data.ItemList;

import java.util.Map;

public class ItemListImpl implements ItemList {
	private Map<String, Object> onvifSimpleItems;
	private Map<String, Object> onvifElementItems;
	
	public ItemListImpl(Map<String, Object> onvifSimpleItems, Map<String, Object> onvifElementItems) {
		this.onvifSimpleItems = onvifSimpleItems;
		this.onvifElementItems = onvifElementItems;
	}

	@Override
	public Map<String, Object> getSimpleItems() {
		return onvifSimpleItems;
	}

	@Override
	public Map<String, Object> getElementItems() {
		return onvifElementItems;
	}

}
