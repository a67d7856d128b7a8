package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.TagsVerifier;
import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiSecurityImpl;
import com.zalnoren.mbs.impl.services.da.daapi.fim.FIMManagerImpl;
import com.zalnoren.mbs.impl.services.da.daapi.fim.ModifyDeviceAdminTask;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.services.da.AdapterInfo;
import com.zalnoren.mbs.services.da.Device;
import com.zalnoren.mbs.services.da.DeviceAdmin;
import com.zalnoren.mbs.services.da.DeviceDescriptor;
import com.zalnoren.mbs.services.da.DeviceItemDescriptor;
import com.zalnoren.mbs.services.da.RemoveArgument;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.EnumConstMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;

/**
 * Implementation of {@code DeviceAdmin}. It represents both the implementation
 * of the <tt>Functional Item</tt> and its <tt>Functional Item Factory</tt>.
 * Provides low level an API for manipulation of the {@code Devices}, such as
 * creation and removing.
 * 
 * @see DeviceAdmin
 * 
 */
public class DeviceAdminImpl implements DeviceAdmin {

	private final static String[] REGISTRATION_CLASSES = {
		DeviceAdmin.class.getName(),
		"com.zalnoren.mbs.services.fim.FunctionalItemFactory",
		"com.zalnoren.mbs.services.fim.FunctionalItem"
	};
	private final static String DEVICE_CLASS = Device.class.getName();
	private final static Class[] CLASS_ARRAY_STRING = new Class[] { String.class };
	private final static String CREATION_METADATA_VERSION = "1.0.0"; //$NON-NLS-1$
	
	private static List<String> objectClass;
	private static Set<String> supportedClasses;
	private static Map<String, Set<String>> attributes;
	
	static {
		// One service registration exposes this object under all three interfaces: the admin, the
		// factory and the item.
		objectClass = Collections.unmodifiableList(Arrays.asList(REGISTRATION_CLASSES));
		supportedClasses = Collections.singleton(DEVICE_CLASS);
		attributes = Collections.singletonMap("supportedClasses", supportedClasses); //$NON-NLS-1$
	}
	
	private BundleContext bc;

	private DACore da;
	private DAApiDeviceManager apiDeviceManager;
	private DAApiDeviceStorage apiDeviceStorage;

	private ServiceRegistration<?> fiFactoryRegistration;
	private Hashtable<String, Object> fiFactoryRegistrationProperties;
	
	private HashMap<String, FieldMetadata> defaultCreationMetadata;
	private CreationMetadata creationMetadata;

	private boolean isFIFactoryRegistered;
	
	private Object lock;
	
	private Set<AdapterInfo> adapterInfos;
	private String name;
	private Set<String> tags;
	
	/**
	 * Creates a new {@code DeviceAdmin} instance and initializes the creation
	 * metadata.
	 * 
	 * @param bc
	 *            the framework context for bundles
	 * @param da
	 *            an instance of the DA
	 * @param apiDeviceManager
	 *            the manager of the DA API devices
	 * @param apiDeviceStorage
	 *            the storage for the DA API devices
	 * @param lock
	 *            the API lock
	 */
	public DeviceAdminImpl(BundleContext bc,
						   DACore da,
						   DAApiDeviceManager apiDeviceManager,
						   DAApiDeviceStorage apiDeviceStorage,
						   Object lock) {
		this.bc = bc;
		this.da = da;
		this.apiDeviceManager = apiDeviceManager;
		this.apiDeviceStorage = apiDeviceStorage;
		
		this.lock = lock;
		
		this.isFIFactoryRegistered = false;
		
		// Starts empty until protocolAdaptersChanged fills it, so getAdapterInfos never returns
		// null.
		this.adapterInfos = CommonUtility.emptySet();
		this.name = "Device Admin"; //$NON-NLS-1$
		this.tags = CommonUtility.emptySet();
		
		initCreationMetadata();
	}
	
	/** Sets the DeviceAdmin name and tags. */
	public void loadAdmin(String name, Set<String> tags) {
		this.name = name;
		this.tags = tags;
	}
	
	/** Unregisters this {@code DA API Device Admin}. */
	public void close() {
		unregisterFIFactory();
	}
	
	public Set<AdapterInfo> getAdapterInfos() {
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessRead(
					this, "adapterInfos"); //$NON-NLS-1$
		}
		
