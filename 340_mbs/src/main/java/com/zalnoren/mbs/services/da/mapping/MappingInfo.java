package com.zalnoren.mbs.services.da.mapping;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Immutable description of one mapping: its uid together with its source and target info, none of
 * them null.
 */
@Version("1.0.0")
public class MappingInfo {

	/**
	 * Uid of the mapping factory; MappingAdmin.getMapping looks up entries by this value.
	 */
	private String uid;
	private MappingSourceInfo mappingSourceInfo;
	private MappingTargetInfo mappingTargetInfo;

	/**
	 * Constructor
	 * 
	 * @param uid
	 *            The unique identifier of the mapping factory represented by
	 *            this MappingInfo instance.
	 * @param mappingSourceInfo
	 *            The mapping source info related to source part in the
	 *            described mapping.
	 * @param mappingTargetInfo
	 *            The mapping target info related to the target part in the
	 *            described mapping.
	 * @throws IllegalArgumentException
	 *             If uid or mappingSourceInfo or mappingTargetInfo are null.
	 */
	@Constructor( { "uid", "mappingSourceInfo", "mappingTargetInfo" })
	public MappingInfo(String uid, MappingSourceInfo mappingSourceInfo,
			MappingTargetInfo mappingTargetInfo) {
		// Each argument is checked before it is stored, so no half-filled instance is ever
		// returned.
		if (uid == null) {
			throw new IllegalArgumentException("Mapping UID is 'null'");
		}
		this.uid = uid;
		if (mappingSourceInfo == null) {
			throw new IllegalArgumentException("Mapping source info is 'null'");
		}
		this.mappingSourceInfo = mappingSourceInfo;
		if (mappingTargetInfo == null) {
			throw new IllegalArgumentException("Mapping target info is 'null'");
		}
		this.mappingTargetInfo = mappingTargetInfo;
	}

	/**
	 * @return The unique identifier of the mapping factory represented by this
	 *         MappingInfo instance.
	 */
	@Getter("uid")
	public String getUID() {
		return uid;
	}

	/**
	 * @return The mapping source info related to source part in the described
	 *         mapping.
	 */
	public MappingSourceInfo getMappingSourceInfo() {
		return mappingSourceInfo;
	}

	/**
	 * @return The mapping target info related to target part in the described
	 *         mapping.
	 */
	public MappingTargetInfo getMappingTargetInfo() {
		return mappingTargetInfo;
	}
}
