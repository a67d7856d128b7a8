/*
 * Builds, once when the class loads, the type description for the four EndpointRegistration fields
 * in their declared order. The members get IDs 0 to 3. The two string bounds come from UMF_ID_LEN
 * and MAX_FILE_NAME_LEN, and matchCriteria is built from EndpointPropertyTypeCode.VALUE with a
 * bound of 100.
 */
package com.ge.dspnet.umf.core.dds.idl.endpointregistration;

import com.lornevex.dds.typecode.ExtensibilityKind;
import com.lornevex.dds.typecode.StructMember;
import com.lornevex.dds.typecode.TCKind;
import com.lornevex.dds.typecode.TypeCode;
import com.lornevex.dds.typecode.TypeCodeFactory;

/**
 *  EndpointRegistrationTypeCode
 *
 *  This class is used to represent the TypeCode defined in IDL struct 
 *       EndpointRegistration.
 */
public class EndpointRegistrationTypeCode {
    /**
     * Built during static initialisation, so EndpointPropertyTypeCode.VALUE is needed before this
     * class first loads.
     */
    public static final TypeCode VALUE = getTypeCode();

    private static TypeCode getTypeCode() {
        TypeCode tc = null;

        int i = 0;
        // The array length must equal the number of members added below; a fifth member needs a
        // larger array.
        StructMember sm[] = new StructMember[4];

        sm[i] = new StructMember(
            "umfId",
            false,
            (short)-1,
            true,
            new TypeCode(TCKind.TK_STRING,
                UMF_ID_LEN.VALUE),
            0,
            false);
        i++;

        sm[i] = new StructMember(
            "configFileName",
            false,
            (short)-1,
            false,
            new TypeCode(TCKind.TK_STRING,
                MAX_FILE_NAME_LEN.VALUE),
            1,
            false);
        i++;

        sm[i] = new StructMember(
            "friendlyName",
            false,
            (short)-1,
            false,
            new TypeCode(TCKind.TK_STRING,
                MAX_FILE_NAME_LEN.VALUE),
            2,
            false);
        i++;

        // The bound 100 agrees with the initial maximum given to the matchCriteria field.
        sm[i] = new StructMember(
            "matchCriteria",
            false,
            (short)-1,
            false,
            new TypeCode(
            100,
            EndpointPropertyTypeCode.VALUE),
            3,
            false);
        i++;

        tc = TypeCodeFactory.TheTypeCodeFactory.create_struct_tc(
            "EndpointRegistration", 
            ExtensibilityKind.FINAL_EXTENSIBILITY, 
            sm);

        return tc;
    }
}
