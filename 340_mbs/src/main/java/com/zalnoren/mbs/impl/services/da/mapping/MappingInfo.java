package com.zalnoren.mbs.impl.services.da.mapping;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * This class describes a mapping for a specific {@link #getMappingTargetInfo() target}. 
 * It is returned by {@link MappingAdmin#getMapping(String)}.
 */
@Version("1.0.0")
public class MappingInfo {

	/** The uid of the mapping */
	private String uid;
	
	/** The info of the source of the mapping */
	private MappingSourceInfo mappingSourceInfo;
	
	/** The info of the target of the mapping */
	private MappingTargetInfo mappingTargetInfo;

	/**
	 * Constructor
	 * 
	 * @param uid
	 *            the {@link #getUID() mapping uid}
	 * @param mappingSourceInfo
	 *            the {@link #getMappingSourceInfo() mapping source}
	 * @param mappingTargetInfo
	 *            the {@link #getMappingTargetInfo() mapping target}
	 */
	@Constructor({ "uid", "mappingSourceInfo", "mappingTargetInfo" })
	public MappingInfo(String uid, MappingSourceInfo mappingSourceInfo, MappingTargetInfo mappingTargetInfo) {
		// Each check runs before its field is assigned, so a null argument throws before the
		// object can be used and the getters never return null.
		if (uid == null)
			throw new IllegalArgumentException("Mapping UID is 'null'");
		this.uid = uid;
		
		if (mappingSourceInfo == null)
			throw new IllegalArgumentException("Mapping source info is 'null'");
		this.mappingSourceInfo = mappingSourceInfo;
		
		if (mappingTargetInfo == null)
			throw new IllegalArgumentException("Mapping target info is 'null'");
		this.mappingTargetInfo = mappingTargetInfo;
	}

	/**
	 * This method returns the uid of the mapping. The uid is 
	 * used to uniquely differentiate different mappings.
	 * 
	 * @return the uid of the mapping
	 */
	@Getter("uid")
	public String getUID() {
		// The UID is the key MappingAdmin#getMapping looks mappings up by, so it should stay
		// stable for the lifetime of this object.
		return this.uid;
	}
	
	/**
	 * This method returns the info of the source of the mapping which is represented by {@link MappingSourceInfo} object.
	 * The source is the input for the mapping.
	 * 
	 * @return the source info
	 */
	public MappingSourceInfo getMappingSourceInfo() {
		// Never null, because the constructor rejects a null source info; callers can dereference
		// it without checking.
		return this.mappingSourceInfo;
	}
	
	/**
	 * This method returns the info of the target of the mapping which is represented by {@link MappingTargetInfo} object.
	 * The target is the info of the object which represents the state of the mapping.
	 * 
	 * @return the target of the mapping
	 */
	public MappingTargetInfo getMappingTargetInfo() {
		// Never null for the same reason; the target's tag set is itself read-only.
		return this.mappingTargetInfo;
	}
}
