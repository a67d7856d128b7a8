package org.welnetra.services.metatype;

/** Metadata plugin should be implemented by bundles that wish to obtain metadata descriptions form other sources. */
public interface MetaDataPlugin {

	// ---------- Members ----------

	/** Key of properties that are needed to create and register metadata. */
	public static final String METADATA = "MetaData";

	// ---------- Methods ----------

	/** Creates and registers Metadata. Should be called only when enlisted on MetaDataManager. */
 	public boolean processed(String parameter);

}
