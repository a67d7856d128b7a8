package com.zalnoren.mbs.services.wa.events;

/**
 * <p>Provides a contract for String Event serializers.</p>
 */
public interface EventSerializer extends Serializer<String> {

}
