package com.zalnoren.mbs.services.cameras.da.items;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * This interface represents camera record storage information object.
 * 
 * 
 */
@Version ("1.0.0")
public interface StorageInfo {

	/**
	 * Returns the camera record storage persistent identifier.
	 * 
	 * @return the camera record storage persistent identifier.
	 */
	@Description ("Represents the camera record storage persistent identifier.")
	public String getPID();

	/**
	 * Returns the type of the record storage.
	 * 
	 * @return the type of the record storage.
	 */
	@Description ("Represents the record storage type.")
	public String getType();

	/**
	 * Returns the human-readable description of the record storage.
	 * 
	 * @return the human-readable description of the record storage.
	 */
	@Description ("Represents the record storage description.")
	public String getDescription();
	
	/**
	 * The equals() method MUST return true if the two Objects represent
	 * the same Record Storage. The {@link Object#hashCode()} method must be
	 * consistent with the equals() method so that the {@link Object#hashCode()}
	 * of two Objects representing the same record storage must be the same. In addition it
	 * MUST hold that if equals() returns false for two Objects, they MUST have a
	 * different {@link Object#hashCode()}.
	 * 
	 * @param obj an object that maybe represents the same record storage that this one.
	 * @return a boolean value representing if objects are equal.
	 */
	public boolean equals(Object obj);

	/**
	 * This operation returns hash code of the storage. The hashes of two equal 
	 * storages must be equal and the hashes of two unequal storages must be different.
	 * 
	 * 	@return an {@link Integer} representing the hash code of the storage.
	 */
	public int hashCode();
}
