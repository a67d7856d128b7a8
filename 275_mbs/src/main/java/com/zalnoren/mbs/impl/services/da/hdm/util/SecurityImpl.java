package com.zalnoren.mbs.impl.services.da.hdm.util;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.hdm.util.async.AsyncBlacklistServiceFactoryImpl;
import com.zalnoren.mbs.impl.services.da.hdm.util.async.AsyncConfigManagedServiceImpl;
import com.zalnoren.mbs.impl.services.da.hdm.util.async.AsyncUtilityImpl;
import com.zalnoren.mbs.impl.services.da.hdm.util.async.BaseRequest;
import com.zalnoren.mbs.impl.services.da.hdm.util.async.ZoneRequest;
import com.zalnoren.mbs.impl.services.da.hdm.util.convert.ConvertImpl;
import com.zalnoren.mbs.impl.services.da.hdm.util.event.ZoneUtilityImpl;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.util.async.AsyncCallback;
import com.zalnoren.mbs.services.hdm.util.metadata.DCMetaData;
import com.zalnoren.mbs.services.hdm.zones.HomeZone;
import com.zalnoren.mbs.services.hdm.zones.HomeZoneAdmin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.PackagePermission;
import org.osgi.framework.ServicePermission;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This class contains helper methods for doing privileged admin actions.
 */
public final class SecurityImpl extends BaseSecurity {

	/*
	 * Defines the privileged action codes.
	 */
	public static final int GET_DCO_PROPERTY = 1;
	/**
	 * Action codes are grouped by dispatcher: the exception dispatcher handles 1-4, 7-9 and 11-13,
	 * the unchecked dispatcher handles 6 and 10, and the throwable override handles 5 and 21-23. A
	 * code sent to the wrong dispatcher falls to its default branch and yields null without doing
	 * anything.
	 */
	public static final int SET_DCO_PROPERTY = 2;
	public static final int INVOKE_DCO_OPERATION = 3;
	public static final int INVOKE_DCO_METHOD = 4;
	public static final int ADD_DCO_REQUEST = 5;
	public static final int ADD_ZONE_DCO_REQUEST = 6;
	public static final int CONVERT_DCO_PROPERTY = 7;
	public static final int CONVERT_DCO_OPERATION = 8;
	public static final int REGISTER_EVENT_HANDLER = 9;
	public static final int DC_METADATA = 10;
	public static final int LOAD_CLASS = 11;
	public static final int GET_HOME_ZONE_ADMIN = 12;
	public static final int GET_HOME_ZONE_DEVICES = 13;
	public static final int EVENT_HANDLER_ASYNC_UTIL = 21;
	public static final int MANAGED_SERVICE_CONFIG_IMPL = 22;
	public static final int MANAGED_SERVICE_FACTORY_CONFIG_IMPL = 23;

	/* Prevent SecurityImpl from being instantiated directly. */
	private SecurityImpl() {
	}

	/**
	 * Initialize static variables.
	 */
	public static void init() {
		// The base state must be initialised first, because hasSecurity is read right after it.
		BaseSecurity.init();

		// The instance is created only when security is active, so impl stays unset otherwise and
		// the throwable dispatcher is not reached through it.
		if (hasSecurity) {
			impl = new SecurityImpl();
		}
	}

	/**
	 * Checks if the permission to import the <code>packageName</code> is
	 * granted.
	 * 
	 * @param packageName the package name
	 */
	public static void checkPackageImportPermission(String packageName) {
		PackagePermission pp = new PackagePermission(packageName, "import");
		// This throws SecurityException when the import permission is not granted.
		sm.checkPermission(pp);
	}

	/**
	 * Convert exception to return value.
	 * 
	 * @see #privilegedException(AccessControlContext, int, Object, Object,
	 *      Object, Object, Object, Object, Object, Object, Object)
	 */
	public static Object privilegedConvertException(AccessControlContext context, int action, Object param0,
			Object param1, Object param2) throws InvocationTargetException, IllegalAccessException,
			InstantiationException, NoSuchMethodException {
		try {
			// Only three parameters are used here, and the remaining six action arguments are
			// passed as null.
			return privilegedException(context, action, param0, param1, param2, null, null, null, null, null, null);
		}
		catch (InvocationTargetException e) {
			throw e;
		}
		catch (IllegalAccessException e) {
			throw e;
		}
		catch (InstantiationException e) {
			throw e;
		}
		catch (NoSuchMethodException e) {
			throw e;
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			// Any other checked exception is swallowed and turned into a null result, while the
			// four listed reflective exceptions and all runtime exceptions are rethrown unchanged.
			return null;
		}
	}

	/**
	 * Performs the privileged action.
	 * 
	 * @param context the calling context
	 * @param action the action code
	 * @param param0 object parameter
	 * @param param1 object parameter
	 * @param param2 object parameter
	 * @param param3 object parameter
	 * @param param4 object parameter
	 * @param param5 object parameter
	 * @param param6 object parameter
	 * @param param7 object parameter
	 * @param param8 object parameter
	 * @return result
	 * @throws Exception if exception occurs
	 */
	public static Object privilegedException(AccessControlContext context, int action, Object param0,
			Object param1, Object param2, Object param3, Object param4, Object param5, Object param6,
			Object param7, Object param8) throws Exception {
		PrivilegedExceptionActionImpl pa = new PrivilegedExceptionActionImpl(action, param0, param1, param2, param3,
				param4, param5, param6, param7, param8);
		try {
			// A null context runs the action with this class's own privileges only. A non-null
			// context additionally restricts the action to that caller context.
			return (context == null) ? AccessController.doPrivileged(pa) : AccessController.doPrivileged(pa,
					context);
		}
		catch (PrivilegedActionException e) {
			// The wrapper is unwrapped so callers see the checked exception the action actually
			// threw.
			throw e.getException();
		}
	}