		return adapterInfos;
	}
	
	/**
	 * Regenerates the current set of {@code AdapterInfos}. If the <tt>Functional
	 * Item</tt> is currently registered, posts a {@code FunctionalItemEvent} for
	 * the property change.
	 */
	public void protocolAdaptersChanged() {
		// The new set is built first so the event can carry both the new and old values before the
		// field is replaced.
		Set newAdapterInfos = getAdapterInfosInternal();
		
		if (isFIFactoryRegistered) {
			// Events are posted once the DA is initialized, or during startup when it is
			// configured to emit all events initially. They are never posted while the platform is
			// stopping.
			if (da.isInitialized() || DACore.hasToCreateAllEventsInitially) {
				if (!da.isPlatformStopping()) {
					Event event = FunctionalItemEvent.propertyChangedEvent(this, "adapterInfos", newAdapterInfos, adapterInfos); //$NON-NLS-1$
					FIMManagerImpl fimManager = apiDeviceManager.getFIMManager();
					fimManager.addFIMTask(fimManager.getEventTaskPool().get(event, null, false));
				}
			}
		}
		
		adapterInfos = newAdapterInfos;
	}
	
	/**
	 * Returns an unmodifiable set of the current {@code AdapterInfos}. It cannot
	 * be null.
	 * 
	 * @return an unmodifiable set of the <tt>AdapterInfos</tt>
	 */
	private Set<AdapterInfo> getAdapterInfosInternal() {
		Collection adapterInfos = apiDeviceManager.getAdapterInfos();
		
		// An empty source gives the shared empty set rather than a new wrapper.
		if (adapterInfos.isEmpty()) {
			return CommonUtility.emptySet();
		}
		
		// The adapter infos are copied into a new set, so later changes in the manager do not show
		// through the returned set.
		return Collections.unmodifiableSet(new HashSet(adapterInfos));
	}
	
	public AdapterInfo getAdapterInfo(String name) {
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessExec(
					this, "getAdapterInfo"); //$NON-NLS-1$

			DAApiDevicesSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			// The numeric selector chooses which secure method the privileged helper calls. Each
			// public entry point uses its own code, 1 to 8.
			return (AdapterInfo)secImpl.privileged(DAApiDevicesSecurityImpl.DA_GET_ADAPTER,
					this, name);
		}
		else {
			return getAdapterInfoSecure(name);
		}
	}

	/**
	 * Gets the {@code AdapterInfo} with specified name.
	 * 
	 * @param name
	 *            the name of the <tt>AdapterInfo</tt>
	 * 
	 * @return the <tt>AdapterInfo</tt> with the specified name or null if not
	 *         presented
	 * 
	 * @throws IllegalArgumentException
	 *             if the specified name is null
	 * 
	 * @see DeviceAdmin#getAdapterInfo(String)
	 */
	public AdapterInfo getAdapterInfoSecure(String name) {
		if (name == null) {
			Utility.throwIllegalArgumentException(
				"The specified protocol adapter name is null, when get AdapterInfo", //$NON-NLS-1$
				DAApiLog.DEVICES);
		}
		
		return apiDeviceManager.getAdapterInfo(name);
	}

	/**
	 * Removes specified device passing operation to the removeSecure
	 * method.
	 *
	 * @param uid Specifies the uid
	 */
	public void remove(String uid) {
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessExec(
					this, "remove"); //$NON-NLS-1$

			DAApiDevicesSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			secImpl.privileged(DAApiDevicesSecurityImpl.DA_REMOVE,
					this, uid);
		}
		else {
			removeSecure(uid);
		}
	}

	/**
	 * Removes specified device passing operation to the removeDeviceSecure
	 * method with the null remove argument.
	 *
	 * @param uid Specifies the uid
	 */
	public void removeSecure(String uid){
		 removeDeviceSecure(uid, false, null);
	}

	/**
	 * Removes specified device passing operation to the removeDeviceSecure
	 * method with the specified remove argument.
	 *
	 * @param uid Specifies the uid
	 * @param removeArgument specified remove argument
	 */
	public void removeDevice(String uid, RemoveArgument removeArgument) {
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessExec(
					this, "remove"); //$NON-NLS-1$

			DAApiDevicesSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			secImpl.privileged(DAApiDevicesSecurityImpl.DA_REMOVE_ARGUMENTS,
					this, uid, removeArgument);
		}
		else {
			removeDeviceSecure(uid, removeArgument);
		}
	}

	/**
	 * Removes specified device passing operation to the removeDeviceSecure
	 * method with the specified remove argument.
	 *
	 * @param uid Specifies the uid
	 * @param removeArgument specified remove argument
	 */
	public void removeDeviceSecure(String uid, RemoveArgument removeArgument){
        if (removeArgument == null) {
            Utility.throwIllegalArgumentException(
                  "An application remove device with 'null' RemoveArgument", //$NON-NLS-1$
                  DAApiLog.DEVICES);
        }
		removeDeviceSecure(uid, true, removeArgument);
	}

	/**
	 * Removes a {@code Device} that is identified by specified UID.
	 * <p>
	 * The remove argument is mapped to its internal code and the removal is
	 * performed by {@code OperationRemoveManualFromDAApi}. Its result code
	 * determines whether to wait for the queued tasks or which exception to
	 * throw.
	 * 
	 * @param uid
	 *            the uid of <tt>Device</tt>
	 * @param removeArgument an argument for removing a device.
	 * 
	 * @throws IllegalStateException
	 *             if <tt>DeviceAdmin</tt> was not registered
	 * 
	 * @see Device#remove()
	 * @see DeviceAdmin#cancelRemove(String)
	 * @see RemoveArgument
	 */
	private void removeDeviceSecure(String uid, boolean hasRemoveArguments, RemoveArgument removeArgument) {
		// Removal is refused until the factory is registered, and again after close().
		if (!isFIFactoryRegistered) {
			Utility.throwIllegalStateException("The DeviceAdmin is not registered", DAApiLog.FIM); //$NON-NLS-1$
		}

		OperationRemoveManualFromDAApi operationRemoveDA = new OperationRemoveManualFromDAApi(apiDeviceManager);
		int removeArgumentInternal = -1;
		if (removeArgument != null) {
			// The enum is mapped to the internal remove codes the operation expects: FORCE=2,
			// FORCE_RESET=3, POSTPONE=4, POSTPONE_RESET=5.
			switch (removeArgument) {
				case FORCE:
					removeArgumentInternal = 2;
					break;
				case POSTPONE:
					removeArgumentInternal = 4;
					break;
				case FORCE_RESET:
					removeArgumentInternal = 3;
					break;
				case POSTPONE_RESET:
					removeArgumentInternal = 5;
					break;
				default:
					//Not acceptable value in this case
			}
		}
		// -1 is passed when no argument was given. hasRemoveArguments tells the operation whether
		// that -1 means "none", which is the removeSecure path, or an unmapped value.
		operationRemoveDA.removeHomeDeviceSecure(uid, hasRemoveArguments, removeArgumentInternal);

		int apiCode = operationRemoveDA.getApiCode();
		// Only code 11 is success, and it then blocks until the queued removal tasks finish. 21
		// and 22 rethrow the stored exception or error, 23 becomes IllegalStateException, and
		// anything else becomes IllegalArgumentException.
		switch (apiCode) {
			case 11:
				operationRemoveDA.waitTasks();
				break;
			case 21:
				throw operationRemoveDA.getException();
			case 22:
				throw operationRemoveDA.getError();
			case 23:
				throw new IllegalStateException(operationRemoveDA.getErrorMessage());
		default:
			// any other result code is reported as an illegal argument
			throw new IllegalArgumentException(operationRemoveDA.getErrorMessage());
		}
	}

	/**
	 * Removes the {@code Device} with specified UID from the remove in progress state.
	 * 
	 * @param uid
	 *            the uid of <tt>Device</tt>
	 * 
	 * @see Device#remove()
	 * @see DeviceAdmin#removeDevice(String, RemoveArgument)
	 */
	public void cancelRemove(String uid) {
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessExec(
					this, "cancelRemove"); //$NON-NLS-1$

			DAApiDevicesSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			secImpl.privileged(DAApiDevicesSecurityImpl.DA_CANCEL_REMOVE,
					this, uid);
		}
		else {
			cancelRemoveSecure(uid);
		}
	}

	/**
	 * Cancels the pending removal of the {@code Device} with specified UID.
	 * 
	 * @param uid
	 *            the uid of <tt>Device</tt>
	 * 
	 * @throws IllegalStateException
	 *             if <tt>DeviceAdmin</tt> was not registered
	 * @throws IllegalArgumentException
	 *             if the cancel operation is not supported or fails with an
	 *             illegal state
	 * 
	 * @see Device#remove()
	 * @see DeviceAdmin#cancelRemove(String)
	 * @see RemoveArgument
	 */
	public void cancelRemoveSecure(String uid){
		if (!isFIFactoryRegistered) {
			Utility.throwIllegalStateException("The DeviceAdmin is not registered", DAApiLog.FIM); //$NON-NLS-1$
		}

		// Both failure kinds surface to the caller as IllegalArgumentException. An
		// IllegalStateException is also logged in full when device debugging is on.
		try {
			OperationCancelRemoveDA operationRemoveDA = new OperationCancelRemoveDA(apiDeviceManager);
			operationRemoveDA.cancelRemoveHomeDeviceSecure(uid);
		} catch (UnsupportedOperationException ex) {
			Utility.throwIllegalArgumentException(ex.getMessage(), DAApiLog.DEVICES);
		} catch (IllegalStateException ex) {
			if (DAApiLog.getDebugDevices()) {
				DAApiLog.debugDevices(ex.getMessage(), ex);
			}
			Utility.throwIllegalArgumentException(ex.getMessage(), DAApiLog.DEVICES);
		}
	}
	
	public String getUID() {
		// A fixed UID. It is used both as the "uid" service property and as the factory id in the
		// creation metadata.
		return "da:device:admin"; //$NON-NLS-1$
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessWrite(
					this, "name"); //$NON-NLS-1$

			DAApiDevicesSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			secImpl.privileged(DAApiDevicesSecurityImpl.DA_SET_NAME, 
					this, name);
		}
		else {
			setNameSecure(name);
		}
	}
	
	/**
	 * Sets specified name as {@code DeviceAdmin} name.
	 * 
	 * @param name
	 *            the name to set
	 */
	public void setNameSecure(String name) {
		ModifyDeviceAdminTask modifyDeviceAdminTask;
		
		// The lock keeps the name change, storage write and event queueing atomic against other
		// API calls. The wait happens after the lock is released, so the modify task can take the
		// lock itself.
		synchronized (lock) {
			if (da.isClosed()) {
				return;
			}
	
			// Setting the same name, including null over null, does nothing: nothing is stored and
			// no event is sent.
			if (name == null) {
				if (this.name == null) {
					return;
				}
			} else if (name.equals(this.name)) {
				return;
			}
			
			String oldName = this.name;
			this.name = name;
	
			// The new name is persisted even when the factory isn't registered, so it survives a
			// restart.
			apiDeviceStorage.storeDeviceAdmin(this);
			
			if (!isFIFactoryRegistered) {
				return;
			}
			
			FIMManagerImpl fimManager = apiDeviceManager.getFIMManager();
			if (!da.isPlatformStopping()) {
				Event event = FunctionalItemEvent.propertyChangedEvent(this, "name", name, oldName); //$NON-NLS-1$
				fimManager.addFIMTask(fimManager.getEventTaskPool().get(event, null, false));
			}
			
			modifyDeviceAdminTask = fimManager.getModifyDeviceAdminTaskPool().get(apiDeviceManager);
			// If the FIM manager refuses the task, there is nothing to wait for.
			if (!fimManager.addFIMTask(modifyDeviceAdminTask)) {
				return;
			}
		}
		
		// The caller blocks until the registration properties reflect the new name.
		FIMManagerImpl.waitTask(modifyDeviceAdminTask);
	}

	public Set<String> getTags() {
		return tags;
	}
	
	public void setTags(Set<String> tags) {
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessWrite(
					this, "tags"); //$NON-NLS-1$
			
			DAApiDevicesSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			secImpl.privileged(DAApiDevicesSecurityImpl.DA_SET_TAGS, 
					this, tags);
		}
		else {
			setTagsSecure(tags);
		}
	}
	
	/**
	 * Sets specified tags of {@code DeviceAdmin}.
	 * 
	 * @param tags
	 *            the tags to set
	 * 
	 * @throws IllegalArgumentException
	 *             if specified tags is null
	 */
	public void setTagsSecure(Set<String> tags) {
		if (tags == null) {
			Utility.throwIllegalArgumentException(
					"The DeviceAdmin tags cannot be null", DAApiLog.DEVICES); //$NON-NLS-1$
			return;
		}
		
		// Tags are verified and made unmodifiable before the lock is taken, so the equality check
		// compares the normalized set.
		tags = TagsVerifier.verify(tags, LogInternal.log, DAApiLog.DEVICES).getUnmodifiableTags();
		
		ModifyDeviceAdminTask modifyDeviceAdminTask;
		
		synchronized (lock) {
			if (da.isClosed()) {
				return;
			}
			
			// An unchanged tag set does nothing: it is not stored and no event is sent.
			if (tags.equals(this.tags)) {
				return;
			}
			
			Set oldTags = this.tags;
			this.tags = tags;
	
			apiDeviceStorage.storeDeviceAdmin(this);
	
			if (!isFIFactoryRegistered) {
				return;
			}
			
			FIMManagerImpl fimManager = apiDeviceManager.getFIMManager();
			if (!da.isPlatformStopping()) {
				Event event = FunctionalItemEvent.propertyChangedEvent(this, "tags", this.tags, oldTags); //$NON-NLS-1$
				fimManager.addFIMTask(fimManager.getEventTaskPool().get(event, null, false));
			}
			
			modifyDeviceAdminTask = fimManager.getModifyDeviceAdminTaskPool().get(apiDeviceManager);
			if (!fimManager.addFIMTask(modifyDeviceAdminTask)) {
				return;
			}
		}

		// The caller blocks until the registration properties reflect the new tags.
		FIMManagerImpl.waitTask(modifyDeviceAdminTask);
	}
	
	public Map<String, ?> getAttributes() {
		return attributes;
	}
	
	public List<String> getObjectClass() {
		return objectClass;
	}
	
	public ItemMetadata getItemMetadata() {
		return da.getFIHelper().getFIHelper().getItemMetadata(DeviceAdmin.class);
	}
	
	public Set<String> getSupportedClasses() {
		return supportedClasses;
	}

	public Device create(String className, Map<String, ?> mcProps) {
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessExec(
					this, "create"); //$NON-NLS-1$

			DAApiDevicesSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			return (DeviceImpl)secImpl.privileged(DAApiDevicesSecurityImpl.DA_CREATE,
					this, className, mcProps);
		}
		else {
			return createSecure(className, mcProps);
		}
	}
	
	/**
	 * Creates a {@code Device} with the specified properties.
	 * <p>
	 * The class name represents the type of the <tt>Functional Item</tt> which
	 * will be created. In this case the class can be only 'com.zalnoren.mbs.services.da.Device'.
	 * <p>
	 * The map represents the creation item properties/attributes. Must be
	 * different than null.
	 * 
	 * @param className
	 *            the class name of the <tt>Functional Item</tt> which to be
	 *            created
	 * @param mcProps
	 *            creation item properties/attributes
	 * 
	 * @return the created Functional Item
	 * 
	 * @see CreationMetadata
	 * @see Device
	 * 
	 */
	public DeviceImpl createSecure(String className, Map<String, ?> mcProps) {
		if (!isFIFactoryRegistered) {
			Utility.throwIllegalStateException("The DeviceAdmin is not registered", DAApiLog.FIM); //$NON-NLS-1$
		}

		// Device is the only class this factory supports; any other name, null included, is
		// rejected.
		if (!DEVICE_CLASS.equals(className)) {
			Utility.throwIllegalArgumentException("The class '" + className + "' is not supported by DeviceAdmin", DAApiLog.DEVICES); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (mcProps == null) {
			Utility.throwIllegalArgumentException("The creation item properties must not be null", DAApiLog.DEVICES); //$NON-NLS-1$
		}
		
		return new DeviceAdminCreateDevice(apiDeviceManager, lock).create(mcProps);
	}
	
	public Device createDevice(DeviceDescriptor deviceDescriptor) {
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessExec(
					this, "create"); //$NON-NLS-1$

			DAApiDevicesSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			return (DeviceImpl)secImpl.privileged(DAApiDevicesSecurityImpl.DA_CREATE_DEVICE,
					this, deviceDescriptor);
		}
		else {
			return createDeviceSecure(deviceDescriptor);
		}
	}
	
	/**
	 * Creates a {@code Device} with the specified device descriptor.
	 * 
	 * @param deviceDescriptor
	 *            the device descriptor used for creation of the device
	 * 
	 * @return the created device
	 * 
	 * @throws IllegalArgumentException
	 *             if the device descriptor is null
	 * @throws IllegalStateException
	 *             if the DeviceAdmin is not registered
	 * 
	 */
	public Device createDeviceSecure(DeviceDescriptor deviceDescriptor) {
		// The descriptor is checked before the registration state, the reverse of createSecure's
		// order, so which exception a caller gets differs between the two create paths.
		if (deviceDescriptor == null) {
			Utility.throwIllegalArgumentException("The device descriptor used for creation of the device must not be null", DAApiLog.DEVICES); //$NON-NLS-1$
		}
		
		if (!isFIFactoryRegistered) {
			Utility.throwIllegalStateException("The DeviceAdmin is not registered", DAApiLog.FIM); //$NON-NLS-1$
		}
		
		return new DeviceAdminCreateDevice(apiDeviceManager, lock).create(deviceDescriptor);
	}
	
	/**
	 * Initializes the {@code CreationMetadata} for {@code Device}s.
	 * 
	 * @see CreationMetadata
	 */
	private void initCreationMetadata() {
		// The map is sized for the five fields it holds, with load factor 1.0 so it never
		// rehashes.
		defaultCreationMetadata = new HashMap<>(6, 1.0f);

		FieldMetadata uidMetadata = 
			FieldMetadata.createGenericFieldMetadata(
				"uid", //$NON-NLS-1$
				CLASS_ARRAY_STRING, 
				"The UID of the Device.", //$NON-NLS-1$
				null, null, null);
		defaultCreationMetadata.put("uid", uidMetadata); //$NON-NLS-1$
		
		FieldMetadata nameMetadata = 
			FieldMetadata.createGenericFieldMetadata(
				"name", //$NON-NLS-1$
				CLASS_ARRAY_STRING, 
				"The name of the Device.", //$NON-NLS-1$
				null, null, null);
		defaultCreationMetadata.put("name", nameMetadata); //$NON-NLS-1$

		FieldMetadata tagsMetadata = 
			FieldMetadata.createGenericFieldMetadata(
				"tags", //$NON-NLS-1$
				new Class[] { Set.class, String.class }, 
				"The tags of the Device.", //$NON-NLS-1$
				null, null, null);
		defaultCreationMetadata.put("tags", tagsMetadata); //$NON-NLS-1$
		
		FieldMetadata attributesMetadata = 
			FieldMetadata.createGenericFieldMetadata(
				"attributes", //$NON-NLS-1$
				new Class[] { Map.class, String.class }, 
				"The Device attributes with their JSON representation.", //$NON-NLS-1$
				null, null, null);
		defaultCreationMetadata.put("attributes", attributesMetadata); //$NON-NLS-1$
		
		// The items field is typed as a Collection of DeviceItemDescriptor, with bean metadata
		// describing each element.
		FieldMetadata itemsMetadata = 
			FieldMetadata.createBeanFieldMetadata(
				"items", //$NON-NLS-1$
				new Class[] { Collection.class, DeviceItemDescriptor.class }, 
				initItemMetadata(da), 
				"The Device items to be added.", //$NON-NLS-1$
				null, null);
		defaultCreationMetadata.put("items", itemsMetadata); //$NON-NLS-1$
	}
	
	/**
	 * Gets {@code BeanMetadata} by {@code DeviceItemDescriptor}.
	 * 
	 * @return the bean metadata of the specified device item descriptor
	 * 
	 * @see BeanMetadata
	 */
	private static BeanMetadata initItemMetadata(DACore da) {
		return da.getFIHelper().getBeanMetadata(DeviceItemDescriptor.class, LogInternal.log, DAApiLog.FIM);
	}
	
	/**
	 * Creates {@code CreationMetadata} with updated {@code Protocol Adapter}s.
	 * 
	 * @return a new CreationMetadata instance or null if the supported
	 *         {@code Protocol Adapter}s are not changed and therefore there is no
	 *         need to perform an update
	 * 
	 * @see FunctionalItemFactory#getCreationMetadata(String)
	 */
	private CreationMetadata createCreationMetadata() {
		HashMap tempMetadata = new HashMap(defaultCreationMetadata);
		
		Set adapterInternals = apiDeviceManager.getDeviceManager().getAdapterInternals();
		int size = adapterInternals.size();
		
		if (size > 0) {
			ArrayList tempEnumsAdapters = new ArrayList(size);
	
			for (Iterator iter = adapterInternals.iterator(); iter.hasNext();) {
				AdapterInternal adapterInternal = (AdapterInternal) iter.next();
				
				// Adapters without a create operation are left out, so the "adapter.name" enum
				// lists only adapters that can create devices.
				if (!Utility.hasCreateOperation(adapterInternal)) {
					continue;
				}
				
				String name = adapterInternal.getAdapterName();
		
				tempEnumsAdapters.add(new EnumConstMetadata(name, name));
			}

			// Only a change in the set of create-capable adapters forces re-registration. For
			// example, adapters {A,B} after {B,A} compare equal, and null is returned.
			if (creationMetadata != null) {
				Map oldFieldMetadata = creationMetadata.getFields();
				FieldMetadata oldMetadata = (FieldMetadata)oldFieldMetadata.get("adapter.name"); //$NON-NLS-1$
				List oldEnums = oldMetadata == null ? null : oldMetadata.getEnumConsts();
	
				if (equals(tempEnumsAdapters, oldEnums)) {
					return null;
				}
			}
	
			// When no adapter can create, no "adapter.name" field is added and only the default
			// fields are published.
			if (tempEnumsAdapters.size() > 0) {
				List enums = Collections.unmodifiableList(tempEnumsAdapters);
	
				FieldMetadata adapterMetadata = 
					FieldMetadata.createEnumFieldMetadata(
						"adapter.name", //$NON-NLS-1$
						CLASS_ARRAY_STRING, 
						enums, 
						"The protocol adapter name of the Device.", //$NON-NLS-1$
						null, null);
				tempMetadata.put("adapter.name", adapterMetadata); //$NON-NLS-1$
			}
		}

		// Every call builds a new map from the defaults, so the stored defaults are never changed
		// by adapter fields.
		return new CreationMetadata(CREATION_METADATA_VERSION, getUID(), Collections.unmodifiableMap(tempMetadata));
	}
	
	/**
	 * Compares two {@code EnumConstMetadata} lists for equality. The elements
	 * are compared with {@code equals}.
	 * 
	 * @param newEnums
	 *            the current field's {@code EnumConstMetadata} list
	 * @param oldEnums
	 *            the field's {@code EnumConstMetadata} list to compare with
	 * 
	 * @return true if the sizes and contents of the both lists are equal
	 */
	private static boolean equals(ArrayList newEnums, List oldEnums) {
		int size = newEnums.size();

		// A missing old enum field counts as equal only when there are now no create-capable
		// adapters either.
		if (oldEnums == null) {
			return size == 0;
		}
		
		if (size != oldEnums.size()) {
			return false;
		}

		// Membership is tested with indexOf, so order doesn't matter. Sizes were already checked
		// equal, so duplicates in one list could still match a different multiset.
		for (int i = 0; i < size; i++) {
			if (oldEnums.indexOf(newEnums.get(i)) == -1) {
				return false;
			}
		}
		
		return true;
	}

	public CreationMetadata getCreationMetadata(String className) {
		if (DEVICE_CLASS.equals(className)) {
			return creationMetadata;
		}
		
		// The thrown exception is expected to end the call; null is returned only so the method
		// compiles.
		Utility.throwIllegalArgumentException("The class '" + className + "' is not supported by DeviceAdmin", DAApiLog.DEVICES); //$NON-NLS-1$ //$NON-NLS-2$
		return null;
	}
	
	/**
	 * Updates {@code CreationMetadata} and registration of the
	 * {@code DeviceAdmin}.
	 * 
	 * @param isInitial true for the initial registration, when the factory
	 *  (DeviceAdmin) isn't registered yet
	 */
	public void updateFIFactory(boolean isInitial) {
		if (da.isClosed()) {
			return;
		}

		// Later updates apply only while registered; only the initial call may register from
		// scratch.
		if (!isInitial && !isFIFactoryRegistered) {
			return;
		}
		
		// Failures are logged, not rethrown, so a caller updating adapters is not interrupted.
		// Logging is skipped once the DA is closed, since failures are expected during shutdown.
		try {
			updateFIFactoryInternal();
		} catch (Throwable t) {
			if (!da.isClosed()) {
				DAApiLog.errorFIM(t.getMessage(), t);
			}
		}
		
		// An update that finds the DA closed still unregisters the factory, so no stale service
		// outlives the DA.
		if (!da.isClosed()) {
			return;
		}
		
		close();
	}
	
	/**
	 * Updates {@code CreationMetadata} and registration of the
	 * {@code DeviceAdmin}.
	 * 
	 * @throws Throwable if exception occurs
	 */
	private void updateFIFactoryInternal() throws Throwable {
		CreationMetadata newCreationMetadata = createCreationMetadata();
		
		// A null result means the adapter enum is unchanged, so the current registration is kept
		// as it is.
		if (newCreationMetadata == null) {
			return;
		}
		
		// The service is unregistered and registered again, not given new properties, because
		// creation metadata is not a service property. Listeners see the old factory go away and a
		// new one appear.
		if (isFIFactoryRegistered) {
			unregisterFIFactory();
		}
		
		creationMetadata = newCreationMetadata;
		if (fiFactoryRegistrationProperties == null) {
			createRegistrationProperties();
		}

		// The flag is raised before registerService so listeners reacting to the new registration
		// already see it as registered. It is lowered again if registration throws, and the
		// throwable is rethrown for updateFIFactory to log.
		isFIFactoryRegistered = true;
		try {
			fiFactoryRegistration = 
				bc.registerService(REGISTRATION_CLASSES, this, fiFactoryRegistrationProperties);
		} catch (Throwable t) {
			isFIFactoryRegistered = false;
			throw t;
		}
	}
	
	/**
	 * Deactivates and unregisters {@code DeviceAdmin}.
	 */
	private void unregisterFIFactory() {
		// The flag is cleared first so create, remove and setter calls stop queueing work while
		// the registration is torn down.
		isFIFactoryRegistered = false;
		
		ServiceRegistration fiFactoryRegistration;
		
		// The registration is swapped out under the lock so only one caller gets a non-null
		// reference and unregisters it. The unregister call itself runs outside the lock.
		synchronized (lock) {
			fiFactoryRegistration = this.fiFactoryRegistration;
			this.fiFactoryRegistration = null;
		}
		
		if (fiFactoryRegistration != null) {
			try {
				fiFactoryRegistration.unregister();
			} catch (Throwable t) {
				// suppress if unregistration fails
			}
		}
	}

	public boolean isFIFactoryRegistered() {
		return isFIFactoryRegistered;
	}
	
	/**
	 * Modifies corresponding service registration properties if they are changed
	 * (name, tags).
	 */
	public void modifyFIFactory() {
		ServiceRegistration fiFactoryRegistration;
		
		synchronized (lock) {
			if (da.isClosed()) {
				return;
			}

			// With no registration there are no service properties to update.
			if (this.fiFactoryRegistration == null) {
				return;
			}
			
			fiFactoryRegistration = this.fiFactoryRegistration;
		}
		
		// The properties are rewritten in place. setProperties is called only when name or tags
		// actually changed.
		final boolean equals = modifyRegistrationProperties();

		if (equals) {
			return;
		}
		
		try {
			// An IllegalStateException here means the registration was unregistered concurrently,
			// and is ignored.
			fiFactoryRegistration.setProperties(fiFactoryRegistrationProperties);
		} catch (IllegalStateException ise) {
			// Suppress if unregistration has started
		}
	}
	
	/**
	 * Creates service registration properties and updates their values with those
	 * from {@code modifyRegistrationProperties()} method. The properties cannot be
	 * null.
	 */
	private void createRegistrationProperties() {
		// The table starts with the shared "supportedClasses" attribute and a fixed "uid", then
		// takes the name and tags.
		fiFactoryRegistrationProperties = new Hashtable<>(4, 1.0f);
		fiFactoryRegistrationProperties.putAll(getAttributes());
		fiFactoryRegistrationProperties.put("uid", getUID()); //$NON-NLS-1$
		
		modifyRegistrationProperties();
	}
	
	/**
	 * Modifies service registration properties (name, tags).
	 * @return {@code true} if registration name and tags are equal to those
	 *         in corresponding properties and {@code false} otherwise
	 */
	private boolean modifyRegistrationProperties() {
		boolean equals;
		String name = this.name;
		{
			if (name != null) {
				equals = name.equals(fiFactoryRegistrationProperties.get("name")); //$NON-NLS-1$
				if (!equals) {
					fiFactoryRegistrationProperties.put("name", name); //$NON-NLS-1$
				}
			} else {
				// A null name is published by leaving the key out, because a Hashtable cannot hold
				// null values.
				equals = fiFactoryRegistrationProperties.get("name") == null; //$NON-NLS-1$
				if (!equals) {
					fiFactoryRegistrationProperties.remove("name"); //$NON-NLS-1$
				}
			}
		}
		
		{
			Set tags = this.tags;
			// Short-circuits so a single mismatch keeps the result false, yet "tags" is always
			// re-put so the table holds the live set. Tags can't be null here: the constructor
			// seeds an empty set and setTagsSecure rejects null, though loadAdmin stores its
			// argument unchecked.
			equals = equals && tags.equals(fiFactoryRegistrationProperties.get("tags")); //$NON-NLS-1$
			fiFactoryRegistrationProperties.put("tags", tags); //$NON-NLS-1$
		}
		
		return equals;
	}

	public DAApiDeviceStorage getApiDeviceStorage() {
		return apiDeviceStorage;
	}
	
}
