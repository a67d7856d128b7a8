package com.zalnoren.mbs.services.cameras.da.items;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.EnumConst;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Map;

/**
 * Represent a camera record. The camera recordings can be persisted in various
 * storages.
 * 
 */
@Version ("1.0.0")
public interface Record {

	/**
	 * Represents the record recorded state.
	 */
	public static final int STATE_RECORDED = 1;

	/**
	 * Represents the record in progress state.
	 */
	public static final int STATE_IN_PROGRESS = 2;

	/**
	 * Represents the record deleted state.
	 */
	public static final int STATE_DELETED = 3;

	/**
	 * Represents the record error state.
	 */
	public static final int STATE_ERROR = 4;

	/**
	 * Represents the video type.
	 */
	public static final int TYPE_VIDEO = 1;

	/**
	 * Represents the recorded image type.
	 */
	public static final int TYPE_IMAGE = 2;

	/**
	 * Returns the record duration time in seconds.
	 * 
	 * @return the record duration time
	 * @throws IOException if a problem occurred during the get operation.
	 */
	@Numeric (min = "0")
	@Description ("Represents the record duration time measured in seconds.")
	public long getDuration() throws IOException;

	/**
	 * Returns the recording error if any available.
	 * 
	 * @return the recording error.
	 */
	@Description ("Represents the recording error if available.")
	public String getError();

	/**
	 * Returns the unique identifier of the record. The identifier has to be
	 * unique for each storage.
	 * 
	 * @return the unique identifier of the record.
	 */
	@Description ("Represents the record unique identifier.")
	public String getId();

	/**
	 * Returns the name of the record.
	 * 
	 * @return the record name.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	@Description ("Represents the record name.")
	public String getName() throws IOException;

	/**
	 * Returns the initialization properties of the record.
	 * 
	 * @return the record initialization properties.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	@Description ("Represents the record initialization properties.")
	public Map<String, String> getProperties() throws IOException;

	/**
	 * Returns the time when the record is started to be recorded. The
	 * difference, measured in milliseconds, between the start time and midnight,
	 * January 1, 1970 UTC.
	 * 
	 * @return the time when the record started to be recorded.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	@Description ("Represents the time when the record is started to be recorded. The difference, measured in milliseconds, between the start time and midnight, January 1, 1970 UTC.")
	public long getStartTime() throws IOException;

	/**
	 * Returns the current state of the record. The possible states are
	 * recorded, in progress, deleted and error.
	 * 
	 * @return the current state of the record.
	 */
	@Description ("Represents the record current state.")
	@com.zalnoren.mbs.services.fim.annotations.Enum ({@EnumConst (name = "Recorded", value="1"), @EnumConst (name = "In Progress", value = "2"),
		@EnumConst (name = "Deleted", value = "3"), @EnumConst (name = "Error", value = "4")})
	public int getState();

	/**
	 * Returns the type of the record. The possible types are video and image.
	 * 
	 * @return the type of the record.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	@Description ("Represents the record type.")
	@com.zalnoren.mbs.services.fim.annotations.Enum ({@EnumConst (name = "Video", value = "1"), @EnumConst (name = "Image", value = "2")})
	public int getType() throws IOException;

	/**
	 * Returns the video container format of the record.
	 * 
	 * @return the video container format of the record.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	@Description ("Represents the record container.")
	public String getContainer() throws IOException;

	/**
	 * Returns an URI of the record location.
	 * 
	 * @return the an URI of the record location.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	@Description ("Represents the record location.")
	public String getLocation() throws IOException;

	/**
	 * Returns the storage where the record is located.
	 * 
	 * @return the storage where the record is located.
	 */
	@Description ("Represents the record storage.")
	public StorageInfo getStorage();

	/**
	 * The equals() method MUST return true if the two Objects represent
	 * the same Record. The {@link Object#hashCode()} method must be
	 * consistent with the equals() method so that the {@link Object#hashCode()}
	 * of two Objects representing the same record must be the same. In addition it
	 * MUST hold that if equals() returns false for two Objects, they MUST have a
	 * different {@link Object#hashCode()}.
	 * 
	 * @param obj an object that maybe represents the same record that this one.
	 * @return a boolean value representing if objects are equal.
	 */
	public boolean equals(Object obj);


	/**
	 * This operation returns hash code of the record. The hashes of two equal 
	 * records must be equal and the hashes of two unequal records must be different.
	 * 
	 * 	@return an {@link Integer} representing the hash code of the record.
	 */
	public int hashCode();
}
