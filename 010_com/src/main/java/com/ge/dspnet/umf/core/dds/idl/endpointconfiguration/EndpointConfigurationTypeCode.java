/*
 * Builds the runtime type description of EndpointConfiguration once, when the class initializes,
 * and stores it in VALUE. It lists four members in field order, numbered 0 to 3: umfId bounded by
 * UMF_ID_LEN, operation described by OperationTypeTypeCode.VALUE, fileName bounded at 255, and a
 * content octet sequence. The struct is registered with final extensibility.
 */
package com.ge.dspnet.umf.core.dds.idl.endpointconfiguration;

public class EndpointConfigurationTypeCode {
    public static final com.lornevex.dds.typecode.TypeCode VALUE = getTypeCode();

    private static com.lornevex.dds.typecode.TypeCode getTypeCode() {
        com.lornevex.dds.typecode.TypeCode tc = null;

        int i = 0;
        // The array length must equal the number of members added below; i advances once per
        // member, ending at 4.
        com.lornevex.dds.typecode.StructMember [] sm=  new com.lornevex.dds.typecode.StructMember[4];

        sm[i] = new com.lornevex.dds.typecode.StructMember("umfId",false,(short)-1, 
        true,
        new com.lornevex.dds.typecode.TypeCode(com.lornevex.dds.typecode.TCKind.TK_STRING,UMF_ID_LEN.VALUE),
        0,false);
        i++;
        // Reads OperationTypeTypeCode.VALUE, so that class initializes first.
        sm[i] = new com.lornevex.dds.typecode.StructMember("operation",false,(short)-1, 
        false,
        com.ge.dspnet.umf.core.dds.idl.endpointconfiguration.OperationTypeTypeCode.VALUE,
        1,false);
        i++;
        sm[i] = new com.lornevex.dds.typecode.StructMember("fileName",false,(short)-1, 
        true,
        new com.lornevex.dds.typecode.TypeCode(com.lornevex.dds.typecode.TCKind.TK_STRING,255),
        2,false);
        i++;
        // A byte sequence bounded at MAX_FILE_LEN.VALUE, the same limit as the content field's initial
        // capacity.
        sm[i] = new com.lornevex.dds.typecode.StructMember("content",false,(short)-1, 
        false,
        new com.lornevex.dds.typecode.TypeCode(MAX_FILE_LEN.VALUE, com.lornevex.dds.typecode.TypeCode.TC_OCTET),
        3,false);
        i++;

        // Final extensibility fixes the member set, so the struct cannot be extended while staying
        // compatible.
        tc = com.lornevex.dds.typecode.TypeCodeFactory.TheTypeCodeFactory.create_struct_tc("EndpointConfiguration", com.lornevex.dds.typecode.ExtensibilityKind.FINAL_EXTENSIBILITY, sm);

        return tc;
    }
}
