package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hdm.proxy;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils.ZWaveFIMDCMetadataUtils;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils.ZWaveHDMAdapterCommonUtils;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.PreFIMCompatibleDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveTypeClassifiable;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link InvocationHandler}, which implements the {@link DeviceClassObjectSpi} interface by simply redirecting the
 * method calls to the corresponding implementation of the {@link ZWaveDeviceClassSpi} and possibly handling the
 * pre-FIM compatible device classes
 */
@LogSource
public class ZWaveDeviceClassSpiInvocationHandler implements DeviceClassObjectSpi, InvocationHandler {

	/** The logger. */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveDeviceClassSpiInvocationHandler.class);

	/**
	 * Shared parameter-type arrays for the method signatures below; the matcher only reads them,
	 * so one instance per shape is enough.
	 */
	private static final Class<?>[] NO_INPUT_PARAMETERS_TYPE = new Class[0];

	private static final Class<?>[] SINGLE_STRING_INPUT_PARAMETERS_TYPE = new Class[]{String.class};

	private static final Class<?>[] SINGLE_SET_STRING_INPUT_PARAMETERS_TYPE = new Class[]{Set.class};

	/**
	 * The wrapped Z-Wave Device Class SPI
	 */
	private final ZWaveDeviceClassSpi zwaveMetaDC;

	/**
	 * The wrapped Z-Wave Device Class SPI. These are ordered in the way they are
	 * redirected: 1. If {@link #preFimCompatibleDC} != null use its methods implementations and bypass
	 * zwaveMetaDC 2. If {@link #preFimCompatibleDC} == null attempt to pull metadata from the
	 * device class interface of zwaveMetaDC
	 */
	private final PreFIMCompatibleDeviceClassSpi preFimCompatibleDC;

	/**
	 * The optional properties metadata, loaded from FIM. It stays null for pre-FIM compatible DCs or if the
	 * metadata could not be extracted
	 */
	private Map<String, Map<String, Object>> propertiesMetadata;

	/**
	 * The optional operations metadata, loaded from FIM. It stays null for pre-FIM compatible DCs or if the
	 * metadata could not be extracted
	 */
	private Map<String, Map<String, String>> operationsMetadata;

	/**
	 * The property names as an array. This array is here because {@link PreFIMCompatibleDeviceClassSpi#getPropertyNames()}
	 * returns a String[], not Collection
	 */
	private String[] propertyNames;

	/**
	 * The operation names as an array. This array is here because {@link PreFIMCompatibleDeviceClassSpi#getOperationNames()}
	 * returns a String[], not Collection
	 */
	private String[] operationNames;

	/**
	 * The Functional item type, if underlying {@link #zwaveMetaDC} is {@link ZWaveTypeClassifiable}. It stays null
	 * if {@link #zwaveMetaDC} is not of the proper type
	 */
	private ZWaveTypeClassifiable zwTypeClassifiableDC;

	/**
	 * The <code>ZWaveNetworkAccess</code> instance for the HDM device that contains this Functional Item
	 */
	private final ZWaveNetworkAccess zWaveNetworkAccess;

	/**
	 * The UID of the functional item..
	 */
	private String uid;

	/**
	 * The UID of the ZWave DC HDM Service provider.
	 */
	private final String providerUID;
	/**
	 * The ZWave DC attributes
	 */
	private Map<String, Object> attributes;

	/**
	 * Signatures the proxy answers itself instead of forwarding to the wrapped DC. A method
	 * matches only when name, return type and every parameter type all agree exactly.
	 */
	private static enum ZWaveDeviceClassSpiInvocationHandlerMethods {

		GET_DEVICE_CLASS("getDeviceClass", NO_INPUT_PARAMETERS_TYPE, String.class), GET_PROPERTY_NAMES(
				"getPropertyNames", NO_INPUT_PARAMETERS_TYPE, String[].class), GET_OPERATION_NAMES("getOperationNames",
				NO_INPUT_PARAMETERS_TYPE, String[].class), GET_DEFAULT_POLLING_INTERVAL("getDefaultPollingInterval",
				SINGLE_STRING_INPUT_PARAMETERS_TYPE, long.class), GET_PROPERTY_METADATA("getPropertyMetaData",
				SINGLE_STRING_INPUT_PARAMETERS_TYPE, Map.class), GET_OPERATION_METADATA("getOperationMetaData",
				SINGLE_STRING_INPUT_PARAMETERS_TYPE, Map.class), GET_TYPE("getType", NO_INPUT_PARAMETERS_TYPE,
				String.class), FI_GET_UID("getUID", NO_INPUT_PARAMETERS_TYPE, String.class), FI_GET_ATTRIBUTES("getAttributes", NO_INPUT_PARAMETERS_TYPE, Map.class);

		final String methodName;
		final Class<?>[] paramTypes;
		final Class<?> returnType;

		ZWaveDeviceClassSpiInvocationHandlerMethods(String methodName, Class<?>[] paramTypes, Class<?> returnType) {
			this.methodName = methodName;
			this.paramTypes = paramTypes;
			this.returnType = returnType;
		}

		/**
		 * This overloads rather than overrides Object.equals, so it is only picked for a Method
		 * argument and is never used by collections or by equality between constants.
		 */
		public boolean equals(Method method) {

			if (!methodName.equals(method.getName())) {
				return false;
			}

			// The return type is compared too, so a same-named method on the proxied interface
			// with a different return type falls through to reflective delegation.
			if (!returnType.equals(method.getReturnType())) {
				return false;
			}

			Class<?>[] methodParamTypes = method.getParameterTypes();
			if (paramTypes.length != methodParamTypes.length) {
				return false;
			}

			for (int i = 0; i < paramTypes.length; i++) {
				if (!paramTypes[i].equals(methodParamTypes[i])) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Constructs the invocation handler.
	 *
	 * @param wdc The wrapped DC.
	 * @param networkAccess The node {@link ZWaveNetworkAccess}
	 * @param providerUID The UID of the ZWave DC HDM Service provider.
	 */
	public ZWaveDeviceClassSpiInvocationHandler(final ZWaveDeviceClassSpi wdc, final ZWaveNetworkAccess networkAccess, String providerUID) {
		zwaveMetaDC = wdc;
		zWaveNetworkAccess = networkAccess;
		this.providerUID = providerUID;

		// Pre-FIM DCs supply their own names and metadata, so the FIM annotation scan below runs
		// only when this cast fails.
		this.preFimCompatibleDC = (zwaveMetaDC instanceof PreFIMCompatibleDeviceClassSpi) ? (PreFIMCompatibleDeviceClassSpi) zwaveMetaDC
				: null;

		if (this.preFimCompatibleDC == null) {

			// Means attempt to pull DC metadata from FIM
			try {
				// Load all interfaces including the inheritance tree
				final List<Class<?>> interfaces = ZWaveFIMDCMetadataUtils.getInterfaces(wdc.getDeviceClassInterface());

				// Add all properties from super classes
				propertiesMetadata = ZWaveFIMDCMetadataUtils.getProperties(interfaces);
				// Both metadata maps are built from the same interface list, so properties and
				// operations inherited from super interfaces are included in each.
				operationsMetadata = ZWaveFIMDCMetadataUtils.getOperations(interfaces);

				// The name arrays are keys copied at construction; they do not change if the maps
				// are changed later.
				propertyNames = ZWaveFIMDCMetadataUtils.getKeysToArray(propertiesMetadata);
				operationNames = ZWaveFIMDCMetadataUtils.getKeysToArray(operationsMetadata);

				if (zwaveMetaDC instanceof ZWaveTypeClassifiable) {
					this.zwTypeClassifiableDC = (ZWaveTypeClassifiable) zwaveMetaDC;
				}

				if (logger.isEnabled())
					logger.trace_debug("Extracted HDM DC Metadata for FIM Compatible DC %s: [properties: %s], [operations: %s].",
							this,
							propertiesMetadata, operationsMetadata);

			} catch (Exception e) {
				// On any failure the fields assigned so far keep their values and the rest stay
				// null, so the getters can return null instead of an array or map.
				if (logger.isEnabled())
					logger.trace_debug(e, "Could not extract DC Metadata from FIM Annotations");
			}

		} else {
			// Make sure all is set to null -> call will be redirected to preFIM
			this.propertiesMetadata = null;
			// The constructor already leaves these fields null; setting them explicitly marks that
			// pre-FIM DCs must never fall back to FIM data.
			this.operationsMetadata = null;
			this.propertyNames = null;
			this.operationNames = null;
			this.zwTypeClassifiableDC = null;
		}

		if (logger.isEnabled())
			logger.trace_debug("Created ZWaveDeviceClassSpiInvocationHandler [%s].", this);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param proxy
	 * @param method
	 * @param args
	 * @throws Throwable
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

		if (logger.isEnabled())
			logger.trace_debug("Received method call for %s", method);

		// The checks run in declaration order and the first match wins; anything unmatched is
		// forwarded to the wrapped DC by reflection.
		if (ZWaveDeviceClassSpiInvocationHandlerMethods.GET_DEVICE_CLASS.equals(method)) {
			return getDeviceClass();
		} else if (ZWaveDeviceClassSpiInvocationHandlerMethods.GET_PROPERTY_NAMES.equals(method)) {
			return getPropertyNames();
		} else if (ZWaveDeviceClassSpiInvocationHandlerMethods.GET_OPERATION_NAMES.equals(method)) {
			return getOperationNames();
		} else if (ZWaveDeviceClassSpiInvocationHandlerMethods.GET_DEFAULT_POLLING_INTERVAL.equals(method)) {
			// These branches cast args[0] unchecked; the matcher has already ensured exactly one
			// String parameter.
			return getDefaultPollingInterval((String) args[0]);
		} else if (ZWaveDeviceClassSpiInvocationHandlerMethods.GET_PROPERTY_METADATA.equals(method)) {
			return getPropertyMetaData((String) args[0]);
		} else if (ZWaveDeviceClassSpiInvocationHandlerMethods.GET_OPERATION_METADATA.equals(method)) {
			return getOperationMetaData((String) args[0]);
		} else if (ZWaveDeviceClassSpiInvocationHandlerMethods.GET_TYPE.equals(method)) {
			return getType();
		} else if (ZWaveDeviceClassSpiInvocationHandlerMethods.FI_GET_UID.equals(method)) {
			return getUID();
		} else if (ZWaveDeviceClassSpiInvocationHandlerMethods.FI_GET_ATTRIBUTES.equals(method)) {
			return getAttributes();
		}

		// Delegate to zwaveMetaDC impl....
		Method dcMethod = zwaveMetaDC.getClass().getMethod(method.getName(), method.getParameterTypes());

		// Class.getMethod throws NoSuchMethodException rather than returning null, so the throw at
		// the end is only reached if this check fails.
		if (dcMethod != null) {

			if (logger.isEnabled())
				logger.trace_debug("Calling method on real DC :[%s]", method);

			// getMethod only finds public methods of the runtime class, matched by the proxy
			// method's name and parameter types.
			try {
				return dcMethod.invoke(zwaveMetaDC, args);

			} catch (InvocationTargetException ite) {
				//Throw the exception thrown by zwaveMetaDC
				Throwable zdce = ite.getCause();
				if (logger.isEnabled())
					logger.trace_debug(zdce, "exception: %s", zdce);

				// The target's own exception is rethrown unwrapped, so callers see what the DC
				// threw and not the reflection wrapper.
				throw zdce;
			}
		}

		throw new NoSuchMethodException("The method " + method.getName() + " does not exist!"); //$NON-NLS-1$ //$NON-NLS-2$

	}

	/**
	 * Return the Device Class name this Device Class Implementation can handle.
	 *
	 * @return the Device Class name as String.
	 */
	public String getDeviceClass() {
		if (logger.isEnabled())
			logger.trace_debug("Calling [getDeviceClass] on DCO Proxy [%s].", this);

		// The DC name is the fully qualified name of the DC interface class, e.g.
		// "com.example.Switch" for an interface Switch in package com.example.
		return zwaveMetaDC.getDeviceClassInterface().getName();
	}

	/**
	 * Return a array of property names for this device class.
	 *
	 * @return an array of property names, which this dc knows how to handle
	 */
	public String[] getPropertyNames() {
		if (logger.isEnabled())
			logger.trace_debug("Calling [getPropertyNames] on DCO Proxy [%s].", this);

		if (preFimCompatibleDC != null) {
			return preFimCompatibleDC.getPropertyNames();
		} else {
			// This is null when FIM extraction failed, and callers get the same array instance on
			// every call.
			return propertyNames;
		}

	}

	/**
	 * Return a array of operation names for this device class.
	 *
	 * @return an array of operation names, which this dc knows how to handle
	 */
	public String[] getOperationNames() {
		if (logger.isEnabled())
			logger.trace_debug("Calling [getPropertyNames] on DCO Proxy [%s].", this);

		if (preFimCompatibleDC != null) {
			return preFimCompatibleDC.getOperationNames();
		} else {
			return operationNames;
		}
	}

	/**
	 * Get the default polling interval for specified property, value is in ms. No default polling interval is
	 * configured here, so it is always 0.
	 *
	 * @param property the property name
	 * @return always 0
	 */
	public long getDefaultPollingInterval(String property) {
		if (logger.isEnabled())
			logger.trace_debug("Calling [getPropertyNames] on DCO Proxy [%s].", this);

		// Always 0, whatever the property name and whether or not the DC is pre-FIM.
		return 0;
	}

	/**
	 * Get the meta data about a specific property in form of a Map.
	 *
	 * @param name the name
	 * @return the property meta data or null if the property name is not supported
	 */
	public Map<String, Object> getPropertyMetaData(String name) {
		if (logger.isEnabled())
			logger.trace_debug("Calling [getPropertyNames] on DCO Proxy [%s].", this);

		if (preFimCompatibleDC != null) {
			return preFimCompatibleDC.getPropertyMetaData(name);
		} else {
			// An unknown name and a failed extraction both give null.
			return this.propertiesMetadata != null ? this.propertiesMetadata.get(name) : null;
		}
	}

	/**
	 * Get the meta data about a specific operation in form of a Map.
	 *
	 * @param name the name
	 * @return the operation meta data or null if the operation name is not supported
	 */
	public Map<String, String> getOperationMetaData(String name) {
		if (logger.isEnabled())
			logger.trace_debug("Calling [getPropertyNames] on DCO Proxy [%s].", this);

		if (preFimCompatibleDC != null) {
			return preFimCompatibleDC.getOperationMetaData(name);
		} else {
			return this.operationsMetadata != null ? this.operationsMetadata.get(name) : null;
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveTypeClassifiable#getType()
	 */
	@Override
	public String getType() {
		if (logger.isEnabled())
			logger.trace_debug("Calling [getType] on DCO Proxy [%s].", this);

		// The pre-FIM DC comes first; the classifiable DC is set only when FIM extraction got past
		// the name arrays.
		if (this.preFimCompatibleDC != null) {
			return this.preFimCompatibleDC.getType();
		} else if (this.zwTypeClassifiableDC != null) {
			return this.zwTypeClassifiableDC.getType();
		} else {
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// %b prints true for any non-null object, so this shows whether the DC is pre-FIM
		// compatible without printing the DC itself.
		return String.format("[DC Interface: %s, Is PreFIM Compatible: %b]", zwaveMetaDC.getDeviceClassInterface(), preFimCompatibleDC);
	}

	/**
	 * Function Item Support
	 */

	/**
	 * Returns the UID of the Z-Wave Functional Item. It is generated once from the UID of the Z-Wave DA Adapter's
	 * HDM service provider, the wrapped DC and the node network access, and then cached.
	 *
	 * @return the UID.
	 */
	public String getUID() {
		// Generated lazily and cached without synchronization; concurrent first calls may each
		// generate it, and the last write is kept.
		if (uid == null) {
			uid = ZWaveHDMAdapterCommonUtils.generateUID(providerUID, zwaveMetaDC, zWaveNetworkAccess);
		}
		return uid;
	}

	/**
	 * Returns the attribute Map for the functional item.
	 *
	 * @return the attributes.
	 */
	public Map<String, ?> getAttributes() {
		// Attributes are built only once, on the first call. For DCs that are not FunctionalItem
		// this returns null every time.
		if (zwaveMetaDC instanceof FunctionalItem && attributes == null) {
			attributes = new HashMap<>();

			Map<String, Object> systemCCAttributes = ZWaveHDMAdapterCommonUtils.generateDefaultAttributes(zWaveNetworkAccess,
					zwaveMetaDC.getClass());

			Map<String, ?> additionalAttributes = ((FunctionalItem) zwaveMetaDC).getAttributes();
			if (additionalAttributes != null) {
				if (logger.isEnabled())
					logger.trace_debug("There are provided FI attributes %s for %s", additionalAttributes, zwaveMetaDC);
				// The DC's own attributes go in first, so the system CC attributes put next
				// overwrite any key that both contain.
				attributes.putAll(additionalAttributes);
			} else {
				if (logger.isEnabled())
					logger.trace_debug("There are no additionally provided FI attributes for %s", zWaveNetworkAccess);
			}
			if (systemCCAttributes != null) {
				if (logger.isEnabled())
					logger.trace_debug("Applying system CC attributes %s for Functional Item %s for node id %d ", systemCCAttributes,
							zwaveMetaDC.getClass(), zWaveNetworkAccess.getDevice().getNodeID());
				attributes.putAll(systemCCAttributes);
			} else {
				// A throwaway Exception is logged only to record a stack trace of where generation
				// returned null; nothing is thrown.
				logger.trace_error(new Exception(), "No generated system CC attributes for Functional Item %s for node id %d ",
						zwaveMetaDC.getClass(), zWaveNetworkAccess.getDevice().getNodeID());
			}
			// On inability to generate neither additional nor system attributes -> an empty unmodifiable map
			attributes = Collections.unmodifiableMap(attributes);
		}
		return attributes;
	}
}
