/*
 * Declares the contract for driving a KNX scene. A scene number and a recordable flag are
 * configuration properties with both a getter and a setter, and two operations launch or record
 * the scene.
 */
package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("KNX Scene")
@Version("1.0.1")
@Description("Device used to control KNX Scene devices.")
public interface KnxScene extends CommonDeviceFunctional {
	/** Defines the property sceneNumber */
	@Property(access = "RWE")
	@Attribute(name = "device-config", value = "true")
	@Description("The scene number  [1-64]")
	@Numeric(min = "1", max = "64", step = "1")
	public static final String PROPERTY_SCENE_NUMBER = "sceneNumber";

	/** Defines the property isSceneRecordable */
	@Property(access = "RWE")
	@Attribute(name = "device-config", value = "true")
	@Description("Is scene recordable ?")
	public static final String PROPERTY_IS_SCENE_RECORDABLE = "isSceneRecordable";

	/**
	 * The declared range 1 to 64 fits in a byte, whose largest value is 127, so 64 is held as is;
	 * this type cannot hold any value above 127.
	 */
	@Getter(PROPERTY_SCENE_NUMBER)
	public byte getSceneNumber();

	@Setter(PROPERTY_SCENE_NUMBER)
	public void setSceneNumber(byte sceneNumber);

	/**
	 * Primitive boolean here, unlike the boxed Boolean getters of the other device interfaces, so
	 * this accessor cannot return null.
	 */
	@Getter(PROPERTY_IS_SCENE_RECORDABLE)
	public boolean getIsSceneRecordable();

	@Setter(PROPERTY_IS_SCENE_RECORDABLE)
	public void setIsSceneRecordable(boolean sceneRecordable);

	/** Defined the operation launchScene */
	@Operation
	@Attribute(name = "device-domain", value = "true")
	@Description("Launch the scene")
	public void launchScene();

	/** Defined the operation recordScene */
	@Operation
	@Attribute(name = "device-domain", value = "true")
	@Description("Records the scene")
	public void recordScene();
}
