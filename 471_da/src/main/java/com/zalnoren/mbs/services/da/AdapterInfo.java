package com.zalnoren.mbs.services.da;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * AdapterInfo is a data transfer object representing the Protocol Adapter
 * properties.
 */
@Version("1.0.2")
@ProviderType
@SuppressWarnings("ALL")
public interface AdapterInfo {

	/**
	 * Protocol Adapter name.
	 * 
	 * @return Protocol adapter name
	 */
	@Description("Protocol adapter name")
	public abstract String getName();

	/**
	 * Protocol Adapter version.
	 * 
	 * @return Protocol adapter version
	 */
	@Description("Protocol adapter version")
	public abstract String getVersion();

	/**
	 * Protocol Adapter operations.<br>
	 * This method returns all operations that are supported by the Protocol
	 * Adapter.
	 * 
	 * @return Protocol adapter supported operations
	 */
	@Description("Protocol adapter supported operations")
	public abstract Set<AdapterOperation> getOperations();

	/**
	 * Removal arguments supported by the Protocol Adapter.<br>
	 * 
	 * @return Supported arguments on device removal
	 */
	@Description("Supported arguments on device removal")
	public abstract Set<RemoveArgument> getRemoveArguments();

}
