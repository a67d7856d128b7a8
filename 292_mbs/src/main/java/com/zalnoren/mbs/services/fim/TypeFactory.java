package com.zalnoren.mbs.services.fim;

import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;

import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Factory interface that allows the creation of objects of one or more supported qualified
 * class names, using initial properties.
 */
@ConsumerType
public interface TypeFactory<T> {

	/**
	 * The factory service property indicating the unique id of the factory.
	 */
	public static final String UID = "uid";

	/**
	 * The factory service property indicating the supported qualified interface name of functional
	 * items that could be created by the factory.
	 */
	public static final String SUPPORTED_CLASSES = "supportedClasses";

	/**
	 * The first character in an entry for the {@link #SUPPORTED_CLASSES} property, indicating that
	 * the supported class is not the interface name, but an implementation or other type.
	 * <p>
	 * 
	 * Example:
	 * <code>
	 *    String supportedClasses[]  = {
	 *        "CaptureDialog",
	 *        "+impl.CaptureDialogImpl"
	 *    }
	 * </code>
	 * 
	 * @see #SUPPORTED_CLASSES
	 */
	public static final char EXT_SUPPORTED_CLASS_PREFIX = '+';

	/**
	 * Returns the supported classes of the objects that could be created with this factory.
	 * 
	 * @return a set with the supported qualified interface names.
	 */
	public Set<String> getSupportedClasses();

	/**
	 * Creates an object for the supported class name and initial properties.
	 * 
	 * @param className - the desired class name.
	 * @param properties - optional initial properties.
	 * @return the created object.
	 */
	public T create(String className, Map<String, ?> properties);

	/**
	 * Returns the properties metadata, which should be used to create an object of the
	 * supported class, that has the provided name.
	 * 
	 * @param className - the name of the class to be instantiated by the factory.
	 * @return the initial properties metadata to create an instance of the supported class.
	 */
	public CreationMetadata getCreationMetadata(String className);
	
	/**
	 * Returns the specified <code>item</code>, created by this factory, as a Map.
	 * 
	 * @param item item which must be created by the factory
	 * @return map representing the <code>item</code>
	 */
	Map<String, ?> toMap(T item);

}
