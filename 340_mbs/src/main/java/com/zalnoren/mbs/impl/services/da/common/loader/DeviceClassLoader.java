package com.zalnoren.mbs.impl.services.da.common.loader;

import com.zalnoren.mbs.framework.access.FrameworkAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Loads device class and device class objects by using PackageAdmin service, if such present in the framework.
 */
public class DeviceClassLoader {

    /** Class loaders for the bundles associated with device classes and device class objects */
    private HashMap<Bundle, BundleDeviceClassLoader> bundleClassLoaders;
    /** Packages to their exporters cache */
    private HashMap<String, Bundle> packageBundles;
    /** PackageAdmin service instance */
    private PackageAdmin packAdmin;
    /** Service reference for the PackageAdmin service */
    private ServiceReference<PackageAdmin> packAdminRef;
    /** Own class loader, the parent of device class loaders */
    private ClassLoader ownClassLoader;
    /** Manager of the influences of the device classes data changes. */
    private DeviceClassData dcDataManager;
    /** Lock for the access to <code>packageBundles</code> and <code>bundleClassLoaders</code> HashMaps */
    private Object loaderLock;
    /** Lock for the HDM */
    private Object lock;

    /** Access to the framework to obtain device class bundle information */
    private FrameworkAccess fwAccess;
    /** Service reference for the FrameworkAccess service */
    private ServiceReference<FrameworkAccess> fwAccessRef;
    /** Data directory of the HDM bundle */
    private String cacheDir;
    /** Obtains device class classes and device class objects from the HDM */
    private DeviceClassProvider dcProvider;
    /** List of the registered device class APIs loaders */
    private ArrayList<ApiLoader> apiLoaders;

    /**
     * Takes the shared HDM lock from the caller and keeps it for the data manager updates. The
     * constructor makes its own separate lock for the loader caches.
     */
    public DeviceClassLoader(DeviceClassData deviceClassData, BundleContext context, Object lock,
            DeviceClassProvider dcp) {
        dcDataManager = deviceClassData;
        loaderLock = new Object();
        this.lock = lock;
        dcProvider = dcp;
        ownClassLoader = this.getClass().getClassLoader();

        bundleClassLoaders = new HashMap<Bundle, BundleDeviceClassLoader>(8);
        packageBundles = new HashMap<String, Bundle>(10);
        apiLoaders = new ArrayList<ApiLoader>(2);

        // If the context is no longer valid, packAdmin stays null. Every later class load then
        // fails with ClassNotFoundException instead of reaching PackageAdmin.
        try {
            this.cacheDir = context.getDataFile("").getAbsolutePath();
            packAdminRef = context.getServiceReference(PackageAdmin.class);
            packAdmin = context.getService(packAdminRef);

            fwAccessRef = context.getServiceReference(FrameworkAccess.class);
            fwAccess = context.getService(fwAccessRef);
        } catch (IllegalStateException ise) {
            this.packAdmin = null;
        }
    }

    /**
     * Loaders are not synchronized. Register them before lookups start, since getApiLoader walks
     * the list without a lock.
     */
    public void addApiLoader(ApiLoader apiLoader) {
        apiLoaders.add(apiLoader);
    }

    public void addApiLoaders(ApiLoader[] apiLoaders) {
        for (int count = 0; count < apiLoaders.length; count++) {
            this.apiLoaders.add(apiLoaders[count]);
        }
    }

    /**
     * <p>
     * Loads the device class object implementation class for the specified device class. The class name is built from the
     * prefix and suffix of the API loader's generating data and the device class name, and the class is loaded through the
     * class loader of the bundle exporting the device class package.
     * </p>
     *
     * @param dcoName The name of the device class object implementation. This is the device class name, excluding the device class
     *            object prefix and suffix.
     * @param apiLoader The API loader providing the prefix and suffix of the generated class name.
     * @return Class for device class object implementation.
     * @throws ClassNotFoundException when can not find the device class object class.
     */
    public <G> Class<G> generateDeviceClassObject(String dcoName, ApiLoader<G, ?> apiLoader) throws ClassNotFoundException {
        GeneratingData apiData = apiLoader.getGeneratingData();
        // Example: prefix "Gen", dcoName "a.b.Lamp" and suffix "Impl" give "Gen" + "a.b.Lamp" +
        // "Impl". The package used for the lookup comes from dcoName, not from the generated name.
        String dcoClassName =  apiData.getPrefix() + dcoName + apiData.getSuffix();
        String packageName = getPackageNameByClassName(dcoName);

        Class<G> generatedDCClass = (Class<G>) loadClassSecure(dcoClassName, packageName);
        return generatedDCClass;
    }

