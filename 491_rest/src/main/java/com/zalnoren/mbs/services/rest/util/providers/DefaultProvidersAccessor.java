/*
 * Keeps priority-sorted sets of the message body readers and writers published in the OSGi service
 * registry, and answers JAX-RS lookups from them. activate opens a service tracker whose callbacks
 * are handled by this class: each added service is wrapped with the priority from its class's
 * Priority annotation, re-added on modification and dropped on removal. deactivate closes the
 * tracker. Lookups walk a sorted set and return the first provider whose declared media types,
 * generic type and own readable or writeable check all match. All callbacks and lookups
 * synchronize on this instance, which guards both sets.
 */
package com.zalnoren.mbs.services.rest.util.providers;

import com.zalnoren.mbs.services.rest.util.ReflectionUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Priority;
import javax.ws.rs.Consumes;
import javax.ws.rs.Priorities;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

class DefaultProvidersAccessor implements ProvidersAccessor, ServiceTrackerCustomizer<Object, Object> {

	/**
	 * Matches any service registered under the MessageBodyReader or MessageBodyWriter interface
	 * name. An object registered under both is tracked once and lands in both sets.
	 */
	private static final String					FILTER				
		= "(|(" + Constants.OBJECTCLASS + '=' + MessageBodyReader.class.getName() 
					+ ")(" + Constants.OBJECTCLASS + '=' + MessageBodyWriter.class.getName() + "))";
	
	private final BundleContext								context;

	/**
	 * Ordered by ascending priority value, so lookups try lower values first.
	 */
	private final SortedSet<ComparableMessageBodyWriter>	writers				= new TreeSet<ComparableMessageBodyWriter>();

	private final SortedSet<ComparableMessageBodyReader>	readers				= new TreeSet<ComparableMessageBodyReader>();

	/**
	 * Null until activate succeeds, and null again after deactivate.
	 */
	private ServiceTracker<Object, Object>				tracker;

	DefaultProvidersAccessor(BundleContext pContext) {
		this.context = pContext;
	}

	@Override
	public void activate() {
		Filter filter;
		try {
			filter = context.createFilter(FILTER);
			tracker = new ServiceTracker<Object, Object>(context, filter, this);
			tracker.open();
		} catch (InvalidSyntaxException e) {
			// A filter syntax error leaves the tracker null, so nothing is tracked and deactivate
			// skips closing.
			return;
		}
	}

