/*
 * Parses the Domovea mapping catalog XML at a URL into a DomoveaCatalog with JAXB, inside a
 * background task started by load. getDomoveaCatalog waits up to TIMEOUT_SEC seconds for loading
 * and then returns the field. The field stays null when the URL was null or unmarshalling failed.
 */
package com.welvera.knxng.domovea.mapping.mapper.impl;

import com.welvera.knxng.domovea.mapping.catalog.DomoveaCatalog;
import com.welvera.knxng.domovea.mapping.catalog.ObjectFactory;
import com.welvera.utils.thread.AsynchronousResourceLoader;

import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomoveaCatalogLoader implements Runnable {

	private Logger logger = LoggerFactory.getLogger(DeviceMapperImpl.class);

	/**
	 * Seconds passed to waitForResourcesAreLoaded on each getDomoveaCatalog call.
	 */
	private static final int TIMEOUT_SEC = 60;

	private URL domoveaCatalogUrl;

	/** The mapping between Welvera Easy channels and Domovea devices. */
	private DomoveaCatalog domoveaCatalog;

	private AsynchronousResourceLoader asynchronousResourceLoader;

	public DomoveaCatalogLoader(URL url)
	{
		this.domoveaCatalogUrl = url;
		asynchronousResourceLoader = new AsynchronousResourceLoader(this);
	}

	public DomoveaCatalogLoader load()
	{
		asynchronousResourceLoader.start();
		return this;
	}

	public DomoveaCatalog getDomoveaCatalog()
	{
		asynchronousResourceLoader.waitForResourcesAreLoaded(TIMEOUT_SEC);
		return domoveaCatalog;
	}

	@Override
	public void run()
	{
		if (domoveaCatalogUrl != null)
		{
			loadCatalog();
		}
		else
		{
			logger.error("DeviceMapper: The domoveaCatalog parameter can not be null.");
		}
	}

	private void loadCatalog()
	{
		// An already loaded catalog is kept, so running the task again does not parse a second
		// time; JAXB failures are only logged.
		if (domoveaCatalog == null)
		{
			try
			{
				// Resolves the catalog package's bound classes through ObjectFactory's class
				// loader.
				JAXBContext jc = JAXBContext.newInstance(
						"com.welvera.knxng.domovea.mapping.catalog",
						ObjectFactory.class.getClassLoader());
				Unmarshaller unmarshaller = jc.createUnmarshaller();
				domoveaCatalog = (DomoveaCatalog) unmarshaller
						.unmarshal(domoveaCatalogUrl);
			}
			catch (JAXBException e)
			{
				logger.error("DeviceMapper: An error occured while trying to load domovea channels catalog", e);
			}
		}
	}

}
