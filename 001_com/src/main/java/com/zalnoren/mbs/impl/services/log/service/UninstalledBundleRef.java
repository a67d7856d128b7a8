/*
 * Snapshot taken once, in the constructor, from a live Bundle. No field refers to the Bundle
 * object afterwards, and getState always reports UNINSTALLED. Life-cycle, service, resource,
 * class-loading, permission and signer calls throw the IllegalStateException built by
 * uninstalled(). getBundleContext, adapt and getDataFile return null instead.
 */
package com.zalnoren.mbs.impl.services.log.service;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

/**
 * Stands for an uninstalled bundle in the kept log entries: it keeps the bundle's id, symbolic
 * name, location, version, headers and last modification time, so the entries still tell who
 * logged them, but not the bundle object itself. Everything else behaves as for an uninstalled
 * bundle.
 */
final class UninstalledBundleRef implements Bundle {

	private final long id;
	private final String symbolicName;
	private final String location;
	private final Version version;
	private final Dictionary<String, String> headers;
	private final long lastModified;

	/**
	 * Reads each value once from the given bundle; the fields are final, so later reads return
	 * exactly these values. A null bundle throws NullPointerException here.
	 */
	UninstalledBundleRef(final Bundle bundle) {
		id = bundle.getBundleId();
		symbolicName = bundle.getSymbolicName();
		location = bundle.getLocation();
		version = bundle.getVersion();
		headers = bundle.getHeaders();
		lastModified = bundle.getLastModified();
	}

	public long getBundleId() {
		return id;
	}

	public String getSymbolicName() {
		return symbolicName;
	}

	public String getLocation() {
		return location;
	}

	public Version getVersion() {
		return version;
	}

	public Dictionary<String, String> getHeaders() {
		return headers;
	}

	/**
	 * The locale is ignored: every locale gets the same dictionary captured at construction.
	 */
	public Dictionary<String, String> getHeaders(final String locale) {
		return headers;
	}

	public long getLastModified() {
		return lastModified;
	}

	public int getState() {
		return UNINSTALLED;
	}

	/**
	 * Orders by bundle id alone, so comparing id 3 with a bundle of id 7 gives a negative result.
	 * Long.compare avoids the overflow that subtracting two ids could give.
	 */
	public int compareTo(final Bundle o) {
		return Long.compare(id, o.getBundleId());
	}

	/**
	 * Example: symbolic name a.b with id 12 prints as "a.b [12]"; a null symbolic name prints as
	 * "null [12]".
	 */
	public String toString() {
		return symbolicName + " [" + id + "]";
	}

	/**
	 * Builds the exception but does not throw it, so each caller's body ends in its own throw
	 * statement. The message uses toString, giving for example "Bundle a.b [12] is uninstalled".
	 */
	private IllegalStateException uninstalled() {
		return new IllegalStateException("Bundle " + this + " is uninstalled");
	}

	public void start(final int options) {
		throw uninstalled();
	}

	public void start() {
		throw uninstalled();
	}

	public void stop(final int options) {
		throw uninstalled();
	}

	public void stop() {
		throw uninstalled();
	}

	public void update(final InputStream input) {
		throw uninstalled();
	}

	public void update() {
		throw uninstalled();
	}

	public void uninstall() {
		throw uninstalled();
	}

	public ServiceReference<?>[] getRegisteredServices() {
		throw uninstalled();
	}

	public ServiceReference<?>[] getServicesInUse() {
		throw uninstalled();
	}

	public boolean hasPermission(final Object permission) {
		throw uninstalled();
	}

	public URL getResource(final String name) {
		throw uninstalled();
	}

	public Class<?> loadClass(final String name) {
		throw uninstalled();
	}

	public Enumeration<URL> getResources(final String name) {
		throw uninstalled();
	}

	public Enumeration<String> getEntryPaths(final String path) {
		throw uninstalled();
	}

	public URL getEntry(final String path) {
		throw uninstalled();
	}

	public Enumeration<URL> findEntries(final String path, final String filePattern, final boolean recurse) {
		throw uninstalled();
	}

	/**
	 * This method, adapt and getDataFile return null instead of throwing, so callers of these
	 * three must check for null.
	 */
	public BundleContext getBundleContext() {
		return null;
	}

	public Map<X509Certificate, List<X509Certificate>> getSignerCertificates(final int signersType) {
		throw uninstalled();
	}

	public <A> A adapt(final Class<A> type) {
		return null;
	}

	public File getDataFile(final String filename) {
		return null;
	}
}