	@Override
	public void deactivate() {
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	@Override
	public synchronized Object addingService(ServiceReference<Object> pReference) {
		Object service = null;
		// A service invalidated while being fetched yields null, and returning null tells the
		// tracker not to track that reference.
		try {
			service = context.getService(pReference);
		} catch (IllegalStateException ise) {
			/* the service has been invalidated */
			return null;
		}
		if (service != null) {
			if (service instanceof MessageBodyWriter) {
				addComparableWriter((MessageBodyWriter<?>) service);
			}

			if (service instanceof MessageBodyReader) {
				addComparableReader((MessageBodyReader<?>) service);
			}
		}
		return service;
	}

	@Override
	public synchronized void modifiedService(ServiceReference<Object> pReference, Object pService) {
		// Removing and then re-adding builds a fresh wrapper, placed again by its computed
		// priority.
		if (pService instanceof MessageBodyWriter) {
			removeComparableWriter((MessageBodyWriter<?>) pService);
			addComparableWriter((MessageBodyWriter<?>) pService);
		}
		if (pService instanceof MessageBodyReader) {
			removeComparableReader((MessageBodyReader<?>) pService);
			addComparableReader((MessageBodyReader<?>) pService);
		}
	}

	@Override
	public synchronized void removedService(ServiceReference<Object> pReference, Object pService) {
		if (pService instanceof MessageBodyWriter) {
			removeComparableWriter((MessageBodyWriter<?>) pService);
		}

		if (pService instanceof MessageBodyReader) {
			removeComparableReader((MessageBodyReader<?>) pService);
		}
		// ungetService is called only while the providing bundle is starting, active or stopping.
		// In other states the get made in addingService is not released here.
		List<Integer> validBundleUninstallStates = new ArrayList<Integer>(3);
		validBundleUninstallStates.add(Bundle.STARTING);
		validBundleUninstallStates.add(Bundle.STOPPING);
		validBundleUninstallStates.add(Bundle.ACTIVE);
		if (validBundleUninstallStates.contains(pReference.getBundle().getState())) {
			try {
				context.ungetService(pReference);
			} catch (IllegalStateException ise) {
				/* the service has been invalidated */
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized <T> MessageBodyReader<T> getMessageBodyReader(Class<T> pType,
			Type pGenericType, Annotation[] pAnnotations, MediaType pMediaType) {
		// Readers come in ascending priority order, so the first full match wins. Null means no
		// reader matched.
		for (ComparableMessageBodyReader comparableReader : readers) {
			MessageBodyReader<?> reader = comparableReader.reader;
			Consumes consumes = reader.getClass().getAnnotation(Consumes.class);
			String[] values = null;
			// A reader class without Consumes is treated as accepting any media type.
			if (consumes == null) {
				values = new String[] { MediaType.WILDCARD };
			} else {
				values = consumes.value();
			}
			for (String value : values) {
				MediaType providedMediaType = MediaType.valueOf(value);
				if (areMimeTypesCompatible(providedMediaType, pMediaType)) {
					// When ReflectionUtils finds a type argument for the reader's
					// MessageBodyReader interface, ReflectionUtils.isAssignableFrom must accept it
					// with the class of the requested generic type. Otherwise the reader's next
					// media type is tried.
					Type providerType = ReflectionUtils.getGenericInterfaceParameterType(
							reader.getClass(), MessageBodyReader.class);
					Class<?> typeClass = ReflectionUtils.getTypeClass(pGenericType);
					if (providerType != null && 
							!ReflectionUtils.isAssignableFrom(providerType, typeClass)) {
						continue;
					}
					// The reader's own isReadable check runs last, and a refusal also moves on to
					// the next media type.
					if(!reader.isReadable(pType, pGenericType, pAnnotations, pMediaType)) {
						continue;
					}
					return (MessageBodyReader<T>) reader;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized <T> MessageBodyWriter<T> getMessageBodyWriter(Class<T> pType,
			Type pGenericType, Annotation[] pAnnotations, MediaType pMediaType) {
		// Same matching as getMessageBodyReader, using Produces and isWriteable in place of
		// Consumes and isReadable.
		for (ComparableMessageBodyWriter comparableWriter : writers) {
			MessageBodyWriter<?> writer = comparableWriter.writer;
			Produces produces = writer.getClass().getAnnotation(Produces.class);
			String[] values = null;
			if (produces == null) {
				values = new String[] { MediaType.WILDCARD };
			} else {
				values = produces.value();
			}
			for (String value : values) {
				MediaType providedMediaType = MediaType.valueOf(value);
				if (areMimeTypesCompatible(providedMediaType, pMediaType)) {
					Type providerType = ReflectionUtils.getGenericInterfaceParameterType(
							writer.getClass(), MessageBodyWriter.class);
					Class<?> typeClass = ReflectionUtils.getTypeClass(pGenericType);
					if (providerType != null && 
							!ReflectionUtils.isAssignableFrom(providerType, typeClass)) {
						continue;
					}
					if(!writer.isWriteable(pType, pGenericType, pAnnotations, pMediaType)) {
						continue;
					}
					return (MessageBodyWriter<T>) writer;
				}
			}
		}
		return null;
	}

	/**
	 * Context resolvers and exception mappers are not tracked, so both of these lookups always
	 * throw.
	 */
	@Override
	public <T> ContextResolver<T> getContextResolver(Class<T> pType, MediaType pMediaType) {
		throw new UnsupportedOperationException("Retrieving of context resolvers in not supported by the accessor!");
	}

	@Override
	public <T extends Throwable> ExceptionMapper<T> getExceptionMapper(Class<T> pType) {
		throw new UnsupportedOperationException("Retrieving of exception mappers in not supported by the accessor!");
	}
	
	private void addComparableWriter(MessageBodyWriter<?> pWriter) {
		writers.add(new ComparableMessageBodyWriter(pWriter, calculatePriorityFromClassLevelAnnotation(pWriter)));
	}
	
	private void removeComparableWriter(MessageBodyWriter<?> pWriter) {
		// Searches by equals on the wrapped writer instead of calling remove. Because compareTo
		// never returns 0, the TreeSet cannot find an entry by comparison. Only the first match is
		// removed.
		Iterator<ComparableMessageBodyWriter> itr = writers.iterator();
		while(itr.hasNext()) {
			ComparableMessageBodyWriter comparableWriter = itr.next();
			if (pWriter.equals(comparableWriter.writer)) {
				itr.remove();
				break;
			}
		}
	}
	
	private void addComparableReader(MessageBodyReader<?> pReader) {
		readers.add(new ComparableMessageBodyReader(pReader, calculatePriorityFromClassLevelAnnotation(pReader)));
	}
	
	private void removeComparableReader(MessageBodyReader<?> pReader) {
		// Same equals-based search as removeComparableWriter, applied to the readers set.
		Iterator<ComparableMessageBodyReader> itr = readers.iterator();
		while(itr.hasNext()) {
			ComparableMessageBodyReader comparableReader = itr.next();
			if (pReader.equals(comparableReader.reader)) {
				itr.remove();
				break;
			}
		}
	}
	
	private int calculatePriorityFromClassLevelAnnotation(Object pObject) {
		// A provider whose class lacks a Priority annotation gets Priorities.USER.
		int priority = Priorities.USER;
		Priority providerPriority = pObject.getClass().getAnnotation(Priority.class);
		if(providerPriority != null) {
			priority = providerPriority.value();
		}
		return priority;
	}
	
	private boolean areMimeTypesCompatible(MediaType producedMediatype, MediaType acceptedMediaType) {
		// Beyond MediaType.isCompatible, a suffix on the accepted subtype is also matched. For
		// example, produced application/json and accepted application/vnd.example+json share the
		// type, and the accepted subtype reduces to json after the plus, so the result is true.
		// Only the accepted side is stripped.
		if (producedMediatype.isCompatible(acceptedMediaType)) {
			return true;
		}
		if(!producedMediatype.getType().equals(acceptedMediaType.getType())) {
			return false;
		}
		String	producedSubType	= producedMediatype.getSubtype();
		String	acceptedSubtype	= acceptedMediaType.getSubtype();
		int		plusIdex		= acceptedSubtype.indexOf('+');
		if (plusIdex>=0) {
			acceptedSubtype = acceptedSubtype.substring(plusIdex + 1);
		}
		return producedSubType.equals(acceptedSubtype);
	}
}
