package com.zalnoren.mbs.services.zigbee.zcl.app.controller;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Constants used for dispatching OTA upgrade events.
 * 
 */@ProviderType
public interface OTAUpgradeEventConstants {
	
	/**
	 * Fired after a status change, either OTA Upgrade State or it's DownloadProgress.
	 * 
	 * @see OTAUpgradeStatus#getState()
	 * @see OTAUpgradeStatus#getDownloadProgress()
	 */
	public static final String TOPIC_STATUS_CHANGED = "com/zalnoren/mbs/services/zigbee/zcl/app/controller/OTAUpgradeEvent/STATUS_CHANGED";
	
	/**
	 * Fired when Upgrade State has reached final state {@link OTAUpgradeStatus.State#CANCELED}, {@link OTAUpgradeStatus.State#FAILED} or {@link OTAUpgradeStatus.State#SUCCESSFUL}.
	 * 
	 * @see OTAUpgradeStatus#getState()
	 */
	public static final String TOPIC_UPGRADE_END = "com/zalnoren/mbs/services/zigbee/zcl/app/controller/OTAUpgradeEvent/UPGRADE_END";
	
	/**
	 * Event property for {@link OTAUpgradeStatus.State} field.
	 */
	public static final String PROPERTY_STATE = "state";
	
	
    /**
 * Event property for location field
 */
	public static final String PROPERTY_LOCATION = "location";

    /**
 * Event property for OTA download progress field
 */	
	public static final String PROPERTY_DOWNLOAD_PROGRESS = "download.progress";
}
