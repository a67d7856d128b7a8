package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Template for the Scenes cluster metadata.<br>
 * This cluster provides attributes and commands for setting up and recalling scenes.
 * The cluster also provides a mechanism for one device to play back scenes 
 * previously configured in another device. A group of light devices can be used
 * to illustrate the application of the scenes cluster, although the use of the cluster
 * is not limited just to this. For more information, refer to the Scenes cluster 
 * specification from the Zigbee Standard.
 */
@ProviderType
public interface Scenes {
	
	/** Cluster id - 0x0005 */
	int ID = 0x0005;
	
	/** Supported A prfl Uns8 Attribute - 0x0000 */
	int SCENE_COUNT = 0x0000;
	
	/** Supported A prfl Uns8 Attribute - 0x0001 */
	int CURRENT_SCENE = 0x0001;
	
	/** Supported A prfl Uns16 Attribute - 0x0002 */
	int CURRENT_GROUP = 0x0002;
	
	/** Supported A prfl Bool Attribute - 0x0003 */
	int SCENE_VALID = 0x0003;
	
	/** Supported A prfl Map8 Attribute - 0x0004 */
	int NAME_SUPPORT = 0x0004;
	
	/** IeeeAdr Supported A prfl Attribute - 0x0005 */
	int LAST_CONFIGURED_BY = 0x0005;

	/** Add Scene Command*/
	int ADD_SCENE = 0x0;
	
	/** View Scene Command*/
	int VIEW_SCENE = 0x1;
	
	/** Remove Scene Command*/
	int REMOVE_SCENE = 0x2;
	
	/** Remove All Scenes Command*/
	int REMOVE_ALL_SCENES = 0x3;
	
	/** Store Scene Command*/
	int STORE_SCENE = 0x4;
	
	/** Recall Scene Command*/
	int RECALL_SCENE = 0x5;
	
	/** Get Scene Membership Command*/
	int GET_SCENE_MEMBERSHIP = 0x6;
	
	/** Enhanced Add Scene Command*/
	int ENHANCED_ADD_SCENE = 0x40;
	
	/** Enhanced Vieu Scene Command*/
	int ENHANCED_VIEU_SCENE = 0x41;
	
	/** Copy Scene Command*/
	int COPY_SCENE = 0x42;
	
	/** Add Scene Response Command*/
	int ADD_SCENE_RSP = 0x0;
	
	/** View Scene Response Command*/
	int VIEW_SCENE_RSP = 0x1;
	
	/** Remove Scene Response Command*/
	int REMOVE_SCENE_RSP = 0x2;
	
	/** Remove All Scenes Response Command*/
	int REMOVE_ALL_SCENES_RSP = 0x3;
	
	/** Store Scene Response Command*/
	int STORE_SCENE_RSP = 0x4;
	
	/** Get Scene Membership Response Command*/
	int GET_SCENE_MEMBERSHIP_RSP = 0x6;
	
	/** Enhanced Add Scene Response Command*/
	int ENHANCED_ADD_SCENE_RSP = 0x40;
	
	/** Enhanced Vieu Scene Response Command*/
	int ENHANCED_VIEU_SCENE_RSP = 0x41;
	
	/** Copy Scene Response Command*/
	int COPY_SCENE_RSP = 0x42;

}
