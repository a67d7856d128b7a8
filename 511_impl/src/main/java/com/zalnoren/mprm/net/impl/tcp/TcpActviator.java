/*
 * Starts and stops a TCP transport inside an OSGi framework. start reads bounded settings from
 * system properties and builds an optional byte-buffer pool. It then asks the subclass for a
 * TcpFactory and hands it any Timer and ThreadPoolManager services already present. Next it
 * listens for those services coming and going, and finally registers the factory as a
 * ConnectionFactory under its protocol scheme. The factory, log and service references are shared
 * instance state, so start must run before stop or serviceChanged, which both use factory and log.
 */
package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Handle Bundle (framework) related tasks for the TCP transports.
 *
 */
public abstract class TcpActviator implements BundleActivator, ServiceListener {
    
    public static final String LOG_CATEGORY = "GM.NET.TCP";
    
    public static final String LOG_NAME = "tcp";
    
    public static final String PORT_PROP = "mprm.tcp.port";
    
    /**
     * property to set the default MTU
     */
    public static final String MTU_PROP = "mprm.tcp.mtu";
    
    public static final String POOL_SIZE_PROP = "mprm.tcp.poolsize";
    
    public static final String PING_TIMEOUT_PROP = "gw.net.timeout";
    
    public static final String CLOSE_TIMEOUT_PROP = "gw.net.close.timeout";
    
    public static final String TCP_NO_DELAY = "mprm.tcp.nodelay";
    
    /**
     * Matches services published under either the Timer or the ThreadPoolManager class name, so
     * serviceChanged only hears about those two kinds; the class objects are loaded lazily and
     * cached in the static fields below.
     */
    private static final String TRACKED_SERVICES_FILTER = "(|(objectClass=" +
    ( TcpActviator.timerClass == null
            ? TcpActviator.timerClass = loadClass("com.zalnoren.util.timer.Timer")
            : TcpActviator.timerClass).getName() + ")(objectClass=" +
    ( TcpActviator.threadPoolManagerClass == null
            ? TcpActviator.threadPoolManagerClass =
            loadClass("com.zalnoren.util.threadpool.ThreadPoolManager")
            : TcpActviator.threadPoolManagerClass).getName() + "))";
    
    protected BundleContext bc;
    
    protected TcpFactory factory;
    
    protected ServiceRegistration factoryReg;
    
    protected Log log;
    
    /**
     * Reference whose service is currently handed to the factory, or null; once set, other
     * references of the same kind are ignored until this one unregisters.
     */
    protected ServiceReference timerRef;
    
    protected ServiceReference threadPoolRef;
    
    
    /**
     * Lazily filled class caches shared by every instance; each is resolved through loadClass on
     * first use.
     */
    static Class timerClass;
    
    static Class threadPoolManagerClass;
    
    static Class connectionFactoryClass;
    
    public void start(BundleContext bc) throws Exception {
        this.bc = bc;
        
        log = getLog();
        // Each setting is an integer system property clamped to [min, max] by setUpInteger; e.g.
        // mprm.tcp.mtu=100 becomes 256 with a warning.
        int defaultPort = setUpInteger
                ("Port", PORT_PROP, 1502, 0, Integer.MAX_VALUE);
        
        int defaulMtu = setUpInteger("MTU", MTU_PROP, 4096, 256, 16384);
        
        // The property is in seconds and is converted to milliseconds, so the default 90 becomes
        // 90000.
        int pingTimeout = setUpInteger
                ("Ping timeout", PING_TIMEOUT_PROP, 90, 1, Integer.MAX_VALUE) * 1000;
        // The default is twice the ping timeout in seconds: with ping at 90 s, the default of 180
        // gives 180000 ms.
        int closeTimeout = setUpInteger
                ("Close timeout",
                CLOSE_TIMEOUT_PROP, 2 * (pingTimeout / 1000), 1, Integer.MAX_VALUE) * 1000;
        int poolSize = setUpInteger
                ("Object pool size", POOL_SIZE_PROP, 8, -1, Integer.MAX_VALUE);
        
        boolean tcpNoDelay = setUpBoolean(TCP_NO_DELAY, true);
        
        // Pooling is used only for sizes above 1, so 0, 1 or -1 give the factory a null pool.
        ObjectPool pool = poolSize > 1 ? createObjectPool(poolSize, defaulMtu) : null;
        factory = createTcpFactory
                (defaultPort, defaulMtu, pingTimeout, closeTimeout, tcpNoDelay, pool, log);
        
        // Binds services registered before the listener exists; getServiceReference returns null
        // when none is present, which getTimer and getThreadPool ignore.
        getTimer(bc.getServiceReference
                (( timerClass == null
                ? timerClass = loadClass("com.zalnoren.util.timer.Timer")
                : timerClass).getName()));
        getThreadPool(bc.getServiceReference
                (( threadPoolManagerClass == null
                ? threadPoolManagerClass =
                loadClass("com.zalnoren.util.threadpool.ThreadPoolManager")
                : threadPoolManagerClass).getName()));
        
        bc.addServiceListener(this, TRACKED_SERVICES_FILTER);
        
        // io.scheme carries the factory's protocol scheme, so the IO Connector service picks this
        // factory for URLs with that scheme.
        Dictionary props = new Hashtable(1);
        props.put("io.scheme", new String[]{factory.getProtocolScheme()});
        factoryReg = bc.registerService(
                ( connectionFactoryClass == null
                ? connectionFactoryClass = 
                loadClass("org.osgi.service.io.ConnectionFactory")
                : connectionFactoryClass).getName(),
                factory, props);
    }
    