	/**
	 * Performs the privileged action.
	 * 
	 * @param context the calling context
	 * @param action the action code
	 * @param param0 object parameter
	 * @param param1 object parameter
	 * @param param2 object parameter
	 * @param param3 object parameter
	 * @param param4 object parameter
	 * @return result
	 * @see #privilegedException(AccessControlContext, int, Object, Object,
	 *      Object, Object, Object, Object, Object, Object, Object)
	 */
	public static Object privileged(AccessControlContext context, int action, Object param0, Object param1,
			Object param2, Object param3, Object param4) {

		PrivilegedActionImpl pa = new PrivilegedActionImpl(action, param0, param1, param2, param3, param4);
		// Any unchecked exception thrown by the action propagates unwrapped.
		return (context == null) ? AccessController.doPrivileged(pa) : AccessController.doPrivileged(pa,
				context);
	}

	/**
	 * Dispatches the privileged actions which may throw an exception.
	 */
	public static Object dispatchPrivilegedException(int action, Object param0, Object param1,
			Object param2, Object param3, Object param4, Object param5, Object param6, Object param7,
			Object param8) throws Exception {

		// Each case casts its parameters to fixed types, so callers must pass them in exactly this
		// order or a ClassCastException results.
		switch (action) {
		case GET_DCO_PROPERTY:
			return ConvertImpl.getGetMethodSecure(((DeviceClassObject) param0), (String) param1);

		case SET_DCO_PROPERTY:
			return ConvertImpl.getSetMethodAndValueSecure((DeviceClassObject) param0,
					(String) param1, param2);

		case INVOKE_DCO_OPERATION:
			return ConvertImpl.getOperationMethodAndArgumentsSecure((DeviceClassObject) param0,
					(String) param1, (Object[]) param2);

		case INVOKE_DCO_METHOD:
			return ConvertImpl.invokeDCOMethodSecure((DeviceClassObject) param0,
					(Method) param1, (Object[]) param2);

		case CONVERT_DCO_PROPERTY:
			return ConvertImpl.convertToDCOPropertySecure((Class) param0, (String) param1, param2);

		case CONVERT_DCO_OPERATION:
			return ConvertImpl.convertToDCOOperationSecure((Class) param0, (String) param1,
					(Object[]) param2);

		case REGISTER_EVENT_HANDLER:
			((ZoneUtilityImpl) param0).registerEventHandlerSecure((AccessControlContext) param1,
					(BundleContext) param2, (EventHandler) param3, (HomeDevice[]) param4,
					(String[]) param5, (String) param6, (String) param7, (Boolean) param8);
			// Registering has no result, so null is returned to the caller.
			return null;

		case LOAD_CLASS:
			return LoadClassImpl.loadClassSecure((String) param0, (String) param1);

		case GET_HOME_ZONE_ADMIN:
			return ((ZoneUtilityImpl) param0).getHomeZoneAdminSecure((BundleContext) param1);

		case GET_HOME_ZONE_DEVICES:
			// Here param0 is the zone admin itself, not a ZoneUtilityImpl as in the neighbouring
			// cases.
			return ((HomeZoneAdmin) param0).getHomeZonesDevices((String) param1, (Boolean) param2);

		default:
			// Unknown action codes are ignored silently.
			return null;
		}
	}

	/**
	 * Dispatches the privileged actions which do not throw checked exceptions.
	 */
	public static Object dispatchPrivileged(int action, Object param0, Object param1, Object param2,
			Object param3, Object param4) {

		switch (action) {
		case ADD_ZONE_DCO_REQUEST:
			// The Boolean is auto-unboxed if the method takes a primitive, in which case a null
			// param4 would throw NullPointerException.
			AsyncUtilityImpl.addZoneRequestSecure((ZoneRequest) param0, (AsyncCallback) param1,
					(HomeZone) param2, (String) param3, (Boolean) param4);
			return null;

		case DC_METADATA:
			return DCMetaData.getMetaDataSecure((String) param0, (String) param1, (Boolean) param2);

		default:
			return null;
		}
	}

	/**
	 * @see com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity#dispatchPrivilegedThrowable(int,
	 *      java.lang.Object, java.lang.Object, java.lang.Object,
	 *      java.lang.Object)
	 */
	@Override
	protected Object dispatchPrivilegedThrowable(int action, Object param0, Object param1, Object param2,
			Object param3) throws Throwable {

		// This switch is reached through the base class using the impl instance created in init.
		switch (action) {
		case ADD_DCO_REQUEST:
			AsyncUtilityImpl.addDCORequestSecure((BaseRequest) param0, (AsyncCallback) param1,
					(HomeDevice) param2);
			return null;

		case MANAGED_SERVICE_CONFIG_IMPL:
			((AsyncConfigManagedServiceImpl) param0).updatedSecure((Dictionary) param1);
			return null;

		case MANAGED_SERVICE_FACTORY_CONFIG_IMPL:
			((AsyncBlacklistServiceFactoryImpl) param0).updatedSecure((String) param1,
					(Dictionary) param2);
			return null;

		case EVENT_HANDLER_ASYNC_UTIL:
			AsyncUtilityImpl.handleEventSecure((Event) param0);
			return null;

		default:
			return null;
		}
	}

	/**
	 * Checks if the permission to register services for service name
	 * <code>serviceName</code> is granted.
	 * 
	 * @param serviceName String service name
	 */
	public static void checkServicePermission(String serviceName) {
		ServicePermission sp = new ServicePermission(serviceName, "register");
		// This throws SecurityException when the register permission is missing.
		sm.checkPermission(sp);
	}
}
