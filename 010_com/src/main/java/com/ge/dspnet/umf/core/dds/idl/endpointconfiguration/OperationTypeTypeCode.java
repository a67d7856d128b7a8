/*
 * Builds the enum type description for OperationType when the class initializes. Each member takes
 * its name from the OperationType value at that ordinal and keeps the ordinal as its numeric
 * value, and the enum is registered as extensible.
 */
package com.ge.dspnet.umf.core.dds.idl.endpointconfiguration;

public class OperationTypeTypeCode {
    public static final com.lornevex.dds.typecode.TypeCode VALUE = getTypeCode();

    private static com.lornevex.dds.typecode.TypeCode getTypeCode() {
        com.lornevex.dds.typecode.TypeCode tc = null;

        int i = 0;
        com.lornevex.dds.typecode.EnumMember [] em = new com.lornevex.dds.typecode.EnumMember[4];
        int [] ordinals = com.ge.dspnet.umf.core.dds.idl.endpointconfiguration.OperationType.getOrdinals();
        // The fixed bound 4 matches the array size and requires getOrdinals to return at least
        // four entries.
        for(i = 0; i < 4; ++i) {
            em[i] = new com.lornevex.dds.typecode.EnumMember(
            com.ge.dspnet.umf.core.dds.idl.endpointconfiguration.OperationType.valueOf(ordinals[i]).toString(),
            ordinals[i]);
        }

        tc = com.lornevex.dds.typecode.TypeCodeFactory.TheTypeCodeFactory.create_enum_tc("OperationType", com.lornevex.dds.typecode.ExtensibilityKind.EXTENSIBLE_EXTENSIBILITY, em);

        return tc;

    }
}
