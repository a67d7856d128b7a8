/*
 * Provides the administrative side of home device management: looking devices up by filter,
 * adapter or UID, listing protocol adapters, and adding, removing, searching and cancelling
 * removal of devices. Most public methods first ask BaseSecurity.hasSecurity(); when it is on,
 * they hand the request to the security implementation's privileged dispatch, tagged with an HDA_
 * constant and this instance, and the add, remove, search and cancel paths check admin permission
 * first. When security is off, they call the matching *Secure method directly. The *Secure methods
 * do the work through the single shared HDMApiDeviceManager and its device manager.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.HomeDeviceAdmin;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Implementation of HomeDeviceAdmin interface.
 * <p>
 * HomeDeviceAdmin is a separate interface containing all administrative methods related to Home Devices.
 * 
 */
public class HomeDeviceAdminImpl implements HomeDeviceAdmin {
	/**
	 * Set once by the constructor; every lookup and operation in this class goes through it.
	 */
	private HDMApiDeviceManager apiDeviceManager;

	public HomeDeviceAdminImpl(HDMApiDeviceManager apiDeviceManager) {
		this.apiDeviceManager = apiDeviceManager;
	}

// -------------------------------------------------------------------------------
//  							Retrieving Home Devices
// -------------------------------------------------------------------------------

	public HomeDevice[] getHomeDevices(String filter) throws InvalidSyntaxException {
		// This overload has no security branch of its own; the manager's unsecure lookup decides
		// access, and HDMApiUtility.getHomeDevices turns a null list into a null array.
		ArrayList<HomeDeviceImpl> devices = apiDeviceManager.getHomeDevicesUnsecure(filter);
		return HDMApiUtility.getHomeDevices(devices);
	}

	public HomeDevice[] getHomeDevices(ProtocolAdapterInfo protocolAdapterInfo, String filter) throws InvalidSyntaxException {
		ArrayList<HomeDeviceImpl> devices = this.getHomeDevicesUnsecure(protocolAdapterInfo, filter);
		return HDMApiUtility.getHomeDevices(devices);
	}

	private ArrayList<HomeDeviceImpl> getHomeDevicesUnsecure(ProtocolAdapterInfo info, String filter) throws InvalidSyntaxException {
		// With security on, the privileged lookup result is narrowed by getAccessibleHomeDevices,
		// so the caller only sees devices it may access; a null list stays null.
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			@SuppressWarnings("unchecked")
			ArrayList<HomeDeviceImpl> devices = (ArrayList<HomeDeviceImpl>) secImpl.privilegedSyntax(HDMApiDeviceSecurityImpl.HDA_GET_DEVICES_ADAPTER, this, info, filter);
			return (devices != null) ? HDMApiDeviceSecurityImpl.getAccessibleHomeDevices(apiDeviceManager.getDA(), devices) : null;
		}
		return this.getHomeDevicesSecure(info, filter);
	}

	public ArrayList<HomeDeviceImpl> getHomeDevicesSecure(ProtocolAdapterInfo info, String filter) throws InvalidSyntaxException {
		// A null adapter info is reported through Utility.throwIllegalArgumentException under the
		// DEVICES log tag.
		if (info == null) {
			Utility.throwIllegalArgumentException("The parameter ProtocolAdapterInfo is null", HDMApiLog.DEVICES);
			return null;
		}
		String adapterName = info.getName();
		return this.apiDeviceManager.getHomeDevicesSecure(adapterName, filter);
	}

	@Override
	public HomeDevice getHomeDevice(String uid) {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			HomeDeviceImpl device = (HomeDeviceImpl) secImpl.privileged(HDMApiDeviceSecurityImpl.HDA_GET_DEVICE, this, uid);
			// A device is returned only if it exists and the caller has permission for it, so a
			// missing device and a forbidden one both come back as null.
			return (device != null && secImpl.hasHomeDevicePermission(device)) ? device : null;
		}
		return this.getHomeDeviceSecure(uid);
	}

	public HomeDeviceImpl getHomeDeviceSecure(String uid) {
		return this.apiDeviceManager.getHomeDeviceSecure(uid);
	}

	public ProtocolAdapterInfo[] getProtocolAdapterInfos() {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			return (ProtocolAdapterInfo[]) secImpl.privileged(HDMApiDeviceSecurityImpl.HDA_GET_ADAPTERS, this);
		}
		return this.getProtocolAdapterInfosSecure();
	}

	public ProtocolAdapterInfo[] getProtocolAdapterInfosSecure() {

		Set<AdapterInternal> adapterInternals = apiDeviceManager.getDeviceManager().getAdapterInternals();
		// The array is sized from the adapter set and filled in the set's iteration order; each
		// raw adapter info object is cast to ProtocolAdapterInfo.
		ProtocolAdapterInfo[] adapterInfos = new ProtocolAdapterInfo[adapterInternals.size()];
		int i = 0;
		for (AdapterInternal adapterInternal : adapterInternals) {
			adapterInfos[i++] = (ProtocolAdapterInfo) adapterInternal.getRawAdapterInfo();
		}
		return adapterInfos;
	}

	public ProtocolAdapterInfo getProtocolAdapterInfo(String name) {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			return (ProtocolAdapterInfo) secImpl.privileged(HDMApiDeviceSecurityImpl.HDA_GET_ADAPTER, this, name);
		}
		return this.getProtocolAdapterInfoSecure(name);
	}

	public ProtocolAdapterInfo getProtocolAdapterInfoSecure(String name) {
		// A null name is reported as an illegal argument before the adapter lookup.
		if (name == null) {
			Utility.throwIllegalArgumentException("The specified protocol adapter name is null, when get ProtocolAdapterInfo", HDMApiLog.DEVICES);
		}
		AdapterInternal adapterInternal = this.apiDeviceManager.getDeviceManager().getAdapterInternal(name);
		// An unknown adapter name gives null rather than an exception.
		return (adapterInternal == null) ? null : (ProtocolAdapterInfo) adapterInternal.getRawAdapterInfo();
	}

