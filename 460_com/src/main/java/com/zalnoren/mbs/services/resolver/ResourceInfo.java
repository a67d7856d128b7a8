package com.zalnoren.mbs.services.resolver;

import org.osgi.resource.Resource;

/**
 * Holds resource and whether it is mandatory or not.
 */
class ResourceInfo {
	/**
	 * Mandatory resources must resolve or the whole dependency query fails; optional ones are
	 * dropped if they do not resolve.
	 */
	Resource resource;
	boolean mandatory;

	ResourceInfo(Resource resource, boolean mandatory) {
		this.resource = resource;
		this.mandatory = mandatory;
	} // end of ResourceInfo()
} // end of class ResourceInfo