    /**
     * Loads the device class which is defined by the specified name. If that class have already been loaded this method returns it.
     * Otherwise a new class loader is created for the class' package exporter. If there is no bundle which exports the package of the
     * searched class an ClassNotFoundException will be thrown.
     *
     * If successful the device class will be stored in the data manager object of the HDM.
     *
     * @param className The name of the device class.
     * @return The device class class which is defined by the specified name.
     * @throws ClassNotFoundException when can not find the device class.
     */
    public Class loadDeviceClass(String className) throws ClassNotFoundException {
        String packageClassName = getPackageNameByClassName(className);
        Class clazz = loadClassSecure(className, packageClassName);
        // The device class is recorded only after a successful load. A ClassNotFoundException
        // above skips the recording.
        setLoadedDeviceClass(className, packageClassName);
        return clazz;
    }

    /**
     * Loads any class. First the method tries to load a class from the core HDM bundle. If such class
     * does not exists then the method loads or returns a cached device class. Otherwise a new class loader is created for the class'
     * package exporter. If there is no bundle which exports the package of the searched class an ClassNotFoundException will be thrown.
     *
     * @param className The name of the searched class.
     * @return The class.
     * @throws ClassNotFoundException when can not find the class.
     */
    public Class loadClass(String className) throws ClassNotFoundException {
        // try to load a class, included in the core HDM bundle
        Class clazz = loadHDMCoreBundleDeviceClassSecure(className);
        // Classes visible to the HDM core bundle take priority, so a device bundle cannot shadow
        // them.
        if (clazz == null) { // otherwise load a device class or device class object class
            String packageClassName = getPackageNameByClassName(className);
            clazz = loadClassSecure(className, packageClassName);
        }

         return clazz;
    }

    /**
     * Loads classes, included in the core HDM bundle. Returns <code>null</code> if a such class is not found.
     *
     * @param className The name of the searched class.
     * @return The searched class or <code>null</code>.
     */
    protected Class loadHDMCoreBundleDeviceClassSecure(String className) {
        Class c = null;
        try {
            c = Class.forName(className, true, getDACoreClassLoader());
        } catch(ClassNotFoundException e) {
            // such class is not included in the core HDM bundle
        }
        return c;
    }

    /**
     * Loads the class. Returns the class or throws an exception if the class can not be found. Secure loading is enabled on the
     * bundle's class loader while the class is loaded and unsecure loading is restored afterwards.
     *
     * @param className The fully qualified class name.
     * @param packageClassName The package name of the searched class.
     * @return The searched class.
     * @throws ClassNotFoundException when can not find the class.
     */
    private Class loadClassSecure(String className, String packageClassName) throws ClassNotFoundException {
        boolean debugLoading = getDebugLoading();
        // The helper always throws, so execution never continues past this check without
        // PackageAdmin.
        if (packAdmin == null) {
            throwClassNotFoundException("Class : " + className, debugLoading);
        }
        BundleDeviceClassLoader dcClassLoader;
        // The exporter lookup and loader creation share loaderLock. Concurrent first loads for one
        // bundle therefore end up with a single BundleDeviceClassLoader.
        synchronized (loaderLock) {
            Bundle dcpBundle = getExportingBundle(packageClassName);
            if (dcpBundle != null) {
                dcClassLoader = getBundleDeviceClassLoader(dcpBundle); // in the most cases, there should be a cached class loader
            } else {
                dcClassLoader = getBundleDeviceClassLoader(className, packageClassName, debugLoading);
            }
        }
        if (debugLoading) {
            debugLoading("The class " + className + " will be loaded by class loader: " + dcClassLoader);
        }
        // Holding the loader's monitor keeps the secure flag consistent for the whole forName
        // call. The finally block restores unsecure mode even when loading throws.
        synchronized (dcClassLoader) {
            dcClassLoader.setUnsecureLoading(false);
            try {
                return Class.forName(className, true, dcClassLoader);
            } finally {
                dcClassLoader.setUnsecureLoading(true);
            }
        }
    }

