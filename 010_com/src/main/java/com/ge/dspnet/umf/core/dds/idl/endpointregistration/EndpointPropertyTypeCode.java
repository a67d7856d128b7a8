/*
 * Builds the DDS type code for EndpointProperty once, at class initialisation: a struct of two
 * bounded strings with final extensibility, used when the type is registered.
 */
package com.ge.dspnet.umf.core.dds.idl.endpointregistration;

import com.lornevex.dds.typecode.ExtensibilityKind;
import com.lornevex.dds.typecode.StructMember;
import com.lornevex.dds.typecode.TCKind;
import com.lornevex.dds.typecode.TypeCode;
import com.lornevex.dds.typecode.TypeCodeFactory;

/**
 * The type code of EndpointProperty: two bounded strings.
 */
public class EndpointPropertyTypeCode {
    public static final TypeCode VALUE = getTypeCode();

    private static TypeCode getTypeCode() {
        StructMember sm[] = new StructMember[2];
        // Member indexes 0 and 1 follow the field order of EndpointProperty, and both strings
        // share the bound MAX_FILE_NAME_LEN.VALUE.
        sm[0] = new StructMember("name", false, (short) -1, false,
                new TypeCode(TCKind.TK_STRING, MAX_FILE_NAME_LEN.VALUE), 0, false);
        sm[1] = new StructMember("value", false, (short) -1, false,
                new TypeCode(TCKind.TK_STRING, MAX_FILE_NAME_LEN.VALUE), 1, false);
        return TypeCodeFactory.TheTypeCodeFactory.create_struct_tc("EndpointProperty",
                ExtensibilityKind.FINAL_EXTENSIBILITY, sm);
    }
}
