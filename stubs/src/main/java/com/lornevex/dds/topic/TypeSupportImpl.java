// Stand-in for the DDS middleware API, not served: the registration of a data type with participants.
package com.lornevex.dds.topic;

import com.lornevex.dds.domain.DomainParticipant;
import com.lornevex.dds.typecode.TypeCode;

/** A data type as the middleware knows it: a name and a type code; registered with participants. */
public abstract class TypeSupportImpl {
    private final String typeName;
    private final TypeCode typeCode;

    protected TypeSupportImpl(String typeName, TypeCode typeCode) {
        this.typeName = typeName;
        this.typeCode = typeCode;
    }

    public String get_type_nameI() { return typeName; }

    /** Registers the type under the name, so topics of that type name can be made. */
    public void register_typeI(DomainParticipant participant, String name) {
        participant.register_type(name, this);
    }

    /** @return the most bytes one sample takes as CDR, with the 4-byte encapsulation if asked */
    public int get_serialized_sample_max_sizeI(Object endpointData, boolean includeEncapsulation,
            short encapsulationId, int currentAlignment) {
        // currentAlignment is ignored; the middleware counts padding for a sample that starts
        // unaligned.
        return (includeEncapsulation ? 4 : 0) + typeCode.get_serialized_max_size();
    }
}
