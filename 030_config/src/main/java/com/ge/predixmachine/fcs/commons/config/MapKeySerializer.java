/*
 * Writes a PropertiesFileInfo map key as its path text. Because only the path is written,
 * MapKeyDeserializer rebuilds a key with false as its second argument.
 */
package com.ge.predixmachine.fcs.commons.config;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

class MapKeySerializer extends JsonSerializer<PropertiesFileInfo>
{
  @Override
  public void serialize(PropertiesFileInfo value, JsonGenerator jgen, SerializerProvider provider) 
      throws IOException, JsonProcessingException
  {
    jgen.writeFieldName(value.getFilePath().toString());
  }
}