// -------------------------------------------------------------------------------
//  						Managing Manual Home Devices
// -------------------------------------------------------------------------------

	public HomeDevice addHomeDevice(ProtocolAdapterInfo adapterInfo, Map<String, ?> deviceProperties) {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			// Admin permission is checked before the add runs. The new device is then still
			// filtered by per-device permission, so a caller without rights on it gets null even
			// though the device was added.
			secImpl.checkHomeDeviceAdminPermission();
			HomeDeviceImpl device = (HomeDeviceImpl) secImpl.privileged(HDMApiDeviceSecurityImpl.HDA_ADD, this, adapterInfo, deviceProperties);
			return secImpl.hasHomeDevicePermission(device) ? device : null;
		}
		return this.addHomeDeviceSecure(adapterInfo, deviceProperties);
	}

	public HomeDevice addHomeDeviceSecure(ProtocolAdapterInfo adapterInfo, Map<String, ?> deviceProperties) {
		AdapterInternal adapterInternal = null;
		// A null adapterInfo is allowed; adapterInternal then stays null and is passed on as is.
		if (adapterInfo != null) {
			String adapterName = adapterInfo.getName();
			adapterInternal = this.apiDeviceManager.getDeviceManager().getAdapterInternalBlocking(adapterName);
			// The check compares by identity, so the caller must pass the exact info object the
			// adapter published; an equal copy is rejected.
			if (adapterInternal == null || adapterInternal.getRawAdapterInfo() != adapterInfo) {
				Utility.throwIllegalArgumentException("An application adds home device for protocol adapter '" + adapterName + "' that doesn't exist.", HDMApiLog.DEVICES);
			}
		}
		// The operation object collects the outcome, and the device is read from it only after
		// addHomeDeviceSecure returns.
		OperationCreateManualHDM operationCreateManual = new OperationCreateManualHDM();
		this.apiDeviceManager.addHomeDeviceSecure(operationCreateManual, adapterInternal, deviceProperties, false);
		return operationCreateManual.getDevice();
	}

	public HomeDevice addHomeDevice(ProtocolAdapterInfo adapterInfo, Map<String, ?> deviceProperties, int operationArguments) {
		// TODO not implemented yet
		return null;
	}

	public boolean removeHomeDevice(String uid) {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			secImpl.checkHomeDeviceAdminPermission();
			return ((Boolean) secImpl.privileged(HDMApiDeviceSecurityImpl.HDA_REMOVE, this, uid)).booleanValue();
		}
		// Passing false with -1 means no remove arguments were given; the overload below passes
		// true with the caller's value.
		return this.removeHomeDeviceSecure(uid, false, -1);
	}

	public boolean removeHomeDevice(String uid, int operationArguments) {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			secImpl.checkHomeDeviceAdminPermission();
			return ((Boolean) secImpl.privileged(HDMApiDeviceSecurityImpl.HDA_REMOVE_ARGUMENTS, this, uid, new Integer(operationArguments)))
					.booleanValue();
		}
		return this.removeHomeDeviceSecure(uid, true, operationArguments);
	}

	/**
	 * Maps the operation's API code to a result. Code 11 gives TRUE; 12 and 19 throw
	 * IllegalArgumentException and 18 throws UnsupportedOperationException, each with the
	 * operation's message; 20 and 21 rethrow the stored exception; 22 throws the stored error. Any
	 * other code gives FALSE. For example, code 18 becomes an UnsupportedOperationException. The
	 * boxed Boolean is unboxed by the public wrappers with booleanValue.
	 */
	public Boolean removeHomeDeviceSecure(String uid, boolean hasRemoveArguments, int removeArguments) {
		OperationRemoveManualFromHDMApi operationRemove = new OperationRemoveManualFromHDMApi(this.apiDeviceManager);
		operationRemove.removeHomeDeviceSecure(uid, hasRemoveArguments, removeArguments);
		int apiCode = operationRemove.getApiCode();
		switch (apiCode) {
		case 11:
			return Boolean.TRUE;
		case 12:
		case 19:
			throw new IllegalArgumentException(operationRemove.getErrorMessage());
		case 18:
			throw new UnsupportedOperationException(operationRemove.getErrorMessage());
		case 20:
		case 21:
			throw operationRemove.getException();
		case 22:
			throw operationRemove.getError();
		default:
			return Boolean.FALSE;
		}
	}

	public void searchHomeDevices(ProtocolAdapterInfo adapterInfo, Map<String, String> searchProperties) {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			secImpl.checkHomeDeviceAdminPermission();
			secImpl.privileged(HDMApiDeviceSecurityImpl.HDA_SEARCH, this, adapterInfo, searchProperties);
			return;
		}
		// Uses the same false/-1 convention for missing search arguments as the remove path.
		this.searchHomeDevicesSecure(adapterInfo, searchProperties, false, -1);
	}

	public void searchHomeDevices(ProtocolAdapterInfo adapterInfo, Map<String, String> searchProperties, int searchArguments) {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			secImpl.checkHomeDeviceAdminPermission();
			secImpl.privileged(HDMApiDeviceSecurityImpl.HDA_SEARCH_ARGUMENTS, this, adapterInfo, searchProperties,
					new Integer(searchArguments));
			return;
		}
		this.searchHomeDevicesSecure(adapterInfo, searchProperties, true, searchArguments);
	}

	public void searchHomeDevicesSecure(ProtocolAdapterInfo adapterInfo, Map<String, String> searchProperties, boolean hasSearchArguments, int searchArguments) {
		AdapterInternal adapterInternal = null;
		// Unlike the add path, the adapter found here is not compared with adapterInfo or checked
		// for null before the search is started.
		if (adapterInfo != null) {
			String adapterName = adapterInfo.getName();
			adapterInternal = this.apiDeviceManager.getDeviceManager().getAdapterInternalBlocking(adapterName);
		}
		this.apiDeviceManager.getDeviceManager().searchHomeDevicesSecure(adapterInternal, searchProperties, hasSearchArguments, searchArguments);
	}

	public void cancelRemoveHomeDevice(String uid) {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			secImpl.checkHomeDeviceAdminPermission();
			secImpl.privileged(HDMApiDeviceSecurityImpl.HDA_CANCEL_REMOVE, this, uid);
			return;
		}
		this.cancelRemoveHomeDeviceSecure(uid);
	}

	public void cancelRemoveHomeDeviceSecure(String uid) {
		// Each call builds a new cancel operation bound to the shared manager.
		new OperationCancelRemoveHDM(this.apiDeviceManager).cancelRemoveHomeDeviceSecure(uid);
	}
}
