/*
 * Builds the DataRiverInfo type code once, while the class initializes its single instance, and
 * passes it with the type name to the base type support. The struct holds eight strings in field
 * order, then statusCode, statusMessage and messageType. That makes eleven members, each indexed
 * by its position.
 */
package com.ge.dspnet.datariver.common.idl;

import com.lornevex.dds.topic.TypeSupportImpl;
import com.lornevex.dds.typecode.EnumMember;
import com.lornevex.dds.typecode.ExtensibilityKind;
import com.lornevex.dds.typecode.StructMember;
import com.lornevex.dds.typecode.TCKind;
import com.lornevex.dds.typecode.TypeCode;
import com.lornevex.dds.typecode.TypeCodeFactory;

/**
 * DataRiverInfo type support: registers the handshake type with participants (the DDS topic finds it by class
 * name and calls getInstance).
 */
public class DataRiverInfoTypeSupport extends TypeSupportImpl {
    private static final DataRiverInfoTypeSupport INSTANCE = new DataRiverInfoTypeSupport();

    private DataRiverInfoTypeSupport() {
        super("DataRiverInfo", typeCode());
    }

    public static DataRiverInfoTypeSupport getInstance() {
        return INSTANCE;
    }

    private static TypeCode typeCode() {
        String[] texts = { "riverService", "sourceId", "destinationId", "transferUuid", "sessionUuid", "contentType",
                "contentDisposition", "contentDescription" };
        // Eight strings plus three more members: adding a member without growing this size makes
        // class initialization fail.
        StructMember[] members = new StructMember[texts.length + 3];
        int i = 0;
        for (String name : texts) {
            members[i] = new StructMember(name, false, (short) -1, false, new TypeCode(TCKind.TK_STRING, 0), i, false);
            i++;
        }
        members[i] = new StructMember("statusCode", false, (short) -1, false, enumCode("StatusCode", StatusCode.values()), i, false);
        i++;
        members[i] = new StructMember("statusMessage", false, (short) -1, false, new TypeCode(TCKind.TK_STRING, 0), i, false);
        i++;
        // No i++ follows, since messageType is the last member, at index 10.
        members[i] = new StructMember("messageType", false, (short) -1, false, enumCode("MessageType", MessageType.values()), i, false);
        return TypeCodeFactory.TheTypeCodeFactory.create_struct_tc("DataRiverInfo", ExtensibilityKind.FINAL_EXTENSIBILITY, members);
    }

    private static TypeCode enumCode(String name, Enum<?>[] values) {
        EnumMember[] members = new EnumMember[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each enum member takes the Java constant's name and its ordinal, so reordering
            // StatusCode or MessageType changes the numbers the type code gives them.
            members[i] = new EnumMember(values[i].name(), values[i].ordinal());
        }
        return TypeCodeFactory.TheTypeCodeFactory.create_enum_tc(name, ExtensibilityKind.FINAL_EXTENSIBILITY, members);
    }
}
