package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.ZWaveProtocolAdapter;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.DeviceClassSpiObserver;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.DeviceClassesAccess;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCManufacturerSpecific;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannel;
import com.zalnoren.mbs.services.zwave.commandclasses.CCVersion;
import com.zalnoren.mbs.services.zwave.commandclasses.CCZWavePlus;
import com.zalnoren.mbs.services.zwave.commandclasses.ZWaveCommandClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveAggregateDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpiProvider;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpiProvider;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations.ZWaveAssociationHandler;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations.ZWaveBasicHandler;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations.ZWaveControllerHandler;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations.ZWaveMultiChannelAssociationHandler;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations.ZWaveNodeProvisioningHandler;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations.ZWaveWakeUpHandler;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.utils.ZWaveHDMAdapterUtils;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This is the deviceClass database. 
 * It maintains information about all supported DCs and about all
 * registered with current adapters deviceClass spis.
 * It also provide services for matching devices with requirements from device class spis.
 */
@LogSource
public class DeviceClassDB implements DeviceClassSpiObserver {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(DeviceClassDB.class);

	/** ZWaveProtocolAdapter adapter */
	private final ZWaveProtocolAdapter adapter;
	
	/** all device class providers */
	private final HashSet<ProviderHolder> providers;
	/** the database of spi infos */
	private final SpiInfoStruct db = new SpiInfoStruct();
	/** used for accessing the DC database and registering as an observer */
	private final DeviceClassesAccess dcAccess;
	
	
	/** a lock used for thread safety */
	private final ReentrantReadWriteLock observerLock = new ReentrantReadWriteLock();
	/** read lock */
	private final Lock rLock = observerLock.readLock();
	/** write lock */
	private final Lock wLock = observerLock.writeLock();
	
	
	/** a mapping of each supported DC - to DevClassSpiInfo */
	private final HashMap<String, DCInfo> supportedDC = new HashMap<String, DCInfo>();
	/** a mapping between spiClasses and SpiInfos.  */
	private HashMap<Class<? extends ZWaveDeviceClassSpi>, SpiInfo> spiToInfo = new HashMap<Class<? extends ZWaveDeviceClassSpi>, SpiInfo>();
	
	/** the set of all system providers */
	private Set<ZWaveSystemDeviceClassSpiProvider> systemProviders;
	
	/** a mapping between aggregated spis and the uid of parents that provide them */
	private HashMap<Class<? extends ZWaveDeviceClassSpi>, String> aggregateToParentUID = new HashMap<Class<? extends ZWaveDeviceClassSpi>, String>();
	
	/**
	 * Creates a new database
	 * @param adapter - the protocol adapter
	 * @param dcAccess - the deviceClasses access - registers itself as an observer
	 */
	public DeviceClassDB(final ZWaveProtocolAdapter adapter, final DeviceClassesAccess dcAccess) {
		this.adapter = adapter;
		this.dcAccess = dcAccess;
		providers = new HashSet<ProviderHolder>();
	}

	/**
	 * Starts the database by registering for observing the dcAccess providers
	 */
	public void init() {
		// Registering under the write lock keeps provider callbacks that the access object may
		// fire from running before registration returns.
		wLock.lock();
		try{
			dcAccess.setObserver(this);
		}finally{
			wLock.unlock();
		}
	}

	/**
	 * Returns list of supported device classes
	 * @return - a list of supported device classes
	 */
	public String[] getSupportedDeviceClasses() {
		final HashSet<String> allDC = new HashSet<String>();
		rLock.lock();
		try{
			allDC.addAll(supportedDC.keySet());
			// systemProviders must already be set or this throws NullPointerException.
			for(final ZWaveSystemDeviceClassSpiProvider provider : systemProviders){
				for(final Class<?> cl : provider.getSupportedDeviceClasses()){
					allDC.add(cl.getName());
				}
			}
		}finally {
			rLock.unlock();
		}
		
		String[] result = new String[allDC.size()];
		result = allDC.toArray(result);		
		
		return result;		
	}

	
		
	/**
	 * Returns the different types of a device class
	 */
	public String[] getDCTypes(final String deviceClass){
		String[] result = null;
		rLock.lock();
		try{
			final DCInfo info = supportedDC.get(deviceClass); // NOPMD
			Set<String> keys; // NOPMD
			// Returns null, not an empty array, for an unknown device class or one with no types.
			if(info != null && (keys = info.types.keySet()).size() > 0 ){
				result = new String[keys.size()];
				int cnt = 0;
				for(final String type : keys){
					result[cnt++] = type;
				}
			}
		}finally {
			rLock.unlock();
		}
		
		return result;
	}

