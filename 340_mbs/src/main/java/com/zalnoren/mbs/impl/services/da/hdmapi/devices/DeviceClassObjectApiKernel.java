/*
 * Wraps one device class object's internal SPI for API callers of a home device. When BaseSecurity
 * reports security enabled, writes and operations first get a permission check against the device.
 * Each access is then passed, with this kernel and its arguments, to a privileged call on the
 * device manager's security implementation, keyed by a HDMApiDeviceSecurityImpl constant. Without
 * security the matching "...Secure" method runs directly. methodUnsecure maps a method index,
 * through the HDMApiIndexes of the device class, to a property read, write, operation or other
 * method; writes and operations end in the DCO's methodSecure. init must run first, because nearly
 * every method dereferences the fields it sets.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.hooks.HookManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.loader.HDMApiIndexes;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternalException;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.hooks.DeviceClassObjectModifyHook;

import java.util.Map;

import org.osgi.framework.ServiceReference;

public class DeviceClassObjectApiKernel {
    private HomeDeviceImpl device;
    private DeviceClassObjectApiImpl dco;
    /**
     * Source of the DeviceClassObjectSpiInternal that almost every delegating method fetches anew
     * on each call.
     */
    private DeviceClassObjectInternal dcoInternal;
    /**
     * {@link DeviceClassObjectModifyHook}s.
     */
    private DeviceClassObjectModifyHook[] dcoModifyHooks;
    /**
     * The {@link ServiceReference}s of {@link DeviceClassObjectModifyHook}s.
     */
    private ServiceReference<DeviceClassObjectModifyHook>[] hookRefs;

    /**
     * Stores the collaborators without null checks, so it must be called before any method that
     * reads them.
     */
    public void init(HomeDeviceImpl device, DeviceClassObjectInternal dcoInternal, DeviceClassObjectApiImpl dco) {
        this.device = device;
        this.dcoInternal = dcoInternal;
        this.dco = dco;
    }

    public HomeDeviceImpl getDevice() {
        return device;
    }
    
    //follow DCO methods
    public Class<?> getDCInterface(){
        return dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface(); 
    }
    public DeviceClassObjectApiImpl getDCO() {
        return dco;
    }

    public String getDeviceClass() {
        return dcoInternal.getDeviceClassObjectSpiInternal().getDeviceClass();
    }
    public String[] getPropertyNames() {
        return dcoInternal.getDeviceClassObjectSpiInternal().getPropertyNames();
    }
    public String[] getOperationNames() {
        return dcoInternal.getDeviceClassObjectSpiInternal().getOperationNames();
    }
    public String getType(){
        return dcoInternal.getDeviceClassObjectSpiInternal().getType();
    }
    
    //MetaData
    public Map<String, Object> getPropertyMetaData(String propertyName){
        // Under security the lookup is handed to the privileged DCO_GET_PROPERTY_META call and its
        // Object result is cast back to a map.
        if(BaseSecurity.hasSecurity()) {
            return (Map<String, Object>) device.getApiDeviceManager().getSecurityImpl().privileged(
                    HDMApiDeviceSecurityImpl.DCO_GET_PROPERTY_META,
                    this, propertyName);
        } else {
            return getPropertyMetaDataSecure(propertyName);
        }
    }
    
    public Map<String, Object> getPropertyMetaDataSecure(String propertyName){
        // notContainsString is negated, so only a name listed by getPropertyNames is looked up;
        // null or an unknown name yields null rather than an exception, e.g. names {"power"} and
        // request "volume" give null.
        if(propertyName != null && !CommonUtility.notContainsString(getPropertyNames(), propertyName)){
            // The metadata read is serialised with every other holder of the device manager's
            // lock.
            synchronized (device.getDeviceManager().getLock()) {
                return dcoInternal.getDeviceClassObjectSpiInternal().getPropertyMetaDataInternal(propertyName, true);
            }
        } else {
            return null;
        }
    }
    
    public Map<String, String> getOperationMetaData(String operationName){
        if(BaseSecurity.hasSecurity()) {
            return (Map<String, String>) device.getApiDeviceManager().getSecurityImpl().privileged(
                    HDMApiDeviceSecurityImpl.DCO_GET_OPERATION_META,
                    this, operationName);
        } else {
            return getOperationMetaDataSecure(operationName);
        }
    }
    
    public Map<String, String> getOperationMetaDataSecure(String operationName){
        // Same rule as for properties: only a non-null name listed by getOperationNames reaches
        // the SPI, otherwise null is returned.
        if(operationName != null && !CommonUtility.notContainsString(getOperationNames(), operationName)){
            synchronized (device.getDeviceManager().getLock()) {
                return dcoInternal.getDeviceClassObjectSpiInternal().getOperationMetaDataInternal(operationName, true);
            }
        } else {
            return null;
        }
    }
    
    // DC SPI
    public void checkHomeDevicePermissionDCOSet() {
        device.getApiDeviceManager().getSecurityImpl().checkHomeDevicePermissionDCOSet(device);
    }
    
    // DC SPI
    public void setPollingInterval(long interval, String propertyName) {
        // Changing the interval needs the DCO set permission; the long is boxed through
        // CommonUtility.getLong so it can travel in the privileged call's argument list.
        if (BaseSecurity.hasSecurity()) {
            checkHomeDevicePermissionDCOSet();
            device.getApiDeviceManager().getSecurityImpl().privileged(
                    HDMApiDeviceSecurityImpl.DCO_SET_INTERVAL,
                    this, CommonUtility.getLong(interval), propertyName);
        } else {
            setPollingIntervalSecure(interval, propertyName);
        }
    }

    public void setPollingIntervalSecure(long interval, String propertyName) {
        dcoInternal.getDeviceClassObjectSpiInternal().setPollingInterval(interval, propertyName);
    }
    
    // DC SPI
    public long getPollingInterval(String propertyName) {
        if (BaseSecurity.hasSecurity()) {
            // The privileged result comes back as an Object and is unboxed through a Long cast.
            return (Long) device.getApiDeviceManager().getSecurityImpl().privileged(
                    HDMApiDeviceSecurityImpl.DCO_GET_INTERVAL,
                    this, propertyName);
        } else {
            return getPollingIntervalSecure(propertyName);
        }
    }
    
    public long getPollingIntervalSecure(String propertyName) {
        // A null name is reported through Utility.throwIllegalArgumentException under the
        // DCO_CACHE log tag before the SPI is asked.
        if(propertyName == null) {
            Utility.throwIllegalArgumentException(
                    "The propertyName must not be null when get polling interval", //$NON-NLS-1$
                    HDMApiLog.DCO_CACHE);
        }
        return dcoInternal.getDeviceClassObjectSpiInternal().getPollingInterval(propertyName);
    }
    
    //DC SPI
    public void refresh(String propertyName) {
        if (BaseSecurity.hasSecurity()) {
            HDMApiDeviceSecurityImpl secImpl = device.getApiDeviceManager().getSecurityImpl();
            // A refresh needs the DCO operation permission, not the set permission used for
            // writes.
            secImpl.checkHomeDevicePermissionDCOOperation(device);
            secImpl.privileged(HDMApiDeviceSecurityImpl.DCO_REFRESH, this, propertyName);
        } else {
            refreshSecure(propertyName);
        }
    }
    
    public void refreshSecure(String propertyName) {
        dcoInternal.getDeviceClassObjectSpiInternal().refresh(propertyName);
    }
    
    //DC SPI
    public Object getFilterProperty(String property) throws HomeDeviceException {
        // Not routed through the security layer; only the internal exception is translated into
        // the public HomeDeviceException.
        try{
            return dcoInternal.getDeviceClassObjectSpiInternal().getFilterProperty(property);
        }catch(HomeDeviceInternalException ex){
            throw HDMApiUtility.createHomeDeviceException(ex);
        }
    }
    
    /**
     * Dispatches by index in a fixed order, and the first match wins: getter, setter, operation,
     * then the "other" getter, setter and operation. The first three are used as found. An "other"
     * mapping counts only when its name is declared by the SPI; otherwise the call goes to
     * otherMethodUnsecure. Example: an index known only as an other getter for "color", on an SPI
     * whose property names lack "color", is handled as an other method.
     */
    public Object methodUnsecure(int index, Object argument, Object[] arguments, boolean hasToValidate) throws Throwable {
        DeviceClassObjectSpiInternal dcoSpiInternal = dcoInternal.getDeviceClassObjectSpiInternal();
        String dcName = dcoSpiInternal.getDeviceClass();
        // Index tables are looked up per device class name, so an index is only meaningful for
        // this DCO's class.
        HDMApiIndexes indexes = device.getApiDeviceManager().getApiLoader().getIndexes(dcName);
        String property = indexes.getPropertyGetter(index);
        if(property != null){
            return getPropertyUnsecure(property);
        }
        property = indexes.getPropertySetter(index);
        if(property != null){
            setPropertyUnsecure(index, property, argument, hasToValidate);
            // Setter calls always return null to the caller.
            return null;
        }
        String operation = indexes.getOperation(index);
        if(operation != null){
            return invokeOperationUnsecure(index, operation, argument, arguments, hasToValidate);
        }
        property = indexes.getOtherPropertyGetter(index);
        if(property != null){
            if(CommonUtility.containsString(dcoSpiInternal.getPropertyNames(), property)){
                return getPropertyUnsecure(property);
            } else {
                return otherMethodUnsecure(index, argument, arguments, hasToValidate);
            }
        }
        property = indexes.getOtherPropertySetter(index);
        if(property != null){
            if(CommonUtility.containsString(dcoSpiInternal.getPropertyNames(), property)){
                setPropertyUnsecure(index, property, argument, hasToValidate);
                return null;
            } else {
                return otherMethodUnsecure(index, argument, arguments, hasToValidate);
            }
        }
        operation = indexes.getOtherOperation(index);
        // An other operation that is missing or not declared by the SPI also falls back to the
        // generic method path.
        if(operation != null && CommonUtility.containsString(dcoSpiInternal.getOperationNames(), operation)){
            return invokeOperationUnsecure(index, operation, argument, arguments, hasToValidate);
        } else {
            return otherMethodUnsecure(index, argument, arguments, hasToValidate);
        }
    }

    /**
     * Only reads go through privilegedHDE, which lets HomeDeviceException through.
     */
    private Object getPropertyUnsecure(String property) throws HomeDeviceException {
        // Reads need no explicit permission check here; under security they go through privileged
        // DCO_GET, which can throw HomeDeviceException.
        if (BaseSecurity.hasSecurity()) {
             return device.getApiDeviceManager().getSecurityImpl().privilegedHDE(
                     HDMApiDeviceSecurityImpl.DCO_GET,
                     this, property);
        } else {
            return getPropertySecure(property);
        }
    }

    public Object getPropertySecure(String property) throws HomeDeviceException {
        try{
            // Reads run no hook validation and no access check here; internal failures become
            // HomeDeviceException.
            return dcoInternal.getDeviceClassObjectSpiInternal().getPropertyInternal(property);
        }catch(HomeDeviceInternalException ex){
            throw HDMApiUtility.createHomeDeviceException(ex);
        }
    }
    
    private void setPropertyUnsecure(int index, String property, Object value, boolean hasToValidate) throws Throwable {
        if (BaseSecurity.hasSecurity()) {
            HDMApiDeviceSecurityImpl secImpl = device.getApiDeviceManager().getSecurityImpl();
            // Permission is checked before privileged DCO_SET; the trailing arguments mirror
            // setPropertySecure's parameters.
            secImpl.checkHomeDevicePermissionDCOSet(device);
            secImpl.privilegedThrowable(HDMApiDeviceSecurityImpl.DCO_SET, this,
                    property, value, null, hasToValidate, index);
        } else {
            setPropertySecure(index, property, value, hasToValidate);
        }
    }

    /**
     * Order matters: hook validation runs first, then the SPI write-access check, then the DCO
     * call. A value rejected by validation therefore never reaches the access check or the device.
     */
    public void setPropertySecure(int index, String property, Object value, boolean hasToValidate) throws Throwable {
        DeviceClassObjectSpiInternal dcoSpiInternal = dcoInternal.getDeviceClassObjectSpiInternal();
        if(hasToValidate){
            validatePropertySecure(property, value);
        }
        try{
            dcoSpiInternal.checkAccessSet(property);
        }catch(HomeDeviceInternalException ex){
            throw HDMApiUtility.createHomeDeviceException(ex);
        }
        // The value travels as the single argument with a null arguments array.
        dco.methodSecure(index, value, null);
    }
    /**
     * Validates the property value through the validate hooks.
     * Does not check caller permissions.
     */
    private void validatePropertySecure(String property, Object value) {
        // Validate hooks receive the device, this DCO, the property, the value and the DA pool
        // manager.
        HDMApiDeviceManager apiDeviceManager = device.getApiDeviceManager();
        DACore da = apiDeviceManager.getDA();
        HookManager hookManager = apiDeviceManager.getApiManager().getHookManager();
        hookManager.getDeviceValidateHookTracker().validateDCOProperty(
                device, dco, property, value, da.getPoolManager());
    }
    
    /**
     * Internal writes find the setter index from both property and value, bypass the security
     * layer and skip hook validation (false), but still pass the SPI access check inside
     * setPropertySecure.
     */
    public void setPropertyInternal(String property, Object value) throws Throwable {
        String dcName = getDeviceClass();
        HDMApiIndexes indexes = device.getApiDeviceManager().getApiLoader().getIndexes(dcName);
        setPropertySecure(indexes.getPropertySetter(property, value), property, value, false);
    }
    
    private Object invokeOperationUnsecure(
            int index, String operation, Object argument, Object[] arguments, boolean hasToValidate
            ) throws Throwable {
        if (BaseSecurity.hasSecurity()) {
            HDMApiDeviceSecurityImpl secImpl = device.getApiDeviceManager().getSecurityImpl();
            // Operations need the DCO operation permission before the privileged DCO_OPERATION
            // call.
            secImpl.checkHomeDevicePermissionDCOOperation(device);
            return secImpl.privilegedThrowable(
                    HDMApiDeviceSecurityImpl.DCO_OPERATION,
                    this, operation, argument, arguments, hasToValidate, index);
        } else {
            return invokeOperationSecure(index, operation, argument, arguments, hasToValidate);
        }
    }

    public Object invokeOperationSecure(
            int index, String operation, Object argument, Object[] arguments, boolean hasToValidate
            ) throws Throwable {
        // Same order as writes: validate, check SPI access, then call the DCO.
        if(hasToValidate){
            validateOperationSecure(operation, argument, arguments);
        }
        DeviceClassObjectSpiInternal dcoSpiInternal = dcoInternal.getDeviceClassObjectSpiInternal();
        try{
            dcoSpiInternal.checkAccessOperation(operation);
        }catch(HomeDeviceInternalException ex){
            throw HDMApiUtility.createHomeDeviceException(ex);
        }
        return dco.methodSecure(index, argument, arguments);
    }
    /**
     * Caller rights are not checked. 
     */
    private void validateOperationSecure(String operation, Object argument, Object[] arguments) {
        // A single argument is wrapped into a one-element array so validate hooks always see an
        // array, e.g. argument 5 becomes {5}. With a null argument the arguments array passes as
        // is. The reassignment only affects validation; methodSecure still gets the original pair.
        arguments = argument != null ? new Object[]{argument} : arguments;
        HDMApiDeviceManager apiDeviceManager = device.getApiDeviceManager();
        DACore da = apiDeviceManager.getDA();
        HookManager hookManager = apiDeviceManager.getApiManager().getHookManager();
        hookManager.getDeviceValidateHookTracker().validateDCOOperation(
                device, dco, operation, arguments, da.getPoolManager());
    }
    
    /**
     * Like setPropertyInternal: the index is resolved from the operation and its arguments, the
     * security layer is bypassed and validation is off, while the SPI access check still runs.
     */
    public Object invokeOperationInternal(String operation, Object argument, Object[] arguments) throws Throwable {
        String dcName = getDeviceClass();
        HDMApiIndexes indexes = device.getApiDeviceManager().getApiLoader().getIndexes(dcName);
        return invokeOperationSecure(indexes.getOperation(operation, argument, arguments), operation, argument, arguments, false);
    }
    
    private Object otherMethodUnsecure(
            int index, Object argument, Object[] arguments, boolean hasToValidate
            ) throws Throwable {
        if (BaseSecurity.hasSecurity()) {
            HDMApiDeviceSecurityImpl secImpl = device.getApiDeviceManager().getSecurityImpl();
            // Unmapped methods are guarded by the operation permission; the privileged arguments
            // are argument, arguments and a null placeholder, followed by hasToValidate and index.
            secImpl.checkHomeDevicePermissionDCOOperation(device);
            return secImpl.privilegedThrowable(
                    HDMApiDeviceSecurityImpl.DCO_OTHER,
                    this, argument, arguments, null, hasToValidate, index);
        } else {
            return otherMethodSecure(index, argument, arguments, hasToValidate);
        }
    }

    public Object otherMethodSecure(int index, Object argument, Object[] arguments, boolean hasToValidate) throws Throwable {
        // Forwards straight to the DCO; unlike the property and operation paths, it runs no hook
        // validation or SPI access check.
        return dco.methodSecure(index, argument, arguments);
    }

    /**
     * Unchecked throwables are rethrown as they are, HomeDeviceException is unwrapped by
     * handleHomeDeviceException, and anything else is wrapped with an "Unknown error" message.
     */
    public static void handleThrowable(Throwable t) {
        if(t instanceof RuntimeException){
            throw (RuntimeException)t;
        } else if(t instanceof Error){
            throw (Error)t;
        } else if(t instanceof HomeDeviceException){
            handleHomeDeviceException((HomeDeviceException)t);
        }
        Utility.throwRuntimeException("Unknown error: "+t.getMessage(), t, HDMApiLog.DEVICES); //$NON-NLS-1$
    }
    
    /**
     * If the cause is unchecked it is rethrown directly; otherwise the exception is wrapped with
     * its code and message in the text.
     */
    public static void handleHomeDeviceException(HomeDeviceException ex) {
        Throwable th = ex.getCause();
        if(th instanceof RuntimeException) {
            throw (RuntimeException)th;
        } else if(th instanceof Error) {
            throw (Error)th;
        } else {
            Utility.throwRuntimeException("WrappedHomeDeviceException: code = " + ex.getCode() + ", " + ex.getMessage(),  //$NON-NLS-1$ //$NON-NLS-2$
                    ex, HDMApiLog.DEVICES);
        }
    }

    public boolean hasRealDCOSpi() {
        return dcoInternal.getDeviceClassObjectSpiInternal().hasRealDCOSpi();
    }

    public boolean hasPropertyNoWriteAccess(String propertyName) throws HomeDeviceInternalException {
        return dcoInternal.getDeviceClassObjectSpiInternal().hasPropertyNoWriteAccess(propertyName);
    }
    
    public void setModifyHooks(DeviceClassObjectModifyHook[] modifyHooks){
        dcoModifyHooks = modifyHooks;
    }

    public void setModifyHooks(DeviceClassObjectModifyHook[] modifyHooks, ServiceReference<DeviceClassObjectModifyHook>[] refs) {
        // Logs the new hook list only when hook debugging is on, so the string is not built
        // otherwise.
        if(HDMApiLog.getDebugHooks()) {
            HDMApiLog.debugHooks("The "+DeviceClassObjectModifyHook.class.getSimpleName()+" of device class object '"+getDeviceClass() //$NON-NLS-1$ //$NON-NLS-2$
                    +"' of device '"+device.getUID()+"' are updated with " //$NON-NLS-1$ //$NON-NLS-2$
                    + CommonUtility.arrayToString(modifyHooks));
        }
        // Hooks and their references are replaced together, keeping the two arrays paired.
        dcoModifyHooks = modifyHooks;
        hookRefs = refs;
    }
    
    public DeviceClassObjectModifyHook[] getModifyHooks() {
        return dcoModifyHooks;
    }

    public ServiceReference<DeviceClassObjectModifyHook>[] getModifyHookReferences() {
        return hookRefs;
    }
    
    public Object modifyPropertyHook(String property, Object value){
        return modifyPropertyHook(dco, property, value);
    }

    /**
     * The field is read once into a local, so a concurrent setModifyHooks does not change a chain
     * already running. Each hook receives the previous hook's output: 2 doubled by A gives 4, and
     * B adding 1 gives 5. If a hook throws, the error is logged and the value reached so far is
     * returned, e.g. 4 when B fails.
     */
    private Object modifyPropertyHook(DeviceClassObject dco, String property, Object value){
        DeviceClassObjectModifyHook[] modifyHooks = dcoModifyHooks;
        if(modifyHooks == null) {
            return value;
        }
        int hooksLength = modifyHooks.length;
        try {
            for (int i = 0; i < hooksLength; i++) {
                value = modifyHooks[i].modifyProperty(device, dco, property, value);
            }
        } catch(Throwable t) {
            HDMApiLog.errorDCOCache(t.getMessage(), t);
        }
        if(HDMApiLog.getDebugHooks()) {
            HDMApiLog.debugHooks("The "+DeviceClassObjectModifyHook.class.getSimpleName()+" modifies property '"+property+"' to '" //$NON-NLS-1$ //$NON-NLS-2$
                    +value+"' of device class object '"+getDeviceClass()+"' from device '"+device.getUID()+'\''); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return value;
    }
    
    /**
     * Exposes the underlying SPI object, translating internal failures into HomeDeviceException.
     */
    public Object getRealSpi() throws HomeDeviceException {
        try {
            return dcoInternal.getDeviceClassObjectSpiInternal().getDeviceClassObjectSpi();
        } catch (HomeDeviceInternalException ex) {
            throw HDMApiUtility.createHomeDeviceException(ex);
        }
    }

    public DeviceClassObjectInternal getDeviceClassObjectInternal() {
        return dcoInternal;
    }
}
