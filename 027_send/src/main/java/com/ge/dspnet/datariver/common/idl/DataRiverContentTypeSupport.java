package com.ge.dspnet.datariver.common.idl;

import com.lornevex.dds.topic.TypeSupportImpl;
import com.lornevex.dds.typecode.EnumMember;
import com.lornevex.dds.typecode.ExtensibilityKind;
import com.lornevex.dds.typecode.StructMember;
import com.lornevex.dds.typecode.TCKind;
import com.lornevex.dds.typecode.TypeCode;
import com.lornevex.dds.typecode.TypeCodeFactory;

/**
 * DataRiverContent type support: registers the content chunk type with participants (the DDS topic finds it by
 * class name and calls getInstance). A chunk holds at most 1046528 bytes (the largest chunk size).
 */
public class DataRiverContentTypeSupport extends TypeSupportImpl {
    /**
     * 16 * 64 * 1024 - 1024 = 1047552 bytes, the bound of the content sequence.
     */
    private static final int MAX_CHUNK = 16 * 64 * 1024 - 1024;
    /**
     * Built when the class loads, so the type code exists before any topic asks for it.
     */
    private static final DataRiverContentTypeSupport INSTANCE = new DataRiverContentTypeSupport();

    private DataRiverContentTypeSupport() {
        super("DataRiverContent", typeCode());
    }

    public static DataRiverContentTypeSupport getInstance() {
        return INSTANCE;
    }

    private static TypeCode typeCode() {
        String[] texts = { "riverService", "sourceId", "destinationId", "transferUuid", "sessionUuid", "contentType",
                "contentDisposition", "contentDescription" };
        // Ten members: the eight texts, then content and contentLength, each with its position as
        // member id. Peers of this type must use the same order.
        StructMember[] members = new StructMember[texts.length + 2];
        int i = 0;
        for (String name : texts) {
            members[i] = new StructMember(name, false, (short) -1, false, new TypeCode(TCKind.TK_STRING, 0), i, false);
            i++;
        }
        members[i] = new StructMember("content", false, (short) -1, false, new TypeCode(MAX_CHUNK, TypeCode.TC_OCTET), i, false);
        i++;
        // a 4-byte integer: the stand-in's type kinds have no long, and an enum has the same 4-byte form
        members[i] = new StructMember("contentLength", false, (short) -1, false, TypeCodeFactory.TheTypeCodeFactory
                .create_enum_tc("long", ExtensibilityKind.FINAL_EXTENSIBILITY, new EnumMember[0]), i, false);
        return TypeCodeFactory.TheTypeCodeFactory.create_struct_tc("DataRiverContent", ExtensibilityKind.FINAL_EXTENSIBILITY, members);
    }
}