    /**
     * Returns the class loader of the device class' bundle exporter. If there is no bundle which exports the package of the searched
     * class an ClassNotFoundException will be thrown. If there is a bundle but there is no class loader for that bundle it will be
     * created.
     *
     * @param dcoClassName The searched class' full name.
     * @param packageName The package name of the searched class.
     * @param debugLoading A flag showing if the loading of device classes or some of their errors should be logged.
     * @return The class loader for the device class.
     * @throws ClassNotFoundException if there is no bundle exporting the specified package.
     */
    public BundleDeviceClassLoader getBundleDeviceClassLoader(String dcoClassName, String packageName, boolean debugLoading) throws ClassNotFoundException {

        // Must be called while holding loaderLock, because it updates both cache maps without its
        // own synchronization.
        ExportedPackage dcoPack = getExportedPackage(packageName);
        if (dcoPack == null) {
            // The helper always throws, so the return null is never reached.
            throwClassNotFoundException("There is no bundle exporting package: " + packageName + ", class : " +
                    dcoClassName, debugLoading);
           return null;
        }
        Bundle dcBundle = dcoPack.getExportingBundle();

        if (dcBundle == null) {
            throwClassNotFoundException("There is no bundle exporting package: " + packageName + ", class : " +
                    dcoClassName, debugLoading);
            return null;
        }
        // Caches the exporter per package, so later loads from the same package skip the
        // PackageAdmin query.
        packageBundles.put(packageName, dcBundle);
        BundleDeviceClassLoader dc = getBundleDeviceClassLoader(dcBundle);
        if (dc == null) {
            dc = new BundleDeviceClassLoader(this, loaderLock);
            bundleClassLoaders.put(dcBundle, dc);
            if (debugLoading) {
                debugLoading("New class loader " + dc + " is created for bundle " + dcBundle.getLocation());
            }
        }
        return dc;
    }

