/*
 * Describes one mapping by its identifier together with its source and target descriptions; the
 * constructor sets all three and getters return them, with no null checks.
 */
package com.zalnoren.mbs.impl.services.da.internal.mapping;

public class MappingInfoInternal {

    private String uid;

    private MappingSourceInfoInternal mappingSourceInfoInternal;

    private MappingTargetInfoInternal mappingTargetInfoInternal;

    public MappingInfoInternal(String uid, MappingSourceInfoInternal mappingSourceInfoInternal,
	    MappingTargetInfoInternal mappingTargetInfoInternal) {
	this.uid = uid;
	this.mappingSourceInfoInternal = mappingSourceInfoInternal;
	this.mappingTargetInfoInternal = mappingTargetInfoInternal;
    }

    /**
     * Returns the identifier exactly as it was passed in, which may be null.
     */
    public String getUID() {
	return uid;
    }

    public MappingSourceInfoInternal getMappingSourceInfoInternal() {
	return this.mappingSourceInfoInternal;
    }

    public MappingTargetInfoInternal getMappingTargetInfoInternal() {
	return this.mappingTargetInfoInternal;
    }
}
