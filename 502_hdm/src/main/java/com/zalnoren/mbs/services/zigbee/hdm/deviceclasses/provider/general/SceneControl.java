package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
 *ZigBee scene class. Scenes provide a mechanism for storing the state of multiple attributes from
 * from multiple ZigBee devices on the same ZigBee network. States include any combination of ZigBee devices, predefined movements
 * and movement sequences in configurations, for example sleeping or dinner parties and so on.
 * <br>
 *<b>Scene addition: </b> Scene addition enables a ZigBee device to add a scene to a group, so long as the group already exists.
 * The time for scene addition to take place, when a ZigBee device receives a scene addition commands may include non-volatile memory
 * writes (Power Configuration cluster, Battery Size attribute) and additional processing by the device into which the new
 * scene is incorporated.
 * <br>
 *<b>Properties</b>: <br>
 *<table border="1">
 *<tr><td><b>Property</b></td><td><b>Identifier</b></td><td><b>Description</b></td><td><b>Data Type</b></td></tr>
 *<tr><td>PROPERTY_CURRENT_SCENE</td><td>0x0000</td><td>Value of CurrentScene</td><td>uint8_t</td></tr>
 *<tr><td>PROPERTY_CURRENT_GROUP</td><td>0x0001</td><td>Identification of CurrentGroup</td><td>uint16_t</td></tr>
 *</table>
 * <br>
 *<b>Operations:</b><br>
 *<table border="1">
 *<tr><td><b>Operation</b></td><td><b>Description</b></td><td><b>Input Parameters</b></td><td><b>Output Parameters</b></td></tr>
 *<tr><td>OPERATION_ADD_SCENE</td>
 *<td>When a ZigBee device receives this command, it attempts to add an entry in its scene table for the scene specified
 * by the GroupID and SceneID field using the contents of the name and transition time fields. Whether this attempt is successful
 * or unsuccessful, a message is sent back to the originator indicating success or the reason for failure, as specified in
 * Table 3-3. Upon receiving this command in either unicast or multicast form, no default reply is sent. Additional status information for
 * this command is provided in Section 3.4.4.2.1.</td>
 *<td>ZigBeeScene, <i>notNull </i></td><td><i>nothing</i></td></tr>
 *
 *<tr><td>OPERATION_RECALL_SCENE</td>
 *<td>When a ZigBee device receives this command, it attempts to retrieve the scene specified by the GroupID and SceneID. Whether
 * the retrieval succeeds of fails, no further action is taken and no response is sent back to the originator. Upon
 * receiving this command in either unicast or multicast form, no default reply is sent. </td>
 *<td>int<i> groupId</i>, int<i> sceneId</i><br><i>(from table 8-1<br>48 "groupId"<br>49 "sceneId")</i></td><td><i>nothing</i></td></tr>
 *
 *<tr><td>OPERATION_REMOVE_ALL_SCENES</td>
 *<td>When a ZigBee device receives this command, it attempts to remove all scenes associated with the GroupID. Whether the
 * removal succeeds or not, a response is generated and sent back to the originator. This response contains the status of the operation
 * (SUCCESS, FAILURE or INSUFFICIENT_SPACE) and the Group ID field. The status is SUCCESS if the device was able to remove all the scenes;
 * Otherwise it is FAILURE. If it is a unicast, an HA default response indicating FAILURE is sent back. The ZigBee device is not allowed
 * to reply if it is a multicast. Additional status information for this command is provided in Section 3.4.3.2.4.</td>
 *<td>int<i> groupId</i><br><i>(from table 8-1<br>48 "groupId")</i></td><td><i>nothing</i></td></tr>
 *
 *<tr><td>OPERATION_REMOVE_SCENE</td>
 *<td>When a ZigBee device receives this command, it attempts to remove the scene specified by the Group ID and Scene ID field.
 * Whether or not the removal succeeds or not, a response is generated and sent back to the originator. This response contains
 * the status of the operation (SUCCESS or NOT_FOUND) and the Group ID and Scene ID fields. If the device cannot find the scene,
 * NOT_FOUND is sent back; otherwise, SUCCESS. If it is a unicast, a HA default response indicating FAILURE is sent back.
 * The ZigBee device is not allowed to reply if it is a multicast. 
 *<td>int<i> groupId</i>, int<i> sceneId</i><br><i>(from table 8-1<br>48 "groupId"<br>49 "sceneId")</i></td><td><i>nothing</i></td></tr>
 *
 *<tr><td>OPERATION_STORE_SCENE</td>
 *<td>When a ZigBee device receives this command, it attempts to store the current state of all other clusters which are enabled
 * for scene storage on its endpoint in the scene specified by the GroupID and SceneID fields. If the GroupID is not zero, then a scene
 * will be stored under the members of the group; if it is zero, then a scene will be stored under the device itself. Whether the
 * storing succeeds of fails, a response is sent back to the originator indicating success or failure. Upon receiving this command
 * in either unicast or multicast form, no default response is sent. Additional status information for this command is provided
 * in Section 3.4.3.2.2</td>
 *<td>int<i> groupId</i>, int<i> sceneId</i><br><i>(from table 8-1<br>48 "groupId"<br>49 "sceneId")</i></td><td><i>nothing</i></td></tr>
 *
 *<tr><td>OPERATION_VIEW_SCENE</td>
 *<td>When a ZigBee device receives this command, it attempts to return the values of the specified scene if it exists. The ZigBee device
 * responds with a ViewScene response command in both unicast and multicast forms. The response to unicast Zigbee devices will be
 * sent using a unicast. The response to multicast groups will be suppressed unless there is a scene active associated with the given
 * groups that matches successfully. </td>
 *<td>int<i> groupId</i>, int<i>sceneId</i><br><i>(from table 8-1<br>48 "groupId"<br>49 "sceneId")</i></td>
 *<td>A successfully retrieved scene will return with a SCENE object  containing values of the specified scene.</td></tr>
 *</table>
 *
 * State diagram:
 * <p>
 *\image html MbsSceneControl.jpg
 * <p>
 *
 * Code example:
 *
 * <pre>
 * &hellip;
 * Actuator actuator = (Actuator) zpse.getExtension(SceneControl.NAME);
 * int sceneId = 1;
 * int groupId = 2;
 * ZigBeeScene scene = new ZigBeeScene();
 * scene.setSceneId(sceneId);
 * scene.setGroupId(groupId);
 * scene.setTransitionTime(5);
 * scene.setSceneName("zigbee");
 * 
 * actuator.setProperty(ExtensionInfo.OPERATION_NAME, SceneControl.OPERATION_ADD_SCENE);
 * actuator.setProperty(ExtensionInfo.OPERATION_PARAMETER_INFO, scene);
 *
 * Map args = new HashMap();
 * args.put("groupId",groupId);
 * args.put("sceneId",sceneId);
 * actuator.setProperty(ExtensionInfo.OPERATION_NAME,SceneControl.OPERATION_VIEW_SCENE);
 * actuator.setProperty(ExtensionInfo.OPERATION_PARAMETER_INFO, args);
 * &hellip;
 * </pre>
 *
 */
