/*
 * Drives a KNX scene from a persisted 1-based scene number and a recordable flag. launchScene
 * sends the 0-based scene id to the "knxscene" device object. recordScene sends the same id with
 * the high bit set, and only when the scene is recordable. Device events are ignored.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.functional.KnxScene;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

public class KnxSceneImpl extends AbstractCommonDeviceFunctionalImpl implements
		KnxScene {

	static final String PREFIX_KNXSCENE = "knxscene";
	/**
	 * Used when the persisted number is 0, the unset byte default.
	 */
	private static final byte DEFAULT_SCENE_NUMBER = 1;
	/**
	 * ORed into the id to request recording, e.g. scene 5 gives id 4, which is sent as 0x84.
	 */
	private static final byte RECORD_FLAG = (byte) 0x80;

	@PropertyOption(name = "sceneNumber", isPersistable = true)
	private byte sceneNumber;

	@PropertyOption(name = "isSceneRecordable", isPersistable = true)
	private boolean isSceneRecordable;

	protected KnxSceneImpl(String uid, Map<String, ?> properties,
			ExtendedFunctionalItemFactory<?> factory) {
		super(uid, properties, factory);
	}

	@Override
	protected void initializeDeviceFields() {
		// Zero counts as unset and is replaced through the setter, which also checks permission
		// and fires the change.
		if (this.sceneNumber == 0) {
			setSceneNumber(DEFAULT_SCENE_NUMBER);
		}
	}

	@Override
	public byte getSceneNumber() {
		logDebug("getSceneNumber : {}", this.sceneNumber);
		return sceneNumber;
	}

	@Override
	public void setSceneNumber(byte sceneNumber) {
		logInfo("setSceneNumber({})", sceneNumber);
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");

		checkInRange(sceneNumber, "sceneNumber");

		byte oldValue = this.sceneNumber;
		this.sceneNumber = sceneNumber;
		fireUpdatedValue("sceneNumber", this.sceneNumber, oldValue);
	}

	public boolean getIsSceneRecordable() {
		logDebug("getIsSceneRecordable : {}", this.isSceneRecordable);
		return isSceneRecordable;
	}

	public void setIsSceneRecordable(boolean isSceneRecordable) {
		logInfo("setIsSceneRecordable({})", isSceneRecordable);
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		boolean oldValue = this.isSceneRecordable;
		this.isSceneRecordable = isSceneRecordable;
		fireUpdatedValue("isSceneRecordable", this.isSceneRecordable, oldValue);
	}

	@Override
	public void launchScene() {
		logInfo("launchScene()");
		withDeviceClassObject(
				com.welvera.domovea.devices.dco.KnxScene.class,
				PREFIX_KNXSCENE,
				dco -> dco
						.sendSceneIndex(getSceneId()));
	}

	@Override
	public void recordScene() {
		logInfo("recordScene()");
		// When the scene is not recordable, nothing is sent and IllegalStateException is thrown.
		if (getIsSceneRecordable()) {
			withDeviceClassObject(
					com.welvera.domovea.devices.dco.KnxScene.class,
					PREFIX_KNXSCENE,
					dco -> dco
							.sendSceneIndex((byte) (RECORD_FLAG | getSceneId())));
		} else {
			throw new IllegalStateException("Scene is not recordable. "
					+ "Please change scene configuration in order to make this scene recordable.");
		}
	}

	@Override
	public void handleDeviceEvent(String property, String itemUid,
			String deviceUid, String prefix, Object newValue, Object oldValue) {
		// No device events are handled for scenes.
	}

	/**
	 * Converts the 1-based number to the id the device expects, e.g. 1 gives 0 and 64 gives 63.
	 */
	private byte getSceneId() {
		return (byte) (sceneNumber - 1);
	}

}
