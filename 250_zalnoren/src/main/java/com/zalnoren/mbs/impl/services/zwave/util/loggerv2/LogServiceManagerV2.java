/*
 * Keeps, for each OSGi bundle, the logging metadata and per-bundle logs that managed loggers use,
 * and routes trace calls to them. getSingleton creates one instance. That instance listens for
 * bundle events. When a bundle resolves, it reads a generated LogMeta class from the bundle
 * through MetaClassLoader and builds a LogBundleInfo, which registers services and configuration.
 * The static registerSource and trace_debug find the caller's bundle and delegate to the singleton
 * under a read lock, so they do nothing before getSingleton or after stop. A static lock pair
 * guards the singleton reference, and a per-instance pair guards both bundle maps.
 */
package com.zalnoren.mbs.impl.services.zwave.util.loggerv2;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The log service manager.
 */
public class LogServiceManagerV2 implements SynchronousBundleListener {
	private static final String LOG_BEGIN = "[[LogServiceManagerV2]]";
	private static final PrivilegedUtil privilegedUtil = new PrivilegedUtil(false);
	final private BundleContext bc;
	/**
	 * Guards bundleInfos and unresolvedBundleInfos: bundle events and stop take the write side,
	 * and lookups from logging calls take the read side.
	 */
	private ReentrantReadWriteLock bundlesLock = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.WriteLock writeLock = bundlesLock.writeLock();
	private ReentrantReadWriteLock.ReadLock readLock = bundlesLock.readLock();
	
	/**
	 * Guards the singleton reference: getSingleton and stop take the write side, and the static
	 * entry points take the read side, so stop cannot run in the middle of such a call.
	 */
	private static final ReentrantReadWriteLock singletonLock = new ReentrantReadWriteLock();
	private static final ReentrantReadWriteLock.WriteLock singletonWriteLock = singletonLock.writeLock();
	private static final ReentrantReadWriteLock.ReadLock singletonReadLock = singletonLock.readLock();

	/**
	 * Set by each constructor from whether a SecurityManager is installed; adapt reads it to
	 * decide whether to go through doPrivileged.
	 */
	public static boolean javaSecurityAvailable = false;
	
	private Log log;
	
	/**
	 * Message types for trace_debug; a message is logged only when its type number is at most the
	 * bundle log's level, so type 3 (info) needs a level of 3 or more.
	 */
	public static final int TYPE_DEBUG	= 0;
	public static final int TYPE_ERROR	= 1;
	public static final int TYPE_WARNING = 2;
	public static final int TYPE_INFO	= 3;
	
	/**
	 * Bundles whose metadata was read and whose LogBundleInfo is live.
	 */
	private final HashMap<Bundle, LogBundleInfo> bundleInfos;
	/**
	 * Closed LogBundleInfos kept after a bundle was unresolved, so that a later uninstall can
	 * still clear their configurations.
	 */
	private final HashMap<Bundle, LogBundleInfo> unresolvedBundleInfos;

	private static volatile LogServiceManagerV2 singleton;
	
	/**
	 * Takes the write lock even to read, so two first calls cannot both construct; later calls
	 * ignore bc and return the existing instance.
	 */
	public static LogServiceManagerV2 getSingleton(BundleContext bc) {
		singletonWriteLock.lock();
		try {
			if (singleton == null) {
				singleton = new LogServiceManagerV2(bc);
			}
			return singleton;
		}
		finally {
			singletonWriteLock.unlock();
		}
	}
	