@Deprecated
@ProviderType
public interface SceneControl extends Actuator {

	/**
	 * Value of CurrentScene
	 * uint8_t PROPERTY_CURRENT_SCENE 0x0000
	 */
	String PROPERTY_CURRENT_SCENE = "currentScene";

	/**
	 * Identification of CurrentGroup
	 * uint16_t PROPERTY_CURRENT_GROUP 0x0001
	 */
	String PROPERTY_CURRENT_GROUP = "currentGroup";

	/**
	 * Add scene with given information to a device
	 * ZigBeeScene, <i> notNull</i>
	 */
	String OPERATION_ADD_SCENE = "addScene";

	/**
	 * View scene.
	 * int <i> groupId</i>, int <i> sceneId</i><br>
	 * <i> (from table 8-1 <br>
	 * 48 "groupId" <br>
	 * 49 "sceneId") </i>
	 */
	String OPERATION_VIEW_SCENE = "viewScene";

	/**
	 * Remove scene.
	 * int <i> groupId</i>, int <i> sceneId</i><br>
	 * <i> (from table 8-1 <br>
	 * 48 "groupId" <br>
	 * 49 "sceneId") </i>
	 */
	String OPERATION_REMOVE_SCENE = "removeScene";

	/**
	 * Remove all scenes.
	 * int <i> groupId</i><br>
	 * <i>(from table 8-1 <br>
	 * 48 "groupId") </i>
	 */
	String OPERATION_REMOVE_ALL_SCENES = "removeAllScenes";

