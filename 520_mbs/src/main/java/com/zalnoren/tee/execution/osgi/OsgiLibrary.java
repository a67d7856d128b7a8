package com.zalnoren.tee.execution.osgi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;

import org.osgi.framework.BundleException;

/**
 * A library of test code for the test execution environment, loaded as an OSGi content bundle:
 * it gives the test case service that the content registers, the content's manifest, its classes
 * and new objects of them.
 */
public interface OsgiLibrary {

	/** Installs and starts the content bundle read from <code>is</code>. */
	void loadContent(InputStream is) throws BundleException, IOException;

	/** Installs (or reuses the installed one) and starts the content bundle at <code>url</code>. */
	void loadContent(URL url) throws BundleException, IOException;

	/** Stops and uninstalls the content bundle. */
	void unloadContent();

	/** @return the test case service the content registers, or null */
	Object getTestCaseService();

	/** @return the content bundle's manifest headers */
	Dictionary getLibraryManifest();

	/** @return the class of the content named <code>className</code> */
	Class getClass(String className) throws IllegalStateException, ClassNotFoundException;

	/** @return a new object of the content's class <code>className</code> */
	Object createObject(String className) throws IllegalStateException, ClassNotFoundException, InstantiationException;
}
