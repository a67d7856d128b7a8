/*
 * Presents one ONVIF media profile as a MediaService functional item. Its device class is the
 * interface name, it has no properties, it has two operations, and its service ID is "Media-" plus
 * the profile token. Both operations delegate to the media sub-service and rethrow OnvifException
 * as IOException.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.media;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.onvif.MediaSubService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.da.items.media.MediaService;
import com.zalnoren.mbs.services.onvif.data.StreamingProtocol;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

public class MediaServiceDC extends AbstractItem implements MediaService {

	/**
	 * Empty, so getPropertyNames returns a zero-length array.
	 */
	private static final String[] PROPERTIES = new String[] {};

	private static final String[] OPERATIONS = new String[] {
		OPERATION_GET_SNAPSHOT_URI,
		OPERATION_GET_STREAM_URI
	};
	
	/**
	 * Returned by reference from getAttributes.
	 */
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	
	private final HashSet<String> tags;

	private MediaSubService onvifService;

	private String profileToken;

	public MediaServiceDC(BundleContext bc, MediaSubService onvifService, OnvifDevice onvifDevice) {
		// A profile token "p1" gives service ID "Media-p1".
		super(MediaService.class.getName(), PROPERTIES, OPERATIONS, "Media-"  + onvifService.getProfileToken());
		this.onvifService = onvifService;
		this.tags = new HashSet<String>();
		this.profileToken = onvifService.getProfileToken();
		attributes.put("onvif.service", "Media Service");
		attributes.put("onvif.profile.token", this.profileToken);
	}

	@Override
	public Map<String, ?> getAttributes() {
		return attributes;
	}

	@Override
	public Set<String> getTags() {
		return tags;
	}

	@Override
	public void initialize() throws HomeDeviceException {
		super.initialize();
	}

	@Override
	public void deinitialize() {
		super.deinitialize();
	}

	@Override
	public String getSnapshotUri() throws IOException {
		try {
			return onvifService.getSnapshotUri();
		} catch (OnvifException e) {
			throw new IOException("Error getting snapshot URI", e);
		}
	}

	@Override
	public String getStreamUri() throws IOException {
		try {
			// Asks for the stream URI over UDP, passing false and no further protocols.
			return onvifService.getStreamUri(false, StreamingProtocol.UDP, (StreamingProtocol[]) null);
		} catch (OnvifException e) {
			throw new IOException("Error getting stream URI", e);
		}
	}

}