	/**
	 * Store scene.
	 * int <i> groupId</i>, int <i> sceneId</i><br>
	 * <i> (from table 8-1 <br>
	 * 48 "groupId" <br>
	 * 49 "sceneId") </i>
	 */
	String OPERATION_STORE_SCENE = "storeScene";

	/**
	 * Recall scene.
	 * int <i> groupId</i>, int <i> sceneId</i><br>
	 * <i> (from table 8-1 <br>
	 * 48 "groupId" <br>
	 * 49 "sceneId") </i>
	 */
	String OPERATION_RECALL_SCENE = "recallScene";

	/**
	 * Returns the current scene of the specified ZigBee device
	 *
	 * @return CurrentScene attribute value.
	 * @throws HomeDeviceException if there is any exception during operation execution.
	 */
	int getCurrentScene() throws HomeDeviceException;

	/**
	 * Returns the current group of the specified ZigBee device
	 *
	 * @return CurrentGroup attribute values for particular Zigbee device
	 * @throws HomeDeviceException if there is any exception during operation execution.
	 */
	int getCurrentGroup() throws HomeDeviceException;

	/**
	 * When a ZigBee device receives addScene command which contains "transTime" (transition time)
	 *  operation attempts to add an entry in its scene
	 * table for the scene specified by the group ID  and Scene ID field using the contents of the name and transition time fields.
	 *
	 * @param scene
	 *            the scene representation (Group ID, Scene ID, Transition Time, Scene Name)
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the device
	 */
	void addScene(ZigBeeScene scene) throws HomeDeviceException;

	/**
	 * When a ZigBee device receives Recall Scene Command which contains groupID and sceneID
	 *  operation attempts to recall the stored 
	 * scene represented by the groupID and sceneID.
	 *
	 * @param groupId
	 *            id of the group which will recall scene with sceneId
	 * @param sceneId
	 *            id of the scene
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the device
	 */
	void recallScene(int groupId, int sceneId) throws HomeDeviceException;

	/**
	 * When a ZigBee device receives Remove All Scenes command which contains groupID
	 *  operation attempts to remove all of the stored scene represented
	 * by the groupID
	 *
	 * @param groupId
	 *            id of the group to remove all scenes associated with it
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the device
	 */
	void removeAllScenes(int groupId) throws HomeDeviceException;

	/**
	 * When a ZigBee device receives Remove Scene command which contains groupID and sceneID
	 *  operation attempts to remove
	 *  the scene specified by the groupID and sceneID.
	 *
	 * @param groupId
	 *            id of the group to remove scenes associated with it.
	 * @param sceneId
	 *            id of the scene
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the device
	 */
	void removeScene(int groupId, int sceneId) throws HomeDeviceException;

	/**
	 * When a ZigBee device receives Store Scene Command which contains groupID and sceneID operation attempts
	 * to store the current state of all other clusters which are enabled for scene storage on its endpoint in
	 * the scene specified by the groupID and sceneID fields
	 *
	 * @param groupId
	 *            id of the group under which the scene is stored
	 * @param sceneId
	 *            id of the scene
	 * @throws HomeDeviceException if there is any internal error in the communication with the device or if the
	 * value passed is not correct.
	 */
	void storeScene(int groupId, int sceneId) throws HomeDeviceException;

	/**
	 * When a ZigBee device receives View Scene Command which contains groupID and sceneID operation returns 
	 * all the data of the specified scene if it exists entry in its scene table.
	 *
	 * @param groupId
	 *            id of the group of the scene
	 * @param sceneId
	 *            id of the scene
	 * @return the data of the specified scene
	 * @throws HomeDeviceException if there is any internal error in the communication with the device or if the
	 * value passed is not correct.
	 */
	ZigBeeScene viewScene(int groupId, int sceneId) throws HomeDeviceException;

}