	/**
	 * Registers as a listener and scans existing bundles while holding the write lock, so bundle
	 * events from other threads wait until the initial scan is done.
	 */
	public LogServiceManagerV2(BundleContext bc) {
		writeLock.lock();
		try {
			bundleInfos = new HashMap<Bundle, LogBundleInfo>();
			unresolvedBundleInfos = new HashMap<Bundle, LogBundleInfo>();
			javaSecurityAvailable = System.getSecurityManager() != null;
			this.bc = bc;
			log = new Log(bc);
			bc.addBundleListener(this);
			Bundle[] bundles = bc.getBundles();
			for (int i = 0; i < bundles.length; i++) {
				Bundle b = bundles[i];
				int state = b.getState();
				// Only resolved, starting or active bundles have a wiring and class loader to read
				// metadata from (the program bundle itself is starting while its parts start).
				if ((state == Bundle.ACTIVE || state == Bundle.RESOLVED || state == Bundle.STARTING)) {
					createBundleLogInfo(b);
				}
			}
		}
		finally {
			writeLock.unlock();
		}
	}

	/**
	 * Returns false when there is no singleton or the source's bundle has no live LogBundleInfo;
	 * otherwise returns the result of LogBundleInfo.registerSource.
	 */
	public static boolean registerSource(Class<?> source, ManagedLoggerV2 logger) {
		boolean result = false;
		singletonReadLock.lock();
		try {
			if (singleton != null) {
				result = singleton.realRegisterSource(source, logger, getBundle(source));
			}
		}finally {
			singletonReadLock.unlock();
		}
		return result;
	}
	
	/**
	 * Reads bundleInfos under the bundle read lock, taken after the singleton read lock.
	 */
	private boolean realRegisterSource(Class<?> source, ManagedLoggerV2 logger, Bundle bundle){
		readLock.lock();
		try {
			LogBundleInfo lbi = bundleInfos.get(bundle);
			boolean result = false;
			if (lbi != null) {
				result = lbi.registerSource(source, logger);
			}
			return result;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Lock order is singleton write lock then bundle write lock; taking them the other way
	 * elsewhere could deadlock against this method.
	 */
	public void stop() {
		singletonWriteLock.lock();
		writeLock.lock();
		try {
			// Removing the listener first means no later event can re-add entries once the maps
			// are cleared.
			bc.removeBundleListener(this);
			for (LogBundleInfo lbi : bundleInfos.values()) {
				lbi.close();
			}
			bundleInfos.clear();
			for (LogBundleInfo lbi : unresolvedBundleInfos.values()) {
				lbi.close();
			}
			unresolvedBundleInfos.clear();
			try {
				log.close();
			} catch (IllegalStateException e) {
				// the log may already be closed
			}
			// Clearing the reference turns registerSource and trace_debug into no-ops until
			// getSingleton builds a new instance.
			singleton = null;
		} finally {
			writeLock.unlock();
			singletonWriteLock.unlock();
		}
	}

	/**
	 * Does nothing when the bundle has no wiring or class loader, or when its LogMeta class cannot
	 * be read; callers hold the write lock.
	 */
	private void createBundleLogInfo(Bundle bundle) {
		BundleWiring bw = adapt(bundle, BundleWiring.class);
		if (bw == null){
			return;
		}
		ClassLoader bcl = bw.getClassLoader();
		if (bcl == null) {
			return;
		}
		MetaClassLoader mcl = privilegedUtil.instantiateMetaClassLoader(bcl);
		BundleContext bundleContext = privilegedUtil.getBundleContext(bundle) ;
		HashMap<String, String[]> outMeta = new HashMap<String, String[]>();
		HashMap<String, String> outTags = new HashMap<String, String>();
		HashMap<String, String[]> outClass2Tag = new HashMap<String, String[]>(); 

		boolean ok = readLogMetaData(mcl, outMeta, outTags, outClass2Tag);
		// On success the bundle moves from the unresolved map to the live map, replacing any
		// earlier entry, before its services and configuration are set up.
		if (ok) {
			LogBundleInfo lbi = new LogBundleInfo(bundle, bundleContext,bc, outMeta, outTags, outClass2Tag);
			unresolvedBundleInfos.remove(bundle);
			bundleInfos.put(bundle, lbi);
			privilegedUtil.lbiRegisterServices(lbi);
			privilegedUtil.lbiCreateOrReadConfig(lbi);
		}
	}

	@SuppressWarnings("unused")
	private StringBuilder printTags(HashMap<String, String> outTags) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : outTags.entrySet()) {
			sb	.append("\t")
				.append(entry.getKey())
				.append(" -> ")
				.append(entry.getValue())
				.append('\r')
				.append('\n');
		}
		return sb;
	}

