package com.zalnoren.mbs.services.wa.events;

/**
 * <p>Provides a contract for binary Event serializers.</p>
 */
public interface BinaryEventSerializer extends Serializer<byte[]> {

}
