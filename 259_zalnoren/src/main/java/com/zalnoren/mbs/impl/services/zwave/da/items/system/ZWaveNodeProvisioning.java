/*
 * Bridges a Node Provisioning List between the adapter's NodeEntry model and the controller
 * driver's ProvisioningEntry model. init stores the network's controller. Each list operation
 * first calls checkMode, which fails while a control event is flagged through
 * setControlEventInProgress, and then delegates to that controller. Entries are translated field
 * by field in both directions: toAdapterEntry walks the driver's set of information types and
 * sorts each by its runtime class, while toDriverEntry builds that set from the adapter entry's
 * getters through toDriverInfoType. Security classes map one to one between the two enum types,
 * and the wake-up, NIF, polling and read hooks do nothing here.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.system;

import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.commandclasses.CCSecurity2;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations.ZWaveNodeProvisioningHandler;
import com.zalnoren.mbs.services.zwave.da.items.NodeProvisioning;
import com.zalnoren.mbs.services.zwave.da.items.SecurityClass;
import com.zalnoren.mbs.services.zwave.da.items.data.provisioning.AdvancedJoining;
import com.zalnoren.mbs.services.zwave.da.items.data.provisioning.BootstrappingMode;
import com.zalnoren.mbs.services.zwave.da.items.data.provisioning.Location;
import com.zalnoren.mbs.services.zwave.da.items.data.provisioning.MaxInclusionRequestInterval;
import com.zalnoren.mbs.services.zwave.da.items.data.provisioning.Name;
import com.zalnoren.mbs.services.zwave.da.items.data.provisioning.NetworkStatus;
import com.zalnoren.mbs.services.zwave.da.items.data.provisioning.NodeEntry;
import com.zalnoren.mbs.services.zwave.da.items.data.provisioning.ProductId;
import com.zalnoren.mbs.services.zwave.da.items.data.provisioning.ProductType;
import com.zalnoren.mbs.services.zwave.da.items.data.provisioning.QRCompatible;
import com.zalnoren.mbs.services.zwave.da.items.data.provisioning.SmartStartInclusionSetting;
import com.zalnoren.mbs.services.zwave.da.items.data.provisioning.UUID16;
import com.zalnoren.mbs.services.zwave.provisioning.InformationType;
import com.zalnoren.mbs.services.zwave.provisioning.ProvisioningEntry;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * Represents the Node Provisioning List functionality. It provides operations
 * for adding removing and modifying nodes in a Node Provisioning List.
 * 
 * @see NodeProvisioning
 * @see ZWaveMetaDeviceClass
 * @see ZWaveSystemDeviceClassSpi
 */