	/**
	 * Clear information for bundle
	 * @param bundle - the bundle
	 * @param doConfigClear - specify if configuration should be cleared
	 */
	private void clearBundleLogInfo(Bundle bundle, boolean doConfigClear) {
		// Example: UNRESOLVED moves a live entry into unresolvedBundleInfos and closes it; a later
		// UNINSTALLED finds it there, clears its configurations and closes it again.
		LogBundleInfo lbi = bundleInfos.remove(bundle);
		if (lbi != null) {
			if (doConfigClear) {
				privilegedUtil.lbiClearConfigs(lbi);
			}
			else {
				unresolvedBundleInfos.put(bundle, lbi);
			}
			lbi.close();
		}
		else
		if (doConfigClear) {
			lbi = unresolvedBundleInfos.remove(bundle);
			if (lbi != null) {
				privilegedUtil.lbiClearConfigs(lbi);
				lbi.close();
			} else {
				// The bundle has no entry in either map, so its configurations are deleted by PID
				// alone.
				clearFailedLogBundleInfo(bundle);
			}
		}
	}
	
	/**
	 * Clear configuration for bundles.
	 * This method will be called for bundles that 'failed' to initialize {@link LogBundleInfo}.
	 * @param bundle bundle instance
	 */
	private void clearFailedLogBundleInfo(Bundle bundle) {
		ServiceReference<ConfigurationAdmin> sr = bc.getServiceReference(ConfigurationAdmin.class);
		if (sr != null) {
			ConfigurationAdmin cm = bc.getService(sr);
			if (cm != null) {
				// Each PID is handled in its own try, so a storage error on the per-class
				// configuration does not skip the per-tag one; getConfiguration creates an empty
				// configuration if none exists, and delete then removes it.
				try {
					Configuration c = cm.getConfiguration(LogBundleInfo.getPerClassConfigName(bundle));
					if (c != null) {
						c.delete();
					}
				} catch (IOException ioe) {
					log.error("The access to persistent storage fails", ioe);
				}
				try {
					Configuration c = cm.getConfiguration(LogBundleInfo.getPerTagConfigName(bundle));
					if (c != null) {
						c.delete();
					}
				} catch (IOException ioe) {
					log.error("The access to persistent storage fails", ioe);
				}
			}
		}
	}

	/**
	 * Looks up the class's bundle and swallows any Throwable, so a logging failure never reaches
	 * the caller; type is one of the TYPE_ constants, and method is an int that LogBundleInfo
	 * turns into a method name.
	 */
	public static void trace_debug(Class<?> cl, int type, String file, int line, int method, Throwable ex,String format, Object... params) {
		singletonReadLock.lock();
		try {
			if (singleton != null) {
				singleton.realTraceDebug(getBundle(cl), cl, type, file, line, method, ex, format, params);
			}
		}catch(Throwable e){
			// failures while logging are ignored
		} finally {
			singletonReadLock.unlock();
		}
	}
	
	final private void realTraceDebug(Bundle bundle, Class<?> cl, int type, String file, int line, int method, Throwable ex, String format, Object... params) {
		readLock.lock();
		try {
			LogBundleInfo lbi = bundleInfos.get(bundle);
			if (lbi != null) {
				logMessageForManagedBundle(lbi, cl, type, file, line, method, ex, format, params);
			}
			else{
				logWarningForNonManagedBundle(bundle, cl, type, file, line, method, ex, format, params);
			}
		}finally {
			readLock.unlock();
		}
	}