    public void stop(BundleContext bc) {
        // A non-null registration means start got through to registration, so the factory is
        // closed before its service is withdrawn.
        if (factoryReg != null) {
            factory.close();
            factoryReg.unregister();
        }
        log.close();
    }
    
    protected Log getLog() throws Exception {
        return Log.getLog(bc, LOG_CATEGORY, LOG_NAME);
    }
    
    /**
     * Only the filter's two service kinds arrive here, so any reference that is not a Timer is
     * treated as the thread pool manager.
     */
    public void serviceChanged(ServiceEvent event) {
        ServiceReference ref = event.getServiceReference();
        switch (event.getType()) {
            case ServiceEvent.REGISTERED:
                if (hasInterface
                        (ref,
                        timerClass == null
                        ? timerClass = loadClass("com.zalnoren.util.timer.Timer")
                        : timerClass)) {
                    getTimer(ref);
                } else {
                    getThreadPool(ref);
                }
                break;
            case ServiceEvent.UNREGISTERING:
                if (hasInterface
                        (ref,
                        timerClass == null
                        ? timerClass = loadClass("com.zalnoren.util.timer.Timer")
                        : timerClass)) {
                    ungetTimer(ref);
                } else {
                    ungetThreadPool(ref);
                }
                break;
        }
    }
    
    protected abstract TcpFactory createTcpFactory
            (int defaultPort, int defaultMtu, int pingTimeout, int closeTimeout,
            boolean tcpNoDelay, ObjectPool packetPool, Log log) throws Exception;
    
    /**
     * Each pooled object is a new byte array of defaultMtu length; poolSize is passed for all
     * three ObjectPool size arguments.
     */
    protected ObjectPool createObjectPool(int poolSize, final int defaultMtu) {
        return new ObjectPool(new ObjectCreator() {
            public Object getInstance() throws Exception {
                return new byte[defaultMtu];
            }
        }, poolSize, poolSize, poolSize);
    }
    
    /**
     * Ignores null and keeps the first bound timer; a replacement is bound only by a later
     * REGISTERED event after ungetTimer has cleared timerRef.
     */
    private void getTimer(ServiceReference ref) {
        if (ref == null) return;
        if (timerRef != null) return;
        timerRef = ref;
        Timer res = (Timer) bc.getService(timerRef);
        factory.setTimer(res);
    }
    
    /**
     * Compares by identity, so only the unregistering of the bound reference clears it and tells
     * the factory.
     */
    private void ungetTimer(ServiceReference ref) {
        if (timerRef != ref) return;
        timerRef = null;
        factory.unsetTimer();
    }
    
    private void getThreadPool(ServiceReference ref) {
        if (ref == null) return;
        if (threadPoolRef != null) return;
        threadPoolRef = ref;
        ThreadPoolManager res = (ThreadPoolManager) bc.getService(threadPoolRef);
        factory.setThreadPool(res);
    }
    
    private void ungetThreadPool(ServiceReference ref) {
        if (threadPoolRef != ref) return;
        threadPoolRef = null;
        factory.unsetThreadPool();
    }
    
    /**
     * Looks for an exact name match in the objectClass property, the class names the service was
     * registered under.
     */
    private boolean hasInterface(ServiceReference ref, Class clazz) {
        if (ref == null || clazz == null) return false;
        String[] classes = (String[]) ref.getProperty(Constants.OBJECTCLASS);
        String needed = clazz.getName();
        for (int i = 0; i < classes.length; i++) {
            if (needed.equals(classes[i])) return true;
        }
        return false;
    }
    
    /**
     * Integer.getInteger returns def when the property is missing or not a decimal integer.
     * Out-of-range values are replaced by the nearest bound and logged, which needs log to be set;
     * that is why start calls getLog first.
     */
    protected int setUpInteger(String name, String property, int def, int min, int max) {
        int res = Integer.getInteger(property, def).intValue();
        if (res < min) {
            log.warning
                    (name + " " + res + " is smaller than the allowed minimum of " +
                    min + ". Using allowed minimum instead.", null);
            return min;
        } else if (res > max) {
            log.warning
                    (name + " " + res + " is larger than the allowed maximum of " +
                    max + ". Using allowed maximum instead.", null);
            return max;
        }
        return res;
    }
    /**
     * retrieves the property under the given name and if not found returns the default value.
     */
    protected boolean setUpBoolean(String property, boolean def) {
        // Unlike Boolean.getBoolean, an absent property yields def; any present value other than
        // "true" (ignoring case) yields false.
        String temp = System.getProperty(property);
        return temp != null ? new Boolean(temp).booleanValue() : def;
    }
    
    /**
     * Class.forName uses this class's loader; a missing class surfaces as NoClassDefFoundError, an
     * Error that callers need not declare.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
