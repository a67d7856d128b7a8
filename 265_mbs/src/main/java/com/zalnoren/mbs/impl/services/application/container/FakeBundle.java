/*
 * Stands in for a real bundle on behalf of one application context. Headers, resources, class
 * loading, permissions and the bundle context are forwarded to the parent bundle, while identity,
 * location and state are its own. Lifecycle calls are narrowed: start, update and uninstall do
 * nothing and stop throws, so the parent bundle cannot be stopped through this object.
 */
package com.zalnoren.mbs.impl.services.application.container;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

/**
 * A wrapper class of real bundle.
 * This class adapts some of real bundle's API
 * and cuts off stop(), update() etc.
 *
 */

public class FakeBundle implements Bundle {

  /**
   * Taken from the clock at construction, so two instances made in the same millisecond share an
   * id and compareTo treats them as equal.
   */
  private long bundleID;
  private Bundle parent;
  private String location;
  private ApplicationContextImpl ac;

  FakeBundle(Bundle parent, ApplicationContextImpl context) {
    bundleID = System.currentTimeMillis();
    location = null;
    this.parent = parent;
    this.ac = context;
  }

  /**
   * Reports ACTIVE or INSTALLED from the context's fActive flag, so it must not be called after
   * destroy has cleared ac.
   */
  public int getState() {
    return ac.fActive ? Bundle.ACTIVE : Bundle.INSTALLED;
  }

  public void start() throws BundleException {
  }

  /**
   * Both stop overloads end here, raising BundleException with UNSUPPORTED_OPERATION.
   */
  public void stop() throws BundleException {
    throw new BundleException("stop is not supported", BundleException.UNSUPPORTED_OPERATION);
  }

  public void update() throws BundleException {
  }

  public void update(InputStream in) throws BundleException {
  }

  public void uninstall() throws BundleException {
  }

  public Dictionary getHeaders() {
    return parent.getHeaders();
  }

  public long getBundleId() {
    return bundleID;
  }

  /**
   * Built once and cached by joining, as text, the parent's location, the context's instance id
   * and the numeric id; destroy clears the cache.
   */
  public String getLocation() {
    if (location == null) {
      location = parent.getLocation() + ac.getInstanceId() + bundleID;
    }
    return location;
  }

  public ServiceReference[] getRegisteredServices() {
    return null;
  }

  public ServiceReference[] getServicesInUse() {
    return null;
  }

  public boolean hasPermission(Object permission) {
    return parent.hasPermission(permission);
  }

  public URL getResource(String name) {
    return parent.getResource(name);
  }

  public Dictionary getHeaders(String locale) {
    return parent.getHeaders(locale);
  }

  public String getSymbolicName() {
    return parent.getSymbolicName();
  }

  public Class loadClass(String name) throws ClassNotFoundException {
    return parent.loadClass(name);
  }

  public Enumeration getResources(String name) throws IOException {
    return parent.getResources(name);
  }

  public Enumeration getEntryPaths(String path) {
    return parent.getEntryPaths(path);
  }

  public URL getEntry(String path) {
    return parent.getEntry(path);
  }

  public long getLastModified() {
    return parent.getLastModified();
  }

  public Enumeration findEntries(String path, String filePattern, boolean recurse) {
    return parent.findEntries(path, filePattern, recurse);
  }

  /**
   * Drops the parent, the context and the cached location. Afterwards, methods that forward to
   * parent or read ac fail with a NullPointerException.
   */
  public void destroy() {
    parent = null;
    ac = null;
    this.location = null;
  }

  public BundleContext getBundleContext() {
    return parent.getBundleContext();
  }

  public void start(int options) throws BundleException {
    start();
  }

  public void stop(int options) throws BundleException {
    stop();
  }

  public Map getSignerCertificates(int signersType) {
    return new Hashtable(1);
  }

  public Version getVersion() {
    return Version.emptyVersion;
  }

  /**
   * Orders by numeric id: with ids 5 and 9 the result is -1, with 9 and 5 it is 1, and equal ids
   * give 0.
   */
  public int compareTo(Bundle another) {
    long anotherId = another.getBundleId();
    return (bundleID == anotherId) ? 0 : ((bundleID < anotherId) ? -1 : 1);
  }

	public <A> A adapt(Class<A> type) {
		return null;
	}

	public File getDataFile(String filename) {
		return null;
	}
}
