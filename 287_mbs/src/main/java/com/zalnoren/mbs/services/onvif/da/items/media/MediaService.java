/*
 * Declares the MediaService item type for one media profile, with two annotated operations that
 * return snapshot and stream URIs. Each constant holds its operation's method name, which
 * implementations list as their operation names.
 */
package com.zalnoren.mbs.services.onvif.da.items.media;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Items of this type represent Media Profile ONVIF Services
 */
@Item
@Name("MediaService")
@Version("1.0.0")
@Description("MediaService for a given profile.")
@ProviderType
public interface MediaService extends FunctionalItem {
	
	/**
	 * Must match the method name, so a listed operation resolves to this annotated method.
	 */
	String OPERATION_GET_SNAPSHOT_URI = "getSnapshotUri";
	
	@Operation
	@Description("Returns snapshot URI.")
	String getSnapshotUri() throws IOException;
	
	String OPERATION_GET_STREAM_URI = "getStreamUri";
	
	@Operation
	@Description("Returns stream URI.")
	String getStreamUri() throws IOException;

}