@ZWaveCommandClassId(0x78)
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(3)
@ZWaveNodeProvisioningHandler
@LogSource
public class ZWaveNodeProvisioning extends ZWaveMetaDeviceClass implements NodeProvisioning, ZWaveSystemDeviceClassSpi {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveNodeProvisioning.class);
	
	/**
	 * Lock guarding processingControlEvent; setControlEventInProgress writes the flag and
	 * checkMode reads it under this lock, so a read in one thread sees the latest value set in
	 * another.
	 */
	private final Object controllEventModeSync = new Object();

	/**
	 * While true, checkMode makes every list operation throw IOException; it starts false, so
	 * operations are allowed until a control event is flagged.
	 */
	private boolean processingControlEvent = false;

	/**
	 * Controller that performs all list operations; it stays null until init runs, so the list
	 * methods need init to have been called first.
	 */
	private ZWaveController zwCtrl;

	@Override
	public void init(ZWaveSystemNetworkAccess networkAccess, BundleContext bc) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		// The base initialisation runs first, then the controller is taken from the same network
		// access object.
		super.init(networkAccess);

		zwCtrl = networkAccess.getController();
	}

	@Override
	public void setProvisioningEntry(NodeEntry nodeEntry) throws IOException {
		// Checked before any conversion, so nothing is built or sent while a control event is in
		// progress.
		checkMode();
		// The whole adapter entry, including any QR-compatible extras, is translated and handed to
		// the controller as one driver entry.
		zwCtrl.setProvisioningEntry(toDriverEntry(nodeEntry));
	}

	/**
	 * Builds a new set rather than altering the input; a null input set throws
	 * NullPointerException from the loop.
	 */
	private Set<SecurityClass> toAdapterSecurityClasses(Set<CCSecurity2.SecurityClass> securityClasses) {
		Set<SecurityClass> adapterSecurityClasses = new HashSet<SecurityClass>();
		for (CCSecurity2.SecurityClass securityClass : securityClasses) {
			adapterSecurityClasses.add(toAdapterSecurityClass(securityClass));
		}
		return adapterSecurityClasses;
	}

	private Set<CCSecurity2.SecurityClass> toDriverSecurityClasses(Set<SecurityClass> securityClasses) {
		Set<CCSecurity2.SecurityClass> driverSecurityClasses = new HashSet<CCSecurity2.SecurityClass>();
		for (SecurityClass securityClass : securityClasses) {
			driverSecurityClasses.add(toDriverSecurityClass(securityClass));
		}
		return driverSecurityClasses;
	}

	/**
	 * Maps by constant name; a null argument throws NullPointerException from the switch, and the
	 * trailing null is reached only for a constant that none of the five cases names.
	 */
	private SecurityClass toAdapterSecurityClass(CCSecurity2.SecurityClass driverSecurityClass) {
		switch (driverSecurityClass) {
		case NON_SECURE:
			return SecurityClass.NON_SECURE;
		case SECURITY_0:
			return SecurityClass.SECURITY_0;
		case S2_AUTHENTICATED:
			return SecurityClass.S2_AUTHENTICATED;
		case S2_UNAUTHENTICATED:
			return SecurityClass.S2_UNAUTHENTICATED;
		case S2_ACCESS_CONTROL:
			return SecurityClass.S2_ACCESS_CONTROL;
		}
		return null;
	}

	/**
	 * Mirror of toAdapterSecurityClass, so a class converted one way and back comes out as the
	 * same constant.
	 */
	private CCSecurity2.SecurityClass toDriverSecurityClass(SecurityClass adapterSecurityClass) {
		switch (adapterSecurityClass) {
		case NON_SECURE:
			return CCSecurity2.SecurityClass.NON_SECURE;
		case SECURITY_0:
			return CCSecurity2.SecurityClass.SECURITY_0;
		case S2_AUTHENTICATED:
			return CCSecurity2.SecurityClass.S2_AUTHENTICATED;
		case S2_UNAUTHENTICATED:
			return CCSecurity2.SecurityClass.S2_UNAUTHENTICATED;
		case S2_ACCESS_CONTROL:
			return CCSecurity2.SecurityClass.S2_ACCESS_CONTROL;
		}
		return null;
	}

	@Override
	public void deleteProvisioningEntry(int[] dsk) throws IOException {
		checkMode();
		// A null dsk throws NullPointerException at dsk.length; the whole array, from index 0 to
		// its length, is passed to the converter.
		zwCtrl.deleteProvisioningEntry(Util.from5DigitIntArr(dsk, 0, dsk.length), false);
	}

	@Override
	public NodeEntry getProvisioningEntry(int[] dsk) throws IOException {
		checkMode();
		// A null result from the controller goes through toAdapterEntry, which returns null for
		// it, so the caller receives null in that case.
		ProvisioningEntry provisioningEntry = zwCtrl.getProvisioningEntry(Util.from5DigitIntArr(dsk, 0, dsk.length));
		return toAdapterEntry(provisioningEntry);
	}

	@Override
	public Collection<? extends NodeEntry> getProvisioningEntries() throws IOException {
		checkMode();
		// A null set from the controller yields an empty result instead of null; because the
		// result is a HashSet, entries equal under NodeEntry.equals are kept only once.
		Set<ProvisioningEntry> driverEntries = zwCtrl.getProvisioningEntries();
		Set<NodeEntry> adapterNodeEntries = new HashSet<NodeEntry>();
		if (driverEntries != null) {
			for (ProvisioningEntry driverEntry : driverEntries) {
				adapterNodeEntries.add(toAdapterEntry(driverEntry));
			}
		}
		return adapterNodeEntries;	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return NodeProvisioning.class;
	}

	@Override
	public void processWakeUp() {
		// inapplicable
	}

	@Override
	public void processNIF() {
		// inapplicable
	}

	@Override
	public void doInitialRead() {
		// do nothing here
	}

	@Override
	public void doFakeInitialRead() {
		// do nothing here
	}

	/**
	 * Empty, so polling this handler never actually throws despite the declared Exception.
	 */
	@Override
	public void poll() throws Exception {
		// do nothing here
	}

	@Override
	protected void doGetAfterSet(int cmd, int version) throws Exception {
		// do nothing here
	}

	@Override
	public void systemProcessWakeUp() {
		// inapplicable
	}

	@Override
	public void systemProcessNIF() {
		// inapplicable
	}

	@Override
	public void setStillProcessingWakeUp(boolean isProcessing) {
		// inapplicable
	}

	@Override
	public com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpi.WakeUpNIFProcessingRang getWakeUpProcessingRang() {
		// inapplicable
		return null;
	}

	@Override
	public void setControlEventInProgress(boolean isControllerEventInProgress) {
		synchronized (controllEventModeSync) {
			// Only the flag changes here; an operation that has already passed checkMode
			// continues, since the check happens once at its start.
			processingControlEvent = isControllerEventInProgress;
		}
	}

	/**
	 * Returns null for a null driver entry. Every field starts null and stays null when the driver
	 * set lacks that type, so the resulting NodeEntry holds null for each absent field.
	 */
	private NodeEntry toAdapterEntry(ProvisioningEntry driverEntry) {
		if (driverEntry == null) {
			return null;
		}
		Set<InformationType> driverInfoTypes = driverEntry.getInfoTypes();
		ProductType pt = null;
		ProductId pi = null;
		MaxInclusionRequestInterval mrt = null;
		UUID16 uuid16 = null;
		Name name = null;
		Location location = null;
		SmartStartInclusionSetting setting = null;
		AdvancedJoining aj = null;
		BootstrappingMode bm = null;
		NetworkStatus ns = null;
		Set<QRCompatible> qr = null;
		// For each single-valued type, a later instance in the set replaces an earlier one, and
		// since the Set contract fixes no iteration order, it is not fixed which duplicate
		// survives.
		for (InformationType info : driverInfoTypes) {
			if (info instanceof com.zalnoren.mbs.services.zwave.provisioning.ProductType) {
				pt = new ProductType(((com.zalnoren.mbs.services.zwave.provisioning.ProductType) info).getGenericDeviceClass(),
						((com.zalnoren.mbs.services.zwave.provisioning.ProductType) info).getSpecificDeviceClass(),
						((com.zalnoren.mbs.services.zwave.provisioning.ProductType) info).getInstallerIconType());
			} else if (info instanceof com.zalnoren.mbs.services.zwave.provisioning.ProductId) {
				pi = new ProductId(((com.zalnoren.mbs.services.zwave.provisioning.ProductId) info).getManufacturerID(),
						((com.zalnoren.mbs.services.zwave.provisioning.ProductId) info).getProductType(),((com.zalnoren.mbs.services.zwave.provisioning.ProductId) info).getProductId()
						, ((com.zalnoren.mbs.services.zwave.provisioning.ProductId) info).getApplicationVersion(), ((com.zalnoren.mbs.services.zwave.provisioning.ProductId) info).getApplicationSubVersion());
			} else if (info instanceof com.zalnoren.mbs.services.zwave.provisioning.MaxInclusionRequestInterval) {
				mrt = new MaxInclusionRequestInterval(((com.zalnoren.mbs.services.zwave.provisioning.MaxInclusionRequestInterval) info).getInterval());
			} else if (info instanceof com.zalnoren.mbs.services.zwave.provisioning.UUID16) {
				uuid16 = new UUID16(((com.zalnoren.mbs.services.zwave.provisioning.UUID16) info).getPresentationFormat(), ((com.zalnoren.mbs.services.zwave.provisioning.UUID16) info).getUUID());
			} else if (info instanceof com.zalnoren.mbs.services.zwave.provisioning.Name) {
				// The name bytes are decoded with the platform default charset, matching the
				// getBytes encoding in toDriverInfoType, so text round-trips as long as both ends
				// share that charset.
				name = new Name(new String(((com.zalnoren.mbs.services.zwave.provisioning.Name) info).getName()));
			} else if (info instanceof com.zalnoren.mbs.services.zwave.provisioning.Location) {
				location = new Location(new String(((com.zalnoren.mbs.services.zwave.provisioning.Location) info).getLocation()));
			} else if (info instanceof com.zalnoren.mbs.services.zwave.provisioning.SmartStartInclusionSetting) {
				setting = new SmartStartInclusionSetting(((com.zalnoren.mbs.services.zwave.provisioning.SmartStartInclusionSetting) info).getSetting());
			} else if (info instanceof com.zalnoren.mbs.services.zwave.provisioning.AdvancedJoining) {
				aj = new AdvancedJoining(toAdapterSecurityClasses(((com.zalnoren.mbs.services.zwave.provisioning.AdvancedJoining) info).getKeys()));
			} else if (info instanceof com.zalnoren.mbs.services.zwave.provisioning.BootstrappingMode) {
				bm = new BootstrappingMode(((com.zalnoren.mbs.services.zwave.provisioning.BootstrappingMode) info).getMode());
			} else if (info instanceof com.zalnoren.mbs.services.zwave.provisioning.NetworkStatus) {
				ns = new NetworkStatus(((com.zalnoren.mbs.services.zwave.provisioning.NetworkStatus) info).getAssignedNodeId(),
						((com.zalnoren.mbs.services.zwave.provisioning.NetworkStatus) info).getNetworkStatus());
			} else if (info instanceof com.zalnoren.mbs.services.zwave.provisioning.QRCompatible) {
				// The set is created only on the first QR-compatible item, so an entry without any
				// such item passes null rather than an empty set.
				if (qr == null) {
					qr = new HashSet<QRCompatible>();
				}
				// The type code comes from the driver item itself, so several QR-compatible items
				// of different types can sit side by side in the set.
				qr.add(new QRCompatible(info.type(), ((com.zalnoren.mbs.services.zwave.provisioning.QRCompatible) info).getQrSpecificData()));
			}
		}
		// getDsk is read twice, once for the data and once for its length, so the whole dsk is
		// converted.
		return new NodeEntry(Util.to5DigitIntArr(driverEntry.getDsk(), 0, driverEntry.getDsk().length), pt, pi, mrt, uuid16, name, location, setting, aj, bm, ns, qr);
	}
	
	/**
	 * Each getter result goes through toDriverInfoType, which returns null for absent fields, so
	 * the HashSet may hold a null element; as a set it keeps at most one null however many fields
	 * are absent.
	 */
	private ProvisioningEntry toDriverEntry(NodeEntry adapterEntry) {
		Set<InformationType> infoTypes = new HashSet<InformationType>();
		infoTypes.add(toDriverInfoType(adapterEntry.getProductType()));
		infoTypes.add(toDriverInfoType(adapterEntry.getProductId()));
		infoTypes.add(toDriverInfoType(adapterEntry.getMaxInclusionRequestInterval()));
		infoTypes.add(toDriverInfoType(adapterEntry.getUuid16()));
		infoTypes.add(toDriverInfoType(adapterEntry.getName()));
		infoTypes.add(toDriverInfoType(adapterEntry.getLocation()));
		infoTypes.add(toDriverInfoType(adapterEntry.getSmartStartInclusionSetting()));
		infoTypes.add(toDriverInfoType(adapterEntry.getAdvancedJoining()));
		infoTypes.add(toDriverInfoType(adapterEntry.getBootstrappingMode()));
		infoTypes.add(toDriverInfoType(adapterEntry.getNetworkStatus()));
		// A null collection of QR-compatible infos is skipped, so an entry without extras adds
		// nothing here.
		if (adapterEntry.getQrCompatibleInfos() != null) {
			for (QRCompatible qr : adapterEntry.getQrCompatibleInfos()) {
				infoTypes.add(toDriverInfoType(qr));
			}
		}
		// A null dsk on the adapter entry throws NullPointerException here, after all information
		// types have already been converted.
		return new ProvisioningEntry(Util.from5DigitIntArr(adapterEntry.getDsk(), 0, adapterEntry.getDsk().length), infoTypes);
	}
	
	/**
	 * Returns null for null input, for an unknown subtype, and for UUID16, Name, Location or
	 * AdvancedJoining items whose inner value is null; the numeric items are copied without such a
	 * check.
	 */
	private InformationType toDriverInfoType(com.zalnoren.mbs.services.zwave.da.items.data.provisioning.InformationType info) {
		if (info == null) {
			return null;
		} else if (info instanceof ProductType) {
			return new com.zalnoren.mbs.services.zwave.provisioning.ProductType(((ProductType) info).getGenericDeviceClass(),
					((ProductType) info).getSpecificDeviceClass(), ((ProductType) info).getInstallerIconType());
		}else if (info instanceof ProductId) {
			return new com.zalnoren.mbs.services.zwave.provisioning.ProductId(((ProductId) info).getManufacturerID(),
					((ProductId) info).getProductType(), ((ProductId) info).getProductId(), ((ProductId) info).getApplicationVersion(),
					((ProductId) info).getApplicationSubVersion());
		} else if (info instanceof MaxInclusionRequestInterval) {
			return new com.zalnoren.mbs.services.zwave.provisioning.MaxInclusionRequestInterval(((MaxInclusionRequestInterval) info).getInterval());
		} else if (info instanceof UUID16) {
			if (null == ((UUID16) info).getUuid()) {
				return null;
			}
			return new com.zalnoren.mbs.services.zwave.provisioning.UUID16(((UUID16) info).getPresentationFormat(),
					((UUID16) info).getUuid());
		} else if (info instanceof Name) {
			if (null == ((Name) info).getName()) {
				return null;
			}
			// Encoded with the platform default charset; toAdapterEntry decodes with the same
			// default.
			return new com.zalnoren.mbs.services.zwave.provisioning.Name(((Name) info).getName().getBytes());
		} else if (info instanceof Location) {
			if (null == ((Location) info).getLocation()) {
				return null;
			}
			return new com.zalnoren.mbs.services.zwave.provisioning.Location(((Location) info).getLocation().getBytes());
		} else if (info instanceof SmartStartInclusionSetting) {
			return new com.zalnoren.mbs.services.zwave.provisioning.SmartStartInclusionSetting(((SmartStartInclusionSetting) info)
					.getSetting());
		} else if (info instanceof AdvancedJoining) {
			if (null == ((AdvancedJoining) info).getSecurityClasses()) {
				return null;
			}
			return new com.zalnoren.mbs.services.zwave.provisioning.AdvancedJoining(toDriverSecurityClasses(((AdvancedJoining) info)
					.getSecurityClasses()));
		} else if (info instanceof BootstrappingMode) {
			return new com.zalnoren.mbs.services.zwave.provisioning.BootstrappingMode(((BootstrappingMode) info).getMode());
		} else if (info instanceof NetworkStatus) {
			return new com.zalnoren.mbs.services.zwave.provisioning.NetworkStatus(((NetworkStatus) info).getAssignedNodeId(),
					((NetworkStatus) info).getNetworkStatus());
		} else if (info instanceof QRCompatible) {
			// getType of the base info type supplies the type code, so the QR-compatible item
			// keeps its own type across the conversion.
			return new com.zalnoren.mbs.services.zwave.provisioning.QRCompatible(info.getType(), ((QRCompatible) info).getData());
		} else {
			return null;
		}
	}
	
	/**
	 * Throws IOException rather than waiting while the flag is set, so callers fail at once
	 * instead of blocking until the control event ends.
	 */
	private void checkMode() throws IOException {
		synchronized (controllEventModeSync) {
			if (processingControlEvent) {
				throw new IOException("The adapter is currently processing a control event all operations are disabled.");
			}
		}
	}

}