	/**
	 * Handler invoked when new device class provider is available
	 * @throws InvalidZWaveDeviceClassSpiException - if there is something wrong with the spis - spi is already provided or parameters are missed
	 */
	@Override
	public void zwaveDCProviderAvailable(final ZWaveDeviceClassSpiProvider provider) throws InvalidZWaveDeviceClassSpiException {
		boolean doRestartAdapter = false;
		wLock.lock();
		try{
			// got reference to provider
			final ProviderHolder ph = new ProviderHolder(provider);
			// get the supported functionality of the provider
			final Set<Class<?>> dcs = provider.getSupportedDeviceClasses();
			final Map<Class<?>, String[]> types = provider.getSupportedTypes();
			final Set<Class<? extends ZWaveDeviceClassSpi>> dcSpiClasses = provider.getSpiClasses();
			
			// create the list of spiInfos for those classes and check for collisions 
			if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 169, 16,
					"Will create SpiInfo objects", new Object[0]);			
			// All SPI infos are built and checked for duplicates before any is put into the
			// database, so a collision found here leaves the database unchanged.
			final ArrayList<SpiInfo> spiInfoList = createSpiInfos(ph, dcSpiClasses);
			if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 172, 16,
					"OK", new Object[0]);
			
			// add the spiInfos to the database - if one of them collides throw an exception
			for(final SpiInfo i : spiInfoList){
				// A collision at this point throws after earlier infos in this loop were already
				// stored, and the provider is then never added to providers, so those entries stay
				// until something removes them.
				if(db.put(i)){
					spiToInfo.put(i.dcSpi, i);
					if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 183, 16,
							"added SpiInfo: %s to the internal database.", new Object[]{i});
				}else{
					throw new InvalidZWaveDeviceClassSpiException("Provider %s has one or more collisions", provider);
				}
			}
						
			// update info for provided DC and the required types
			for(final Class<?> dc : dcs){
				final DCInfo dci = supportedDC.get(dc.getName());
				if(dci == null){
					if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 191, 16,
						"New DC '%s' added to supported.", new Object[]{dc.getName()});
					// A new device class or a new type changes what the adapter may offer, so a
					// restart is requested; it runs after the write lock is released so the
					// adapter can read the database without blocking.
					supportedDC.put(dc.getName(), new DCInfo(dc, types.get(dc)));
					doRestartAdapter = true;
				}else{
					// The counter is the number of providers offering this device class; the entry
					// is removed only when it drops to zero.
					++dci.counter;
					doRestartAdapter = dci.addTypes(types.get(dc)) || doRestartAdapter;
				}
			}
			providers.add(ph);

			// inform the adapter of the new spiInfos
			if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 199, 16,
					"informing the adapter for new spiInfos: %s", new Object[]{spiInfoList});
			adapter.addedProvider(spiInfoList);
			if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 201, 16,
					"OK", new Object[0]);
			
		}finally{
			wLock.unlock();
		}	
		if(doRestartAdapter){
			adapter.dcDatabaseUpdated();
		}		
	}

	
	/**
	 * Handler invoked when device class provider is removed (un-registered)
	 */
	@Override
	public void zwaveDCProviderRemoved(ZWaveDeviceClassSpiProvider provider) {
		boolean doRestartAdapter = false;
		wLock.lock();
		try{			
			final ProviderHolder ph = new ProviderHolder(provider);
			// ProviderHolder equality decides whether this provider was registered; an unknown
			// provider is only logged and changes nothing.
			if(providers.contains(ph)){
				final Set<Class<?>> dcs = provider.getSupportedDeviceClasses();
				final Map<Class<?>,String[]> types = provider.getSupportedTypes();
				final Set<Class<? extends ZWaveDeviceClassSpi>> dcSpiClasses = provider.getSpiClasses();
				
				final ArrayList<SpiInfo> spiInfoList = new ArrayList<SpiInfo>();
				
				// remove provider spis from map 
				for(final Class<? extends ZWaveDeviceClassSpi> dcSpi : dcSpiClasses){
					final SpiInfo si = spiToInfo.remove(dcSpi);
					if(si == null){
						// was not there - just continue
						if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 230, 17,
								"removed ZWaveDeviceClassSpi: %s that was not in the list of available SPIs", new Object[]{dcSpi});
					}else{
						if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 225, 17,
								"removing spiInfo: %s", new Object[]{si});
						spiInfoList.add(si);
						if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 227, 17,
								"removed from adapted - OK", new Object[]{});
						db.remove(si);
					}
					
					// Aggregated child SPIs registered by this provider are mapped to its UID;
					// they are dropped here so getProviderUID stops resolving them.
					final String providerUID = provider.getUID();
					for (Iterator<Map.Entry<Class<? extends ZWaveDeviceClassSpi>, String>> it = aggregateToParentUID.entrySet().iterator(); it.hasNext();) {
						Map.Entry<Class<? extends ZWaveDeviceClassSpi>, String> e = it.next();
						if(providerUID.equals(e.getValue())){
							if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 238, 17,
									"removing aggregated spi to parent uid : spi class = %s, parent provider uid = %s", 
									new Object[]{e.getKey(), providerUID});
							it.remove();
						}
					}
				}
				
				// The adapter is told about removed SPIs before the device class counters change,
				// while the write lock is still held.
				adapter.removedProvider(spiInfoList);
				// update info for provided DC and the required types
				for(final Class<?> dc : dcs){
					final DCInfo dci = supportedDC.get(dc.getName());
					if(dci == null){
						if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 255, 17,
								"Removed DC '%s' however we did not have information about it.", new Object[]{dc.getName()});
					}else{
						--dci.counter;
						if(dci.counter <= 0){
							doRestartAdapter = true;
							supportedDC.remove(dc.getName());
						}
						doRestartAdapter = dci.removeTypes(types.get(dc)) || doRestartAdapter;
					}
				}				
				providers.remove(ph);
			
			}else{
				if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 260, 17,
						"remove for unknown provider: %s received", new Object[]{provider});
			}
		}finally{
			wLock.unlock();
		}
		if(doRestartAdapter){
			adapter.dcDatabaseUpdated();
		}
	}

	
	/**
	 * Handler invoked when system provider need to set up
	 */
	@Override
	public void setSystemProviders(Set<ZWaveSystemDeviceClassSpiProvider> systemProviders) {
		// The first call stores the set; a later call only clears it, and passing a non-null set
		// while one is stored throws. Until set, methods that iterate systemProviders throw
		// NullPointerException.
		if(this.systemProviders == null) {
			if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 275, 15,
					"System providers set to: %s", new Object[]{systemProviders});
			this.systemProviders = systemProviders; 
		} else {
			if(systemProviders != null) {
				throw new IllegalArgumentException("System providers already set");
			}
			
			this.systemProviders = null;
		}
	}
	
	/** Helper method for adding new providers */
	private ArrayList<SpiInfo> createSpiInfos(final ProviderHolder ph, final Set<Class<? extends ZWaveDeviceClassSpi>> dcSpiClasses) throws InvalidZWaveDeviceClassSpiException{
		final ArrayList<SpiInfo> spiInfoList = new ArrayList<SpiInfo>(dcSpiClasses.size());
		for(final Class<? extends ZWaveDeviceClassSpi> dcSpi : dcSpiClasses){
			final SpiInfo si = new SpiInfo(dcSpi, ph);
			if(db.contains(si)){
				if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 295, 2,
						"SPI: %s is already present in the database", new Object[]{si});
				throw new InvalidZWaveDeviceClassSpiException("Spi: %s is already provided. " +
						"One provider can provide exactly one with the same parameters (i.e. annotations)", si.dcSpi.getName());
			}else{
				spiInfoList.add(si);
				// For an aggregate SPI each child class is mapped to this provider's UID, so a
				// later registration of the same child overwrites the owner.
				if(ZWaveAggregateDeviceClassSpi.class.isAssignableFrom(dcSpi)){
					final Set<Class<? extends ZWaveDeviceClassSpi>> aggregatedSpis = ph.provider.getSpiClasses(dcSpi.asSubclass(ZWaveAggregateDeviceClassSpi.class));
					if(aggregatedSpis != null){						
						final String providerUID = ph.provider.getUID();
						if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 305, 2,
								"Will initialize aggregated spis to parent spi %s with provider uid %s ", new Object[]{dcSpi, providerUID});
						for(final Class<? extends ZWaveDeviceClassSpi> cl : aggregatedSpis){
							if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 307, 2,
									"Added aggregated spi %s to provider uid %s ", new Object[]{cl, providerUID});
							
							aggregateToParentUID.put(cl, providerUID);
						}						
					}
				}
			}
		}
		return spiInfoList;
	}
	
		
	/**
	 * Returns the list of system device class spis for this device and channel
	 */
	public List<ZWaveSystemDeviceClassSpi> getSystemDCSpis(final ZWaveDevice dev, final ZWaveController ctrl, final boolean isSecure, final int channel){
		// The controller itself gets no Basic or Wake Up handlers, and the association handlers
		// below are only for other nodes, while the controller and node provisioning handlers are
		// only for it.
		boolean isOurController = (dev.getNodeID() == ctrl.getNodeId());
		
		final boolean doAddBasic = !isOurController && doAddDCO(32 /* Basic */, dev, isSecure, channel);
		final boolean doAddWakeUp = !isOurController && doAddDCO(132 /* Wake Up */, dev, isSecure, channel);
		// Association, Multi Channel Association and Node Provisioning handlers are created only
		// for the root device, channel 0.
		final boolean doAddAssociation = channel == 0 && doAddDCO(133 /* Association */, dev, isSecure, channel);
		final boolean doAddMCAssociation = channel == 0 && doAddDCO(142 /* Multi Channel Association */, dev, isSecure, channel);
		final boolean doAddNodeProvisioning = channel == 0 && doAddDCO(120 /* Node Provisioning */, dev, isSecure, channel);

		int wakeUpVersion = -1, basicVersion = -1;
		
		if(doAddWakeUp) {
			wakeUpVersion = dev.getVersion(132, isSecure);
		}
		
		if(doAddBasic) {
			basicVersion = dev.getVersion(32, isSecure);
			
			// check if this is Z-Wave Plus network and if so check Z-Wave Plus
			// information command class internal version
			if(basicVersion == -1) {
				CCZWavePlus zwPlus = (CCZWavePlus) ZWaveHDMAdapterUtils.
						getCommandClassDeepSearch(CCZWavePlus.COMMAND_CLASS_ZWAVEPLUS_INFO, dev, isSecure, channel);
				if(zwPlus != null) {
					CCZWavePlus.ZWavePlusInfoReport plusInfo = zwPlus.getCachedZWavePlusInfo();
					// The cached report may be missing; the live request can fail with
					// IOException, which is logged and leaves plusInfo null so the fallback below
					// applies.
					if(plusInfo == null) {
						logger.trace_warning_new("DeviceClassDB.java", 367, 8,
								"No ZWave Plus information cached!", new Object[0]);
						
						try {
							plusInfo = zwPlus.getZWavePlusInfo();
						} catch(IOException e) {
							logger.trace_error_new("DeviceClassDB.java", 371, 8,
									e, "Error while getting ZWave Plus information.", new Object[0]);
						}
					}
					
					if(plusInfo != null) {
						if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 375, 8,
								"ZWavePlusInfoReport: %s", new Object[]{plusInfo});
						
						basicVersion = plusInfo.version;
					} else {
						logger.trace_warning_new("DeviceClassDB.java", 378, 8,
								"ZWavePlusInfo is null. Creating Basic instance for Plus framework version 1.", new Object[0]);
						
						basicVersion = 1;
					}
				}
			}
		}
		
		final ArrayList<ZWaveSystemDeviceClassSpi> spis = new ArrayList<ZWaveSystemDeviceClassSpi>();
		for (final ZWaveSystemDeviceClassSpiProvider provider : systemProviders) {
			if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 388, 8,
					"Getting provided classes for: %s", new Object[]{provider});
			
			for (final Class<? extends ZWaveSystemDeviceClassSpi> cl : provider.getSystemSpiClasses()) {				
				final ZWaveBasicHandler bh = cl.getAnnotation(ZWaveBasicHandler.class);
				final ZWaveWakeUpHandler wh = cl.getAnnotation(ZWaveWakeUpHandler.class);
				final ZWaveControllerHandler ch = cl.getAnnotation(ZWaveControllerHandler.class);
				final ZWaveAssociationHandler ah = cl.getAnnotation(ZWaveAssociationHandler.class);
				final ZWaveMultiChannelAssociationHandler mcah = cl.getAnnotation(ZWaveMultiChannelAssociationHandler.class);
				final ZWaveNodeProvisioningHandler np = cl.getAnnotation(ZWaveNodeProvisioningHandler.class);
				
				// if add basic and basic handler exists
				if((doAddBasic && bh != null && matchVersion(basicVersion, cl.getAnnotation(ZWaveCommandClassVersion.class))) ||
					// or add wake up and wake up handler exists
				   (doAddWakeUp && wh != null && matchVersion(wakeUpVersion, cl.getAnnotation(ZWaveCommandClassVersion.class))) ||
				   // or is our controller and exists controller handler
				   (isOurController && ch != null) ||
				   // or is not our controller and add associations and association handler exists 
				   (!isOurController && doAddAssociation && ah != null) ||
				   // or is not our controller and add multi-channel associations and multi-channel associations handler exists 
				   (!isOurController && doAddMCAssociation && mcah != null) ||
				   // or is our controller and add node provisioning
				   (isOurController && doAddNodeProvisioning && np != null)) {				
					final ZWaveSystemDeviceClassSpi spi = provider.createInstance(cl);
					if (spi != null) {
						spis.add(spi);
					}
				}
			}
		}
		return spis;
	}

	/**
	 * Checks if one DCO with specific command class needs to be created for the given device
	 */
	protected boolean doAddDCO(final int commandClassId, final ZWaveDevice dev, final boolean isSecure, final int channel) {
		if(commandClassId == 32 /* Basic */){
			// Basic is offered when the chosen list is empty, or when the root has Basic both
			// secure and non-secure and the secure list is asked for, so one Basic instance is
			// created on the secure side.
			final boolean hasNoCCs = ((!isSecure && (dev.getCommandClasses() == null || dev.getCommandClasses().length == 0)));
			final boolean hasNoSecurity = (isSecure && (dev.getSecureClasses() == null || dev.getSecureClasses().length == 0));
			final boolean supportedInBoth = (channel == 0 && dev.getZWaveCommandClass(32, 0) != null && dev.getSecureZWaveCommandClass(32, 0) != null);
			return hasNoCCs || hasNoSecurity || (supportedInBoth && isSecure) || deviceContainsCommandClass(commandClassId, dev, isSecure, channel);
		}
		else if(commandClassId == 133 /* Association */ ||
				commandClassId == 142 /* Multi Channel Association */){
			// If the class is present on the secure list it is offered only for the secure
			// request; otherwise only for the non-secure one, so the same association class never
			// yields two instances.
			if(dev.getSecureZWaveCommandClassSpecial(commandClassId) != null){
				return isSecure;
			}else if(!isSecure && dev.getZWaveCommandClassSpecial(commandClassId) != null){
				return true;
			}
			
			return false;
		} else if(commandClassId == 120 /* Node Provisioning */) {
			// Node Provisioning is checked on the secure list as well, so a non-secure request
			// still gets it when the class is present only securely.
			return deviceContainsCommandClass(commandClassId, dev, true, channel) ||
					deviceContainsCommandClass(commandClassId, dev, isSecure, channel);
		}
		else{
			return deviceContainsCommandClass(commandClassId, dev, isSecure, channel);
		}
	}
	
	/**
	 * Checks if given <code>ccVersion</code> matches the <code>ccVersionAnnotation</code>
	 * @param ccVersion
	 * @param ccVersionAnnotation
	 * 
	 * @return if given <code>ccVersion</code> matches the <code>ccVersionAnnotation</code>
	 */
	private boolean matchVersion(int ccVersion, ZWaveCommandClassVersion ccVersionAnnotation) {
		if(ccVersionAnnotation == null) {
			// there is no annotation at all - lets not restrict the creation by version
			return true;
		}
		
		final int[] versions = ccVersionAnnotation.value();
		if(versions == null || versions.length == 0) {
			// invalid annotation - so just create the dcos as there is no version information
			return true;
		}
		
		// One value requires an exact version match; more than two values never match.
		if(versions.length == 1) {
			// the device only has to match the version here
			return versions[0] == ccVersion;
		} else if(versions.length == 2) {
			// the device version has to be within the range
			return versions[0] <= ccVersion && (versions[1] == Integer.MIN_VALUE || versions[1] >= ccVersion);
		} else {
			// more than two versions present - no match
			return false;
		}
	}
	
	
	/**
	 * Checks if given <code>dco</code> is it from our bundle version or not
	 * @param dco is the ZWaveDeviceClassSpi we are checking
	 * 
	 * @return <code>true</code> if the given dco was produced by our classloader -> if its from our bundle, if
	 * not returns <code>false</code>
	 */
	public boolean isSystemDCOSpi(ZWaveDeviceClassSpi dco) {
		// as we are from the same bundle we can compare CLs like that
		return dco.getClass().getClassLoader() == this.getClass().getClassLoader();
	}
	
	/**
	 * Checks if device has command class with given id and given channelId
	 * @param ccId - command class id 0-255
	 * @param dev - teh device which should be checked
	 * @param isSecure - whether we want secure or non-secure command class
	 * @param channel - the ID of the channel we want the class for 0 meaning root device
	 */
	protected boolean deviceContainsCommandClass(final int ccId, final ZWaveDevice dev, final boolean isSecure, final int channel){
		return isSecure ? dev.supportsSecureCommandClass(ccId, channel) : dev.supportsCommandClass(ccId, channel);
	}
	
	/**
	 * Returns list of all device spis suitable for this device in given network
	 * @param dev - the ZWave device for which we ask to get all deviveClass spi instances
	 * @param ctrl - the controller on whose device was created
	 * @param isSecure - whether the network is secure
	 * @param channel - the id of channel we want to get spi instances for 0 means the root device
	 * @return - the set of all suitable ZWaveDeviceClassSpis for this device in given network and given channelID
	 * @throws Exception if device is not correctly discovered
	 */
	public List<ZWaveDeviceClassSpi> getZWaveDCSpis(final ZWaveDevice dev, final ZWaveController ctrl, final boolean isSecure, final int channel) throws Exception{
		int[] ccs;
		// Throws before any lookup if command class, secure class, version or manufacturer data
		// are not yet loaded, so matching below never runs on partial discovery data.
		sanityCheckDeviceInfo(dev, isSecure, channel);

		// gets the required parameters of the device
		ccs = isSecure ? dev.getSecureClasses() : dev.getCommandClasses();
		
		final List<ZWaveDeviceClassSpi> result = new LinkedList<ZWaveDeviceClassSpi>();
		rLock.lock();
		try{
			// get the requirements to filter one pre DC
			int manId, productTypeId, productId, classVersion;
			int appVer, appSubVer, protocolVersion, protocolSubVersion, libraryType;

			manId = productTypeId = productId = classVersion = -1;
			appVer = appSubVer = protocolVersion = protocolSubVersion = libraryType = -1;

			CCManufacturerSpecific mfs = (CCManufacturerSpecific) dev.getZWaveCommandClassInDepth(CCManufacturerSpecific.COMMAND_CLASS_MANUFACTURER_SPECIFIC, isSecure, channel);
			// Without the Manufacturer Specific class the ids stay -1; the sanity check above
			// requires its cached report only when the root supports the class, so report is taken
			// as non-null here.
			if(mfs != null){
				final CCManufacturerSpecific.ManufacturerSpecificReport report = mfs.getCachedManufacturerSpecificInfo();
				manId = report.manufacturerId;
				productId = report.productId;
				productTypeId = report.productTypeId;
			}
			
			CCVersion ver = (CCVersion) dev.getZWaveCommandClassInDepth(134 /* Version */, isSecure, channel);
			if(ver != null) {
				final CCVersion.VersionReport firmwareVersions = ver.getCachedFirmwareVersions();
				appVer = firmwareVersions.applicationVersion;
				appSubVer = firmwareVersions.applicationSubVersion;
				protocolVersion = firmwareVersions.zwaveProtocolVersion;
				protocolSubVersion = firmwareVersions.zwaveProtocolSubVersion;
				libraryType = firmwareVersions.zwaveLibraryType;
			}
			
			final LinkedList<SpiInfo> infos = new LinkedList<SpiInfo>();
			// filter for all supported CCs
			for(int i = 0; i < ccs.length; i++){
				final int cc = ccs[i];
				// set the version to 1 if the device does not support the Version class
				if(ver == null)
					classVersion = 1;				
				else // otherwise we ask for device version
					classVersion = dev.getVersion(cc, isSecure);
				
				
				final Set<SpiInfo> tmpInfos = db.get(cc, manId, productTypeId, productId, classVersion, appVer, appSubVer, protocolVersion, protocolSubVersion, libraryType);
				if(tmpInfos != null && tmpInfos.size() > 0){
					if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 563, 9,
							"For CC = %d - adding Spi infos [%s].", new Object[]{cc, tmpInfos});
					infos.addAll(tmpInfos);
				}
			}
			// Device-specific SPIs are looked up under command class -1 with class version -1, so
			// they match on manufacturer, product and firmware data alone; they are offered only
			// for the non-secure root device, never per channel or on the secure list.
			if(channel == 0 && !isSecure){
				// add device specific spis
				final Set<SpiInfo> tmpInfos = db.get(-1, manId, productTypeId, productId, -1, appVer, appSubVer, protocolVersion, protocolSubVersion, libraryType); 
				if(tmpInfos != null && tmpInfos.size() > 0){
					if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 579, 9,
							"Adding manufacturer specific custom infos [%s].", new Object[]{tmpInfos});
					infos.addAll(tmpInfos);
				}
			}
			checkIfAllNeededCCAreAvailable(infos, dev, isSecure, channel);
			// create the instances of the suitable spis
			for(final SpiInfo i : infos ){
				if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 588, 9,
						"found info: %s ", new Object[]{i});
				final ZWaveDeviceClassSpi spi = i.providerHolder.provider.createInstance(i.dcSpi);
				result.add(spi);
			}
		}finally{
			rLock.unlock();
		}
		// No matching SPI yields null, never an empty list.
		if(result.size() == 0){
			return null;
		}else{
			return result;
		}
	}
	
	
	/**
	 * Checks if all required ZWaveCommandClass instances are available according the requirements from the spi instances
	 *
	 */
	private void checkIfAllNeededCCAreAvailable(LinkedList<SpiInfo> infos, ZWaveDevice dev, boolean isSecure, int channel)
		throws Exception{
		LinkedList<SpiInfo> toRemove = new LinkedList<SpiInfo>();
		for(SpiInfo spiInfo : infos){
			for(int ccId : spiInfo.requiredCC){
				ZWaveCommandClass cc = null;
				// The Version class is searched through the endpoint hierarchy instead of only
				// this channel, so an SPI needing it is not dropped just because the endpoint
				// lacks its own copy.
				if(ccId == 134 /* Version */){
					/*
					 * If this cc is needed by the spi - we search for it in depth.
					 * If the device is a root device - the cc will be searched in all endpoints
					 * otherwise it will only be searched in endpoint that belong to hierarchy of current
					 *  endpoint (child -> parent)
					 */ 
					cc = ZWaveHDMAdapterUtils.getCommandClassDeepSearch(ccId, dev, isSecure, channel);
				}else if((channel == 0 && !isSingleInstance(ccId, dev, isSecure))){
					// not all device spis can be created at root device - remove from list
					if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 632, 1,
							"Required by %s %s command class: 0x%02x has more than one instance - it will not be added to the root device!", 
							new Object[]{spiInfo.dcSpi, isSecure ? "secure " : "", ccId});
				}else {
					cc = isSecure?dev.getSecureZWaveCommandClass(ccId, channel):dev.getZWaveCommandClass(ccId, channel);
				}
				if(cc == null){
					// remove this spi info from the list
					toRemove.add(spiInfo);
					if(logger.enabled) logger.trace_debug_new("DeviceClassDB.java", 642, 1,
							"Required by %s %s command class: 0x%02x not available in channel: %d", 
							new Object[]{spiInfo.dcSpi, isSecure ? "secure " : "", ccId, channel});
				}
				
			}
		
		}
		// Removal is deferred to after the loop because removing from the list while iterating it
		// would throw ConcurrentModificationException; an SPI missing several classes is queued
		// more than once, which removeAll tolerates.
		infos.removeAll(toRemove);
	}
	
	/**
	 * Checks if all required information for the device is available and if not throws exception
	 * @throws Exception if information is not available
	 */
	private void sanityCheckDeviceInfo(final ZWaveDevice dev, final boolean isSecure, final int channel) throws Exception{
		CCVersion vers;
		CCManufacturerSpecific ccMS; 
		CCManufacturerSpecific.ManufacturerSpecificReport msReport;
		final int[] ccs = dev.getCommandClasses();
		if(ccs == null || ccs.length == 0){
			throw new Exception("Device has no command class information");
		}
		int[] sccs;
		// secure inclusion status 0 - the device is included securely
		if(dev.getSecureInclusionStatus() == 0 && ((sccs = dev.getSecureClasses()) == null || sccs.length == 0)){
			throw new Exception("This device supports security but has no secure command class information");
		}
		// sanity check if all infos are loaded - for
		// 1) VersionCC and that all classes involved have existing versions
		if(dev.supportsCommandClass(134)){
			vers = (CCVersion) ZWaveHDMAdapterUtils.getCommandClassDeepSearch(134, dev, isSecure, channel);
			
			if(vers == null || !vers.areAllClassesVersionsAvailable()){
				throw new Exception("Device supports Version command class but not all information is available");
			}
			
			if(vers.getCachedFirmwareVersions() == null) {
				throw new Exception("Device supports Version command class but firmware version is not available.");
			}
		}
		// 2) ManufacturerSpecificCC
		if (dev.supportsCommandClass(CCManufacturerSpecific.COMMAND_CLASS_MANUFACTURER_SPECIFIC) || dev.supportsSecureCommandClass(CCManufacturerSpecific.COMMAND_CLASS_MANUFACTURER_SPECIFIC)) {
			ccMS = (CCManufacturerSpecific) ZWaveHDMAdapterUtils.getCommandClassDeepSearch(CCManufacturerSpecific.COMMAND_CLASS_MANUFACTURER_SPECIFIC, dev, isSecure, channel);
			if (ccMS == null) {
				throw new Exception("Device supports Manufacturer Specific but not all information is available");
			}
			msReport = ccMS.getCachedManufacturerSpecificInfo();
			// A sleeping device is not queried live because it may not answer; its report must
			// already be cached.
			if (msReport == null && !dev.isSleepingDevice()) {
				msReport = ccMS.getManufacturerSpecificInfo(); //force a get of the information
			}
			if (msReport == null) {
				throw new Exception("ManufacturerSpecificReport is not available!");
			}
		}
	}
	
	/**
	 * The method tries to return the provider uid for the providerHolder that corresponds to the spi class
	 * 
	 * @param spiClass the class of the spi for which the providerUID is requested
	 * @return the providerUID of the provider that provides in its corresponding uid <code>null</code> if no such spiClass found
	 */
	public String getProviderUID(Class<? extends ZWaveDeviceClassSpi> spiClass) {
		rLock.lock();
		try {
			SpiInfo si = spiToInfo.get(spiClass);
			// An SPI registered directly takes precedence over an aggregated child mapping, which
			// takes precedence over system providers.
			String aggregateChildUID = aggregateToParentUID.get(spiClass);
			if(si != null) {
				return si.providerHolder.provider.getUID();
			} else if(aggregateChildUID != null) {
				return aggregateChildUID;
			} else if (systemProviders != null){
				for(ZWaveSystemDeviceClassSpiProvider sysProvider : systemProviders){
					Set<Class<? extends ZWaveSystemDeviceClassSpi>> sysSpis = sysProvider.getSystemSpiClasses();
					if(sysSpis.contains(spiClass)){
						return sysProvider.getUID();
					}
				}
				return null;
			}
			
			return null;
		} finally {
			rLock.unlock();
		}
	}
	
	/**
	 * Tells whether there is only one instance of this command class on the device except when it is on the root device. 
	 * Every device should have at least one endpoint.
	 *
	 * @param ccId                - the id of the command class
	 * @param zwDev               - the zwave device
	 * @param isSecure            - whether to get the Multi Channel command class from the unsecure or secure CC list in the device.
	 * @return is there only one instance of this command class on the device
	 */
	private boolean isSingleInstance(final int ccId, final ZWaveDevice zwDev, boolean isSecure) {
		final CCMultiChannel mc = (CCMultiChannel) (isSecure ? 
				zwDev.getSecureZWaveCommandClass(CCMultiChannel.COMMAND_CLASS_MULTICHANNEL, 0) :
				zwDev.getZWaveCommandClass(CCMultiChannel.COMMAND_CLASS_MULTICHANNEL, 0));
		
		//TODO here if the mc is null we should find a way to get the endpoints of the command class - or handle it better!
		int[] endpoints = {0};
		if(mc != null) {
			endpoints = mc.getCachedClassEndpoints(ccId);
		}
		
		// Single instance means the class lives only on endpoint 0; with no Multi Channel class
		// the default {0} makes every class count as single instance.
		return (endpoints.length == 1 && endpoints[0] == 0);
	}
}
