/*
 * Defines the string keys of the maps exchanged with remote callers by the peripheral, descriptor
 * and observer handlers, together with two peripheral property names and one manifest header name.
 * Several constants share a value: "Type", "Code", "Message" and "Interface" are each used by two
 * constants, so a single map cannot hold both entries of such a pair.
 */
package com.zalnoren.mbs.impl.services.peripheral.remote;

public interface PeripheralRemoteConstants {
	public final static String PROPERTY_ID = "ID";
	/**
	 * Sort key for the descriptor list in getDescriptors.
	 */
	public final static String PROPERTY_UID = "UID";
	public final static String PROPERTY_PERSISTENT_ID = "Persistent ID";
	public final static String PROPERTY_MODEL = "Model";
	/**
	 * Sort key for the peripheral list in getPeripherals.
	 */
	public final static String PROPERTY_NAME = "Name";
	public final static String PROPERTY_STATUS = "Status";
	public final static String PROPERTY_VERSION = "Version";
	public final static String PROPERTY_RUNTIME_VERSION = "RuntimeVersion";
	public final static String PROPERTY_REQUIRED_VERSION = "RequiredVersion";
	public final static String PROPERTY_VENDOR = "Vendor";
	public final static String PROPERTY_DEVICE_TYPE = "Type";
	public final static String PROPERTY_SPECIFIC_PROP_NAMES = "SpecificPropertyNames";
	public final static String PROPERTY_DEFAULT_PROPS = "DefaultProperties";
	public final static String PROPERTY_SPECIFIC_PROPS = "SpecificProperties";
	public final static String PROPERTY_PROPS = "Properties";
	public final static String PROPERTY_MATCH_PROPS = "MatchProperties";
	public final static String PROPERTY_GENERIC_PROPS = "GenericProperties";
	public final static String PROPERTY_CONFIG_PROPS = "ConfigurationProperties";
	public final static String PROPERTY_PERIPHERAL_DESCRIPTOR = "PeripheralDescriptor";
	public final static String PROPERTY_TYPE = "Type";
	public final static String PROPERTY_PID = "PID";
	public final static String PROPERTY_FPID = "FPID";
	public final static String PROPERTY_INTERFACE = "Interface";
	public final static String PROPERTY_DRIVER_INFO = "DriverInfo";
	public final static String PROPERTY_DRIVER_ELEMENTS_INFO = "DriverElementsInfo";
	public final static String PROPERTY_OPERATION_ERROR = "OperationError";
	public final static String PROPERTY_STATUS_MESSAGE = "Message";
	public final static String PROPERTY_STATUS_CODE = "Code";
	public final static String PROPERTY_STATUS_DETAILS = "StatusDetails";
	public final static String PROPERTY_CONFIGURED_PID = "ConfiguredPID";
	public final static String PROPERTY_ERROR = "Error";
	public final static String PROPERTY_CODE = "Code";
	public final static String PROPERTY_MESSAGE = "Message";
	/**
	 * These four keys make up each observer map built by getObservers.
	 */
	public final static String OBSERVER_BUNDLE_ID = "BundleID";
	public final static String OBSERVER_SYMBOLIC_NAME = "SymbolicName";
	public final static String OBSERVER_BUNDLE_STATE = "BundleState";
	public final static String OBSERVER_INTERFACE = "Interface";
	/**
	 * Manifest header; a bundle that has it, and also has a symbolic name, is reported as an
	 * observer.
	 */
	public final static String OBSERVER_MANIFEST_KEY = "Peripheral-ObserverName";
	/**
	 * Peripherals with this property set are left in place by the "uninstall" action.
	 */
	public final static String PROPERTY_PERIPHERAL_OBSERVER_ID = "peripheral.observerID";
	/**
	 * Service property read from DeviceObserver registrations; it must convert to an integer.
	 */
	public final static String PROPERTY_PERIPHERAL_INTERFACE = "peripheral.interface";
}
