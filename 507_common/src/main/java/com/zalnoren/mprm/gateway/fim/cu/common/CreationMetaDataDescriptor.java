package com.zalnoren.mprm.gateway.fim.cu.common;

/**
 * The two parts of an item creation metadata type: the item's class name and its factory's UID.
 */
public class CreationMetaDataDescriptor {

	public final String className;

	public final String factoryUID;

	/**
	 * Both parts are stored as given; a null part prints as null in toString.
	 */
	public CreationMetaDataDescriptor(String className, String factoryUID) {
		this.className = className;
		this.factoryUID = factoryUID;
	}

	public String toString() {
		return "CreationMetaDataDescriptor[className=" + className + ", factoryUID=" + factoryUID + "]";
	}
}
