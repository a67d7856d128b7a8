/*
 * Orders resource beans newest first by swapping the arguments to Long.compare; equal timestamps
 * compare as equal.
 */
package com.hg.osgi.fwk.management.resources.services.impl;

import com.hg.osgi.fwk.management.resources.services.ResourceItemBean;

import java.util.Comparator;

public class ResourceItemBeanComparator implements Comparator<ResourceItemBean> {

	@Override
	public int compare(ResourceItemBean bean0, ResourceItemBean bean1) {
		return Long.compare(bean1.getItemTimestamp(), bean0.getItemTimestamp());
	}
}