    /**
     * Obtains the bundle exporting the classes loaded by the specified class loader.
     *
     * @param dcClassLoader The class loader.
     * @return Bundle or <code>null</code>.
     */
    public Bundle getBundle(BundleDeviceClassLoader dcClassLoader) {
        synchronized (loaderLock) {
            Iterator<Map.Entry<Bundle, BundleDeviceClassLoader>> iterator = bundleClassLoaders.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Bundle, BundleDeviceClassLoader> bundleCl = iterator.next();
                BundleDeviceClassLoader loader = bundleCl.getValue();
                // Compares by identity, because each bundle owns exactly one loader instance.
                if (dcClassLoader == loader){
                    return bundleCl.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Obtains the <code>exporting</code> bundle for the specified package.
     *
     * @param packageName The name of the package.
     * @return Exporting bundle or <code>null</code> if there is not such.
     */
    public Bundle getExportingBundle(String packageName) {
        synchronized (loaderLock) {
            return packageBundles.get(packageName);
        }
    }

    /**
     * Obtains all names of the exported by the specified bundle packages.
     * @param bundle The bundle.
     * @return Array with exported packages.
     */
    public String[] getExportPackages(Bundle bundle) {
        if (packAdmin == null) {
            return null;
        }
        ExportedPackage[] exportPackages = packAdmin.getExportedPackages(bundle);
        if (exportPackages == null) {
            return null;
        }
        String[] packages = new String[exportPackages.length];
        // Fills the array from the end. The order matches the exported packages array.
        int index = exportPackages.length;
        while (index-- > 0) {
            packages[index] = exportPackages[index].getName();
        }
        return packages;
    }

    /**
     * Returns the exported package object for the specified package name.
     *
     * @param packageName The package name.
     * @return The exported package object which has the specified name or <code>null</code>.
     */
    private ExportedPackage getExportedPackage(String packageName) {
        return packAdmin.getExportedPackage(packageName);
    }

    /**
     * Gets the cached class loader for the specified bundle.
     * @param bundle The bundle for which class loader should be returned.
     * @return The cached class loader for the specified bundle or <code>null</code>, if there is no a such.
     */
    public BundleDeviceClassLoader getBundleDeviceClassLoader(Bundle bundle) {
        // Unsynchronized read. Callers in this class hold loaderLock.
        return bundleClassLoaders.get(bundle);
    }

    /**
     * Gets the data directory of the HDM bundle.
     *
     * @return The absolute path of the data directory.
     */
    public String getCacheDir() {
        return cacheDir;
    }

    /**
     * Obtains the bundle exporting the package of the searched class. If no bundle exporting that class is found and
     * <code>errorIfNoBundle</code> is set, a ClassNotFoundException is thrown.
     *
     * @param className The class name of the class whose bundle is searched.
     * @param errorIfNoBundle Specify if will be thrown exception if no exporting bundle is found.
     * @return The bundle exporting the specified class or <code>null</code> if there is not such.
     * @throws ClassNotFoundException When no bundle found.
     */
    public Bundle getClassBundle(String className, boolean errorIfNoBundle) throws ClassNotFoundException {
        ExportedPackage pack = getExportedPackage(getPackageNameByClassName(className));
        if (pack == null) {
            if (errorIfNoBundle) {
                throwClassNotFoundException("Class : " + className, getDebugLoading());
            }
            return null;
        }
        Bundle exporter = pack.getExportingBundle();
        // The exporter is null even when errorIfNoBundle is false, so callers must handle a null
        // return.
        if (exporter == null) { // bundle is unresolved or uninstalled
            if (errorIfNoBundle) {
                throwClassNotFoundException("Class : " + className, getDebugLoading());
            }
        }
        return exporter;
    }

    /**
     * Gets the class archive of the specified bundle.
     *
     * @param bundle The searched bundle.
     * @return The path to the class archive.
     */
    public String getClassArchive(Bundle bundle) {
        return fwAccess.getBundleFilePath(bundle);
    }

    /**
     * Obtains the object for obtaining device classes and device class objects from the HDM cache.
     *
     * @return The object for obtaining device classes and device class objects from the HDM cache.
     */
    public DeviceClassProvider getDeviceClassProvider() {
        return dcProvider;
    }

    /**
     * Obtains the class loader of the HDM core bundle.
     *
     * @return The class loader of the HDM core bundle.
     */
    public ClassLoader getDACoreClassLoader() {
        return ownClassLoader;
    }

    /**
     * Closes this loader by clearing the class loader caches.
     *
     * @param context bundle context of this bundle
     */
    public void close(BundleContext context) {
        // ungetService may throw if this bundle is already stopping. Clearing the caches below
        // must still run.
        try {
            if (packAdmin != null) {
                context.ungetService(packAdminRef);
            }
            if (fwAccess != null) {
                context.ungetService(fwAccessRef);
            }
        } catch (IllegalStateException ise) {
            // bundle context already invalidated
        }
        synchronized (loaderLock) {
            packageBundles.clear();
            bundleClassLoaders.clear();
            dcProvider.clearCache(this);
        }
        if (getDebugLoading()) {
            debugLoading("The HDM is stopped and the cache with class loaders is removed");
        }
    }

    /**
     * Clears the class loaders cache related with the specified bundle.
     *
     * @param bundle The bundle to uninstall.
     */
    public void clearBundleCache(Bundle bundle) {
        synchronized (loaderLock) {
            // The provider cache is cleared first, even when no class loader was cached for the
            // bundle.
            dcProvider.clearBundleCache(bundle, this);

            BundleDeviceClassLoader deviceClassLoader = bundleClassLoaders.remove(bundle);
            if (deviceClassLoader == null) {
                // Without a cached loader, no packages were mapped to the bundle and no data was
                // recorded. So the data manager is not touched either.
                return;
            }
            if (getDebugLoading()) {
                debugLoading("Remove the cache of uninstalled bundle " + bundle.getLocation());
            }

            // Remove all bundle packages from HashMap
            Collection<Bundle> loadedPackages = packageBundles.values();
            Iterator<Bundle> it = loadedPackages.iterator();
            while (it.hasNext()){
                Object value = it.next();
                // Compares by identity, so only the entries of this exact Bundle object are
                // dropped.
                if (value == bundle) {
                    it.remove();
                }
            }
        }

        // Data manager updates use the HDM lock and happen outside loaderLock, so the two locks
        // are never held at the same time here.
        synchronized (lock) {
            dcDataManager.clearData(bundle);
        }
    }

    /**
     * Gets the package of the searched class name. The returned package name is interned.
     *
     * @param className The full name of the searched class.
     * @return The name of the package in which the specified class is defined.
     * @throws ClassNotFoundException if the class name contains no package.
     */
    public String getPackageNameByClassName(String className) throws ClassNotFoundException {
        int index = className.lastIndexOf('.');
        // A class in the default package has no exporter, so it is rejected. The helper always
        // throws here.
        if (index == -1) {
            throwClassNotFoundException("Class : " + className, getDebugLoading());
        }
        String pack = className.substring(0, index);
        // Interned, so equal package names share a single String instance.
        return pack.intern();
    }

    /**
     * Gets the package of the searched class name. Returns an empty String if the className has an invalid format. The returned package
     * name is interning.
     *
     * @param className The full name of the searched class.
     * @return Package name of the searched class.
     * @see String#intern()
     */
    public static String getPackageNameByClassNameNoException(String className) {
        int index = className.lastIndexOf('.');
        if (index == -1) {
            // Unlike the method above, the default package yields "" instead of an exception.
            return "";
        }
        return className.substring(0, index).intern();
    }

    /**
     * Sets the specified device class to the HDM data manager. This method is used for class data clearing.
     *
     * @param deviceClass The device class.
     * @param packageName The name of the package in which it is defined.
     */
    private void setLoadedDeviceClass(String deviceClass, String packageName) {
        synchronized (lock) {
            // Looks up the cached exporter only. Nothing is recorded if the package was resolved
            // through a cached loader without a map entry.
            Bundle exportingBundle = getExportingBundle(packageName);
            if (exportingBundle != null) {
                dcDataManager.setDeviceClass(exportingBundle, deviceClass);
            }
        }
    }

    /**
     * Gets the package for generate classes as it was defined in the HDM manifest file.
     *
     * @return The package for generate classes as it was defined in the HDM manifest file.
     */
    public String getGenerateClassesPackage() {
        return dcDataManager.getGenerateClassesPackage();
    }

    public ApiLoader getApiLoader(String className) {

        // Searches from the last registered loader backwards, so later loaders win when prefix and
        // suffix patterns overlap.
        for (int count = apiLoaders.size(); count-- > 0;) {
            ApiLoader loader = apiLoaders.get(count);
            GeneratingData apiData = loader.getGeneratingData();
            if (className.startsWith(apiData.getPrefix()) && className.endsWith(apiData.getSuffix())) {
                return loader;
            }
        }
        return null;
    }

    public void deviceClassRemoved(String dcName) {
        for (int count = apiLoaders.size(); count-- > 0;) {
            apiLoaders.get(count).removeIndexes(dcName);
        }
    }

    public void throwClassNotFoundException(String text, boolean debugLoading) throws ClassNotFoundException {
        if (debugLoading) {
            debugLoading(text);
        }
        throw new ClassNotFoundException(text);
    }


    // methods delegating to the data manager

    public boolean getDebugLoading() {
        return dcDataManager.getDebugLoading();
    }

    public void debugLoading(String message) {
        dcDataManager.debugLoading(message);
    }

    public void warningLoading(String warning, Throwable cause) {
        dcDataManager.warningLoading(warning, cause);
    }

    public void errorLoading(String error, Throwable cause) {
        dcDataManager.errorLoading(error, cause);
    }
}