	private void logMessageForManagedBundle(LogBundleInfo lbi, Class<?> cl, int type, String file, int line, int method, Throwable ex, String format, Object... params) {
		String methodName = lbi.getMethodName(cl, method);
		Log bundleLog = lbi.getLog(cl);					
		// The level check comes before any argument conversion or formatting, so a filtered
		// message costs only the lookups.
		if (bundleLog != null && type <= bundleLog.getLogLevel()) { //Avoid for performance issues
			StringBuilder sb = new StringBuilder();
			String message = "Invalid format \"%s\"";
			// Array and DatagramPacket arguments are replaced in place by readable strings, since
			// %s on an array prints only its type and hash.
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					if (params[i] != null) {
						Class<?> c = params[i].getClass();
						if (c.isArray()) {
							if (c == boolean[].class) {
								params[i] = Arrays.toString((boolean[])params[i]);
							} else
								if (c == byte[].class) {
									// A byte[] followed by two Integers is read as array, offset
									// and length: for example {data, 2, 3, "x"} becomes {toString
									// of data[2..4], "x"}, with the Integers removed so later
									// format specifiers line up.
									if ((i + 2) < params.length 
											&& params[i + 1].getClass() == params[i + 2].getClass()
											&& params[i + 2].getClass() == Integer.class
											) {
										int off = (Integer) params[i + 1];
										int len = (Integer) params[i + 2];
										params[i] = Arrays.toString(Arrays.copyOfRange((byte[])params[i], off, off + len));
										Object[] tmp = new Object[params.length - 2];
										// copy up to index i inclusive
										System.arraycopy(params, 0, tmp, 0, i + 1);
										// Skipped when the byte[] and its two Integers are the
										// last arguments, since nothing follows them to copy.
										if (tmp.length > i + 1) {
											System.arraycopy(params, i + 3, tmp, i + 1, tmp.length - (i + 1));
										}
										params = tmp;
									}
									else {
										params[i] = Arrays.toString((byte[])params[i]);
									}
							} else
									if (c == char[].class) {
										params[i] = Arrays
												.toString((char[])params[i]);
									} else
										if (c == double[].class) {
											params[i] = Arrays
													.toString((double[])params[i]);
										} else
											if (c == float[].class) {
												params[i] = Arrays
														.toString((float[])params[i]);
											} else
												if (c == int[].class) {
													params[i] = Arrays
															.toString((int[])params[i]);
												} else
													if (c == long[].class) {
														params[i] = Arrays
																.toString((long[])params[i]);
													} else
														if (c == short[].class) {
															params[i] = Arrays
																	.toString((short[])params[i]);
														} else {
															params[i] = Arrays
																	.toString((Object[])params[i]);
														}
						} else {
							// A packet prints only its valid bytes, from its offset for its
							// length, followed by its address.
							if (c == DatagramPacket.class) {
								DatagramPacket p = (DatagramPacket) params[i];
								params[i] = "[Datagram " + Arrays.toString(Arrays
										.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength()))
										+ " : " + p.getAddress() + "]";
							}
						}
					}
				}
			}
			try {
				message = String.format(format, params);
			} catch (IllegalFormatException ife) {
				message = String.format(message, format);
			}
			// Produces, for example, [Foo.java:42][Foo::run] - message.
			sb.append('[')
				.append(file)
				.append(":")
				.append(line)
				.append("][")
				.append(cl.getSimpleName())
				.append("::")
				.append(methodName)
				.append("] - ")
				.append(message) ;
			// Info is logged without the throwable; an unknown type is logged as an error with a
			// fresh Exception, whose stack trace shows where the call came from.
			switch (type) {
				case 0 :
					bundleLog.debug(sb.toString(), ex);
					break;
				case 1 :
					bundleLog.error(sb.toString(), ex);
					break;
				case 2 :
					bundleLog.warning(sb.toString(), ex);
					break;
				case 3 :
					bundleLog.info(sb.toString());
					break;
				default :
					bundleLog.error(String.format("Unsupported debug type: %d | %s |",type, sb.toString()), new Exception());
			}
		}
	}

	private void logWarningForNonManagedBundle(Bundle bundle, Class<?> cl, int type, String file, int line, int method, Throwable ex, String format, Object... params) {
		// messages from non-managed bundles are dropped
	}

	@Override
	public void bundleChanged(BundleEvent evt) {
		// The write lock keeps lookups out while entries change; event types other than the three
		// below are ignored.
		writeLock.lock();
		try {
			switch (evt.getType()) {
			case BundleEvent.RESOLVED :
				// Bundle resolved
				// we should create LogInfo for it
				createBundleLogInfo(evt.getBundle());
				break;
			case BundleEvent.UNINSTALLED: {
				clearBundleLogInfo(evt.getBundle(), true);
				break;
			}
			case BundleEvent.UNRESOLVED: {
				clearBundleLogInfo(evt.getBundle(), false);
				break;
			}
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * With a SecurityManager, the adapt call runs in doPrivileged and any Throwable yields null;
	 * without one, exceptions from Bundle.adapt reach the caller.
	 */
	private static <A> A adapt(Bundle b, Class<A> clazz) {
		if (javaSecurityAvailable) {
			class PrivilegedActionImpl implements PrivilegedAction<A> {
				final Bundle bundle;
				final Class<A> clazz;

				public PrivilegedActionImpl(Bundle b, Class<A> c) {
					bundle = b;
					clazz = c;
				}

				public A run() {
					try {
						return bundle.adapt(clazz);
					} catch (Throwable t) {
						return null;
					}
				}
			}
			return AccessController.doPrivileged(new PrivilegedActionImpl(b, clazz));
		} else {
			return b.adapt(clazz);
		}
	}

	/**
	 * Reads three public static maps from the bundle's LogMeta class and copies them into the
	 * caller's maps; returns false only when the class could not be loaded.
	 */
	private boolean readLogMetaData(MetaClassLoader mcl, Map<String, String[]> metaCopy, Map<String, String> tagsCopy,
			HashMap<String, String[]> class2TagCopy) {
		Map<String, String[]> meta = null;
		Map<String, String[]> class2Tag = null;
		Map<String, String> tags = null;
		boolean result = false;
		try {
			Class<?> cl = mcl.loadMetaClass();
			// result is set as soon as the class loads, so a later field error is logged but the
			// call still returns true with whichever maps were read before the error.
			result = cl != null;
			if (result) {
				Field m = cl.getField("class2names");
				@SuppressWarnings("unchecked")
				Map<String, String[]> o = (Map<String, String[]>) m.get(null);
				meta = o;

				m = cl.getField("tag2desc");
				@SuppressWarnings("unchecked")
				Map<String, String> t = (Map<String, String>) m.get(null);
				tags = t;

				m = cl.getField("class2tags");
				@SuppressWarnings("unchecked")
				Map<String, String[]> c2t = (Map<String, String[]>) m.get(null);
				class2Tag = c2t;
			}
		} catch (NoSuchFieldException e) {
			log.error("Managed Logger the local LogMeta class is invalid", e);
		} catch (SecurityException e) {
			log.error("Managed Logger access denied while loading bundle metadata", e);
		} catch (IllegalArgumentException e) {
			log.error("Managed Logger the local LogMeta class is invalid", e);
		} catch (IllegalAccessException e) {
			log.error("Managed Logger the local LogMeta class is invalid", e);
		} catch (ClassCastException e) {
			log.error("Managed Logger the local LogMeta class is invalid", e);
		}
		if (result) {
			if (meta != null) {
				metaCopy.putAll(meta);
			}
			if (tags != null) {
				tagsCopy.putAll(tags);
			}
			if (class2Tag != null) {
				class2TagCopy.putAll(class2Tag);
			}
		}
		return result;
	}
	
	public static Bundle getBundle(Class<?> source){
		Bundle bundle = privilegedUtil.getBundle(source);
		return bundle;
	}
}
